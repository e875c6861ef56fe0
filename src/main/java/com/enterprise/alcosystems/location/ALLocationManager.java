/*
 * Tracks device location through two drivers, one for the GPS provider and one for the network
 * provider, each pairing a system LocationManager with a listener that forwards every non-null fix
 * to the subclass's onLocationObtained. A driver counts as active while its manager reference is
 * non-null. invalidate removes the driver's listener and clears that reference, and validate
 * fetches the manager again. onResume re-checks settings only while no updates are being
 * requested, and starts updates for whichever providers are enabled. A separate helper shows at
 * most one alert dialog at a time.
 */
package com.enterprise.alcosystems.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.utility.ALLogging;

public abstract class ALLocationManager {
	protected boolean mIsRequestingLocationUpdates;
	
	abstract public void onLocationObtained(Location location);
	
	private LocationDriver mGPSLocationDriver;
	private LocationDriver mNetworkLocationDriver;
	
	public ALLocationManager(Context context) {
		mGPSLocationDriver = new LocationDriver(context, LocationManager.GPS_PROVIDER);
		mNetworkLocationDriver = new LocationDriver(context, LocationManager.NETWORK_PROVIDER);
	}
	
	public void requestLocationUpdates() {
		mGPSLocationDriver.requestLocationUpdates();
		mNetworkLocationDriver.requestLocationUpdates();
	}
	
	private void removeUpdates() {
		mGPSLocationDriver.invalidate();
		mNetworkLocationDriver.invalidate();
	}
	
	private void checkLocationSettings() {
		
		// Drivers invalidated by onStop have a null manager, so it is fetched again before the
		// enabled check, which would otherwise dereference null.
		if(!mGPSLocationDriver.isValid()) mGPSLocationDriver.validate();
		if(!mNetworkLocationDriver.isValid()) mNetworkLocationDriver.validate();

		// Invalidating a disabled provider's driver makes its requestLocationUpdates call below do
		// nothing.
		if (!mGPSLocationDriver.isProviderEnabled()) mGPSLocationDriver.invalidate();
		if (!mNetworkLocationDriver.isProviderEnabled()) mNetworkLocationDriver.invalidate();
		
		// Example: with GPS off and network on, only the network manager stays set, so the flag
		// becomes true and only network updates are requested. With both off the flag stays false,
		// so the next onResume checks again.
		if (mGPSLocationDriver.mLocationManager == null && mNetworkLocationDriver.mLocationManager == null) {
			mIsRequestingLocationUpdates = false;
		} else {
			mIsRequestingLocationUpdates = true;
			requestLocationUpdates();
		}
	}
	
	public boolean isRequestingLocationUpdates() {
		return mIsRequestingLocationUpdates;
	}
	
	public void turnOnGPS(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(intent);
	}
	
	public void onResume() {
		if (!mIsRequestingLocationUpdates) {
			checkLocationSettings();
		}
	}
	
	/**
	 * This nulls both managers and clears mIsRequestingLocationUpdates, so the next onResume
	 * requests updates again.
	 */
	public void onStop() {
		removeUpdates();
		mIsRequestingLocationUpdates = false;
	}
	
	private class LocationDriver {
		
		public Context mContext;
		public LocationManager mLocationManager;
		public LocationListener mLocationListener;
		public String mProvider;
		
		public LocationDriver(Context context, String provider) {
			mContext = context;
			mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			mLocationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (location != null) {
						onLocationObtained(location);
					}
				}
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) { }
				
				@Override
				public void onProviderEnabled(String provider) { }
				
				@Override
				public void onProviderDisabled(String provider) { }
			};
			mProvider = provider;
		}
		
		public boolean isProviderEnabled() {
			return mLocationManager.isProviderEnabled(mProvider);
		}
		
		public void requestLocationUpdates() {
			if (isValid()) {
				try {
					// Zero minimum time and distance ask for every fix the provider delivers; any
					// exception is only logged.
					mLocationManager.requestLocationUpdates(mProvider, 0, 0, mLocationListener);
				} catch(Exception ex) { ALLogging.e(ex.toString()); }
			}
		}
		
		public boolean isValid() {
			return mLocationManager != null;
		}
		
		public void invalidate() {
			if (isValid()) {
				try {
					mLocationManager.removeUpdates(mLocationListener);
				} catch(Exception ex) { ALLogging.e(ex.toString()); }
			}
			// Cleared even if removeUpdates threw, so the driver always reads as invalid
			// afterwards.
			mLocationManager = null;
		}
		
		public void validate() {
			if (!isValid()) {
				mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			}
		}
	}
	
	private AlertDialog.Builder mAlertDialogBuilder;
	private AlertDialog mAlertDialog;
	
	public void showAlertDialog(Context ctx, String title, int okBtn, int cancelBtn, String message, DialogInterface.OnClickListener handler) {
		// While a previous dialog is still showing, the call does nothing and its arguments are
		// dropped.
		if (mAlertDialog == null || !mAlertDialog.isShowing()) { 
			mAlertDialogBuilder = new AlertDialog.Builder(ctx);
			mAlertDialogBuilder.setMessage(message);
			if (title != null)
				mAlertDialogBuilder.setTitle(title);
			// An okBtn of zero falls back to the app's OK string resource.
			if (okBtn != 0)
				mAlertDialogBuilder.setPositiveButton(okBtn, handler);
			else
				mAlertDialogBuilder.setPositiveButton(R.string.button_ok, handler);

			if (cancelBtn != 0) {
				mAlertDialogBuilder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			}
			// The dialog is not cancelable, so only its buttons close it.
			mAlertDialogBuilder.setCancelable(false);
			mAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			mAlertDialog = mAlertDialogBuilder.create();
			mAlertDialog.show();
		}
	}
}
