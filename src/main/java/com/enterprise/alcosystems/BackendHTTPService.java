/*
 * Queues result posts, saves them to a private file and retries them from a background thread
 * every 30 seconds until each reply is verified or a request fails 10 times. Intents carrying
 * "request_data", or direct doPost calls through the binder, add a Request and rewrite the file;
 * onCreate reloads the file and resets every count to 0. The worker loop calls update, which posts
 * a snapshot of the set through Retrofit; each reply's response code is checked against the
 * request's MAC address, latitude and longitude, and a match removes the request while a mismatch
 * or failure adds one to its count. The service stops itself when the set is empty, when
 * ConnectActivity is not running, or when a request reaches the limit; requestSet is shared
 * between the worker, the Retrofit callbacks and bound callers, and every write to it synchronizes
 * on the set itself.
 */
package com.enterprise.alcosystems;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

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
 * This class is used to manage http connections in the background.
 */
public class BackendHTTPService extends BackendHTTPServiceContainer {
    /**
     * A pending request and its send attempt count.
     */
    public static class Request {
        /**
         * JSON body of the post: update parses it into an ALSendResultRequest, and
         * checkAndDeleteMessage reads its MACAddress, Lat and Long keys.
         */
        public String data;
        /**
         * Failed or invalid replies so far; onCreate resets it to 0, and at SEND_MAX_COUNT_SIZE
         * update drops the request.
         */
        public transient int count = 0;
    }

    //tag
    private final static String TAG = "BackendHTTPService";

    private static final String REQUEST_ARRAY = "REQUEST";

    //max count not send before quit
    private static final int SEND_MAX_COUNT_SIZE = 10;

    //hash set
    private final HashSet<Request> requestSet = new HashSet<>(32);

    /**
     * The worker sleeps this long after each pass, so a request added while the loop is already
     * running waits up to 30 seconds, while a fresh start posts at once.
     */
    private static final long UPDATE_INTERVAL = 30 * 1000;  //30 seconds

    /**
     * Returned from onBind so bound clients can call getRequestCount or doPost on the service
     * directly.
     */
    private final IBinder mBinder = new BackendBinder();
    /**
     * True while a worker loop should run; initRunnable starts a thread only when it is false, and
     * stopService and onDestroy clear it so the loop ends after its current sleep.
     */
    private final AtomicBoolean mThreadEnabled = new AtomicBoolean(false);
    /**
     * The loop thread started last; an older one that wakes after a stop and a new start ends.
     */
    private volatile Thread mWorker;

    //save objects to disk
    private void saveObjectsToDisk() {
        // File layout: one byte for the entry count, then for each request a serialized String
        // followed by one byte for its count.
        try (FileOutputStream fos = openFileOutput("alco_enterprise.dat", Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            // Holding the lock while writing keeps the count byte and the entries in step with
            // adds and removes from callbacks and doPost.
            synchronized (requestSet) {
                // write(int) stores only the low eight bits, so readObjectsFromDisk gets the size
                // and each count back in the range 0 to 255.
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

    //read objects from disk
    private void readObjectsFromDisk(Context context) {

        Log.d(TAG, "Loading objects from disk");

        // On first run there is no file; the FileNotFoundException is logged at info level and the
        // set is left as it was.
        try (FileInputStream fis = openFileInput("alco_enterprise.dat");
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // read() returns -1 at end of stream, in which case the loop below adds nothing.
            int n = is.read();
            synchronized (requestSet) {
                // Cleared first so the file's contents replace whatever the set held.
                requestSet.clear();
                for (int i = 0; i < n; ++i) {
                    Request req = new Request();
                    req.data = (String) is.readObject();
                    req.count = is.read();
                    requestSet.add(req);
                }
            }
            is.close();
            fis.close();

        } catch (FileNotFoundException e) {
            ALLogging.i("readObjectsFromDisk Exception:\n" + e.toString());
        } catch (Exception e) {
            // Any other failure, such as a corrupt stream, is logged; requests read before it stay
            // in the set.
            ALLogging.e("readObjectsFromDisk Exception:\n", e);
        }
    }

    public int getRequestCount() {
        synchronized (requestSet) {
            Log.d(TAG, "getRequestCount() -> " + requestSet.size());
            return requestSet.size();
        }
    }


    /**
     * Binder to interact with this service.
     */
    public class BackendBinder extends Binder {
        public BackendHTTPService getService() {
            return BackendHTTPService.this;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //life cycle
    ///////////////////////////////////////////////////////////////////////

    ///binder
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Order matters: the disk load must come before initDataSendCount so that reloaded requests
     * each get a fresh 10 attempts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // Don't close the app while this service is running
        Session.isFullyExit = false;

        //load pending requests saved on disk
        readObjectsFromDisk(this);

        //reset request count
        initDataSendCount();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mThreadEnabled.set(false);

        Log.d(TAG, "on destroy");

        // Can finish the app now.
        if (!Session.isKeepRunning) {
            // Ends the whole process unless Session.isKeepRunning was set before the service was
            // destroyed.
            Process.killProcess(Process.myPid());
        }

        // Reached only when the process was spared; clearing the flag means the next destroy kills
        // the process unless something sets it again.
        Session.isKeepRunning = false;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");

        handleIntent(intent);

        // Cancel the persistent notification.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .cancel(10001);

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

        // START_STICKY makes the system restart a killed service with a null intent, which
        // handleIntent skips, so the loop resumes with the requests reloaded from disk.
        return START_STICKY;
    }


    ///////////////////////////////////////////////////////////////////////
    //do
    ///////////////////////////////////////////////////////////////////////

    private void handleIntent(Intent intent) {
        // Null intents come from sticky restarts; an intent with no extras only starts the loop.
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


    //do post
    public void doPost(String data) {
        // Request does not override equals or hashCode, so the set compares by identity and
        // posting the same data twice queues two entries.
        Request req = new Request();
        req.data = data;
        req.count = 0;
        // saveObject adds it and rewrites the whole file, so the request survives a process kill.
        saveObject(req);
    }


    //no concurrent limitation!
    private void saveObject(Request request) {
        synchronized (requestSet) {
            requestSet.add(request);
        }
        // The disk write takes the lock itself.
        saveObjectsToDisk();
    }


    //init the runnable, and start runnable.
    private void initRunnable() {
        Log.d(TAG, "initRunnable");

        // A start while the loop is already enabled only queues data; no second thread is made.
        if (!mThreadEnabled.get()) {
            mThreadEnabled.set(true);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "run()");
                    // The identity check ends a stale thread: after stopService and a quick
                    // restart the flag is true again, and the old thread, waking from its sleep,
                    // sees a newer mWorker and exits instead of running alongside it.
                    while (mThreadEnabled.get() && mWorker == Thread.currentThread()) {
                        Log.d(TAG, "update()");
                        update();
                        try {
                            // An interrupt only cuts the wait short; the loop then checks its
                            // condition again.
                            Thread.sleep(UPDATE_INTERVAL);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "InterruptedException");
                        }
                    }
                }
            };

            Thread thread = new Thread(runnable);
            // Set before start so the new thread passes the mWorker check on its first iteration.
            mWorker = thread;
            thread.start();
        }
    }


    ///////////////////////////////////////////////////////////////////////
    //update
    ///////////////////////////////////////////////////////////////////////

    //stop service private
    private void stopService() {
        Log.d(TAG, "stop");
        mThreadEnabled.set(false);
        // stopSelf leads to onDestroy, which may kill the process.
        stopSelf();
    }


    private void update() {

        //Check requests
        final int size = requestSet.size();
        Log.d(TAG, String.format("HTTP Pool Size: %d", size));
        // With requests pending but ConnectActivity gone, the service still stops; the requests
        // stay on disk for the next onCreate.
        if (size < 1 || !ConnectActivity.isRunning()) {
            stopService();
        } else {
            //send request
            HashSet<Request> clonedSet;
            synchronized (requestSet) {
                // The callbacks change requestSet while this loop runs, so the pass iterates over
                // a copy.
                clonedSet = (HashSet<Request>) requestSet.clone();
            }

            for (final Request request : clonedSet) {
                if (request != null) {

                    // Once any single request reaches 10 failed attempts, it leaves the queue and
                    // the service stops. Requests still in the snapshot continue to be posted in
                    // this pass.
                    if (request.count >= SEND_MAX_COUNT_SIZE) {

                        //dismiss dialogue
                        if (ShowResultActivity.isRunning()) {
                            // Closes the progress dialog and reports the upload failure if the
                            // result screen is open.
                            ShowResultActivity.getInstance().progressDialogOff();
                            ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1), getString(R.string.error_sending_data));
                        }
                        synchronized (requestSet) {
                            requestSet.remove(request);
                        }
                        saveObjectsToDisk();

                        // stopService does not end this loop; the remaining requests in the
                        // snapshot are still posted.
                        stopService();
                    } else {
                        Gson gson = new Gson();
                        Type type = new TypeToken<ALSendResultRequest>(){}.getType();
                        ALSendResultRequest sendResultRequest = gson.fromJson(request.data, type);

                        // The call is asynchronous, so count changes and removals land when the
                        // callbacks run, possibly after this pass has ended.
                        ALRestClient.getInstance().getSendResultByTokenService().doPost(sendResultRequest,
                            new Callback<ALSendResultResponse>() {
                                @Override
                                public void success(ALSendResultResponse sendResultResponse, Response response) {
                                    Log.d(TAG, "getSendResultByTokenService success: " + response.getStatus());

                                    // The response code is the value checked against the request's
                                    // own fields.
                                    String responseCode = sendResultResponse.getResponseCode();

                                    checkAndDeleteMessage(request, responseCode);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.d(TAG, "getSendResultByTokenService failure: " + error.getMessage());
                                    // A transport failure counts as one attempt, the same as an
                                    // invalid reply.
                                    saveAndAddOne(request);
                                }
                            }
                        );
                    }
                }
            }

            // Replies to this pass's posts may not have arrived yet, so their removals are often
            // seen only by the next pass.
            if (requestSet.size() < 1) {
                stopService();
            }
        }
    }

    private void checkAndDeleteMessage(Request request, String incomingData) {
        Log.d(TAG, "checkAndDeleteMessage: " + incomingData);

        //set the HMAC
        String blMacId = getBluetoothAddress(request.data);
        String latitude = getPositionLatitude(request.data);
        String longitude = getPositionLongitude(request.data);
        // Example: MAC "AA", Lat "1.5" and Long "2" give "AA1.52"; a missing key adds "".
        String dataString = String.format("%s%s%s", blMacId, latitude, longitude);

        Log.d(TAG, "hmac: " + dataString);

        // checkIncommingData decides whether the response code matches dataString; only a match
        // counts as delivered.
        boolean isValid = HttpsHmac.checkIncommingData("HMAC_SECRET_PLACEHOLDER", dataString, incomingData);

        //check to have message been processed and responce was valid?
        if (isValid) {
            Log.d(TAG, "Response was valid");
            removeRequest(request);
        } else {
            Log.d(TAG, "Response was invalid");
            saveAndAddOne(request);
        }
    }

    private void removeRequest(Request request) {

        synchronized (requestSet) {
            // remove returns false when another reply, to an earlier post of the same request,
            // already took it out.
            if (!requestSet.remove(request)) {
                Log.e(TAG, "Wasn't able to remove request.");
            }

            if (ShowResultActivity.isRunning()) {
                Log.d(TAG, "Removed request");
                ShowResultActivity.getInstance().progressDialogOff();

                // The success text shows the measured value in ALApp's mDisplayUnit when
                // mIsNeedShowingAlcoholResult is set, otherwise a fixed message.
                if (ALApp.getInstance().mIsNeedShowingAlcoholResult) {
                    String successResult = ShowResultActivity.getInstance().getSuccessResultDetailsByUserConfiguration(ALApp.getInstance().mDisplayUnit);
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1),
                            successResult);
                } else {
                    ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_success_1),
                            getString(R.string.info_upload_success_2));
                }
            }
        }
        // Written after the lock is released; saveObjectsToDisk takes the lock itself.
        saveObjectsToDisk();
    }

    //increase send count and save request again
    private void saveAndAddOne(Request request) {
        // A request that another reply already removed is not put back.
        synchronized (requestSet) {
            // Without this check, a late failure reply would put an already removed request back
            // in the queue.
            if (!requestSet.contains(request)) {
                return;
            }
        }
        request.count++;
        // The request is already in the set, so the add changes nothing; the call is for the file
        // rewrite that stores the new count.
        saveObject(request);

        if (ShowResultActivity.isRunning()) {
            ShowResultActivity.getInstance().progressDialogOff();
            ShowResultActivity.getInstance().alertDialogShow(getString(R.string.info_upload_fail_1), getString(R.string.info_upload_fail_2));
        }
    }

    //reset send count of all requests
    private void initDataSendCount() {

        HashSet<Request> clonedSet;
        // Copying and clearing under one lock means the re-add below rebuilds the set; an empty
        // set leaves the file untouched.
        synchronized (requestSet) {
            //copy hash map
            clonedSet = (HashSet<Request>) requestSet.clone();

            //clear hash map
            requestSet.clear();
        }

        //add requests again with a reset count
        for (Request request : clonedSet) {
            request.count = 0;
            // Each saveObject rewrites the file, so n requests cost n writes.
            saveObject(request);
        }
    }

    //=============================================================================
    // utilities
    //=============================================================================
    //get MAC address for checkAndDelete mesage function
    private String getBluetoothAddress(String data) {
        String ret;

        try {
            JSONObject rootRequestData = new JSONObject(data);
            // Bad JSON or a missing key gives "", which still feeds the HMAC string.
            ret = (String) rootRequestData.get("MACAddress");
        } catch (JSONException e) {
            ret = "";
        }

        return ret;
    }


    //GPS.Lat for checkAndDelete mesage function
    private String getPositionLatitude(String data) {
        String ret;

        try {
            JSONObject rootRequestData = new JSONObject(data);
            // Same rule as getBluetoothAddress, for the Lat key.
            ret = (String) rootRequestData.get("Lat");
        } catch (JSONException e) {
            ret = "";
        }

        return ret;
    }


    //GPS.Long for checkAndDeleteMessage function
    private String getPositionLongitude(String data) {
        String ret;

        try {
            JSONObject rootRequestData = new JSONObject(data);
            // Same rule as getBluetoothAddress, for the Long key.
            ret = (String) rootRequestData.get("Long");
        } catch (JSONException e) {
            ret = "";
        }

        return ret;
    }
}
