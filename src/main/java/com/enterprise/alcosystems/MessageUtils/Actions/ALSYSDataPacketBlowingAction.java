package com.enterprise.alcosystems.MessageUtils.Actions;

import android.os.Handler;

import com.enterprise.alcosystems.ConnectActivity;
import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

/**
 * Action to notify the UI that a blowing data packet has arrived
 */
public class ALSYSDataPacketBlowingAction implements IAction {

    // The Handler to send the message with
    private final Handler mHandler;

    /**
     * A null handler is accepted and makes invoke do nothing.
     */
    public ALSYSDataPacketBlowingAction(Handler imgHandler) {
        mHandler = imgHandler;
    }

    /**
     * @see IAction#invoke(com.enterprise.alcosystems.MessageUtils.IBACMessage)
     */
    @Override
    public void invoke(IBACMessage message) {
        if (mHandler != null) {
            // The incoming message content is ignored. With a null handler nothing is sent.
            mHandler.obtainMessage(ConnectActivity.BTSSampling).sendToTarget();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(32);
        sb.append("ALSYSDataPacketBlowingAction");
        sb.append("{mHandler=").append(mHandler);
        sb.append('}');
        return sb.toString();
    }
}
