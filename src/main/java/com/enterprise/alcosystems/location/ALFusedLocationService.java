package com.enterprise.alcosystems.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.enterprise.alcosystems.utility.ALLogging;

import java.util.ArrayList;
import java.util.List;

/**
 * Location fixes for the test. Play services' fused client needs Google's own app, so this uses
 * Android's LocationManager: its fused provider where there is one, else GPS and network.
 * Subclasses get every fix through onLocationObtained, and onLocationStateChanged whenever one of
 * the providers is switched on or off.
 */
public abstract class ALFusedLocationService implements LocationListener {

    private final LocationManager mLocationManager;
    private final List<String> mProviders = new ArrayList<String>();

    private boolean mIsRequestingLocationUpdates;
    private Location mLastLocation;

    abstract public void onLocationObtained(Location location);

    abstract public void onLocationStateChanged();

    public ALFusedLocationService(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager.getAllProviders().contains(LocationManager.FUSED_PROVIDER)) {
            mProviders.add(LocationManager.FUSED_PROVIDER);
        } else {
            mProviders.add(LocationManager.GPS_PROVIDER);
            mProviders.add(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * True while one of the providers is switched on and asked for updates.
     */
    public boolean isRequestingLocationUpdates() {
        return mIsRequestingLocationUpdates;
    }

    public boolean hasLocation() {
        return mLastLocation != null;
    }

    public void onStart() {
        startLocationUpdates();
    }

    public void onResume() {
        if (!mIsRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    public void onPause() {
        try {
            mLocationManager.removeUpdates(this);
        } catch (Exception ex) {
            ALLogging.e(ex.toString());
        }
        mIsRequestingLocationUpdates = false;
    }

    /**
     * Updates already end in onPause; nothing else is held.
     */
    public void onStop() {
    }

    /**
     * The listener is registered with every provider, switched on or not, so that it hears when
     * one is switched on.
     */
    private void startLocationUpdates() {
        for (String provider : mProviders) {
            try {
                mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            } catch (Exception ex) {
                ALLogging.e(ex.toString());
            }
        }
        updateRequestingState();
    }

    private void updateRequestingState() {
        mIsRequestingLocationUpdates = false;
        for (String provider : mProviders) {
            mIsRequestingLocationUpdates |= mLocationManager.isProviderEnabled(provider);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        onLocationObtained(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        updateRequestingState();
        onLocationStateChanged();
    }

    @Override
    public void onProviderDisabled(String provider) {
        updateRequestingState();
        onLocationStateChanged();
    }
}
