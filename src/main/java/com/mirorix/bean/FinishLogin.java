package com.mirorix.bean;

/**
 * Event: the login screen is to close.
 */
public class FinishLogin {
}
