/*
 * Queues JSON request strings received through start intents or doPost, keeps them in a private
 * file, and runs a background loop that re-posts every queued entry through Retrofit each 30
 * seconds. Each reply's response code is checked as an HMAC over the request's MAC address,
 * latitude and longitude: a match removes the entry, while a mismatch or failed call raises its
 * count, and at ten the entry is dropped. The loop stops the service once the set is empty or
 * ConnectActivity is not running. requestSet is shared by bound callers, the loop thread and the
 * callbacks, and each mutation locks on the set.
 */
package com.enterprise.alcosystems.knightbridge;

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

public class BackendHTTPService extends BackendHTTPServiceContainer {
    /**
     * Checked with >=, so a request is dropped on the pass after its tenth failed send (count 10).
     */
    private static final int SEND_MAX_COUNT_SIZE = 10;

    private static final String TAG = "BackendHTTPService";

    private static final String REQUEST_ARRAY = "REQUEST"; 

    /**
     * 30 * 1000 = 30000 ms between passes; a pass re-posts entries whose earlier reply has not yet
     * arrived.
     */
    private static final long UPDATE_INTERVAL = 30 * 1000;

    /**
     * Equality is by identity, so two requests with the same data are separate set entries; count
     * is transient, so the disk format writes it by hand.
     */
    public static class Request {
        public String data;
        public transient int count = 0;
    }

    private final HashSet<Request> requestSet = new HashSet<Request>(32);

    private final IBinder mBinder = new BackendBinder();

    /**
     * Set by initRunnable before a loop thread starts and cleared to end the loop at its next
     * check.
     */
    private final AtomicBoolean mThreadEnabled = new AtomicBoolean(false);
    /**
     * The loop thread started last; an older one that wakes after a stop and a new start ends.
     */
    private volatile Thread mWorker;

    private void saveObjectsToDisk() {

        // Format: one byte for the entry count, then each entry's data as a String object followed
        // by one byte for its count; write(int) keeps only the low 8 bits, so a size of 300 is
        // stored as 44.
        try (FileOutputStream fos = openFileOutput("alco_enterprise.dat", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            // The set is iterated under its lock.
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
        } catch (IOException ex) {
            ALLogging.e("saveObjectsToDisk Exception:\n", ex);
        }
    }

    private void readObjectsFromDisk(Context context) {
        Log.d(TAG, "Loading objects from disk");
        try (FileInputStream fis = openFileInput("alco_enterprise.dat");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // read returns -1 on an empty stream, in which case the loop reads nothing.
            int n = is.read();
            synchronized (requestSet) {
                // The file's contents replace whatever the set held in memory.
                requestSet.clear();
                for (int i = 0; i < n; i++) {
                    Request req = new Request();
                    req.data = (String) is.readObject();
                    req.count = is.read();
                    requestSet.add(req);
                }
            }
            is.close();
            fis.close();
        } catch (FileNotFoundException ex){
            // A missing file, as on first run, is logged only at info level and leaves the set
            // unchanged.
            ALLogging.i("readObjectsFromDisk Exception:\n" + ex.toString());
        } catch (Exception ex) {
            ALLogging.e("readObjectsFromDisk Exception:\n", ex);
        }
    }

    public int getRequestCount() {
        synchronized (requestSet) {
            Log.d(TAG, "getRequestCount() -> " + requestSet.size());
            return requestSet.size();
        }
    }

    /**
     * Lets a bound client get the service itself and call doPost or getRequestCount directly.
     */
    public class BackendBinder extends Binder {
        public BackendHTTPService getService() {
            return BackendHTTPService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        Session.isFullyExit = false;

        // Loading must come before the count reset so that every persisted request starts a
        // restarted service with a full ten tries.
        readObjectsFromDisk(this);

        initDataSendCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The loop thread may still be sleeping for up to 30 s and exits only at its next check.
        mThreadEnabled.set(false);

        Log.d(TAG, "on destroy");
        // The process is killed unless isKeepRunning was set; the flag is then cleared, so a later
        // destroy kills it unless it is set again.
        if (!Session.isKeepRunning) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        Session.isKeepRunning = false;

    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");

        handleIntent(intent);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(10001);

        initRunnable();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        handleIntent(intent);

        // Clears notification 10001 as onStart would; overriding this method keeps onStart from
        // running.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(10001);

        initRunnable();

        // With START_STICKY the system may restart the service with a null intent, which
        // handleIntent ignores.
        return START_STICKY;
    }


    private void handleIntent(Intent intent) {
        // Extras without "request_data" still queue a request whose data is null.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Log.d(TAG, "getString");
                String data = bundle.getString("request_data");
                Log.d(TAG, "doPost");
                doPost(data);
            }
        }
    }

    /**
     * Each call adds a new entry, even for data already queued, and rewrites the whole file.
     */
    public void doPost(String data) {
        Request req = new Request();
        req.data = data;
        req.count = 0;

        saveObject(req);
    }

    /**
     * Re-adding a request already in the set leaves the set unchanged, but the file write still
     * records its current count; the write runs outside this lock.
     */
    private void saveObject(Request request) {
        synchronized (requestSet) {
            requestSet.add(request);
        }
		saveObjectsToDisk();
    }

    private void initRunnable() {
        Log.d(TAG, "initRunnable");
        // A second start while the loop runs does nothing; after a stop, a new thread becomes
        // mWorker, and the older thread leaves at its next check because it no longer matches.
        if (!mThreadEnabled.get()) {
            mThreadEnabled.set(true);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run()");
                    while (mThreadEnabled.get() && mWorker == Thread.currentThread()) {

                        Log.d(TAG, "update()");

                        update();

                        try {
                            Thread.sleep(UPDATE_INTERVAL);
                        } catch (InterruptedException ex) {
                            Log.d(TAG, "InterruptedException");
                        }
                    }
                }
            };
            Thread thread = new Thread(runnable);
            mWorker = thread;
            thread.start();
        }
    }

    private void stopService() {
        Log.d(TAG, "stop");
        // Clearing the flag ends the loop after the current pass, and stopSelf then asks the
        // system to stop the service.
        mThreadEnabled.set(false);
        stopSelf();
    }

    private void update() {
        // Read without the lock, so it is used only to decide whether to stop and for logging.
        int size = requestSet.size();
        Log.d(TAG, String.format("HTTP Pool Size: %d", size));

        // An empty set stops the service; so does a closed ConnectActivity even with entries
        // pending, and those stay on disk for the next start.
        if (size < 1 || !ConnectActivity.isRunning()) {
            stopService();
            return;
        }

        HashSet<Request> clonedSet;
        synchronized (requestSet) {
            // Iterating a copy lets callbacks and doPost change the real set during the pass.
            clonedSet = (HashSet<Request>)requestSet.clone();
        }

        for (final Request request : clonedSet) {
            if (request == null) {
                continue;
            }

            // Give up on a request once it has failed too many times
            if (request.count >= SEND_MAX_COUNT_SIZE) {
                if (ShowResultActivity.isRunning()) {
                    ShowResultActivity activity = ShowResultActivity.getInstance();
                    activity.progressDialogOff();
                    activity.alertDialogShow(getString(R.string.info_upload_fail_1),
                            getString(R.string.error_sending_data));
                }
                // The dropped entry is removed, saved and the service stopped, but the rest of the
                // copied set is still sent in this pass.
                synchronized (requestSet) {
                    requestSet.remove(request);
                }
                saveObjectsToDisk();
                stopService();
                continue;
            } else {
                Gson gson = new Gson();
                Type type = new TypeToken<ALSendResultRequest>() {}.getType();

                // request.data is parsed into the request body; a null or malformed string gives a
                // null result or a Gson exception.
                ALSendResultRequest sendResultRequest = gson.fromJson(request.data, type);

                // The call is asynchronous; count changes only when a callback reports a failed or
                // mismatched reply.
                ALRestClient.getInstance().getSendResultByTokenService().doPost(sendResultRequest, new Callback<ALSendResultResponse>() {

                    @Override
                    public void success(final ALSendResultResponse sendResultResponse, Response response) {
                        Log.d(TAG, "getSendResultByTokenService success: " + response.getStatus());
                        String responseData = sendResultResponse.getResponseCode();
                        checkAndDeleteMessage(request, responseData);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "getSendResultByTokenService failure: " + error.getMessage());
                        saveAndAddOne(request);
                    }
                });
            }
        }
        // Runs before the async replies arrive, so it normally sees only removals made by the
        // give-up branch.
        if (requestSet.size() < 1) { 
            stopService();
            return;
        }
    }

    private void checkAndDeleteMessage(final Request request, final String incommingData) {
        Log.d(TAG, "checkAndDeleteMessage: " + incommingData);

        String bluetoothAddress = getBluetoothAddress(request.data);
        String positionLatitude = getPositionLatitude(request.data);
        String positionLongitude = getPositionLongitude(request.data);

        // The three fields are joined without separators, e.g. "AA", "1.5" and "2.5" give
        // "AA1.52.5"; a missing field adds "".
        String hmac = String.format("%s%s%s", bluetoothAddress, positionLatitude, positionLongitude);
        Log.d(TAG, "hmac: " + hmac);

        // The reply's response code must match the HMAC of this string; a mismatch counts as a
        // failed attempt, like a network failure.
        boolean success = HttpsHmac.checkIncommingData("YOUR_HMAC_KEY", hmac, incommingData);
        if (success) {
            Log.d(TAG, "Response was valid");
            removeRequest(request);
        } else {
            Log.d(TAG, "Response was invalid");
            saveAndAddOne(request);
        }

    }

    private void removeRequest(final Request request) {
        synchronized(requestSet) {
            if (!requestSet.remove(request)) {
                Log.e(TAG, "Wasn't able to remove request.");
            }

            // The dialogs are shown while the set lock is held; the detailed result appears only
            // when mIsNeedShowingAlcoholResult is set.
            if (ShowResultActivity.isRunning()) {
                Log.d(TAG, "Removed request");
                ShowResultActivity activity = ShowResultActivity.getInstance();
                activity.progressDialogOff();
                if (ALApp.getInstance().mIsNeedShowingAlcoholResult) {
                    String tmpString = activity.getSuccessResultDetailsByUserConfiguration(ALApp.getInstance().mDisplayUnit);
                    activity.alertDialogShow(getString(R.string.info_upload_success_1), tmpString);
                } else {
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1), getString(R.string.info_upload_success_2));
                }
            }
        }

        saveObjectsToDisk();
    }

    private void saveAndAddOne(final Request request) {
        // A request that another reply already removed is not put back.
        synchronized (requestSet) {
            if (!requestSet.contains(request)) {
                return;
            }
        }
        // The increment runs outside the lock; saveObject then re-adds the entry, which changes
        // nothing in the set, and persists the new count.
        request.count++;
        saveObject(request);

        // The failure dialog appears on every failed attempt, not only on the last.
        if (ShowResultActivity.isRunning()) {
            ShowResultActivity activity = ShowResultActivity.getInstance();
            activity.progressDialogOff();
            ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1), getString(R.string.info_upload_fail_2));
        }
    }

    private String getBluetoothAddress(String data) {
        String bluetoothAddress = "";
        try {
            // A missing key throws JSONException and leaves ""; a value that is not a String fails
            // the cast, which is not caught here.
            bluetoothAddress = (String)(new JSONObject(data).get("MACAddress"));
        } catch (JSONException ex) {
            // do nothing
        }
        return bluetoothAddress;
    }

    private String getPositionLatitude(String data) {
        String positionLatitude = "";
        try {
            positionLatitude = (String)(new JSONObject(data).get("Lat"));
        } catch (JSONException ex) {
            // do nothing
        }
        return positionLatitude;
    }

    private String getPositionLongitude(String data) {
        String positionLongitude = "";
        try {
            positionLongitude = (String)(new JSONObject(data).get("Long"));
        } catch (JSONException ex) {
            // do nothing
        }
        return positionLongitude;
    }

    /**
     * Empties the set, then re-adds each request with count 0; each saveObject rewrites the file,
     * so n entries mean n writes, and the last one holds the full set.
     */
    private void initDataSendCount() {
        HashSet<Request> clonedSet;

        synchronized(requestSet) {
            clonedSet = (HashSet<Request>)requestSet.clone();
            requestSet.clear();
        }

        for (Request request: clonedSet) {
            request.count = 0;
            saveObject(request);
        }
    }
}
