/*
 * Turns a SendResultRequest into the backend's ALSendResultRequest and starts the upload service
 * with it. Each field is copied across, the photo is compressed to JPEG at quality 90 and
 * Base64-encoded, and the whole request is written as JSON into the "request_data" extra of
 * ALApp's service intent. The call returns as soon as the service is started.
 */
package com.enterprise.alcosystems.service;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.enterprise.alcosystems.ALApp;
import com.enterprise.alcosystems.model.SendResultRequest;
import com.enterprise.alcosystems.service.retrofit_http.ALSendResultRequest;
import com.enterprise.alcosystems.utility.ALBase64;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;

/**
 * Queues a test result for upload: the request is turned into the backend's JSON and handed to
 * the flavor's BackendHTTPService, which stores it and posts it.
 */
public class SendResultService {

    public void executeSendResultRequest(SendResultRequest request, Activity activity) {
        ALSendResultRequest sendResultRequest = new ALSendResultRequest();
        sendResultRequest.macAddress = request.getTextBluetoothAddress();
        // Latitude and longitude become their Java text form, for example 52.5 becomes "52.5";
        // that text is what the reply's HMAC is checked over.
        sendResultRequest.latitude = String.valueOf(request.getDoubleLatitude());
        sendResultRequest.longitude = String.valueOf(request.getDoubleLongitude());
        sendResultRequest.accuracy = request.getFloatAccuracy();
        sendResultRequest.phoneNumber = request.getTextPhoneNumber();
        sendResultRequest.alcoholResult = request.getFloatAlcoholResult();
        sendResultRequest.utcTimestamp = request.getTextUTCTimestamp();
        sendResultRequest.appVersion = request.getTextAppVersion();
        sendResultRequest.ibacVersion = request.getTextIBACVersion();
        sendResultRequest.mobileVersion = request.getTextMobileVersion();
        sendResultRequest.calibrationDaysLeft = request.getDaysLeft();
        sendResultRequest.calibrationBlowingsLeft = request.getBlowingsLeft();

        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // Quality 90 of 100, written into memory rather than to a file.
        request.getBitmapPhoto().compress(Bitmap.CompressFormat.JPEG, 90, photo);
        sendResultRequest.photo = ALBase64.encryptBASE64(photo.toByteArray());

        // The intent comes from ALApp, which picks the flavor's service.
        Intent intent = ALApp.getInstance().getServiceIntent();
        intent.putExtra("request_data", new Gson().toJson(sendResultRequest));
        // startService only queues the intent; the upload runs in the service, not on this thread.
        activity.startService(intent);
    }
}
