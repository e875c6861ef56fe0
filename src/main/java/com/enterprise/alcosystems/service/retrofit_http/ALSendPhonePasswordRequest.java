package com.enterprise.alcosystems.service.retrofit_http;

/**
 * Phone number and password sent for the pro login check.
 */
public class ALSendPhonePasswordRequest {
    public String phoneNumber;
    public String password;
}
