/*
 * Holds a dialog's title, message, two int ids and click listener in one mutable object; the
 * constructor sets all five fields and each setter replaces one, with no checks.
 */
package com.enterprise.alcosystems.event;

import android.content.DialogInterface;

public class ShowDialogEvent {

    private String mTitle;
    private int mOKId;
    private int mCancelId;
    private String mMessage;
    private DialogInterface.OnClickListener mListener;
    
    /**
     * Title, message and listener are stored as given, so any of them may be null.
     */
    public ShowDialogEvent(String title, int okId, int cancelId, String message,
            DialogInterface.OnClickListener listener) {
        mTitle = title;
        mOKId = okId;
        mCancelId = cancelId;
        mMessage = message;
        mListener = listener;
    }
    
    public String getTitle() {
        return mTitle;
    }
    
    public void setTitle(String title) {
        mTitle = title;
    }
    
    public int getOKId() {
        return mOKId;
    }
    
    public void setOKId(int OKId) {
        mOKId = OKId;
    }
    
    public int getCancelId() {
        return mCancelId;
    }
    
    public void setCancelId(int cancelId) {
        mCancelId = cancelId;
    }

    public String getMessage() {
        return mMessage;
    }
    
    public void setMessage(String message) {
        mMessage = message;
    }

    public DialogInterface.OnClickListener getListener() {
        return mListener;
    }
    
    public void setListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }
}
