/*
 * Asks the user for a company token in a dialog that cannot be cancelled, checks the token with a
 * remote service and hands control to the subclass once it is accepted. The constructor builds the
 * dialog and wires both the OK button and the keyboard Done action to the same check, then shows
 * the dialog at once. Before the request is sent, the check stores the token encoded through
 * ALBase64 and shows a progress circle. On success the dialog closes and onDataAvailable runs. On
 * failure the stored token is cleared, the REST client is reset, a toast explains the error and
 * the dialog stays open for another try.
 */
package com.enterprise.alcosystems.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALVerifyTokenResponse;
import com.enterprise.alcosystems.utility.ALBase64;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.ALProgressCircleDialog;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Subclasses supply onDataAvailable. Creating an instance is enough to put the dialog on screen.
 */
public abstract class WelcomeViewPro {

    private Activity mActivity;
    private ALProgressCircleDialog mProgressCircleDialog;

    //----- Layout view -----
    private LayoutInflater mLayoutInflater;
    private View mWelcomeView;
    private AlertDialog mUserInputDialog;
    private TextView mWelcomeCompanyTokenTextview;
    private EditText mCompanyTokenEditText;

    private TextView mWelcomePhoneNumberTextview;
    private EditText mEditTextPhone;
    private EditText mEditTextPhoneRepeat;

    private boolean mIsValidCompanyToken;


    public WelcomeViewPro(Activity activity) {
        this.mActivity = activity;
        mProgressCircleDialog = new ALProgressCircleDialog(mActivity);
        mProgressCircleDialog.setCancelable(false);

        mLayoutInflater = mActivity.getLayoutInflater();
        mWelcomeView = mLayoutInflater.inflate(R.layout.welcome_view_pro, null);

        mWelcomeCompanyTokenTextview = (TextView) mWelcomeView
                .findViewById(R.id.welcome_company_token_textview);
        mCompanyTokenEditText = (EditText) mWelcomeView
                .findViewById(R.id.company_token_editText);

        // The positive button gets a null listener here because its real click handler is attached
        // in onShow. That handler replaces the default one, which would dismiss the dialog on
        // every click, so the dialog stays open after a failed check.
        mUserInputDialog = new AlertDialog.Builder(mActivity)
                .setView(mWelcomeView)
                .setCancelable(false) // disable back button
                .setPositiveButton(R.string.button_ok, null)
                .create();

        // override positive button onClick event
        mUserInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The dialog's buttons can only be fetched once the dialog has been created, so
                // this lookup has to wait for onShow.
                Button button = ((android.app.AlertDialog) dialog).getButton(
                        android.app.AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkAndSaveCompanyToken();
                    }
                });
            }
        });

        mCompanyTokenEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId,
                                                  KeyEvent keyEvent) {
                        boolean handled = false;
                        // Only the Done action is consumed. Returning false for any other action
                        // leaves it to the default editor handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            checkAndSaveCompanyToken();
                            handled = true;
                        }
                        return handled;
                    }
                });

        // Shown straight away, so the caller does not need to call show() after construction.
        show();
    }

    private void checkAndSaveCompanyToken() {
        // An empty field is still sent to the service, and any rejection is reported through the
        // failure path.
        String companyToken = mCompanyTokenEditText.getText().toString();

        // The progress circle was made non-cancelable in the constructor, so it blocks input until
        // a callback dismisses it.
        showProgressCircle();
        // The token is saved before the request, and only the failure callback clears it again.
        ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(ALBase64.encryptBASE64(companyToken));
        ALRestClient.getInstance().getVerifyTokenService().doGet(
                new Callback<ALVerifyTokenResponse>() {
                    @Override
                    public void success(ALVerifyTokenResponse verifyTokenResponse, Response response) {
                        ALLogging.d("getVerifyTokenService success: " + response.getStatus());

                        mIsValidCompanyToken = true;
                        dismissProgressCircle();
                        // The progress circle is dismissed before the hand-off, so nothing is left
                        // on screen over the next view.
                        processAllDataHandling();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ALLogging.d("getVerifyTokenService failure: " + error.getMessage());

                        // Clearing the saved token and resetting the client drops any state built
                        // from the rejected token before the user retries.
                        ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(null);
                        ALRestClient.reset();

                        mIsValidCompanyToken = false;

                        Response serviceResponse = error.getResponse();
                        // A 401 reply means the server rejected the token. A failure with no
                        // response at all, such as a network error, falls to the else branch
                        // instead.
                        if((serviceResponse != null) && (serviceResponse.getStatus() == 401)) {
                            Toast.makeText(mActivity, mActivity.getString(R.string
                                    .error_company_token_invalid), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Strips the host suffix from the message before it is shown to the
                            // user; an error without a message shows the unknown error text.
                            String errMsg = error.getMessage() == null ? mActivity.getString(R.string.unknown_error)
                                    : error.getMessage()
                                    .replaceAll(".azurewebsites.net", "");
                            Toast.makeText(mActivity, errMsg, Toast
                                    .LENGTH_SHORT).show();
                        }

                        dismissProgressCircle();
                    }
                }
        );
    }

    private void processAllDataHandling() {
        hide();
        // The dialog is closed first, and then the subclass is notified with a null URL.
        onDataAvailable(null);
    }

    public void show() {
        // The isShowing guards make show() and hide() safe to call repeatedly without stacking or
        // double-closing the dialog.
        if (!mUserInputDialog.isShowing()) {
            mUserInputDialog.show();
        }
    }

    public void hide() {
        if (mUserInputDialog.isShowing()) {
            mUserInputDialog.cancel();
        }
    }

    public boolean isShowing() {
        return mUserInputDialog.isShowing();
    }

    public abstract void onDataAvailable(String alcoWebUrl);

    private void showProgressCircle() {
        // The same guard pattern here keeps repeated progress calls from the callbacks harmless.
        if (mProgressCircleDialog != null && !mProgressCircleDialog.isShowing()) {
            mProgressCircleDialog.show();
        }
    }

    private void dismissProgressCircle() {
        if (mProgressCircleDialog != null && mProgressCircleDialog.isShowing()) {
            mProgressCircleDialog.dismiss();
        }
    }
}
