package com.enterprise.alcosystems.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.enterprise.alcosystems.BuildConfig;
import com.enterprise.alcosystems.R;
import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.service.retrofit_http.ALVerifyTokenResponse;
import com.enterprise.alcosystems.utility.ALBase64;
import com.enterprise.alcosystems.utility.ALLogging;
import com.enterprise.alcosystems.utility.ALProgressCircleDialog;
import com.enterprise.alcosystems.utility.ALSharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Two-step dialog: first the company token is checked with the server, then a phone number is
 * typed twice, saved and handed to onDataAvailable.
 */
public abstract class WelcomeView {

    private Activity mActivity;
    private ALProgressCircleDialog mProgressCircleDialog;
    private LayoutInflater mLayoutInflater;
    private View mWelcomeView;
    private TextView mWelcomeCompanyTokenTextview;
    private EditText mCompanyTokenEditText;
    private TextView mWelcomePhoneNumberTextview;
    private EditText mEditTextPhone;
    private EditText mEditTextPhoneRepeat;

    private AlertDialog mUserInputDialog;

    /**
     * Decides which step the OK button runs; it is set only after the server accepts the token.
     */
    private boolean mIsValidCompanyToken;

    public WelcomeView(Activity activity) {
        mActivity = activity;
        mProgressCircleDialog = new ALProgressCircleDialog(mActivity);
        mProgressCircleDialog.setCancelable(false);
        mLayoutInflater = mActivity.getLayoutInflater();
        mWelcomeView = mLayoutInflater.inflate(R.layout.welcome_view, null);
        mWelcomeCompanyTokenTextview = (TextView) mWelcomeView
                .findViewById(R.id.welcome_company_token_textview);
        mCompanyTokenEditText = (EditText) mWelcomeView
                .findViewById(R.id.company_token_editText);

        mWelcomePhoneNumberTextview = (TextView) mWelcomeView.findViewById(R.id.welcome_phone_number_textview);
        mEditTextPhone = (EditText) mWelcomeView.findViewById(R.id.editText_phone);
        mEditTextPhoneRepeat = (EditText) mWelcomeView.findViewById(R.id.editText_phone2);
        // The phone fields start hidden so only the token step shows until the token is verified.
        hidePhoneInput();

        mUserInputDialog = new AlertDialog.Builder(mActivity)
                .setView(mWelcomeView).setCancelable(false)
                .setPositiveButton(R.string.button_ok, null).create();
        mUserInputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button okButton = ((AlertDialog) dialog)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                // Set in onShow because the positive button exists only once shown; taps keep the
                // dialog open until the step passes.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mIsValidCompanyToken) {
                            checkAndSavePhoneNumber();
                        } else {
                            checkAndSaveCompanyToken();
                        }
                    }
                });
            }
        });
        // Pressing Done on the keyboard submits the same way as the OK button for the current
        // field.
        mCompanyTokenEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndSaveCompanyToken();
                    result = true;
                }

                return result;
            }
        });
        mEditTextPhoneRepeat.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndSavePhoneNumber();
                    result = true;
                }

                return result;
            }
        });
        show();
    }

    /**
     * Receives the number read back from shared preferences, not the text field.
     */
    abstract public void onDataAvailable(String phoneNumber);

    /**
     * Will make sure the phone number either is correct or not
     */
    private void checkAndSavePhoneNumber() {
        String phoneNumber = mEditTextPhone.getText().toString();
        String phoneNumberRepeat = mEditTextPhoneRepeat.getText().toString();
        // Both entries must pass the character check before they are compared, so an empty entry
        // shows the invalid-number error.
        if (isValidPhoneNumber(phoneNumber) && isValidPhoneNumber(phoneNumberRepeat)
                ) {
            if (!phoneNumber.equals(phoneNumberRepeat)) {
                Toast.makeText(mActivity, mActivity.getString(R
                                .string.error_phonenumbers_donot_match),
                        Toast.LENGTH_SHORT).show();
            } else if (!isValidDigits(phoneNumber, phoneNumberRepeat)
                    && !BuildConfig.FLAVOR.equals("alco_enterprise")
                    && !BuildConfig.FLAVOR.equals("openAndroid")) {
                Toast.makeText(mActivity, mActivity.getString(R
                                .string.error_phonenumbers_digit),
                        Toast.LENGTH_SHORT).show();
            } else {
                ALLogging.d("isValidPhoneNumber: yes");
                ALSharedPreferences.getsInstance().setSaveLastPhoneNumber(phoneNumber);
                processAllDataHandling();
                // Returning here skips the code below that clears the saved number.
                return;
            }
        } else {
            Toast.makeText(mActivity, mActivity.getString(R
                            .string.error_phonenumbers_invalid),
                    Toast.LENGTH_SHORT).show();
        }
        ALLogging.d("isValidPhoneNumber: no");
        // Any failed attempt clears the last saved number.
        ALSharedPreferences.getsInstance().setSaveLastPhoneNumber(null);
    }

    /**
     * Will display phone number edit text for user inputs
     */
    private void displayPhoneInput() {
        mWelcomePhoneNumberTextview.setVisibility(View.VISIBLE);
        mEditTextPhone.setVisibility(View.VISIBLE);
        mEditTextPhoneRepeat.setVisibility(View.VISIBLE);
        mEditTextPhone.setFocusable(true);
        mEditTextPhone.setFocusableInTouchMode(true);
        mEditTextPhone.requestFocus();
    }

    /**
     * Will hide phone number edit text for user inputs
     */
    private void hidePhoneInput() {
        mWelcomePhoneNumberTextview.setVisibility(View.GONE);
        mEditTextPhone.setVisibility(View.GONE);
        mEditTextPhoneRepeat.setVisibility(View.GONE);
    }

    /**
     * Will display company token input for user inputs
     */
    private void displayCompanyTokenInput() {
        mWelcomeCompanyTokenTextview.setVisibility(View.VISIBLE);
        mCompanyTokenEditText.setVisibility(View.VISIBLE);
    }

    /**
     * Will hide company token edit text for user inputs
     */
    private void hideCompanyTokenInput() {
        mWelcomeCompanyTokenTextview.setVisibility(View.GONE);
        mCompanyTokenEditText.setVisibility(View.GONE);
    }

    /**
     * Will check company token to authorize the phone
     */
    private void checkAndSaveCompanyToken() {
        String companyToken = mCompanyTokenEditText.getText().toString();
        showProgressCircle();
        // The token is saved before the request, since the REST client's verify call takes no
        // token argument.
        ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(ALBase64.encryptBASE64(companyToken));
        ALRestClient.getInstance().getVerifyTokenService()
                .doGet(new Callback<ALVerifyTokenResponse>() {
                    @Override
                    public void success(ALVerifyTokenResponse verifyTokenResponse, Response response) {
                        ALLogging.d("getVerifyTokenService success: " + response.getStatus());
                        // The phone input is shown before the flag is set, and both happen before
                        // the progress circle is dismissed.
                        displayPhoneInput();
                        mIsValidCompanyToken = true;
                        hideCompanyTokenInput();
                        dismissProgressCircle();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ALLogging.d("getVerifyTokenService failure: " + error.getMessage());
                        // On failure the saved token is cleared and the client is reset, so the
                        // next attempt does not reuse the rejected token.
                        ALSharedPreferences.getsInstance().saveLastCompanyTokenBase64(null);
                        ALRestClient.reset();
                        hidePhoneInput();
                        mIsValidCompanyToken = false;

                        displayCompanyTokenInput();

                        Response errorResponse = error.getResponse();
                        // A 401 means the token was rejected; other failures show the library
                        // message with the host suffix removed.
                        if (errorResponse != null && errorResponse.getStatus() == 401) {
                            Toast.makeText(mActivity, mActivity.getString(R
                                            .string.error_company_token_invalid),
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
        if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) {
            String phoneRegex;
            if (BuildConfig.FLAVOR.equals("enterprise")) {
                // For alco_enterprise neither flavor matches, so the last pattern allowing digits
                // and '+' applies.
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
     * @param phoneNumberRepeat the repeated phone number to check
     * @return true if both phone numbers contain ten characters
     */
    private boolean isValidDigits(String phoneNumber, String phoneNumberRepeat) {
        // Both lengths count characters, so '+' counts toward the ten.
        return ((phoneNumber.length() == 10) && (phoneNumberRepeat.length() == 10));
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
     * After the phone number was saved, hide the input view and pass on
     * the saved phone number.
     */
    private void processAllDataHandling() {
        // Hiding first means the subclass callback runs with the dialog already closed.
        hide();
        // Reads back the value saved just before this call.
        String phoneNumber = ALSharedPreferences.getsInstance().getLastPhoneNumber();
        onDataAvailable(phoneNumber);
    }

    /**
     * Use this method to show the PhoneNumber input view
     */
    public void show() {

        if (!mUserInputDialog.isShowing()) {
            mUserInputDialog.show();
        }
    }

    /**
     * Use this method to hide the PhoneNumber input view
     */
    public void hide() {
        if (mUserInputDialog.isShowing()) {
            // cancel is used, so any cancel listener on the dialog also runs.
            mUserInputDialog.cancel();
        }
    }

    /**
     * Use this method to know if PhoneNumber view is showing or not
     */
    public boolean isShowing() {
        return mUserInputDialog.isShowing();
    }

    /**
     * Use this method to show progress circle
     */
    private void showProgressCircle() {
        // The null and isShowing checks keep repeated submits from stacking dialogs.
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
