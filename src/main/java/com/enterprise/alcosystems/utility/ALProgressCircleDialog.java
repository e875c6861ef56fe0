package com.enterprise.alcosystems.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.enterprise.alcosystems.R;

/**
 * A progress circle without title that the user cannot cancel.
 */
public class ALProgressCircleDialog extends Dialog {

    public ALProgressCircleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress_circle);
        setCancelable(false);
    }
}
