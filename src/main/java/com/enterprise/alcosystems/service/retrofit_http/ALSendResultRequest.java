package com.enterprise.alcosystems.service.retrofit_http;

import com.google.gson.annotations.SerializedName;

/**
 * A test result as the backend takes it, and as BackendHTTPService queues it in JSON: MAC address,
 * latitude and longitude are strings, since the reply's HMAC is checked over their text.
 */
public class ALSendResultRequest {

    @SerializedName("MACAddress")
    public String macAddress;

    @SerializedName("Lat")
    public String latitude;

    @SerializedName("Long")
    public String longitude;

    @SerializedName("Accuracy")
    public float accuracy;

    @SerializedName("PhoneNumber")
    public String phoneNumber;

    @SerializedName("AlcoholResult")
    public float alcoholResult;

    @SerializedName("UTCTimestamp")
    public String utcTimestamp;

    @SerializedName("AppVersion")
    public String appVersion;

    @SerializedName("IBACVersion")
    public String ibacVersion;

    @SerializedName("MobileVersion")
    public String mobileVersion;

    @SerializedName("CalibrationDaysLeft")
    public long calibrationDaysLeft;

    @SerializedName("CalibrationBlowingsLeft")
    public long calibrationBlowingsLeft;

    /**
     * The JPEG photo in Base64.
     */
    @SerializedName("Photo")
    public String photo;
}
