package com.enterprise.alcosystems.service.retrofit_http;

/**
 * Reply of the phone and password check; its status alone tells whether they are valid.
 */
public class ALProVerifyPhonePasswordResponse {
}
