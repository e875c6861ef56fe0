package com.enterprise.alcosystems.service.retrofit_http;

/**
 * Reply of the token check; its status alone tells whether the token is valid.
 */
public class ALVerifyTokenResponse {
}
