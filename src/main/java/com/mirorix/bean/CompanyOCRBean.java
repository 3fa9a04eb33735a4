package com.mirorix.bean;

/**
 * Business licence recognised by the server.
 */
public class CompanyOCRBean {
    public String name;
    public String person;
    public String regNum;
}
