/*
 * Asks a UI handler to shut down after a delay. The constructor records in Session whether the
 * exit is full. Each invoke schedules a runnable that later posts ConnectActivity.SHUTDOWN to the
 * same handler. The message content is not used.
 */
package com.enterprise.alcosystems.MessageUtils.Actions;

import android.os.Handler;

import com.enterprise.alcosystems.ConnectActivity;
import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;
import com.enterprise.alcosystems.Session;

/**
 * Action to shutdown the UI if needed.
 */
public class ShutdownAction implements IAction {

    // The Handler to send the message with
    private final Handler mHandler;

    // Time to wait until calling shutdown
    private final long mSecondsBeforeClose;

    public ShutdownAction(Handler imgHandler, int secondsBeforeClose, boolean isFullyExit) {
        mHandler = imgHandler;
        mSecondsBeforeClose = secondsBeforeClose;
        // Session.isFullyExit is set when the action is created, not when it runs, so building the
        // action already changes global state.
        Session.isFullyExit = isFullyExit;
    }

    /**
     * @see IAction#invoke(com.enterprise.alcosystems.MessageUtils.IBACMessage)
     */
    @Override
    public void invoke(IBACMessage message) {
        if (mHandler != null) {
            // mSecondsBeforeClose is a long, so the product is computed in long milliseconds. For
            // example, 3 gives 3000. With a null handler nothing is scheduled.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.obtainMessage(ConnectActivity.SHUTDOWN).sendToTarget();
                }
            }, mSecondsBeforeClose * 1000);
        }
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(32);
        sb.append("ShutdownAction");
        sb.append("{mHandler=").append(mHandler);
        sb.append(", mSecondsBeforeClose=").append(mSecondsBeforeClose);
        sb.append('}');
        return sb.toString();
    }
}
