/*
 * Keeps a queue of result uploads, mirrors it to a private file and retries it against the backend
 * from a background loop. Each start with a "request_data" extra adds a Request. A thread from
 * initRunnable calls update every 30 seconds, and update posts each queued request through
 * Retrofit. A reply whose response code passes the HMAC check removes its request. A failure or a
 * bad code raises the attempt count, and at ten attempts the request is dropped with an error
 * dialog. The loop and the service stop when the queue is empty or ConnectActivity is not running.
 */
package com.enterprise.alcosystems.alco_enterprise;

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

/**
 * Service that queues result uploads, stores them on disk and retries sending them to the backend.
 */
public class BackendHTTPService extends BackendHTTPServiceContainer {

    /* Maximum number of send attempts per request */
    private static final int SEND_MAX_COUNT_SIZE = 10;

    /* Update interval  */
    private static final long UPDATE_INTERVAL = 30 * 1000;

    /* Variables */
    private static final String REQUEST_ARRAY = "REQUEST";
    private static final String TAG = "BackendHTTPService";
    /**
     * Request defines no equals or hashCode of its own, so entries are matched by identity and two
     * requests with the same data stay separate. Each add, remove and clear locks on this set.
     */
    private final HashSet<Request> requestSet = new HashSet<Request>(32);
    private final IBinder mBinder = new BackendBinder();
    /**
     * True while the polling loop should keep running. stopService and onDestroy clear it, and the
     * loop then ends after its current sleep.
     */
    private final AtomicBoolean mThreadEnabled = new AtomicBoolean(false);
    /**
     * The loop thread started last; an older one that wakes after a stop and a new start ends.
     */
    private volatile Thread mWorker;

    public int getRequestCount() {
        synchronized (requestSet) {
            Log.d("BackendHTTPService", "getRequestCount() -> " + requestSet.size());
            return requestSet.size();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Queued requests left on disk are loaded and then given a fresh count of zero, so after
        // each creation every request gets ten more attempts.
        Session.isFullyExit = false;
        readObjectsFromDisk(this);
        initDataSendCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mThreadEnabled.set(false);
        Log.d(TAG, "on destroy");
        // Unless Session.isKeepRunning was set, destroying the service ends the whole app process.
        // The flag is then reset, so it covers only one destroy.
        if (!Session.isKeepRunning) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        Session.isKeepRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");
        handleIntent(intent);
        // clear notification
        (( NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(10001);
        initRunnable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A sticky restart delivers a null intent, which queues nothing and only restarts the
        // loop.
        handleIntent(intent);
        // clear notification, as onStart would: overriding this method keeps onStart from running
        (( NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(10001);
        initRunnable();
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                Log.d(TAG,"getString");
                String data = b.getString("request_data");
                Log.d(TAG,"doPost");
                doPost(data);
            }
        }
    }

    /**
     * The JSON payload is queued with zero attempts and the file is rewritten at once, so the
     * request survives a process kill before it is sent.
     */
    public void doPost(String data) {
        final Request req = new Request();
        req.data = data;
        req.count = 0;
        saveObject(req);
    }

    private void saveObject(Request req) {

        synchronized (requestSet) {
            requestSet.add(req);
        }
        // Adding a request that is already in the set changes nothing in memory but still rewrites
        // the file. saveAndAddOne relies on this to store a raised count.
        saveObjectsToDisk();
    }

    // Writing to disk
    private void saveObjectsToDisk() {
        try (FileOutputStream outputStream = openFileOutput("alco_enterprise.dat", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(outputStream)) {
            synchronized (requestSet) {
                // write(int) stores only the low eight bits, so the size and each count take one
                // byte. readObjectsFromDisk reads them back with read() in this order: the size,
                // then the data and count of each request.
                os.write(requestSet.size());
                for (Request r : requestSet) {
                    os.writeObject(r.data);
                    os.write(r.count);
                }
            }
            os.close();

            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            ALLogging.e("saveObjectsToDisk Exception:\n", e);
        }
    }

    // Reading from disk
    private void readObjectsFromDisk(Context context) {
        Log.d(TAG,"Loading objects from disk");
        try (FileInputStream inputStream = openFileInput("alco_enterprise.dat");
             ObjectInputStream is = new ObjectInputStream(inputStream)) {
            // With no file yet, the FileNotFoundException is only logged. If reading fails part
            // way, the set keeps the requests read before the failure.
            int nobjects = is.read();
            synchronized (requestSet) {
                requestSet.clear();
                for (int i = 0; i < nobjects; i++) {
                    Request req = new Request();
                    req.data = (String) is.readObject();
                    req.count = is.read();
                    requestSet.add(req);
                }
            }
            is.close();
            inputStream.close();
        } catch (FileNotFoundException e) {
            ALLogging.i("readObjectsFromDisk Exception:\n" + e.toString());
        } catch (Exception e) {
            ALLogging.e("readObjectsFromDisk Exception:\n", e);
        }
    }

    private void initRunnable() {
        Log.d(TAG, "initRunnable");
        // Check-then-set is not atomic; of two near-simultaneous starts only the loop thread
        // started last keeps running.
        if (!mThreadEnabled.get()) {
            mThreadEnabled.set(true);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run()");
                    // An interrupt only cuts one sleep short; the loop then checks its condition
                    // and carries on.
                    while (mThreadEnabled.get() && mWorker == Thread.currentThread()) {
                        Log.d(TAG, "update()");
                        update();
                        try {
                            Thread.sleep(UPDATE_INTERVAL);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "InterruptedException");
                        }
                    }
                }
            };
            Thread t = new Thread(r);
            // mWorker is assigned before start, so the new thread finds itself current on its
            // first check.
            mWorker = t;
            t.start();
        }
    }

    /**
     * Ends the loop after its current pass and asks Android to stop the service. Queued requests
     * stay in the file for a later start.
     */
    private void stopService() {
        Log.d(TAG, "stop");
        mThreadEnabled.set(false);
        stopSelf();
    }

    private void update() {
        final int size = requestSet.size();
        Log.d(TAG, String.format("HTTP Pool Size: %d", size));
        // Stopping here keeps pending requests on disk, and they are loaded again on the next
        // onCreate.
        if ((size < 1) || ! ConnectActivity.isRunning()) {
            stopService();
            return; // Nothing to do.
        }

        // We synchronize to ensure the data is not modified later.
        HashSet<Request> cloned;
        synchronized (requestSet) {
            // Looping over a copy lets the removals below and the Retrofit callbacks change
            // requestSet without disturbing this iteration.
            cloned = (HashSet<Request>) requestSet.clone();
        }
        for (final Request request : cloned) {
            if (request == null) {
                continue;
            }
            // After 10 failed attempts the user is told, the request leaves the queue and the
            // service stops.
            if (request.count >= SEND_MAX_COUNT_SIZE) {
                if (ShowResultActivity.isRunning()) {
                    ShowResultActivity.getInstance().progressDialogOff();
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1), getString(R.string.error_sending_data));
                }
                synchronized (requestSet) {
                    requestSet.remove(request);
                }
                saveObjectsToDisk();

                // Later requests in this pass are still posted. stopService only ends the loop
                // after the pass returns.
                stopService();
                continue;
            }

            Gson gson = new Gson();
            Type type = new TypeToken<ALSendResultRequest>() {}.getType();

            // The stored JSON text is turned back into the request object on each attempt.
            ALSendResultRequest alSendResultRequest = gson.fromJson(request.data, type);

            // The post is asynchronous and its reply arrives later in a callback. A request with
            // no reply by the next pass is sent again.
            ALRestClient.getInstance().getSendResultByTokenService().doPost(alSendResultRequest, new Callback<ALSendResultResponse>() {
                @Override
                public void success(ALSendResultResponse alSendResultResponse, Response response) {
                    Log.d(TAG, "getSendResultByTokenService success: " + response.getStatus());

                    final String responseData = alSendResultResponse.getResponseCode();

                    checkAndDeleteMessage(request, responseData);
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.d(TAG, "getSendResultByTokenService failure: " + error.getMessage());

                    saveAndAddOne(request);
                }
            });

        }

        if (requestSet.size() < 1) {
            stopService();
        }
    }

    /**
     * The reply's response code is checked as an HMAC over the MAC address, latitude and longitude
     * joined with no separator. For example, "AB", "1.5" and "2.5" give "AB1.52.5", and a missing
     * field adds an empty string. A match removes the request; any other code counts as a failed
     * attempt.
     */
    private void checkAndDeleteMessage(Request request, String incommingData) {
        Log.d(TAG, "checkAndDeleteMessage: " + incommingData);

        // HMAC variables
        String macAddress = getBluetoothAddress(request.data);
        String latitude = getPositionLatitude(request.data);
        String longitude = getPositionLongitude(request.data);
        String macAddressLatitudeLongitude = String.format("%s%s%s", macAddress, latitude, longitude);
        Log.d(TAG, "hmac: " + macAddressLatitudeLongitude);

        boolean isValid = HttpsHmac.checkIncommingData("HMAC_KEY_PLACEHOLDER", macAddressLatitudeLongitude, incommingData);
        if (isValid) {
            Log.d(TAG, "Response was valid");
            removeRequest(request);
        } else {
            Log.d(TAG, "Response was invalid");
            saveAndAddOne(request);
        }
    }

    /**
     * The removal fails, and is only logged, when the request has already left the set, for
     * example after reaching ten attempts. The result details are shown only when ALApp asks for
     * them.
     */
    private void removeRequest(Request request) {
        synchronized (requestSet) {
            if (!requestSet.remove(request)) {
                Log.e(TAG, "Wasn't able to remove request.");
            }
            if (ShowResultActivity.isRunning()) {
                Log.d(TAG, "Removed request");
                ShowResultActivity.getInstance().progressDialogOff();
                if (ALApp.getInstance().mIsNeedShowingAlcoholResult) {
                    String resultDetails = ShowResultActivity.getInstance().getSuccessResultDetailsByUserConfiguration(ALApp.getInstance().mDisplayUnit);
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1), resultDetails);
                } else {
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1), getString(R.string.info_upload_success_2));
                }
            }
        }
        saveObjectsToDisk();
    }

    /**
     * Example: a failure at count 3 is saved as count 4. After ten failures the count is 10, and
     * the next pass drops the request.
     */
    private void saveAndAddOne(Request request) {
        // A request that another reply already removed is not put back.
        synchronized (requestSet) {
            if (!requestSet.contains(request)) {
                return;
            }
        }
        request.count++;
        saveObject(request);
        if (ShowResultActivity.isRunning()) {
            ShowResultActivity.getInstance().progressDialogOff();
            ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1), getString(R.string.info_upload_fail_2));
        }
    }

    /**
     * Returns an empty string when the JSON does not parse or has no "MACAddress" key, because
     * JSONObject.get throws JSONException for a missing key.
     */
    private String getBluetoothAddress(String jsonString) {
        String bluetoothAddress = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            bluetoothAddress = (String) jsonObject.get("MACAddress");
        } catch (JSONException je) {
            // Empty
        }
        return bluetoothAddress;
    }

    /**
     * Uses the same empty-string fallback for a missing or unparsable "Lat" value.
     */
    private String getPositionLatitude(String jsonString) {
        String latitude = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            latitude = (String) jsonObject.get("Lat");
        } catch (JSONException je) {
            // Empty
        }
        return latitude;
    }

    /**
     * Uses the same empty-string fallback for a missing or unparsable "Long" value.
     */
    private String getPositionLongitude(String jsonString) {
        String longitude = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            longitude = (String) jsonObject.get("Long");
        } catch (JSONException je) {
            // Empty
        }
        return longitude;
    }

    /**
     * Initial data send count.
     */
    private void initDataSendCount() {
        // The set is emptied first and refilled one request at a time, so the file is rewritten
        // once per request. After the last write it holds every request with a count of zero.
        HashSet<Request> requests;
        synchronized (requestSet) {
            requests = (HashSet<Request>) requestSet.clone();
            requestSet.clear();   // save
        }

        for (Request r : requests) {
            r.count = 0; // initialize
            saveObject(r);
        }
    }

    /**
     * data holds the JSON of an ALSendResultRequest and count holds the failed attempts.
     * saveObjectsToDisk writes both fields itself, so transient has no effect on the file.
     */
    public static class Request {
        public String data;
        public transient int count = 0;
    }

    /**
     * Returned from onBind, so a client in the same process can reach the service and call doPost
     * or getRequestCount directly.
     */
    public class BackendBinder extends Binder {
        public BackendHTTPService getService() {
            return BackendHTTPService.this;
        }
    }
}
