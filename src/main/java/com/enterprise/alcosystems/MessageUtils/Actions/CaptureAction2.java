package com.enterprise.alcosystems.MessageUtils.Actions;

import android.os.Handler;

import com.enterprise.alcosystems.ConnectActivity;
import com.enterprise.alcosystems.MessageUtils.IBACMessage;
import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

/**
 * Action to capture image and display
 */
public class CaptureAction2 implements IAction {

    // The Handler to send the message with
    private final Handler mHandler;

    public CaptureAction2(Handler imgHandler) {
        mHandler = imgHandler;
    }

    /**
     * @see IAction#invoke(IBACMessage)
     */
    @Override
    public void invoke(IBACMessage message) {
        if (mHandler != null) {
            // A code of its own, so the UI handler can tell the two capture requests apart. A
            // null handler makes this a no-op.
            mHandler.obtainMessage(ConnectActivity.CAPTURE_PHOTO2).sendToTarget();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(32);
        sb.append("CaptureAction2");
        sb.append("{mHandler=").append(mHandler);
        sb.append('}');
        return sb.toString();
    }
}
