package com.mirorix.bean;

/**
 * The signed-in user; headPortrait is a Base64 image.
 */
public class UserDetailsBean {
    public String id;
    public String nickName;
    public String companyId;
    public String headPortrait;
}
