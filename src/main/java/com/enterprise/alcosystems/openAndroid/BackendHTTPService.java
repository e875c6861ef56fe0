package com.enterprise.alcosystems.openAndroid;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.enterprise.alcosystems.ALApp;
import com.enterprise.alcosystems.BackendHTTPServiceContainer;
import com.enterprise.alcosystems.ConnectActivity;
import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.Session;
import com.enterprise.alcosystems.ShowResultActivity;
import com.enterprise.alcosystems.service.https.HttpsHmac;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALSendResultRequest;
import com.enterprise.alcosystems.service.retrofit_http.ALSendResultResponse;
import com.enterprise.alcosystems.utility.ALLogging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** This is responsible for performing the background HTTP posting of data.
 */
public class BackendHTTPService extends BackendHTTPServiceContainer {

    /**
     * The worker sleeps this many milliseconds between passes over the queue.
     */
    private static final long UPDATE_INTERVAL = 30000; // 30 secs.
    /**
     * A request whose failure count reaches this value is no longer sent.
     */
    private static final int SEND_MAX_COUNT_SIZE = 10;
    private static final String REQUEST_ARRAY = "REQUEST";

    /**
     * This encapsulates the request data.
     */
    public static class Request {

        /**
         * This holds the request data.
         */
        public String data;

        /**
         * This holds the request count.
         */
        public transient int count = 0;
    }

    // WARNING! HashSet implementation is not thread safe and
    // locking has to be done externally.
    private final HashSet<Request> requestSet = new HashSet<Request>(32);

    /**
     * This is holding the current binder.
     */
    public class BackendBinder extends Binder {

        /**
         * This gets this background service.
         */
        public BackendHTTPService getService() {
            return BackendHTTPService.this;
        }
    }

    /**
     * Layout: the count, then each data string followed by its count. write() keeps only the low
     * byte, so a size or count above 255 wraps; 300 is stored as 44.
     */
    private void saveObjectsToDisk() {
        // Save the requestSet data to disk
        try (FileOutputStream fos = this.openFileOutput("alco_enterprise.dat",
                    MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            // Runs under the requestSet lock, so the set cannot change during the loop.
            synchronized (requestSet) {
                os.write(requestSet.size());
                for (Request request : requestSet) {
                    os.writeObject(request.data);
                    os.write(request.count);
                }
            }
            os.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            ALLogging.e("saveObjectsToDisk Exception:\n", e);
        }
    }

    /**
     * Reads the layout written by saveObjectsToDisk; read() returns -1 at end of stream, which
     * makes the loop run zero times.
     */
    private void readObjectsFromDisk(Context context) {
        android.util.Log.d(TAG, "Loading objects from disk");
        // Load the requestSet data from disk
        try (FileInputStream fis = this.openFileInput("alco_enterprise.dat");
             ObjectInputStream is = new ObjectInputStream(fis)) {

            int n = is.read();
            // The set is cleared only after the file opens, so a missing file leaves the current
            // contents in place.
            synchronized (requestSet) {
                requestSet.clear();
                for (int i = 0; i < n; i++) {
                    Request req = new Request();
                    req.data = (String) is.readObject();
                    req.count = is.read();

                    // Add the data from disk to the hashset
                    requestSet.add(req);
                }
            }
            is.close();
            fis.close();
        } catch (FileNotFoundException e) {
            ALLogging.i("readObjectsFromDisk Exception:\n" + e.toString());
        } catch (Exception e) {
            ALLogging.e("readObjectsFromDisk Exception:\n", e);
        }
    }

    /**
     * Returns the number of unsent requests in the queue.
     */
    public int getRequestCount() {
        synchronized (requestSet) {
            android.util.Log.d(TAG, "getRequestCount() -> " + requestSet.size());
            return requestSet.size();
        }
    }

    // Private section

    private static final String TAG = "BackendHTTPService";

    private final IBinder mBinder = new BackendBinder();

    private final AtomicBoolean mThreadEnabled = new AtomicBoolean(false);
    /**
     * The loop thread started last; an older one that wakes after a stop and a new start ends.
     */
    private volatile Thread mWorker;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        Session.isFullyExit = false;

        // At SERVICE START deserialize the data from disk
        readObjectsFromDisk(this);

        // Initialize the req count
        initDataSendCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the worker loop after its current sleep.
        mThreadEnabled.set(false);
        android.util.Log.d(TAG, "on destroy");
        // Unless isKeepRunning was set, the whole process is killed here, and the flag is reset
        // for the next destroy.
        if (!Session.isKeepRunning) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        Session.isKeepRunning = false;
    }


    @Override
    public void onStart(Intent intent, int startId) {
        android.util.Log.d(TAG, "onStart");
        handleIntent(intent);
        // Dismiss the background notification, in case it was shown before.
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the id used when the background notification was posted.
        nm.cancel(10001);

        initRunnable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        android.util.Log.d(TAG, "onStartCommand");
        handleIntent(intent);
        // Clears notification 10001 as onStart would; overriding this method keeps onStart from
        // running.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(10001);
        // Safe to call on every start; the mThreadEnabled check starts at most one worker.
        initRunnable();

        // START_STICKY asks the system to keep the service running.
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                android.util.Log.d(TAG, "getString");
                String data = bundle.getString("request_data");
                android.util.Log.d(TAG, "doPost");
                doPost(data);
            }
        }
    }

    /**
     * This posts data over https.
     *
     * @param data Data to be posted.
     */
    public void doPost(String data) {
        // Every post is a new Request, so two equal payloads become two separate entries in the
        // set.
        Request req = new Request();
        req.data = data;
        req.count = 0;
        saveObject(req);
    }

    /**
     * Adding an entry already in the set changes nothing, but the file is still rewritten with
     * current counts.
     */
    private void saveObject(Request request) {
        synchronized (requestSet) {
            requestSet.add(request);
        }
        saveObjectsToDisk();
    }

    private void initRunnable() {
        android.util.Log.d(TAG, "initRunnable");
        // get followed by set is not atomic, so two concurrent calls could each start a thread;
        // only the one started last keeps running.
        if (!mThreadEnabled.get()) {
            // First time the service is launched. Start the runnable.
            mThreadEnabled.set(true);
            Runnable runnable = new Runnable() {
                public void run() {
                    android.util.Log.d(TAG, "run()");
                    while (mThreadEnabled.get() && mWorker == Thread.currentThread()) {
                        android.util.Log.d(TAG, "update()");
                        update();
                        try {
                            Thread.sleep(UPDATE_INTERVAL);
                        } catch (InterruptedException e) {
                            android.util.Log.d(TAG, "InterruptedException");
                        }
                    }
                }
            };
            Thread thread = new Thread(runnable);
            mWorker = thread;
            thread.start();
        }
    }

    /**
     * Stops the update thread and the service itself.
     */
    private void stopService() {
        android.util.Log.d(TAG, "stop");
        mThreadEnabled.set(false);
        stopSelf();
    }

    private void update() {
        // This size is read without the lock.
        final int size = requestSet.size();
        android.util.Log.d(TAG, String.format("HTTP Pool Size: %d", size));
        // With an empty queue or no ConnectActivity, the service stops and the queue stays on
        // disk.
        if (size < 1 || !ConnectActivity.isRunning()) {
            // Return early if request set empty or the ConnectActivity is not present.
            stopService();
            return;
        }
        // Iterate over all the requests in the requestSet
        // and execute request for each of them
        HashSet<Request> clonedSet;
        synchronized (requestSet) {
            // Iterating a copy lets the callbacks remove or re-add entries without disturbing this
            // loop.
            clonedSet = (HashSet<Request>) requestSet.clone();
        }
        for (final Request request : clonedSet) {
            if (request == null) {
                // Skip null entries.
                continue;
            }
            // One request over the limit leaves the queue and stops the service, yet the loop goes
            // on posting the other entries in this pass.
            if (request.count >= SEND_MAX_COUNT_SIZE) {
                // Too many failed attempts: report the error, drop the request, stop the service.
                if (ShowResultActivity.isRunning()) {
                    ShowResultActivity.getInstance().progressDialogOff();
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1),
                            getString(R.string.error_sending_data));
                }
                synchronized (requestSet) {
                    requestSet.remove(request);
                }
                saveObjectsToDisk();
                stopService();
                continue;
            } else {
                Gson gson = new Gson();
                java.lang.reflect.Type type = new TypeToken<ALSendResultRequest>() {
                }.getType();
                ALSendResultRequest sendResultRequest = gson.fromJson(request.data, type);
                // The call is asynchronous, so the size check below may run before any response
                // arrives.
                ALRestClient.getInstance().getSendResultByTokenService().doPost(sendResultRequest, new Callback<ALSendResultResponse>() {
                    @Override
                    public void success(ALSendResultResponse alSendResultResponse, Response response) {
                        android.util.Log.d(TAG, "getSendResultByTokenService success: " + response.getStatus());
                        String data = alSendResultResponse.getResponseCode();
                        checkAndDeleteMessage(request, data);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        android.util.Log.d(TAG, "getSendResultByTokenService failure: " + error.getMessage());
                        saveAndAddOne(request);
                    }
                });
            }
        }

        // After iterating through the request set if all the requests have been removed
        // stop service
        if (requestSet.size() < 1) {
            stopService();
        }
    }

    /**
     * The HMAC input is MACAddress, Lat and Long joined with no separator; a missing field adds
     * nothing.
     */
    private void checkAndDeleteMessage(Request request, String incomingData) {
        android.util.Log.d(TAG, "checkAndDeleteMessage: " + incomingData);

        String macAddress = getBluetoothAddress(request.data);
        String positionLatitude = getPositionLatitude(request.data);
        String positionLongitude = getPositionLongitude(request.data);
        String hmacString = String.format("%s%s%s", macAddress, positionLatitude, positionLongitude);
        android.util.Log.d(TAG, "hmac: " + hmacString);
        // A mismatch between the reply code and the HMAC counts as a failure, and the request is
        // retried.
        boolean success = HttpsHmac.checkIncommingData("HMAC_KEY_PLACEHOLDER",
                hmacString, incomingData);

        if (success) {
            android.util.Log.d(TAG, "Response was valid");
            removeRequest(request);
        } else {
            android.util.Log.d(TAG, "Response was invalid");
            saveAndAddOne(request);
        }
    }

    /**
     * The dialog is updated even if the request was not in the set.
     */
    private void removeRequest(Request request) {
        synchronized (requestSet) {
            if (!requestSet.remove(request)) {
                //Request hadn't been stored in requestSet
                android.util.Log.e(TAG, "Wasn't able to remove request.");
            }
            if (ShowResultActivity.isRunning()) {
                android.util.Log.d(TAG, "Removed request");
                ShowResultActivity.getInstance().progressDialogOff();
                if (ALApp.getInstance().mIsNeedShowingAlcoholResult) {
                    String successDetails = ShowResultActivity.getInstance()
                            .getSuccessResultDetailsByUserConfiguration(ALApp.getInstance().mDisplayUnit);
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1),
                            successDetails);
                } else {
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1),
                            getString(R.string.info_upload_success_2));
                }
            }
        }
        saveObjectsToDisk();
    }

    private void saveAndAddOne(Request request) {
        // A request that another reply already removed is not put back.
        synchronized (requestSet) {
            if (!requestSet.contains(request)) {
                return;
            }
        }
        // This is not synchronized; the same Request object is shared with the set.
        request.count++;
        saveObject(request);
        if (ShowResultActivity.isRunning()) {
            ShowResultActivity.getInstance().progressDialogOff();
            ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1),
                    getString(R.string.info_upload_fail_2));
        }
    }

    private String getBluetoothAddress(String data) {
        String bluetoothAddress = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A missing key or a value that is not a String throws, and the result is empty; a
            // ClassCastException is not caught.
            bluetoothAddress = (String) jsonObject.get("MACAddress");
        } catch (JSONException ignored) {
        }
        return bluetoothAddress;
    }

    private String getPositionLatitude(String data) {
        String latitude = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            latitude = (String) jsonObject.get("Lat");
        } catch (JSONException ignored) {
        }
        return latitude;
    }

    private String getPositionLongitude(String data) {
        String longitude = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            longitude = (String) jsonObject.get("Long");
        } catch (JSONException ignored) {
        }
        return longitude;
    }

    /**
     * Every restored request gets a fresh retry budget, and the file is rewritten once for each
     * entry.
     */
    private void initDataSendCount() {
        HashSet<Request> clonedSet;
        synchronized (requestSet) {
            clonedSet = (HashSet<Request>) requestSet.clone();
            requestSet.clear();
        }
        for (final Request request : clonedSet) {
            request.count = 0;
            saveObject(request);
        }
    }
}
