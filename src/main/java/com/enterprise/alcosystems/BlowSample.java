/*
 * Mutable holder for one breath test: device MAC, phone number, password, location, sample value,
 * image path, UTC timestamp and error log; ALApp holds one instance that getBlowSample returns.
 * Setters store their argument and log it, except the password, and getters return fields as
 * stored, with the sample kept as an AlcoholicValue whose conversions produce the displayed
 * strings. Text fields start as "" or "0", so their getters return non-null before any set, but
 * the value and the error log start null, so the value getters need setSampleValue to be called
 * first.
 */
package com.enterprise.alcosystems;

import android.util.Log;

import com.enterprise.alcosystems.utility.AlcoholicValue;
import com.enterprise.alcosystems.utility.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class is dedicated to internal use. Use this class to handle related data in the code.
 */
public class BlowSample {
    /**
     * 24-hour, zero-padded pattern; setTimeStamp formats with it in UTC, and the result carries no
     * zone suffix.
     */
    public static final String UTC_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

    private String macAddress;
    private String telephoneNumber;
    private String password;
    private String locationCoordinatesLong;
    private String locationCoordinatesLat;
    private String locationAccuracy;

    private AlcoholicValue mAlcoholicValue;
    private String imagePath;
    private String timeStamp;
    private String mErrorLog;

    String TAG = "IBAC BlowSample";

    public BlowSample(){
        //non null
        macAddress = "";
        telephoneNumber = "";

        // Location fields default to "0", not "", until a fix is set.
        locationCoordinatesLong = "0";
        locationCoordinatesLat = "0";
        locationAccuracy = "0";

        // Stays null until setImagePath is called, unlike the text fields.
        imagePath = null;
        timeStamp = "";

        //add password
        password = "";
    }

    public void setMacAddress(String mac){
        Log.d(TAG, "setMacAddress: " + mac);
        macAddress = mac;
    }

    public void setTelephoneNumber(String telno){
        Log.d(TAG, "setTelephoneNumber: " + telno);
        telephoneNumber = telno;
    }

    //add password
    public void setPassword(String pass){
        // The only setter that does not log its value.
        Log.d(TAG, "setPassword");
        password = pass;
    }

    public void setLocationCoordinatesLong(String coord){
        Log.d(TAG, "setLocationCoordinatesLong: " + coord);
        locationCoordinatesLong = coord;
    }

    public void setLocationCoordinatesLat(String coord){
        Log.d(TAG, "setLocationCoordinatesLat: " + coord);
        locationCoordinatesLat = coord;
    }

    public void setLocationAccuracy(String accuracy){
        Log.d(TAG, "setLocationAccuracy: " + accuracy);
        locationAccuracy = accuracy;
    }

    public void setSampleValue(double value) {
        // Each call replaces the previous AlcoholicValue object.
        mAlcoholicValue = new AlcoholicValue(value);
    }

    public AlcoholicValue getAlcoholicValue() {
        return mAlcoholicValue;
    }

    public String getSampleValueStringWithLocaleShortUnit(){
        StringBuffer stringBuffer = new StringBuffer();
        // Locale.ENGLISH forces a dot separator and two decimals, so 0.456 prints as "0.46",
        // directly followed by the short unit.
        stringBuffer.append(String.format(Locale.ENGLISH, "%.2f", mAlcoholicValue.getBloodValByLocale()));
        stringBuffer.append(mAlcoholicValue.getBloodValShortUnit());

        return stringBuffer.toString();
    }

    //by user configuration for frequent use
    public String getSampleValueStringWithLocaleShortUnitByUserConfiguration(int displayUnit){
        StringBuffer stringBuffer = new StringBuffer();
        // Same format, but the unit is picked by displayUnit, such as ALApp's mDisplayUnit.
        stringBuffer.append(String.format(Locale.ENGLISH, "%.2f", mAlcoholicValue.getBloodValByUserConfiguration(displayUnit)));
        stringBuffer.append(mAlcoholicValue.getBloodValShortUnitByUserConfiguration(displayUnit));

        return stringBuffer.toString();
    }

    public void setImagePath(String path){
        Log.d(TAG, "setImagePath: " + path);
        imagePath = path;
    }

    public void setTimeStamp(Date currentDate) {
        Log.d(TAG, "setTimeStamp: " + currentDate);

        // A new formatter on each call, since a SimpleDateFormat instance is not thread-safe to
        // share.
        SimpleDateFormat sdf = new SimpleDateFormat(UTC_DATEFORMAT, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcTime = sdf.format(currentDate);

        Log.d(TAG, "converted to UTC: " + utcTime);

        timeStamp = utcTime;
    }

    public String getMacAddress(){
        return macAddress;
    }

    public String getTelephoneNumber(){
        return telephoneNumber;
    }

    public String getPassword(){
        return password;
    }

    public String getLocationCoordinatesLong() {
        return locationCoordinatesLong;
    }

    public String getLocationCoordinatesLat() {
        return locationCoordinatesLat;
    }

    public String getLocationAccuracy() {
        return locationAccuracy;
    }

    public String getSampleValue(){
        // Double.toString gives, for example, "0.2" for 0.2; padString then receives width 5 and
        // fill character '0'.
        double value = mAlcoholicValue.getBreathValRaw();
        return StringUtils.padString(Double.toString(value), 5, '0', false);
    }

    public String getImagePath(){
        return imagePath;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Null until setErrorLog is called.
     */
    public String getErrorLog() {
        return mErrorLog;
    }

    public void setErrorLog(String errorLog) {
        mErrorLog = errorLog;
    }
}
