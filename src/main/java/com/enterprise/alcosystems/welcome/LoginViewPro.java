package com.enterprise.alcosystems.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.enterprise.alcosystems.BuildConfig;
import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.service.retrofit_http.ALProVerifyPhonePasswordResponse;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALSendPhonePasswordRequest;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.ALProgressCircleDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Dialog asking for a phone number and password, which shows itself on creation and hands the
 * input to onDataAvailable once the server accepts it.
 */
public abstract class LoginViewPro {

    private Activity mActivity;
    private ALProgressCircleDialog mProgressCircleDialog;
    private LayoutInflater mLayoutInflater;
    private View mWelcomeView;
    private TextView mWelcomePhoneNumberTextview;
    private EditText mEditTextPhone;
    private TextView mWelcomePasswordTextview;
    private EditText mPasswordEditText;

    private AlertDialog mUserInputDialog;

    private boolean isAuthorized;

    private String phoneNumber;
    private String password;

    public LoginViewPro(Activity activity) {
        mActivity = activity;
        mProgressCircleDialog = new ALProgressCircleDialog(mActivity);
        // The progress circle cannot be cancelled, so it stays up until a success or failure
        // callback dismisses it.
        mProgressCircleDialog.setCancelable(false);

        mLayoutInflater = mActivity.getLayoutInflater();
        mWelcomeView = mLayoutInflater.inflate(R.layout.pro_login_view,
                null);
        mWelcomePasswordTextview = (TextView) mWelcomeView
                .findViewById(R.id.welcome_password_textview);
        mPasswordEditText = (EditText) mWelcomeView
                .findViewById(R.id.password_editText);

        mWelcomePhoneNumberTextview = (TextView) mWelcomeView
                .findViewById(R.id.welcome_phone_number_textview);
        mEditTextPhone = (EditText) mWelcomeView
                .findViewById(R.id.editText_phone);

        mUserInputDialog = new AlertDialog.Builder(mActivity)
                .setView(mWelcomeView).setCancelable(false)
                .setPositiveButton(R.string.pro_authentication_login, null).create();
        mUserInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button exists only once the dialog is shown, which is why the
                // listener is set here.
                Button okButton = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        authorizeCredentials();
                    }
                });
            }
        });
        // The dialog opens at the end of the constructor, so a subclass's fields may not be set
        // yet when it first shows.
        show();
    }

    /**
     * Called only after a successful server check, with the values read when the login was sent.
     */
    abstract public void onDataAvailable(String phoneNumber, String password);

    /**
     * Will make sure the phone number either is correct or not
     */
    private boolean checkPhoneNumber(String phoneNumber) {

        boolean isValid = false;
        if (!isValidPhoneNumber(phoneNumber)) {
            Toast.makeText(mActivity, mActivity.getString(R
                            .string.error_phonenumbers_invalid),
                    Toast.LENGTH_SHORT).show();
        } else if (!isValidDigits(phoneNumber)
                && !BuildConfig.FLAVOR.equals("alco_enterprise")
                && !BuildConfig.FLAVOR.equals("alco_enterprisePro")
                && !BuildConfig.FLAVOR.equals("openAndroid")) {
            Toast.makeText(mActivity, mActivity.getString(R
                            .string.error_phonenumbers_digit),
                    Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        if (!isValid) {
            ALLogging.d("isValidPhoneNumber: no");
        }

        return isValid;
    }

    /**
     * Will make sure the password is not empty
     */
    private boolean checkPassword(String password) {

        boolean isValid = false;
        if (password == null || password.length() == 0) {
            Toast.makeText(mActivity, mActivity.getString(R
                            .string.pro_authentication_invalid_password),
                    Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Will display phone number edit text for user inputs
     */
    private void displayPhoneInput() {
        mWelcomePhoneNumberTextview.setVisibility(View.VISIBLE);
        mEditTextPhone.setVisibility(View.VISIBLE);
        mEditTextPhone.setFocusable(true);
        mEditTextPhone.setFocusableInTouchMode(true);
        mEditTextPhone.requestFocus();
    }

    /**
     * Will hide phone number edit text
     */
    private void hidePhoneInput() {
        mWelcomePhoneNumberTextview.setVisibility(View.GONE);
        mEditTextPhone.setVisibility(View.GONE);
    }

    /**
     * Will display password input
     */
    private void displayPasswordInput() {
        mWelcomePasswordTextview.setVisibility(View.VISIBLE);
        mPasswordEditText.setVisibility(View.VISIBLE);
    }

    /**
     * Will hide password input
     */
    private void hidePasswordInput() {
        mWelcomePasswordTextview.setVisibility(View.GONE);
        mPasswordEditText.setVisibility(View.GONE);
    }

    /**
     * Will check password & phone number and send them for authorization
     */
    private void authorizeCredentials() {
        password = mPasswordEditText.getText().toString();
        phoneNumber = mEditTextPhone.getText().toString();
        // The password is checked first, so an empty password reports only its own error even if
        // the phone number is invalid too.
        if (checkPassword(password) && checkPhoneNumber(phoneNumber)) {
            showProgressCircle();
            // send phone number and password for verification
            ALSendPhonePasswordRequest sendPhonePasswordRequest = new ALSendPhonePasswordRequest();
            sendPhonePasswordRequest.phoneNumber = phoneNumber;
            sendPhonePasswordRequest.password = password;
            ALRestClient.getInstance().getProVerifyPhonePasswordService().doGet(sendPhonePasswordRequest, new Callback<ALProVerifyPhonePasswordResponse>() {
                @Override
                public void success(ALProVerifyPhonePasswordResponse verifyTokenResponse, Response response) {
                    // The dialog is dismissed before the toast and before the data is handed on.
                    ALLogging.d("getProVerifyPhonePasswordService success: " + response.getStatus());
                    dismissProgressCircle();
                    isAuthorized = true;
                    Toast.makeText(mActivity, mActivity.getString(R
                            .string.pro_authentication_success), Toast.LENGTH_SHORT).show();
                    processAllDataHandling();
                }

                @Override
                public void failure(RetrofitError error) {
                    ALLogging.d("getVerifyTokenService failure: " + error.getMessage());
                    Response errorResponse = error.getResponse();
                    // A 401 means the credentials were rejected; any other failure shows the
                    // library message with the host suffix removed.
                    if (errorResponse != null && errorResponse.getStatus() == 401) {
                        Toast.makeText(mActivity, mActivity.getString(R
                                        .string.pro_authentication_error),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // An error without a message shows the unknown error text.
                        String errorMessage = error.getMessage() == null ? mActivity.getString(R.string.unknown_error)
                                : error.getMessage().replaceAll(".azurewebsites.net", "");
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                    dismissProgressCircle();
                }
            });
        }
    }

    /**
     * Use regex to judge the phone number validation.
     * <p/>
     * Valid phone number means can only contain digits and '+'
     *
     * @param phoneNumber the phone number to check
     * @return true if the phone number is valid
     */
    private boolean isValidPhoneNumber(String phoneNumber) {

        boolean isValid = false;

        // The null check must come first; TextUtils.isEmpty rejects empty input as well.
        if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) {
            String phoneRegex;
            // For alco_enterprise neither flavor matches, so only the last branch runs and
            // digits and '+' are accepted in any order.
            if (BuildConfig.FLAVOR.equals("enterprise")) {
                phoneRegex = "^[023456789][0-9]+$";
                Pattern p = Pattern.compile(phoneRegex);
                Matcher m = p.matcher(phoneNumber);
                isValid = m.matches();
            } else if (BuildConfig.FLAVOR.equals("knightbridge")) {
                phoneRegex = "^[012345679][0-9]+$";
                Pattern p = Pattern.compile(phoneRegex);
                Matcher m = p.matcher(phoneNumber);
                isValid = m.matches();
            } else {
                phoneRegex = "^[0-9+]+$";
                Pattern p = Pattern.compile(phoneRegex);
                Matcher m = p.matcher(phoneNumber);
                isValid = m.matches();
            }
        }

        return isValid;
    }

    /**
     * We need to check whether the phone number digits valid or not
     *
     * @param phoneNumber the phone number to check
     * @return true if phoneNumber contains ten characters
     */
    private boolean isValidDigits(String phoneNumber) {
        // Counts characters, so '+' counts toward the ten as well.
        return ((phoneNumber.length() == 10));
    }

    /**
     * This method is used to check the first digit of phone number.
     * The first digit must not be 8 or "+".
     *
     * @param phoneNumber the phone number to check
     * @return true if the first digit is neither 8 nor "+"
     */
    private boolean isValidFirstDigit(final String phoneNumber) {
        String firstDigit = phoneNumber.substring(0, 1);

        return !((firstDigit.equals("8")) || (firstDigit.equals("+")));
    }

    /**
     * After a successful authorization, hide the input view and pass on
     * the entered phone number and password.
     */
    private void processAllDataHandling() {

        // The flag is set before this call, and it also stops the handoff on any later call after
        // a failure.
        if (isAuthorized) {
            hide();
            onDataAvailable(phoneNumber, password);
        }
    }

    /**
     * Use this method to show the PhoneNumber and password input view
     */
    public void show() {

        if (!mUserInputDialog.isShowing()) {
            mUserInputDialog.show();
        }
    }


    /**
     * Use this method to hide the PhoneNumber and password input view
     */
    public void hide() {
        if (mUserInputDialog.isShowing()) {
            // cancel is used, so any cancel listener on the dialog also runs.
            mUserInputDialog.cancel();
        }
    }

    /**
     * Use this method to return if the credentials were authorized
     */
    public boolean getIsAuthorized() {
        return isAuthorized;
    }

    /**
     * Use this method to know if PhoneNumber and password view is showing or not
     */
    public boolean isShowing() {
        return mUserInputDialog.isShowing();
    }

    /**
     * Use this method to show progress circle
     */
    private void showProgressCircle() {
        // The null and isShowing checks keep repeated taps from stacking dialogs.
        if (mProgressCircleDialog != null && !mProgressCircleDialog.isShowing()) {
            mProgressCircleDialog.show();
        }

    }

    /**
     * Use this method to dismiss progress circle
     */
    private void dismissProgressCircle() {
        if (mProgressCircleDialog != null && mProgressCircleDialog.isShowing()) {
            mProgressCircleDialog.dismiss();
        }
    }
}
