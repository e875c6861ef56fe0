/*
 * Owns the link to one tester and drives its protocol. connect() drops any earlier attempt, moves
 * to STATE_CONNECTING and starts a ConnectThread, which opens an RFCOMM socket, gives it to the
 * message processor as its channel, moves to STATE_CONNECTED and sends the current date to open
 * the exchange. Every state change is posted to the caller's Handler as MESSAGE_STATE_CHANGE, and
 * a failed attempt also posts MSG_CONNECT_FAILED. mState is read and written only through
 * synchronized methods, because the connect thread and the UI thread both use it.
 */
package com.enterprise.alcosystems;

import static com.enterprise.alcosystems.MessageUtils.MessageProcessorStates.COMPLETED;
import static com.enterprise.alcosystems.MessageUtils.MessageProcessorStates.CONNECTED;
import static com.enterprise.alcosystems.MessageUtils.MessageProcessorStates.ERROR;
import static com.enterprise.alcosystems.MessageUtils.MessageProcessorStates.NOT_CONNECTED;
import static com.enterprise.alcosystems.MessageUtils.MessageProcessorStates.READY;
import static com.enterprise.alcosystems.MessageUtils.MessageProcessorStates.TEST_IN_PROGRESS;
import static com.enterprise.alcosystems.MessageUtils.MessageProcessorStates.TEST_RECEIVED;
import static com.enterprise.alcosystems.MessageUtils.MessageProcessorStates.WAITING_FOR_RESPONSE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.enterprise.alcosystems.MessageUtils.Actions.ALSYSDataPacketBlowingAction;
import com.enterprise.alcosystems.MessageUtils.Actions.CaptureAction;
import com.enterprise.alcosystems.MessageUtils.Actions.CaptureAction2;
import com.enterprise.alcosystems.MessageUtils.Actions.GetIBACCalibrationVersionAction;
import com.enterprise.alcosystems.MessageUtils.Actions.GetIBACDeviceVersionAction;
import com.enterprise.alcosystems.MessageUtils.Actions.ShutdownAction;
import com.enterprise.alcosystems.MessageUtils.BluetoothMessageChannel;
import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.MessageProcessor;
import com.enterprise.alcosystems.MessageUtils.Messages;
import com.enterprise.alcosystems.MessageUtils.Rule;
import com.enterprise.alcosystems.MessageUtils.SuccessRule;
import com.enterprise.alcosystems.utility.ALLogging;

import java.util.UUID;

/**
 * Connects to the chosen tester over RFCOMM (serial port profile) off the UI thread and runs the
 * test through mMessageProcessor, whose rule table below is the tester's protocol: the app sends
 * the date and LED colour, the tester answers with its firmware version and calibration date,
 * warms up, reports READY, the blow with its capture frames and finally a result or an error.
 */
public class BluetoothIBACService {
    private static final String TAG = "IBAC BluetoothIBACService";

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Connection states; ConnectActivity starts the service while it is in STATE_NONE
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * The set of messages handed to MessageProcessor alongside the rule table.
     */
    private static final IBACMessage[] HANDLED_MESSAGES = {
            Messages.RequestAccFirmware, Messages.ResponseTestResultSuccess, Messages.DateAccMessage,
            Messages.RequestTestMode, Messages.RequestHeating, Messages.RequestCalibration,
            Messages.ResponsePleaseWait, Messages.ResponseReady, Messages.ResponseTestInProgress,
            Messages.PhotoCapture, Messages.PhotoCapture2, Messages.DefaultAccMessage,
            Messages.ConnectionInterrupted, Messages.ResponseStopBlowing,
            Messages.ResponseTestResultBlowWasTooShortOrWeak,
            Messages.ResponseTestResultBlowWasTooLongOrStrong,
            Messages.ResponseAlcoholConcentrationOutOfBounds, Messages.CurrentDateMsg};

    public final MessageProcessor mMessageProcessor;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private int mState;
    private ConnectThread mConnectThread;

    public BluetoothIBACService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mState = STATE_NONE;
        // Read each rule as current state, incoming message, next state and action:
        // RequestAccFirmware moves NOT_CONNECTED to CONNECTED, DateAccMessage moves it on to
        // WAITING_FOR_RESPONSE, where PleaseWait and Heating loop until ResponseReady gives READY.
        // ResponseTestInProgress starts TEST_IN_PROGRESS, in which capture frames and StopBlowing
        // loop. Any of the three bad outcomes ends in ERROR, while the success result gives
        // TEST_RECEIVED and the following DefaultAccMessage gives COMPLETED with a ShutdownAction.
        mMessageProcessor = new MessageProcessor(HANDLED_MESSAGES, new Rule[]{
                new Rule(NOT_CONNECTED, Messages.RequestAccFirmware, CONNECTED, new GetIBACDeviceVersionAction()),
                new Rule(CONNECTED, Messages.DateAccMessage, WAITING_FOR_RESPONSE, new GetIBACCalibrationVersionAction()),
                new Rule(WAITING_FOR_RESPONSE, Messages.ResponsePleaseWait, WAITING_FOR_RESPONSE, null),
                new Rule(WAITING_FOR_RESPONSE, Messages.RequestHeating, WAITING_FOR_RESPONSE, null),
                new Rule(WAITING_FOR_RESPONSE, Messages.ResponseReady, READY, null),
                new Rule(READY, Messages.ResponseTestInProgress, TEST_IN_PROGRESS, new ALSYSDataPacketBlowingAction(handler)),
                new Rule(TEST_IN_PROGRESS, Messages.PhotoCapture, TEST_IN_PROGRESS, new CaptureAction(handler)),
                new Rule(TEST_IN_PROGRESS, Messages.PhotoCapture2, TEST_IN_PROGRESS, new CaptureAction2(handler)),
                new Rule(TEST_IN_PROGRESS, Messages.ResponseStopBlowing, TEST_IN_PROGRESS, null),
                new Rule(TEST_IN_PROGRESS, Messages.ResponseTestResultBlowWasTooShortOrWeak, ERROR, null, Messages.DefaultAccMessage),
                new Rule(TEST_IN_PROGRESS, Messages.ResponseTestResultBlowWasTooLongOrStrong, ERROR, null, Messages.DefaultAccMessage),
                new Rule(TEST_IN_PROGRESS, Messages.ResponseAlcoholConcentrationOutOfBounds, ERROR, null, Messages.DefaultAccMessage),
                new SuccessRule(TEST_IN_PROGRESS, Messages.ResponseTestResultSuccess, TEST_RECEIVED, null, Messages.DefaultAccMessage),
                new Rule(TEST_RECEIVED, Messages.DefaultAccMessage, COMPLETED, new ShutdownAction(handler, 1, false))});
    }

    /**
     * Synchronized because ConnectThread reads the state from its own thread when deciding whether
     * to report a failure.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * The new state travels to the Handler as arg1, and arg2 is -1; the Handler receives each
     * change in the order it was made.
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(ConnectActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Drops any connection attempt and waits for connect.
     */
    public synchronized void start() {
        // The thread is cancelled first so that a pending attempt cannot later set STATE_CONNECTED
        // over STATE_LISTEN.
        cancelConnectThread();
        setState(STATE_LISTEN);
    }

    /**
     * Only one ConnectThread exists at a time: a previous attempt's socket is closed before the
     * new thread starts.
     */
    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "connect to: " + device);
        cancelConnectThread();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
    }

    /**
     * Ends the connection; the processor falls back to NOT_CONNECTED.
     */
    public synchronized void stop() {
        // The state becomes STATE_NONE before the socket is closed, so when the closed socket
        // makes the thread's connect() throw, the thread sees a state other than STATE_CONNECTING
        // and posts no failure message.
        setState(STATE_NONE);
        cancelConnectThread();
        mMessageProcessor.dispose();
    }

    /**
     * Not synchronized itself; it is only called from the synchronized start, connect and stop.
     * Closing the socket is what makes a blocking connect() in the thread give up.
     */
    private void cancelConnectThread() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    /**
     * Returns to STATE_LISTEN so a later connect() can try again, then posts a UI message whose
     * UI_MESSAGE extra is MSG_CONNECT_FAILED.
     */
    private void connectionFailed() {
        setState(STATE_LISTEN);
        Message msg = mHandler.obtainMessage(ConnectActivity.MESSAGE_UI);
        Bundle bundle = new Bundle();
        bundle.putInt(ConnectActivity.UI_MESSAGE, ConnectActivity.MSG_CONNECT_FAILED);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                // Asks for the serial port service on the tester; this does not connect yet.
                mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                // Discovery slows a connection down
                mAdapter.cancelDiscovery();
                // Blocks this thread until the link is up or an exception is thrown, including
                // when cancel() closes the socket from another thread.
                mSocket.connect();
                // The channel is set before the state change and before the first send, so the
                // processor has somewhere to write when CurrentDateMsg goes out.
                mMessageProcessor.setMessageChannel(new BluetoothMessageChannel(mSocket));
                setState(STATE_CONNECTED);
                mMessageProcessor.sendMessage(Messages.CurrentDateMsg);
            } catch (Exception e) {
                ALLogging.e("connect Exception:\n", e);
                cancel();
                // A stop() during the attempt is no failure to report
                if (BluetoothIBACService.this.getState() == STATE_CONNECTING) {
                    connectionFailed();
                }
            }
        }

        /**
         * mSocket is still null if run() has not got as far as creating it; a failing close is
         * only logged.
         */
        void cancel() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (Exception e) {
                ALLogging.e("close Exception:\n", e);
            }
        }
    }
}
