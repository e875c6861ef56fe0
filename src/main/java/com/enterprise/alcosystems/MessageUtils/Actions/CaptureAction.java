package com.enterprise.alcosystems.MessageUtils.Actions;

import android.os.Handler;

import com.enterprise.alcosystems.ConnectActivity;
import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

/**
 * Action to capture image and display
 */
public class CaptureAction implements IAction {

    // The Handler to send the message with
    private final Handler mHandler;

    public CaptureAction(Handler imgHandler) {
        mHandler = imgHandler;
    }

    /**
     * @see IAction#invoke(IBACMessage)
     */
    @Override
    public void invoke(IBACMessage message) {
        if (mHandler != null) {
            // The message content is ignored. A null handler makes this a no-op.
            mHandler.obtainMessage(ConnectActivity.CAPTURE_PHOTO).sendToTarget();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(32);
        sb.append("CaptureAction");
        sb.append("{mHandler=").append(mHandler);
        sb.append('}');
        return sb.toString();
    }
}
