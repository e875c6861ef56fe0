/*
 * Runs the main screen of a breath-alcohol test: it shows the connect button only when location,
 * stored welcome data, automatic time and Play Services checks all pass, then walks the user
 * through enabling Bluetooth, picking the single paired tester and connecting through
 * BluetoothIBACService. State changes from the service's message processor arrive through
 * IProcessorStateListener and become progress text, the camera screen, a result screen or error
 * dialogs, mostly posted onto mHandler with delays. Location fixes, the phone number, the MAC
 * address and the measured value go into the shared BlowSample from ALApp. The backend HTTP
 * service is bound in onCreate and stopped and unbound in onDestroy, and the user configuration is
 * fetched again from the REST client on every resume.
 */
package com.enterprise.alcosystems;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageProcessorStates;
import com.enterprise.alcosystems.MessageUtils.SuccessRule;
import com.enterprise.alcosystems.MessageUtils.interfaces.IProcessorStateListener;
import com.enterprise.alcosystems.event.ShowDialogEvent;
import com.enterprise.alcosystems.location.ALFusedLocationService;
import com.enterprise.alcosystems.location.ALLocationManager;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALUserConfigurationResponse;
import com.enterprise.alcosystems.utility.ALDouble;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.ALSharedPreferences;
import com.enterprise.alcosystems.utility.TimeFormatter;
import com.enterprise.alcosystems.welcome.LoginViewPro;
import com.enterprise.alcosystems.welcome.WelcomeView;
import com.enterprise.alcosystems.welcome.WelcomeViewPro;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the message processor's state listener; the Handler.Callback and OnClickListener methods
 * it implements do nothing, so Bluetooth service messages are handled by IBACHandler and buttons
 * by the named click methods.
 */
public class ConnectActivity extends Activity implements
		IProcessorStateListener, Handler.Callback, View.OnClickListener {

	private static final String TAG = "IBAC ConnectActivity";

	/**
	 * Message id handled by IBACHandler; when it arrives, mTimeBlowStartTime is stamped so
	 * capturePhoto can measure the blow length.
	 */
	public static final int BTSSampling = 22;

	// Message types sent from the IBAC service Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_UI = 5;

	/**
	 * Further message ids that share one number space with the MESSAGE_* codes; IBACHandler acts
	 * on MESSAGE_UI, CAPTURE_PHOTO, CAPTURE_PHOTO2, SHOW_RESULT and BTSSampling and logs every
	 * other id as ignored.
	 */
	public static final int ADD_MESSAGE = 6;
	public static final int ADD_SUCCESS_MESSAGE = 7;
	public static final int CALIBRATING = 8;
	public static final int CALIBRATION_ABORTED = 9;
	public static final int CALIBRATION_ABORTED_NO_CONNECTION = 10;
	public static final int ADD_SENT_MESSAGE = 11;
	public static final int ADD_BOTTOM_MESSAGE = 12;
	public static final int SHUTDOWN = 13;
	public static final int MESSAGE_TAKE_PHOTO = 14;
	public static final int MESSAGE_TAKE_PHOTO_CLEAR = 15;
	public static final int COMPLETE_SENT_MESSAGE = 16;
	public static final int CAPTURE_PHOTO = 17;
	public static final int CAPTURE_PHOTO2 = 23;
	public static final int SHOW_CALIBRATION_INFO = 18;
	public static final int SHOW_ERROR = 19;
	public static final int SHOW_RESULT = 20;
	public static final int SHOW_RESULT_COMPLETE = 21;

	/**
	 * Compared against the result code of BLUETOOTH_DISCOVERABLE_REQUEST, because a
	 * discoverability request reports the granted duration in seconds as its result code instead
	 * of RESULT_OK.
	 */
	public static final int BLUETOOTH_DISCOVERABLE_DURATION = 60;

	// Key names received from the IBAC service Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String UI_MESSAGE = "uimsg";

	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Request codes that onActivityResult switches on to tell the discoverable, enable-Bluetooth
	 * and discovery-screen results apart.
	 */
	public static final int BLUETOOTH_DISCOVERABLE_REQUEST = 1001;
	public static final int BLUETOOTH_ENABLE_REQUEST = 1003;
	public static final int BLUETOOTH_DISCOVERY_REQUEST = 1004;

	private static final int BT_INIT_OK = 0;
	private static final int BT_INIT_FAILED_NO_BT = 1;
	private static final int BT_INIT_FAILED_BT_OFF = 2;

	/**
	 * Sentinels that getPairedDevice returns in place of a MAC address; a real address has passed
	 * checkBluetoothAddress, so it can never equal either word.
	 */
	private static final String NONE_PAIRED = "none";
	private static final String MULTIPLE_IBACS = "multiple";

	/**
	 * Dialog kinds passed as the first argument of alertDialogShow; MSG_CONNECT_FAILED is also the
	 * value IBACHandler looks for under UI_MESSAGE in a MESSAGE_UI message.
	 */
	public static final int MSG_CONNECT_FAILED = 0;
	public static final int MSG_MULTIPLE_IBACS = 1;
	public static final int MSG_MULTIPLE_PAIRED = 2;
	public static final int MSG_BLOW_FAILED = 3;
	public static final int MSG_IBAC_NOT_PAIRED = 5;
	public static final int MSG_BT_NOT_ENABLED = 6;
	public static final int MSG_AUTO_TIME_NOT_CHECKED = 7;
	public static final int MSG_PHOTO_TAKEN_FAILED = 8;
	public static final int MSG_PRINT_LOGS = 9;

	Button btnProLogout;

	LoginViewPro loginViewPro;

	/**
	 * Holds the live activity from onCreate until onDestroy; isRunning, and through it
	 * alertDialogShow, depends on it being cleared there.
	 */
	static ConnectActivity instance = null;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Created again on every initializeAllServices call; connectDevice, handleTestReceivedState
	 * and handleErrorState dereference it, so they must run only after that call.
	 */
	private BluetoothIBACService mIBACService = null;

	// MAC address of the connected device
	private String mBluetoothMACAddress = null;

	/**
	 * Assigned only in getPairedDevice; startBluetooth and the discovery branch of
	 * onActivityResult cancel discovery on it, and both run only after getPairedDevice has set it.
	 */
	private BluetoothAdapter mBtAdapter;

	private Button mButtonBTConnect;

	private ImageView mIbacWidgetImageview;

	private TextView mVersionTextview;

	/**
	 * A single dialog reused for every progress message: created in onCreate, set up by
	 * progressDialogOn and given the warm-up text by handleConnectedState.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Taken from ALApp in onCreate; this activity writes location, phone number, MAC address and
	 * measured value into it and reads the image path and error log in handleShowResult.
	 */
	private BlowSample mBlowSample;

	private BackendHTTPServiceContainer mBackendHTTPService = null;

	/**
	 * Follows the connection callbacks below, while mIsBind keeps the return value of bindService
	 * and is the flag closeBackendHTTPService checks.
	 */
	private boolean mBoundToBackend = false;

	private ALLocationManager mLocationManager;
	private ALFusedLocationService mFusedLocationService;

	// Local Handler and ServiceConnection
	private final Handler mHandler = new IBACHandler();

	/**
	 * Casts the binder to the BackendBinder of the build flavor; for alco_enterprise, the final
	 * branch is the one taken.
	 */
	private ServiceConnection mBackendConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (BuildConfig.FLAVOR.equals("enterprise")) {
				BackendHTTPService.BackendBinder binder = (BackendHTTPService.BackendBinder) service;
				mBackendHTTPService = binder.getService();
			} else if (BuildConfig.FLAVOR.equals("knightbridge")) {
				com.enterprise.alcosystems.knightbridge.BackendHTTPService.BackendBinder binder = (com.enterprise.alcosystems.knightbridge.BackendHTTPService.BackendBinder) service;
				mBackendHTTPService = binder.getService();
			} else if (BuildConfig.FLAVOR.equals("openAndroid")) {
				com.enterprise.alcosystems.openAndroid.BackendHTTPService.BackendBinder binder = (com.enterprise.alcosystems.openAndroid.BackendHTTPService.BackendBinder) service;
				mBackendHTTPService = binder.getService();
			} else {
				com.enterprise.alcosystems.alco_enterprise.BackendHTTPService.BackendBinder binder = (com.enterprise.alcosystems.alco_enterprise.BackendHTTPService.BackendBinder) service;
				mBackendHTTPService = binder.getService();
			}
			Log.d(TAG, "Bound to backend service");
			mBoundToBackend = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this when the process hosting the service goes away, so the bound flag
			// is cleared while the stored service reference stays.
			Log.d(TAG, "Disconnected from backend service");
			mBoundToBackend = false;
		}
	};
	/**
	 * Declared as Object but assigned only a WelcomeView or WelcomeViewPro, created lazily by
	 * showUserInput or showUserInputPro and cast back to WelcomeView wherever it is used.
	 */
	private Object mWelcomeView;
	private boolean mIsBind;
	private Button mShowBTLogButton;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		// Registering lets onEvent receive ShowDialogEvent posts, such as the delayed error from
		// handleErrorState; onDestroy undoes it.
		EventBus.getDefault().register(this);

		setContentView(R.layout.activity_connect);

		// Find the views
		this.mButtonBTConnect = (Button) this
				.findViewById(R.id.button_bt_connect);
		this.mVersionTextview = (TextView) this
				.findViewById(R.id.version_textview);
		this.mIbacWidgetImageview = (ImageView) this
				.findViewById(R.id.ibacWidget);
		this.btnProLogout = (Button) this.findViewById(R.id.button_pro_logout);
		// The log button stays hidden unless the session flag turns on Bluetooth message logs;
		// showLogsOnClick then opens LogActivity.
		if (Session.IS_SHOW_BLUETOOTH_MESSAGE_LOGS) {
			this.mShowBTLogButton = (Button) this
					.findViewById(R.id.button_show_log);
			this.mShowBTLogButton.setVisibility(View.VISIBLE);
		}

		// Progress Initiation
		mProgressDialog = new ProgressDialog(this);
		// Publishes this activity to isRunning and getInstance; alertDialogShow shows nothing
		// until this is set.
		instance = this;

		// Initialize blow sample
		this.mBlowSample = ALApp.getInstance().getBlowSample();

		// Relaxes StrictMode so that disk and network work on the main thread goes through without
		// a penalty.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Only one location source is created. For this flavor, the fused service is the one
		// built. Both feed fixes to getLocationInfo. The fused one also re-runs the
		// connect-button checks on location changes unless the welcome input is open, because
		// those checks could show that view again.
		if (BuildConfig.FLAVOR.equals("openAndroid")) {
			mLocationManager = new ALLocationManager(this) {

				@Override
				public void onLocationObtained(Location location) {
					getLocationInfo(location);

				}
			};
		} else {
			mFusedLocationService = new ALFusedLocationService(this) {

				@Override
				public void onLocationObtained(Location location) {
					getLocationInfo(location);

				}

				@Override
				public void onLocationStateChanged() {
					if (!userInputIsShowing()) {
						setButtonBTConnectStatus();
					}
				}
			};
		}

		mVersionTextview.setText("v 1.9.3");

		// BIND_AUTO_CREATE creates the backend service if it is not running; the boolean result,
		// not the connection callback, later decides whether closeBackendHTTPService unbinds.
		Intent intent = ALApp.getInstance().getServiceIntent();
		mIsBind = bindService(intent, mBackendConnection, Context.BIND_AUTO_CREATE);

		// Loads the last cached configuration so the app fields hold values before
		// getUserConfiguration refreshes them in onResume.
		ALApp.getInstance().mIsNeedShowingAlcoholResult = ALSharedPreferences
				.getsInstance().getLastUserConfigIsShowAlcoholResult();

		ALApp.getInstance().mDisplayUnit = ALSharedPreferences.getsInstance()
				.getLastUserConfigurationDisplayUnit();

		TextView privacyText = (TextView) findViewById(R.id.alcoPrivacylink);
		// LinkMovementMethod makes the links in the privacy text respond to taps.
		privacyText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Builds a log text from a fix and passes coordinates and accuracy to setLocationToBlowSample;
	 * a null fix is only logged.
	 */
	private void getLocationInfo(final Location location) {
		if (location != null) {
			ALLogging.d(location.toString());

			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			double accuracy = location.getAccuracy();

			double elapsedTimeSecs = 0.0;
			// Above Jelly Bean the fix is stamped with the current elapsed-realtime clock and that
			// nanosecond count is divided by 1,000,000; on older levels the logged time stays 0.0.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				location.setElapsedRealtimeNanos(SystemClock
						.elapsedRealtimeNanos());
				elapsedTimeSecs = location
						.getElapsedRealtimeNanos() / 1000000.0;
			}
			String provider = location.getProvider();
			double altitude = location.getAltitude();

			StringBuffer resultStringBuffer = new StringBuffer();
			resultStringBuffer.append("location result: ");
			resultStringBuffer.append("\nLatitude: ");
			resultStringBuffer.append(latitude);
			resultStringBuffer.append("\nLongitude: ");
			resultStringBuffer.append(longitude);
			resultStringBuffer.append("\nAltitude: ");
			resultStringBuffer.append(altitude);
			resultStringBuffer.append("\nAccuracy: ");
			resultStringBuffer.append(accuracy);
			resultStringBuffer.append("\nElapsed Time: ");
			resultStringBuffer.append(elapsedTimeSecs);
			resultStringBuffer.append("sec");
			resultStringBuffer.append("\nProvider: ");
			resultStringBuffer.append(provider);
			String logs = resultStringBuffer.toString();
			setLocationToBlowSample(latitude, longitude, accuracy, logs);

		} else {
			ALLogging.e("Location Not Available!");
		}
	}

	/**
	 * Returns whether the system's automatic time setting is on; when it is off, shows dialog kind
	 * MSG_AUTO_TIME_NOT_CHECKED, whose OK finishes the activity.
	 */
	private boolean checkAutoTimeChecked() {
		boolean isAutoTimeChecked = TimeFormatter
				.getTimeSettingAuto(ConnectActivity.this);
		if (!isAutoTimeChecked) {
			alertDialogShow(MSG_AUTO_TIME_NOT_CHECKED, this.getString(R.string.notice),
					this.getString(R.string.auto_time_not_checked));
		}
		return isAutoTimeChecked;
	}

	/**
	 * Stop and unbind the backend HTTP service
	 */
	public void closeBackendHTTPService() {
		try {
			/**
			 * stopService Notice: If there is any service was started by context
			 * .startService(intent), and our class flow did not support
			 * stopService, the service always running in background.
			 */
			Intent intent = ALApp.getInstance().getServiceIntent();
			// Stopping first ends a service that was started with startService, which unbinding
			// alone would leave running.
			stopService(intent);
			ALLogging.d("closeBackendHTTPService stopService");

			// Un-bind service connection
			if (mBackendConnection != null && mIsBind) {
				// Unbinds only when bindService reported success, since unbinding a connection
				// that is not bound throws; any exception here is caught below and logged.
				unbindService(mBackendConnection);
				ALLogging.d("closeBackendHTTPService unbindService");
			}
		} catch (Exception e) {
			ALLogging.i("closeBackendHTTPService Error:\n" + e.toString());
		}
	}

	/**
	 * Keeps the most accurate fix seen so far. A new fix replaces the stored one when the stored
	 * accuracy parses to 0, or when the new accuracy radius is non-zero and smaller. For example,
	 * stored 25.0 and new 12.5 replaces it, while a new 40.0 or 0.0 is ignored.
	 */
	private void setLocationToBlowSample(double latitude, double longitude,
			double accuracy, String log) {
		String lastAccuracyString = mBlowSample.getLocationAccuracy();
		double lastAccuracy = ALDouble.parseDouble(lastAccuracyString);
		if (lastAccuracy == 0 || (accuracy != 0 && accuracy < lastAccuracy)) {
			mBlowSample.setLocationCoordinatesLat(String.valueOf(latitude));
			mBlowSample.setLocationCoordinatesLong(String.valueOf(longitude));
			mBlowSample.setLocationAccuracy(String.valueOf(accuracy));
			ALLogging.d(log);
		}
	}

	/**
	 * Asks whichever location source exists whether updates are running. Only the plain
	 * location-manager path prompts the user, with an OK that calls turnOnGPS. With neither source
	 * it returns false.
	 */
	private boolean isRequestingLocationUpdates() {
		boolean isRequestingLocationUpdates = false;
		if (mFusedLocationService != null) {
			isRequestingLocationUpdates = mFusedLocationService
					.isRequestingLocationUpdates();
		} else if (mLocationManager != null) {
			isRequestingLocationUpdates = mLocationManager
					.isRequestingLocationUpdates();
			if (!isRequestingLocationUpdates) {
				String dialogTitle = getResources().getString(R.string.notice);
				String dialogMessage = getResources().getString(
						R.string.turn_on_location);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mLocationManager.turnOnGPS(ConnectActivity.this);
					}
				};

				mLocationManager.showAlertDialog(ConnectActivity.this,
						dialogTitle, R.string.button_ok, R.string.button_cancel,
						dialogMessage, listener);
			}
		}

		return isRequestingLocationUpdates;
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS; otherwise it shows the Play Services error
	 * dialog for that code with request code 0 and returns false.
	 */
	private boolean isGooglePlayServicesAvailable() {
		boolean isAvailable = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			isAvailable = true;
		} else {
			isAvailable = false;
			GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
		}
		return isAvailable;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFusedLocationService != null) {
			mFusedLocationService.onResume();
		}

		if (mLocationManager != null) {
			mLocationManager.onResume();
		}

		// Re-checks the connect button on every resume, since location, time or welcome data may
		// have changed while the screen was away, then refreshes the server configuration.
		setButtonBTConnectStatus();
		getUserConfiguration();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Only the fused service has an onStart hook; the plain location manager is started from
		// onResume.
		if (mFusedLocationService != null) {
			mFusedLocationService.onStart();
		}

		// Stop IBAC service in case this is an Activity restart
		if (mIBACService != null) {
			mIBACService.stop();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows the connect button only when every precondition holds. The && chain stops at the first
	 * failing check, so each later check's dialog or welcome view appears only after the earlier
	 * checks pass; with Play Services missing, for example, only its error dialog shows. In the
	 * fused branch a location counts when updates are running or a fix already exists, and
	 * mFusedLocationService is dereferenced directly.
	 */
	private void setButtonBTConnectStatus() {
		if (BuildConfig.FLAVOR.equals("openAndroid")) {
			if (isRequestingLocationUpdates() && hasValidWelcomeData()
					&& checkAutoTimeChecked()) {
				this.mButtonBTConnect.setVisibility(View.VISIBLE);
			} else {
				this.mButtonBTConnect.setVisibility(View.INVISIBLE);
			}
		} else {
			boolean hasLocation = false;
			if (isRequestingLocationUpdates() || mFusedLocationService.hasLocation()) {
				hasLocation = true;
			}

			if (isGooglePlayServicesAvailable() && hasLocation && hasValidWelcomeData()
					&& checkAutoTimeChecked()) {
				this.mButtonBTConnect.setVisibility(View.VISIBLE);
			} else {
				this.mButtonBTConnect.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fetches the user configuration asynchronously. On success both settings are written to
	 * shared preferences and read back into the ALApp fields, so those fields always match what
	 * was stored. On failure the REST client is reset and the cached values stay in effect.
	 */
	private void getUserConfiguration() {
		ALRestClient.getInstance().getUserConfigurationByTokenService()
				.doGet(new Callback<ALUserConfigurationResponse>() {

					@Override
					public void success(ALUserConfigurationResponse userConfigurationResponse,
							Response response) {
						int statusCode = response.getStatus();
						ALLogging
								.d("getUserConfigurationByTokenService success: "
										+ statusCode);
						boolean isNeedShowingAlcoholResult = userConfigurationResponse.isShowAlcoTestResults();
						int displayUnit = userConfigurationResponse.getAlcoholicUnit();
						ALSharedPreferences.getsInstance()
								.setSaveLastUserConfigIsShowAlcoholResult(
										isNeedShowingAlcoholResult);
						ALSharedPreferences.getsInstance()
								.setSaveLastUserConfigurationDisplayUnit(
										displayUnit);

						ALApp.getInstance().mIsNeedShowingAlcoholResult = ALSharedPreferences
								.getsInstance()
								.getLastUserConfigIsShowAlcoholResult();
						ALApp.getInstance().mDisplayUnit = ALSharedPreferences
								.getsInstance()
								.getLastUserConfigurationDisplayUnit();
						return;
					}

					@Override
					public void failure(RetrofitError error) {
						ALLogging.d("getVerifyTokenService failure: "
								+ error.getMessage());
						ALRestClient.reset();
					}

				});
	}

	/**
	 * Welcome data counts as present when the stored company token and phone number are both
	 * non-null, so empty strings pass. On success the phone number is copied into the sample;
	 * otherwise the welcome view is shown, so this check has a visible side effect.
	 */
	private boolean hasValidWelcomeData() {
		String companyToken = ALSharedPreferences.getsInstance()
				.getLastCompanyTokenBase64();
		String phoneNumber = ALSharedPreferences.getsInstance()
				.getLastPhoneNumber();
		boolean validWelcomeData = false;
		if (companyToken != null && phoneNumber != null) {
			// User already input
			validWelcomeData = true;
			mBlowSample.setTelephoneNumber(phoneNumber);
		} else {
			// First time to input from welcome view
			showWelcomeView();
		}

		return validWelcomeData;
	}

	/**
	 * Start of a test run: btConnectOnClick leads here, and the blinking dialog's OK calls
	 * checkBluetooth, which goes on through initBluetooth, startBluetooth and connectDevice.
	 */
	public void initNewAlcoTest() {
		showIbacBlinking();
	}

	public void showIbacBlinking() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.ibac_blinking_title).setMessage(
				R.string.ibac_blinking_message);

		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checkBluetooth();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	void showWelcomeView() {
		// Creates the welcome view on first use only; later calls show the same instance again.
		if (mWelcomeView == null) {
			showUserInput();
		}
		((WelcomeView) mWelcomeView).show();
	}

	void showUserInput() {
		// When the user enters a phone number, it is put into the sample, the connect button is
		// checked again and the configuration is fetched with the new data.
		mWelcomeView = new WelcomeView(this) {
			public void onDataAvailable(String phoneNumber) {
				ConnectActivity.this.mBlowSample.setTelephoneNumber(phoneNumber);
				ConnectActivity.this.setButtonBTConnectStatus();
				getUserConfiguration();
			}
		};
	}

	void showUserInputPro() {
		// Unlike showUserInput, the pro view does not copy the phone number into the sample.
		mWelcomeView = new WelcomeViewPro(this) {
			public void onDataAvailable(String phoneNumber) {
				ConnectActivity.this.setButtonBTConnectStatus();
				getUserConfiguration();
			}
		};
	}

	boolean userInputIsShowing() {
		// Returns false until a welcome view has been created.
		return mWelcomeView != null && ((WelcomeView) mWelcomeView).isShowing();
	}

	public static ConnectActivity getInstance() {
		// Returns the activity registered in onCreate, or null while none is.
		return instance;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");

		EventBus.getDefault().unregister(this);

		// Stop the IBAC service
		if (mIBACService != null) {
			mIBACService.stop();
		}
		// Clearing the static reference makes isRunning false, so alertDialogShow calls that
		// arrive after this point show nothing.
		instance = null;

		// Stops and unbinds the backend service and detaches this listener from the message
		// processor.
		cancelAllServices();

		stopGPSHandling();

		super.onDestroy();
	}

	/**
	 * Pauses and then stops the fused service and stops the plain manager; each null check skips
	 * the source that was never created.
	 */
	public void stopGPSHandling() {
		if (mFusedLocationService != null) {
			mFusedLocationService.onPause();
		}

		if (mFusedLocationService != null) {
			mFusedLocationService.onStop();
		}

		if (mLocationManager != null) {
			mLocationManager.onStop();
		}
	}

	public static boolean isRunning() {
		Log.d(TAG, "isRunning(): " + instance);
		return instance != null;
	}

	/**
	 * Each IBAC step has its own try, so a failure while stopping the service does not prevent the
	 * listener from being unregistered.
	 */
	public void cancelAllServices() {
		Log.d(TAG, "cancelAllServices()");
		closeBackendHTTPService();

		try {
			if (mIBACService != null) {
				mIBACService.stop();
			}
		} catch (Exception e) {
			Log.d(TAG, "error: " + e);
		}

		try {
			if (mIBACService != null
					&& mIBACService.mMessageProcessor != null)
				mIBACService.mMessageProcessor
						.unregisterStateListener(ConnectActivity.this);
		} catch (Exception e) {
			Log.d(TAG, "error: " + e);
		}
	}

	public void btConnectOnClick(View v) {
		initNewAlcoTest();
	}

	public void proLogoutOnClick(View v) {
		proLogout();
	}

	public void proLogout() {
	}

	public void showProLoginControls(String phoneNumber) {
		// Labels the logout button with the logout text followed by the phone number and makes it
		// visible.
		this.btnProLogout.setText(getString(R.string.pro_authentication_logout) + " "
				+ phoneNumber);
		this.btnProLogout.setVisibility(View.VISIBLE);
	}

	public void hideProLoginControls() {
		this.btnProLogout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Show Bluetooth Message Logs
	 * 
	 * @param v
	 */
	public void showLogsOnClick(View v) {
		Intent intent = new Intent(ConnectActivity.this, LogActivity.class);
		startActivity(intent);
	}

	private void initBluetooth() {
		startBluetooth();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Continues to startBluetooth only when the granted discoverable duration equals
		// BLUETOOTH_DISCOVERABLE_DURATION.
		case BLUETOOTH_DISCOVERABLE_REQUEST:
			if (resultCode == BLUETOOTH_DISCOVERABLE_DURATION) {
				startBluetooth();
			}
			break;

		case BLUETOOTH_ENABLE_REQUEST:
			// RESULT_OK from the system enable-Bluetooth prompt continues to initBluetooth; a
			// cancel only logs and leaves the user on this screen.
			switch (resultCode) {
			case RESULT_OK:
				ALLogging.d("User agreed to enable bluetooth.");
				initBluetooth();
				return;
			case RESULT_CANCELED:
				ALLogging.d("User canceled bluetooth.");
				return;
			default:
				return;
			}

		// Result of the BluetoothIBACDiscovery screen, which initializeAllServices opens when no
		// tester is paired. The chosen address goes through the same steps as in startBluetooth,
		// and mBtAdapter is already set because getPairedDevice ran before the screen opened.
		case BLUETOOTH_DISCOVERY_REQUEST:
			if (resultCode == RESULT_OK) {
				// MAC address of the device picked in the discovery screen
				String bluetoothMACAddress = data.getExtras().getString(
						BluetoothIBACDiscovery.EXTRA_DEVICE_ADDRESS);
				if (bluetoothMACAddress != null) {
					Log.d(TAG, "Ok trying to connect, got valid IBAC MAC address: "
							+ bluetoothMACAddress);
					progressDialogOn(R.string.scanning_devices_progress);
					mBlowSample.setMacAddress(bluetoothMACAddress);

					if (mBtAdapter.isDiscovering()) {
						mBtAdapter.cancelDiscovery();
					}

					connectDevice(bluetoothMACAddress);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on the thread that created mHandler, which is the UI thread for this field initializer.
	 * It receives the messages of the BluetoothIBACService it was handed to, plus SHOW_RESULT from
	 * handleTestReceivedState.
	 */
	class IBACHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage = " + msg);
			switch (msg.what) {
			case MESSAGE_UI:
				Log.d(TAG, "msg: UI_MESSAGE = " + msg.getData().getInt(UI_MESSAGE));
				progressDialogOff();
				// Only the connect-failed code leads to a dialog; any other UI code just closes
				// the progress dialog.
				if (msg.getData().getInt(UI_MESSAGE) == MSG_CONNECT_FAILED) {
					alertDialogShow(MSG_CONNECT_FAILED,
							getString(R.string.none_found_1),
							getString(R.string.none_found_2));
				}
				break;

			case CAPTURE_PHOTO:
				Log.d(TAG, "msg: CAPTURE_PHOTO");
				// Without the CAP2 message, the second photo is timed from the blow duration. With
				// it, each CAPTURE_PHOTO takes one picture and CAPTURE_PHOTO2 schedules the
				// second.
				if (!Session.IS_CAP2_MESSAGE_AVAILABLE) {
					capturePhoto();
				} else {
					capturePhotoSinceCap2();
				}
				break;

			case CAPTURE_PHOTO2:
				Log.d(TAG, "msg: CAPTURE_PHOTO2");
				capturePhoto2();
				break;

			case SHOW_RESULT:
				Log.d(TAG, "msg: SHOW_RESULT");
				handleShowResult();
				break;

			case BTSSampling:
				Log.d(TAG, "msg: BTSSampling");
				// The start time is needed only for the delay computed in capturePhoto, so it is
				// not recorded when CAP2 is available.
				if (!Session.IS_CAP2_MESSAGE_AVAILABLE) {
					mTimeBlowStartTime = System.currentTimeMillis();
				}
				break;

			default:
				Log.d(TAG, "msg ignored");
				break;
			}
		}
	}

	/**
	 * This should be called when the user clicked the button to connect the
	 * device.
	 */
	public void checkBluetooth() {

		// isBluetoothEnabled only checks that an adapter exists and sets mBluetoothAdapter.
		// Whether the radio is on is tested below, and when it is off the system is asked to
		// enable it and the flow continues in onActivityResult.
		if (isBluetoothEnabled()) {

			int state = mBluetoothAdapter.getState();
			Log.d(TAG, "mBluetoothAdapter.getState() = " + state);

			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, BLUETOOTH_ENABLE_REQUEST);
			} else {
				initBluetooth();
			}

		}

	}

	/**
	 * Refreshes mBluetoothAdapter and returns false only when the device has no adapter, after
	 * showing MSG_BT_NOT_ENABLED, whose OK finishes the activity.
	 */
	private boolean isBluetoothEnabled() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean isEnabled = true;
		if (mBluetoothAdapter == null) {
			Log.d(TAG,
					"BT is not supported, inform the user to turn BT on!");
			alertDialogShow(MSG_BT_NOT_ENABLED,
					this.getString(R.string.bluetooth_off_1),
					this.getString(R.string.bluetooth_off_2));
			isEnabled = false;
		}
		return isEnabled;
	}
	
	/**
	 * Creates a fresh BluetoothIBACService tied to mHandler, registers this activity for state
	 * callbacks and decides which tester to use. It returns the MAC address only when exactly one
	 * matching device is paired. For several it shows a dialog that finishes the activity, and for
	 * none it opens the discovery screen so the connection resumes in onActivityResult; in both
	 * cases null is returned.
	 */
	private String initializeAllServices() {
		// Initialize the IBAC service to perform bluetooth connections
		mIBACService = new BluetoothIBACService(this, mHandler);
		mIBACService.mMessageProcessor.registerStateListener(this);

		String macAddress = null;
		String pairedMacAddress = getPairedDevice();
		if (pairedMacAddress.equals(MULTIPLE_IBACS)) {
			// show alert dialog to inform the user why the app is closing
			alertDialogShow(MSG_MULTIPLE_PAIRED,
					getString(R.string.multiple_paired_1),
					getString(R.string.multiple_paired_2));

		} else if (pairedMacAddress.equals(NONE_PAIRED)) {
			Log.d(TAG,
					"Hmmm... no IBAC devices so far, inform the user to do the pairing manually!");
			Intent btDiscoveryIntent = new Intent(this,
					BluetoothIBACDiscovery.class);
			startActivityForResult(btDiscoveryIntent,
					BLUETOOTH_DISCOVERY_REQUEST);

		} else {
			Log.d(TAG, "Ok got valid IBAC MAC address: " + pairedMacAddress);
			macAddress = pairedMacAddress;

			// Start the service if it is in its initial (none) state
			if (mIBACService.getState() == BluetoothIBACService.STATE_NONE) {
				mIBACService.start();
			}
		}
		return macAddress;
	}
	
	private void startBluetooth() {
		String macAddress = initializeAllServices();
		
		if(macAddress != null) {			
			Log.d(TAG, "Progress bar ON");
			progressDialogOn(R.string.scanning_devices_progress);
			// Complete the Blow Sample information
			mBlowSample.setMacAddress(macAddress);
			
			// Any running discovery is cancelled before connecting, because discovery slows down a
			// connection attempt.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}

			// Attempt to connect to the device
			connectDevice(macAddress);
		} else {
			Log.d(TAG, "initializeAllServices() returned NULL for macAddress");
		}

	}

	/**
	 * unregisterReceiver throws for a receiver that is not registered; the exception is logged
	 * here instead of being thrown on.
	 */
	private void checkAndUnregisterReceiver(BroadcastReceiver receiverToUnregister) {
		try {
			unregisterReceiver(receiverToUnregister);
		} catch (Exception ex) {
			ALLogging.e("checkAndUnregisterReceiver Error: \n", ex);
		}
	}

	private void startBackendService() {
		Log.d(TAG, "startBackendService()");
		// Sets the session keep-running flag before starting the backend service with the same
		// intent that onCreate binds to.
		Session.isKeepRunning = true;
		Intent intent = ALApp.getInstance().getServiceIntent();
		startService(intent);
	}

	/**
	 * Shows the shared progress dialog with the given text. The Cancel button carries a Message
	 * aimed at a new Handler, so pressing it stops the IBAC service; setCancelable(false) stops
	 * Back from closing the dialog without that stop.
	 */
	private void progressDialogOn(final int message) {
		// Stops the IBAC service when the cancel button is pressed
		Handler dialogOffHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mIBACService != null)
					mIBACService.stop();
			}
		};
		Log.d(TAG, "progressDialogOn(): " + getString(message));
		Message msg = Message.obtain(dialogOffHandler);
		mProgressDialog.setMessage(getString(message));
		mProgressDialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				getResources().getString(R.string.button_cancel), msg);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

	}

	private void progressDialogOff() {
		if (mProgressDialog != null) { 
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Searches the bonded devices for testers: a name containing "iBAC" or starting with
	 * "BlueMod", "BM+" or "Bluegiga", plus a valid address; unnamed devices are skipped. Returns
	 * NONE_PAIRED for zero matches, MULTIPLE_IBACS for two or more, and otherwise the single
	 * address. For example, a bonded "iBAC-1" and a headset give one match, so its address is
	 * returned.
	 */
	private String getPairedDevice() {
		Log.d(TAG, "getPairedDevice()");
		List<BluetoothDevice> pairedDeviceList = new ArrayList<BluetoothDevice>();
		BluetoothDevice pairedDevice;
		String pairedDeviceAddress;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		for (BluetoothDevice device : pairedDevices) {
			final String name = device.getName();
			final String address = device.getAddress();
			Log.d(TAG, "Got already paired device: " + name + ", mac: "
					+ address);

			if (isTesterName(name)
					&& BluetoothAdapter.checkBluetoothAddress(address)) {
				pairedDeviceList.add(device);
			}
		}

		int macListSize = pairedDeviceList.size();

		if (macListSize == 0) {
			Log.d(TAG, "Sorry, no paired devices...");
			pairedDeviceAddress = NONE_PAIRED;
		} else if (macListSize > 1) {
			Log.d(TAG, "Device has multiple paired IBAC devices!");
			pairedDeviceAddress = MULTIPLE_IBACS;
		} else {
			pairedDevice = pairedDeviceList.get(0);
			pairedDeviceAddress = pairedDevice.getAddress();
			Log.d(TAG, "Got already paired device: " + pairedDeviceAddress);
		}

		return pairedDeviceAddress;
	}

	/**
	 * A tester's name contains "iBAC" or starts with "BlueMod", "BM+" or "Bluegiga"; unnamed
	 * devices are none.
	 */
	static boolean isTesterName(String name) {
		return name != null
				&& (name.contains("iBAC") || name.startsWith("BlueMod")
						|| name.startsWith("BM+") || name
							.startsWith("Bluegiga"));
	}

	/**
	 * Restarts discovery by cancelling any running scan before starting a new one on mBtAdapter,
	 * which must already be set.
	 */
	private void startScanForMultipleDevices() {
		Log.d(TAG, "mBtAdapter.startDiscovery()");
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}

	/**
	 * Establish connection with other device
	 * 
	 * @param macAddress
	 */
	private void connectDevice(String macAddress) {
		Log.d(TAG, "connectDevice(): " + macAddress);

		// Re-checks for an adapter, then hands the connect to the service built by
		// initializeAllServices; its later state changes arrive in stateChanged.
		if (isBluetoothEnabled()) {

			mBluetoothMACAddress = macAddress;

			// Get the BluetoothDevice object
			BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(mBluetoothMACAddress);
			// Attempt to connect to the device
			Log.d(TAG, "Attempting to connect!");

			mIBACService.connect(device);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void messageReceived(IBACMessage message) {
		String description = message.getDescription(this.getResources());
		if (description != null && !description.isEmpty()) {
			Log.d(TAG, "Showing error: " + description);
			mHandler.obtainMessage(SHOW_ERROR, description).sendToTarget();
		}
	}

	/**
	 * Maps processor state changes onto the UI. NOT_CONNECTED is acted on only when coming from
	 * WAITING_FOR_RESPONSE, TEST_IN_PROGRESS or READY, so a drop from any other state shows
	 * nothing. At most one of the three checks can match, since oldState has a single value.
	 */
	@Override
	public void stateChanged(MessageProcessorStates oldState,
			MessageProcessorStates newState) {

		Log.d(TAG, "Old State: " + oldState + ", New State: " + newState);

		switch (newState) {
		case NOT_CONNECTED:
			if (oldState.equals(MessageProcessorStates.WAITING_FOR_RESPONSE))
				handleNotConnectedState();
			if (oldState.equals(MessageProcessorStates.TEST_IN_PROGRESS))
				handleNotConnectedState();
			if (oldState.equals(MessageProcessorStates.READY))
				handleNotConnectedState();
			break;

		case CONNECTED:
			handleConnectedState();
			break;

		case READY:
			handleReadyState();
			break;

		case TEST_RECEIVED:
			handleTestReceivedState();
			break;

		case ERROR:
			handleErrorState();
			break;

		default:
			break;
		}
	}

	/**
	 * Switches the progress text to the warm-up message one second after connecting, posted
	 * through mHandler so the dialog is changed on that handler's thread.
	 */
	public void handleConnectedState() {
		Runnable delayedShowConnected = new Runnable() {
			public void run() {
				ConnectActivity.this.mProgressDialog.setMessage(ConnectActivity.this
						.getString(R.string.wait_warmup));
			}
		};

		mHandler.postDelayed(delayedShowConnected, 1000l);

	}

	public void handleNotConnectedState() {

		// Runs on the UI thread whatever thread reports the state: it closes a running camera
		// screen, hides the progress dialog and shows a connection-lost dialog that only
		// dismisses.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "handleNotConnectedState()");
				if (CameraActivity.isRunning()) {
					CameraActivity.getInstance().closeActivityDelayed();
				}

				ConnectActivity.this.progressDialogOff();
				ConnectActivity.this.alertDialogShow(MSG_CONNECT_FAILED,
						ConnectActivity.this.getString(R.string.connection_lost_1),
						ConnectActivity.this.getString(R.string.connection_lost_2));
			}
		});
	}

	/**
	 * Hides the progress dialog on the UI thread, then opens CameraActivity for the blow.
	 */
	public void handleReadyState() {
		Log.d(TAG, "Progress bar OFF");
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ConnectActivity.this.progressDialogOff();
			}
		});

		Intent intent = new Intent(this, CameraActivity.class);
		this.startActivity(intent);

	}

	/**
	 * Takes the last message of the processor's sequence as the result, parses it with SuccessRule
	 * and stores the value in the sample. A value of 0.0 or more posts SHOW_RESULT, which leads to
	 * handleShowResult. A negative value only shows a diagnostic dialog that leaves the activity
	 * open, and a null message stores nothing.
	 */
	private void handleTestReceivedState() {
		IBACMessage resultMessage;
		double value = 0;
		resultMessage = mIBACService.mMessageProcessor.getMessageSequence()
				.getLastMessage();

		if (resultMessage == null) {
			Log.d(TAG, "handleTestReceivedState() got resultMessage == null");
		} else {
			value = SuccessRule.parseValue(resultMessage);

			// Write the data to the ALBlowSample object to send to the server
			mBlowSample.setSampleValue(value);

			if (value >= 0.0) {
				mHandler.obtainMessage(SHOW_RESULT).sendToTarget();
			} else {
				alertDialogShow(MSG_PRINT_LOGS, "LOGS",
						"received value = " + value);
			}
		}
	}

	/**
	 * Show alert dialog with OK button, show custom, cancel, exit messages
	 * 
	 * @param msg
	 */
	@SuppressWarnings("static-access")
	public void alertDialogShow(int msg, String logTitle, String logMsg) {
		// Building the alertDialog
		if (this.isRunning()) {
			// Dialogs are built only while isRunning is true, so calls after onDestroy are
			// dropped. Every dialog is non-cancelable with one OK button. For the five kinds
			// listed first, OK also finishes the activity; other kinds such as MSG_CONNECT_FAILED
			// or MSG_PRINT_LOGS just close the dialog.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			switch (msg) { // these types finish the activity when the user
							// clicks OK on the dialog
			case MSG_MULTIPLE_PAIRED:
			case MSG_IBAC_NOT_PAIRED:
			case MSG_BT_NOT_ENABLED:
			case MSG_AUTO_TIME_NOT_CHECKED:
			case MSG_PHOTO_TAKEN_FAILED:

				alert.setTitle(logTitle)
						.setIcon(R.drawable.info_logo)
						.setMessage(logMsg)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										ConnectActivity.this.finish();
									}
								});
				break;

			default:
				alert.setTitle(logTitle)
						.setIcon(R.drawable.info_logo)
						.setMessage(logMsg)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				break;
			}

			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;

		// Takes over Back and returns true so the default finish does not happen. The user
		// confirms with Ok, which finishes, or Cancel, which dismisses; other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			eventConsumed = true;

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.info_exit_1)
					.setIcon(R.drawable.info_logo)
					.setMessage(R.string.info_exit_2)
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ConnectActivity.this.finish();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							})

					;
			AlertDialog alertDialog = alert.create();
			alertDialog.show();

		} else {
			eventConsumed = super.onKeyDown(keyCode, event);
		}

		return eventConsumed;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	/**
	 * Wall-clock time of the last BTSSampling message; capturePhoto measures the blow length from
	 * it.
	 */
	private long mTimeBlowStartTime;

	/**
	 * Kept as one final Runnable so that handleErrorState can cancel a pending second picture with
	 * removeCallbacks.
	 */
	final Runnable mDelayedCapturePhoto = new Runnable() {
		public void run() {
			takePicture(2);
		}
	};

	private void capturePhoto() {
		// Send photograph after the difference of blow stop and start time
		takePicture(1);

		long timeReadyForCapture = System.currentTimeMillis();
		long blowDuration = timeReadyForCapture - mTimeBlowStartTime;

		// Delay derived from the blow sampling length plus a constant offset
		// in milliseconds
		long delayInMillis = blowDuration + 10L;

		// A blow that started 3000 ms before gives 3000 + 10 = 3010 ms before the second picture.
		mHandler.postDelayed(mDelayedCapturePhoto, delayInMillis);
	}

	/**
	 * Requests a picture by broadcasting the "take_picture" action with the mode as an extra: 1
	 * for the immediate picture and 2 for the one run later through mDelayedCapturePhoto.
	 */
	private void takePicture(int pictureMode) {
		Intent i = new Intent();
		i.setAction("take_picture");
		i.putExtra("pictureMode", pictureMode);
		sendBroadcast(i);
	}

	private void capturePhotoSinceCap2() {
		// Send photograph on each message
		takePicture(1);
	}

	private void capturePhoto2() {
		// Send photograph after a constant delay of 100 milliseconds
		mHandler.postDelayed(mDelayedCapturePhoto, 100);
	}

	/**
	 * Takes the error text from the processor's last user message and falls back to the
	 * unknown-error string when it is empty. A pending second picture is cancelled when not in
	 * CAP2 mode, and any camera screen is closed. One second later a ShowDialogEvent is posted,
	 * which onEvent shows with an OK that finishes this activity; the zero cancel id means no
	 * Cancel button.
	 */
	private void handleErrorState() {
		String errorMessage = mIBACService.mMessageProcessor
				.getLastUserMessage().getDescription(
						ConnectActivity.this.getResources());

		if (!Session.IS_CAP2_MESSAGE_AVAILABLE) {
			mHandler.removeCallbacks(mDelayedCapturePhoto);
		}

		if (CameraActivity.isRunning()) {
			CameraActivity.getInstance().closeActivityDelayed();
		}

		if (errorMessage == null || errorMessage.isEmpty()) {
			errorMessage = ConnectActivity.this.getResources().getString(
					R.string.unknown_error);
		}

		final String title = ConnectActivity.this.getResources().getString(
				R.string.error);
		final String message = errorMessage;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ConnectActivity.this.finish();
			}
		};

		Runnable delayedShowError = new Runnable() {
			public void run() {
				EventBus.getDefault().post(
						new ShowDialogEvent(title, R.string.button_ok, 0,
								message, listener));
			}
		};

		mHandler.postDelayed(delayedShowError, 1000);
	}

	/**
	 * After a one-second delay, opens ShowResultActivity and closes the camera screen if a photo
	 * path was recorded. Without a photo it finishes the camera and shows the sample's error log,
	 * or a default message, in a dialog whose OK finishes this activity. The sample's fields are
	 * logged in both cases.
	 */
	private void handleShowResult() {

		Runnable delayedShowResult = new Runnable() {
			public void run() {

				if (ConnectActivity.this.mBlowSample.getImagePath() != null) {

					CameraActivity.getInstance().closeActivityDelayed();

					Intent intent = new Intent(ConnectActivity.this,
							ShowResultActivity.class);
					ConnectActivity.this.startActivity(intent);
				} else {
					CameraActivity.getInstance().finish();
					String errorMessage = ConnectActivity.this.mBlowSample
							.getErrorLog();
					if (errorMessage == null) {
						errorMessage = ConnectActivity.this.getResources()
								.getString(R.string.error_taking_photo);
					}

					ConnectActivity.this.alertDialogShow(
							MSG_PHOTO_TAKEN_FAILED, ConnectActivity.this
									.getResources().getString(R.string.error),
							errorMessage);
				}

				Log.d(TAG, "Blow results:");
				Log.d(TAG, "-------------");
				Log.d(TAG, "getMacAddress:              " + mBlowSample.getMacAddress());
				Log.d(TAG, "getTelephoneNumber:         " + mBlowSample.getTelephoneNumber());
				Log.d(TAG, "getLocationCoordinatesLong: " + mBlowSample.getLocationCoordinatesLong());
				Log.d(TAG, "getLocationCoordinatesLat:  " + mBlowSample.getLocationCoordinatesLat());
				Log.d(TAG, "getLocationAccuracy:        " + mBlowSample.getLocationAccuracy());
				Log.d(TAG, "getSampleValue:             " + mBlowSample.getSampleValue());
				Log.d(TAG, "getImagePath:               " + mBlowSample.getImagePath());
				Log.d(TAG, "getTimeStamp:               " + mBlowSample.getTimeStamp());
			}
		};

		// Show the result after a 1 second delay
		mHandler.postDelayed(delayedShowResult, 1000);
	}

	/**
	 * Looks up the bonding methods by reflection; any failure in finding or calling them is caught
	 * and logged instead of thrown.
	 */
	private void pairDevice(BluetoothDevice device) {
		try {
			Log.d("sam22", "Start Pairing...");
			Method m = device.getClass().getMethod("createBond",
					(Class[]) null);
			device.getClass()
					.getMethod("cancelPairingUserInput", boolean.class)
					.invoke(device);
			m.invoke(device, (Object[]) null);
			Log.d("sam22", "Pairing finished.");
		} catch (Exception e) {
			ALLogging.e("pairDevice Exception:\n" , e);
		}
	}

	/**
	 * Removes the bond with the device by calling removeBond through reflection; failures are
	 * caught and logged.
	 */
	private void unpairDevice(BluetoothDevice device) {
		try {
			Log.d("sam22", "Start Un-Pairing...");
			Method m = device.getClass().getMethod("removeBond",
					(Class[]) null);
			m.invoke(device, (Object[]) null);
			Log.d("sam22", "Un-Pairing finished.");
		} catch (Exception e) {
			ALLogging.e("unpairDevice Exception:\n" , e);
		}
	}
	
	/**
	 * Builds a non-cancelable dialog from the event. A null title is left out, an okId of 0 falls
	 * back to the standard OK label, and a non-zero cancelId adds a button that cancels the
	 * dialog. The event's listener runs when OK is pressed.
	 */
	@Subscribe
	public void onEvent(ShowDialogEvent event) {
		String title = event.getTitle();
		int okId = event.getOKId();
		int cancelId = event.getCancelId();
		String message = event.getMessage();
		DialogInterface.OnClickListener listener = event.getListener();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		if (title != null) {
			builder.setTitle(title);
		}
		if (okId != 0) {
			builder.setPositiveButton(okId, listener);
		}else {
			builder.setPositiveButton(R.string.button_ok, listener);
		}
		
		if(cancelId != 0) {
			builder.setNegativeButton(cancelId, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					
				}
			});
		}
		
		builder.setCancelable(false);
		
		builder.show();
	}

}
