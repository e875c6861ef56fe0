/*
 * Shows the outcome of the current blow sample held by ALApp and uploads it. onCreate needs a
 * sample with an alcoholic value and a decodable photo. It then displays the app's result bitmap
 * and hands the sample, location, photo and version data to SendResultService while a progress
 * dialog shows. If the sample is missing, the photo cannot be decoded or the upload call throws, a
 * runnable posted 2000 ms later hides the progress dialog and shows an alert. That alert's OK
 * button finishes this activity and ConnectActivity. The static instance field is set in onCreate
 * and cleared in onDestroy; other code reaches the activity through it, and delayed runnables use
 * it to skip work once the activity is gone.
 */
package com.enterprise.alcosystems;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.enterprise.alcosystems.model.SendResultRequest;
import com.enterprise.alcosystems.service.SendResultService;
import com.enterprise.alcosystems.service.ServiceFactory;
import com.enterprise.alcosystems.utility.ALDouble;
import com.enterprise.alcosystems.utility.AlcoholicValue;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.SessionUtils;
import com.enterprise.alcosystems.utility.TimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowResultActivity extends Activity {
	private static final String TAG = "IBAC ShowResultActivity";

	static ShowResultActivity instance = null;

	private BlowSample mBlowSample;

	private AlertDialog mDialog;

    /**
     * Created only when a sample with an alcoholic value exists, so progressDialogOff must check
     * for null.
     */
    ProgressDialog mProgressDialog;

    /**
     * Built on the thread that creates the activity, so delayed runnables run on the main thread.
     */
    private final Handler mHandler = new Handler();

	private Runnable resultSentCompletedRunnable;
	
	private Runnable resultSentErrorRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_result);
		Log.d(TAG, "onCreate()");
		instance = this;

	    ImageView iv = (ImageView) findViewById(R.id.mugshot);
	    mBlowSample = ALApp.getInstance().getBlowSample();
	    
		boolean isSuccess = false;
		
		// Without a sample or its alcoholic value nothing is uploaded and only the sampling-failed
		// alert appears.
		if (mBlowSample != null && mBlowSample.getAlcoholicValue() != null) {
			mProgressDialog = new ProgressDialog(this);
			
			String imagePath = mBlowSample.getImagePath();
			Bitmap sendingBitmap = null;
			
			// A null or empty path, or a file decodeFile cannot read (it returns null), leaves
			// isSuccess false and leads to the upload-failure alert.
			if (imagePath != null && !imagePath.equals("")) {
				sendingBitmap = BitmapFactory.decodeFile(imagePath, null);
			 
				if (sendingBitmap != null) {
					isSuccess = true;
				}
			}

			if (isSuccess) {
				// The screen shows the app's display bitmap, while the decoded file bitmap is the
				// one uploaded.
				iv.setImageBitmap(ALApp.getInstance().getDisplayResultBitmap());
				
				if (sendResultToServer(sendingBitmap)) {
					progressDialogOn(getResources().getString(R.string.sending_results));
				} else {
					isSuccess = false;
				}
			}			
			
			if (!isSuccess) {
				resultSentErrorRunnable = new Runnable() {
					public void run() {
						progressDialogOff();
						// As below: skipped once the activity is destroyed.
						if (instance != null) {
							alertDialogShow(instance.getString(R.string.info_upload_fail_1), instance.getString(R.string.error_sending_data));
						}
					}
				};
				delayWithDialog(resultSentErrorRunnable);
			}
		} else {
			resultSentErrorRunnable = new Runnable() {
				public void run() {
					progressDialogOff();
					if (instance != null) {
						alertDialogShow(instance.getString(R.string.notice), instance.getString(R.string.sampling_failed));
					}
				}
			};
			
			delayWithDialog(resultSentErrorRunnable);
		}
	}

	private void delayWithDialog(Runnable runnable) {
		// The runnable is not removed in onDestroy, which is why each one checks instance before
		// using it.
		mHandler.postDelayed(runnable, 2000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		instance = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// GPS handling in ConnectActivity stops whenever this screen stops being visible.
		if (ConnectActivity.isRunning()) {
			ConnectActivity.getInstance().stopGPSHandling();
		}
	}

	/**
	 * Returns the live activity when one exists; otherwise stores and returns an object built with
	 * new, which never passes through onCreate and has no window.
	 */
	public static ShowResultActivity getInstance() {
		if (instance == null) {
			instance = new ShowResultActivity();
		}
		return instance;
	}

	/**
	 * True from onCreate, or from getInstance building an object, until onDestroy clears instance.
	 */
	public static boolean isRunning() {
		Log.d(TAG, "isRunning(): " + instance);
		return instance != null;
	}

    public void progressDialogOn(final String text) {
    	runOnUiThread(new Runnable() {
            public void run() {
            	mProgressDialog.setMessage(text);
            	// Not cancelable, so back or an outside touch leaves it up; only progressDialogOff
            	// removes it.
            	mProgressDialog.setCancelable(false);
            	mProgressDialog.show();
           }
        });
    }
    
    public void progressDialogOff() {
    	runOnUiThread(new Runnable() {
            public void run() {
            	if (mProgressDialog != null) {
            		mProgressDialog.dismiss();
            	}
           }
        });
    }
    
	public void alertDialogShow(final String title, final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
		        Log.d(TAG, "alertDialogShow(): " + title + ", " + msg);
		        
		        try {
					// At most one alert at a time: a call while mDialog is still showing, or after
					// onDestroy, is ignored.
					if (isRunning() &&  (mDialog == null || !mDialog.isShowing())) {
					    AlertDialog.Builder builder = new AlertDialog.Builder(ShowResultActivity.this);
					    builder.setTitle(title).setIcon(R.drawable.info_logo).setMessage(msg)
					            .setCancelable(false)
					            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int id) {
					                    dialog.dismiss();
					                    // OK also finishes ConnectActivity when it is running, so
					                    // both screens close together.
					                    finish();
										if (ConnectActivity.isRunning()) {
											ConnectActivity.getInstance().finish();
										}
					                }
					            });
					
					    mDialog = builder.create();
					    mDialog.show();
					}
				} catch (Exception e) {
					ALLogging.e("alertDialogShow Exception:\n", e);
				} 
			}
		});
	}

    private boolean sendResultToServer(Bitmap bm) {
    	SendResultService sendResultService = ServiceFactory.getSendResultService();
    	SendResultRequest sendResultRequest = new SendResultRequest();
    	
    	sendResultRequest.setTextBluetoothAddress(mBlowSample.getMacAddress());
    	sendResultRequest.setTextPhoneNumber(mBlowSample.getTelephoneNumber());
    	// This parse runs before the try, so a non-numeric sample value throws out of this method
    	// instead of returning false.
    	sendResultRequest.setFloatAlcoholResult(Float.parseFloat(mBlowSample.getSampleValue()));
    	
		String latText = mBlowSample.getLocationCoordinatesLat();
		String longText = mBlowSample.getLocationCoordinatesLong();
		String accuracyText = mBlowSample.getLocationAccuracy();
		
		// Null or empty location text becomes 0, so a sample without a fix sends latitude 0,
		// longitude 0 and accuracy 0f.
		double latitude = !TextUtils.isEmpty(latText) ? ALDouble.parseDouble(latText) : 0;
		double longitude = !TextUtils.isEmpty(longText) ? ALDouble.parseDouble(longText) : 0;
		float accuracy = !TextUtils.isEmpty(accuracyText) ? Float.parseFloat(accuracyText) : 0f;
    	
    	sendResultRequest.setDoubleLatitude(latitude);
    	sendResultRequest.setDoubleLongitude(longitude);
    	sendResultRequest.setFloatAccuracy(accuracy);
    	
    	sendResultRequest.setBitmapPhoto(bm);
    	sendResultRequest.setTextUTCTimestamp(mBlowSample.getTimeStamp());
    	sendResultRequest.setTextAppVersion("1.9.3");
    	sendResultRequest.setTextIBACVersion(Session.IBAC_VERSION);
    	sendResultRequest.setTextMobileVersion("Android " + Build.VERSION.RELEASE);
    	sendResultRequest.setCalibrationBlowingsLeft(SessionUtils.getCalibrationBlowingsLeft());
    	sendResultRequest.setCalibrationDaysLeft(SessionUtils.getCalibrationDaysLeft());
    	
    	boolean success = false;
    	
    	// true means only that executeSendResultRequest returned without throwing; it receives
    	// this activity along with the request.
    	try {
			sendResultService.executeSendResultRequest(sendResultRequest, this);
			success = true;
		} catch (Exception e) {
			ALLogging.e("sendResultToServer Exception:\n", e);
		}
    	
    	return success;
    } 
	
	/**
	 * Requires mBlowSample and its alcoholic value to be non-null. Builds the concentration label
	 * and value, a blank line, any sober-status text, a blank line, then the upload-success note.
	 */
	public String getSuccessResultDetails() {
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append(getString(R.string.result_alcohol_concentration));
		stringBuffer.append("\n");
		stringBuffer.append(mBlowSample.getSampleValueStringWithLocaleShortUnit());
		
		stringBuffer.append("\n");
		stringBuffer.append("\n");
		
		// Only these two statuses add a line. Any other status leaves just the value and the
		// upload note.
		switch (mBlowSample.getAlcoholicValue().getSoberStatus()) {
			case AlcoholicValue.WAITING_TO_GET_SOBER:
				long predictionMilliSecond = mBlowSample.getAlcoholicValue().getTimeToSober();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// Sober time is now plus the remaining milliseconds; 5,400,000 ms at 21:00:00
				// gives 22:30:00 the same day.
				String soberDateText = simpleDateFormat.format(new Date(System.currentTimeMillis() + predictionMilliSecond));
		                    
				stringBuffer.append(getString(R.string.result_getting_fully_sober));
				stringBuffer.append("\n");
				stringBuffer.append(soberDateText);		
				stringBuffer.append("\n");
				stringBuffer.append("(");
				stringBuffer.append(TimeFormatter.getPeriodLeft(predictionMilliSecond));
				stringBuffer.append(")");
				
		        break;
		    case AlcoholicValue.YOU_ARE_SOBER:
		    	stringBuffer.append(getString(R.string.result_you_are_sober));
		        break;
		}

		stringBuffer.append("\n");
		stringBuffer.append("\n");
		stringBuffer.append(getString(R.string.info_upload_success_2));
		
		return stringBuffer.toString();
	}

	/**
	 * Formats the value in the given display unit, then the thank-you and exit hints, each block
	 * separated by a blank line.
	 */
	public String getSuccessResultDetailsByUserConfiguration(int displayUnit) {
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append(mBlowSample.getSampleValueStringWithLocaleShortUnitByUserConfiguration(displayUnit));
		
		stringBuffer.append("\n");
		stringBuffer.append("\n");
		stringBuffer.append(getString(R.string.thank_you_for_the_test));
		stringBuffer.append("\n");
		stringBuffer.append("\n");
		stringBuffer.append(getString(R.string.press_home_button_to_exit));

		return stringBuffer.toString();
	}
}
