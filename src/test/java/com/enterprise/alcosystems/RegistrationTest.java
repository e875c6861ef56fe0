/*
 * Drives first-run registration, the configuration fetch and the pro welcome and login dialogs
 * against the local backend, checking toasts, stored preferences and ALApp fields after each step.
 * Each test launches ConnectActivity or builds a pro dialog, fills its EditTexts through type,
 * presses OK and waits for the resulting toast or state. The ALSharedPreferences singleton, the
 * ALApp instance and ShadowToast's latest toast are shared across steps. Two tests reach into
 * ALRestClient by reflection, one to swap its adapter and one to watch its singleton reset.
 */
package com.enterprise.alcosystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.enterprise.alcosystems.service.retrofit_http.ALRestClient;
import com.enterprise.alcosystems.utility.ALSharedPreferences;
import com.enterprise.alcosystems.welcome.LoginViewPro;
import com.enterprise.alcosystems.welcome.WelcomeViewPro;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;

import retrofit.RestAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * First-run registration, the configuration refresh and the pro dialogs, against the backend
 * stand-in (jobs 2, 3, 12).
 */
public class RegistrationTest extends AppHarness {

    /**
     * Casts whatever view the id finds in the dialog, so the id must name an EditText there, or
     * the cast or the call on null fails.
     */
    private static void type(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so a toast with the same text left from an earlier
        // step satisfies the wait at once; pressFailingWithoutMessage resets the shadow first for
        // that reason.
        waitFor("toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void firstRunChecksTheTokenThenStoresThePhoneNumber() {
        ConnectActivity main = launch();
        AlertDialog welcome = latestAlert();
        // The phone fields stay hidden until a company token has been accepted.
        assertEquals(View.GONE, welcome.findViewById(R.id.editText_phone).getVisibility());

        // An unknown token makes the backend answer 401, which the dialog turns into the
        // invalid-token toast without storing the token.
        type(welcome, R.id.company_token_editText, "WRONG");
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.error_company_token_invalid));
        assertNull(ALSharedPreferences.getsInstance().getLastCompanyTokenBase64());

        type(welcome, R.id.company_token_editText, TOKEN);
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        // The phone input appearing is the sign that the token was accepted.
        waitFor("phone input", () -> welcome.findViewById(R.id.editText_phone).getVisibility() == View.VISIBLE);

        // Two equal but malformed numbers give the invalid-number toast; below, two well-formed
        // but different ones give the mismatch toast, and neither stores a number.
        type(welcome, R.id.editText_phone, "030-1234");
        type(welcome, R.id.editText_phone2, "030-1234");
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.error_phonenumbers_invalid));
        type(welcome, R.id.editText_phone2, PHONE);
        type(welcome, R.id.editText_phone, "+4930123457");
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.error_phonenumbers_donot_match));
        assertNull(ALSharedPreferences.getsInstance().getLastPhoneNumber());

        type(welcome, R.id.editText_phone, PHONE);
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        // press runs the main looper, so the dialog has already closed when it returns.
        assertFalse(welcome.isShowing());
        assertEquals(PHONE, ALSharedPreferences.getsInstance().getLastPhoneNumber());
        // The raw "SaveLastPhoneNumber" entry differs from the number while the getter returns it,
        // so the preference holds the number in a transformed form rather than as typed.
        String stored = main.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE).getString("SaveLastPhoneNumber", null);
        assertNotEquals(PHONE, stored);
        assertEquals(PHONE, ALApp.getInstance().getBlowSample().getTelephoneNumber());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_bt_connect).getVisibility());
        // Registration also starts the configuration fetch; mDisplayUnit turning 1 shows it
        // arrived.
        waitFor("configuration fetched", () -> ALApp.getInstance().mDisplayUnit == 1);
    }

    /** Presses OK while each request fails on the way, with no reply and no message. */
    private static void pressFailingWithoutMessage(AlertDialog dialog) throws Exception {
        // Replaces the singleton's private Retrofit adapter with one whose client throws an
        // IOException with no message for every request, so no request reaches the endpoint and
        // each caller sees a failure with neither reply nor text.
        Field adapter = ALRestClient.class.getDeclaredField("mRestAdapter");
        adapter.setAccessible(true);
        adapter.set(ALRestClient.getInstance(), new RestAdapter.Builder().setEndpoint("http://localhost")
                .setClient(request -> {
                    throw new IOException();
                }).build());
        // Clears the last toast so one from an earlier call cannot satisfy the wait below.
        ShadowToast.reset();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitForToast(dialog.getContext().getString(R.string.unknown_error));
    }

    @Test
    public void failureWithoutAMessageShowsTheUnknownErrorText() throws Exception {
        ConnectActivity main = launch();
        AlertDialog firstRun = latestAlert();
        type(firstRun, R.id.company_token_editText, TOKEN);
        // The replaced adapter stays in place, so the pro dialogs built below fail the same way.
        pressFailingWithoutMessage(firstRun);

        // Constructing the dialog shows it; the empty callback is never expected to run here.
        new WelcomeViewPro(main) {
            @Override
            public void onDataAvailable(String alcoWebUrl) {
            }
        };
        // Lets the dialog show before latestAlert picks it up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog welcome = latestAlert();
        type(welcome, R.id.company_token_editText, TOKEN);
        pressFailingWithoutMessage(welcome);

        new LoginViewPro(main) {
            @Override
            public void onDataAvailable(String phoneNumber, String password) {
            }
        };
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog login = latestAlert();
        type(login, R.id.editText_phone, PHONE);
        type(login, R.id.password_editText, "secret");
        pressFailingWithoutMessage(login);
    }

    @Test
    public void unreachableBackendShowsTheErrorText() {
        ConnectActivity main = launch();
        // Stopping the server after launch leaves the welcome dialog up, so the token check fails
        // on a refused connection, whose exception text is expected to reach the toast.
        backend.stop();
        AlertDialog welcome = latestAlert();
        type(welcome, R.id.company_token_editText, TOKEN);
        press(welcome, AlertDialog.BUTTON_POSITIVE);
        waitFor("error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
        assertNull(ALSharedPreferences.getsInstance().getLastCompanyTokenBase64());
    }

    @Test
    public void configurationIsStoredAndCopiedIntoTheApp() {
        register(QUIET_TOKEN, PHONE);
        // Cached values opposite to the company's configuration, so the asserts below show the
        // fetch overwrote both memory and preferences.
        ALSharedPreferences.getsInstance().setSaveLastUserConfigIsShowAlcoholResult(true);
        ALSharedPreferences.getsInstance().setSaveLastUserConfigurationDisplayUnit(2);
        launch();
        waitFor("configuration fetched", () -> ALApp.getInstance().mDisplayUnit == 0);
        assertFalse(ALApp.getInstance().mIsNeedShowingAlcoholResult);
        assertFalse(ALSharedPreferences.getsInstance().getLastUserConfigIsShowAlcoholResult());
        assertEquals(0, ALSharedPreferences.getsInstance().getLastUserConfigurationDisplayUnit());
    }

    @Test
    public void failedConfigurationKeepsTheCachedValues() throws Exception {
        // An unknown token makes the backend answer the configuration request with 401.
        register("UNKNOWN", PHONE);
        ALSharedPreferences.getsInstance().setSaveLastUserConfigIsShowAlcoholResult(true);
        ALSharedPreferences.getsInstance().setSaveLastUserConfigurationDisplayUnit(2);
        launch();
        // sInstance is static, hence get(null); setAccessible is needed because the field is
        // private.
        Field client = ALRestClient.class.getDeclaredField("sInstance");
        client.setAccessible(true);
        // the failure resets the client
        waitFor("configuration refused", () -> {
            try {
                return client.get(null) == null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // With the fetch refused, ALApp keeps the cached true and 2 seeded above.
        assertTrue(ALApp.getInstance().mIsNeedShowingAlcoholResult);
        assertEquals(2, ALApp.getInstance().mDisplayUnit);
    }

    @Test
    public void proWelcomeChecksTheCompanyToken() {
        register(TOKEN, PHONE);
        ConnectActivity main = launch();
        // A one-element array lets the anonymous callback record that it ran.
        final boolean[] accepted = {false};
        WelcomeViewPro welcome = new WelcomeViewPro(main) {
            @Override
            public void onDataAvailable(String alcoWebUrl) {
                accepted[0] = true;
            }
        };
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestAlert();
        type(dialog, R.id.company_token_editText, "WRONG");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.error_company_token_invalid));
        assertFalse(accepted[0]);
        // A different registered token is also accepted; the check goes to the backend, not
        // against the stored token.
        type(dialog, R.id.company_token_editText, QUIET_TOKEN);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor("token accepted", () -> accepted[0]);
        assertFalse(welcome.isShowing());
    }

    @Test
    public void proLoginChecksPhoneNumberAndPassword() {
        register(TOKEN, PHONE);
        ConnectActivity main = launch();
        // Holds the phone number and password handed to the callback, in that order.
        final String[] handed = new String[2];
        LoginViewPro login = new LoginViewPro(main) {
            @Override
            public void onDataAvailable(String phoneNumber, String password) {
                handed[0] = phoneNumber;
                handed[1] = password;
            }
        };
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestAlert();
        type(dialog, R.id.editText_phone, PHONE);
        // With no password typed, the dialog answers with the invalid-password toast.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.pro_authentication_invalid_password));
        // A wrong password gets the authentication-error toast and never reaches the callback.
        type(dialog, R.id.password_editText, "guess");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.pro_authentication_error));
        assertNull(handed[0]);
        // The right password gives the success toast, hands both values on, marks the dialog
        // authorized and closes it.
        type(dialog, R.id.password_editText, "secret");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.pro_authentication_success));
        assertEquals(PHONE, handed[0]);
        assertEquals("secret", handed[1]);
        assertTrue(login.getIsAuthorized());
        assertFalse(login.isShowing());
    }
}
