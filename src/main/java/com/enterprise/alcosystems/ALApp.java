package com.enterprise.alcosystems;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.enterprise.alcosystems.MessageUtils.BluetoothMessageChannel;

import io.fabric.sdk.android.Fabric;

/**
 * Subclass Application.
 */
public class ALApp extends Application {

    //singleton
    private static ALApp mApp;

    //bitmap: save original bitmap and display bitmap
    private Bitmap mTestResultBitmapOriginal = null;

    private Bitmap mDisplayResultBitmap;
    //blow result.
    private BlowSample mBlowSample = new BlowSample();

    //for http service
    private Intent mServiceIntent;

    //for display unit%bac, mg/dl etc.
    public int mDisplayUnit;
    public boolean mIsNeedShowingAlcoholResult;

    public static String IBAC_MESSAGE_LOG;

    /**
     * Returns null until onCreate has run, because mApp is only assigned there.
     */
    public static ALApp getInstance() {
        return mApp;
    }

    @Override
    public void onCreate() {
        // Crashlytics starts before anything else here, so that crashes in the initialisation
        // below can be reported.
        super.onCreate();

        //crashlytics
        Fabric.with(this, new Crashlytics());

        //mApp
        mApp = this;

        // Bluetooth: Initialize global message channel & application context
        BluetoothMessageChannel.setContext(getApplicationContext());

        // other initializations
        init();
    }

    //init
    private void init() {
        //init service intent
        initServiceIntent();
    }

    //var: bitmap
    //original bitmap
    public Bitmap getTestResultBitmapOriginal() {
        return mTestResultBitmapOriginal;
    }

    /**
     * Only stores the reference; the same Bitmap object is shared with every caller of the getter.
     */
    public void setTestResultBitmapOriginal(Bitmap mTestResultBitmapOriginal) {
        this.mTestResultBitmapOriginal = mTestResultBitmapOriginal;
    }

    //display bitmap
    public Bitmap getDisplayResultBitmap() {
        return mDisplayResultBitmap;
    }

    /**
     * Only stores the reference, like the original bitmap setter.
     */
    public void setDisplayResultBitmap(Bitmap mDisplayResultBitmap) {
        this.mDisplayResultBitmap = mDisplayResultBitmap;
    }

    //datastructure dedicated to API
    public BlowSample getBlowSample() {
        return mBlowSample;
    }

    //init service
    private void initServiceIntent() {
        // The flavor decides which BackendHTTPService class the intent names; any flavor not
        // listed falls through to the alco_enterprise service.
        if (BuildConfig.FLAVOR.equals("enterprise")) {
            // The intent names the class as its action; the app's package, set below, makes it
            // explicit, as a service intent must be.
            mServiceIntent = new Intent (BackendHTTPService.class.getName());
        } else if (BuildConfig.FLAVOR.equals("knightbridge")) {
            mServiceIntent = new Intent (com.enterprise.alcosystems.knightbridge.BackendHTTPService.class.getName());
        } else if (BuildConfig.FLAVOR.equals("openAndroid")) {
            mServiceIntent = new Intent (com.enterprise.alcosystems.openAndroid.BackendHTTPService.class.getName());
        } else {
            mServiceIntent = new Intent (com.enterprise.alcosystems.alco_enterprise.BackendHTTPService.class.getName());
        }
        mServiceIntent.setPackage(getPackageName());
    }

    //get service
    public Intent getServiceIntent() {
        // One Intent instance is handed out and reused, so a "request_data" extra left by an
        // earlier caller is dropped before returning it. Callers then add their own payload.
        if (mServiceIntent.hasExtra("request_data")) {
            mServiceIntent.removeExtra("request_data");
        }
        return mServiceIntent;
    }
}
