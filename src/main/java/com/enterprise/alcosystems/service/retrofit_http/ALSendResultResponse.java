package com.enterprise.alcosystems.service.retrofit_http;

import com.enterprise.alcosystems.model.SendResultResponse;

/**
 * Reply of a result upload; the response code is the backend's HMAC over MAC address, latitude
 * and longitude.
 */
public class ALSendResultResponse extends SendResultResponse {

    public String getResponseCode() {
        return getTextResponseCode();
    }
}
