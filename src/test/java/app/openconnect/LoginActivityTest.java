/*
 * Robolectric tests that drive LoginActivity through its fields and read the outcome from started
 * intents, dialogs and permission requests. AppRulesTest and PinVerificationTest also import the
 * static helpers. start builds the activity and drains the main looper, connect types a PIN and
 * presses enter, and the dialog and intent helpers read what happened. setUp turns automatic time
 * on before each test. tearDown clears the stub's static update flag, because static state
 * outlives a single test.
 */
package app.openconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * READ_PHONE_STATE, the permission the login asks for.
     */
    static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    MyVpnApp app;

    @Before
    public void setUp() {
        app = (MyVpnApp) RuntimeEnvironment.getApplication();
        // With automatic time off, the activity stops at the date dialog (see
        // automaticTimeOffShowsDateDialogAndStops), so every other test needs it on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    @After
    public void tearDown() {
        AppUpdateManager.setUpdateAvailable(false);
    }

    static LoginActivity start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The main looper is paused, so success listeners of finished tasks, such as the stub
        // store's reads, only run here.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants the phone permission, as the user would, and gives the device its id. */
    static void grantPhone(String deviceId) {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(PHONE);
        // The id set here is what UniqueDeviceId later returns after a granted permission result.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
    }

    static void connect(LoginActivity activity, String pin) {
        activity.editpin.setText(pin);
        // The click handler runs at once; anything it posts to the main looper waits for idle.
        activity.btnenter.performClick();
        idle();
    }

    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message view of the newest dialog; a dialog without one makes this throw.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String nextActivity(Activity activity) {
        // Each call removes the intent it returns, so a second call sees the next started activity
        // or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void opensLoginScreenWithSavedPin() {
        app.getApp_preference().edit().putString("pin", "123456789").commit();
        LoginActivity activity = start();

        assertEquals("Version 1.2", activity.versionstatus.getText().toString());
        assertEquals("123456789", activity.editpin.getText().toString());
        assertEquals(9, activity.editpin.getSelectionStart());
        activity.editpin.setText("1234567890");
        // A tenth digit is dropped, so the field holds at most nine characters.
        assertEquals("123456789", activity.editpin.getText().toString());
        assertTrue(activity.btnenter.isShown() && activity.showpwd.isShown() && activity.statustextview.isShown());
        // No activity for result was started, because the stub reports no update by default.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void automaticTimeOffShowsDateDialogAndStops() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        LoginActivity activity = start();

        assertEquals("Please Enabled Automatic date&time in Settings.", latestDialogMessage());
        // versionstatus is still null, which shows the activity stopped before binding its views.
        assertNull(activity.versionstatus);
        clickPositive();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void signedInUserGoesStraightToMainActivity() {
        // A stored "login" flag alone is enough to skip the login screen.
        app.getApp_preference().edit().putBoolean("login", true).commit();
        LoginActivity activity = start();

        assertEquals(MainActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eyeButtonTogglesPinVisibility() {
        LoginActivity activity = start();
        activity.editpin.setText("12345");

        activity.showpwd.performClick();
        assertTrue(activity.editpin.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(R.drawable.ic_visible, shadowOf(activity.showpwd.getBackground()).getCreatedFromResId());
        assertEquals(5, activity.editpin.getSelectionStart());

        activity.showpwd.performClick();
        assertTrue(activity.editpin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_hidden, shadowOf(activity.showpwd.getBackground()).getCreatedFromResId());
    }

    @Test
    public void emptyOrShortPinIsRefusedInRed() {
        LoginActivity activity = start();
        int red = app.getResources().getColor(R.color.back_graindent_red);

        connect(activity, "");
        assertEquals("Please Enter PIN", activity.statustextview.getText().toString());
        assertEquals(red, activity.statustextview.getCurrentTextColor());

        // Resetting the colour to black proves the next refusal paints the text red again, rather
        // than leaving the earlier colour in place.
        activity.statustextview.setTextColor(Color.BLACK);
        connect(activity, "1234");
        assertEquals("Pin Must Be 9 Digits", activity.statustextview.getText().toString());
        assertEquals(red, activity.statustextview.getCurrentTextColor());
        // Neither refusal reaches the permission request, because the PIN is checked first.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void phonePermissionIsAskedThenSettingsThenLoginGoesOn() {
        LoginActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        connect(activity, "123456789");
        assertEquals(PHONE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Request code 10 is the one the test hands back to onRequestPermissionsResult below.
        assertEquals(10, shadow.getLastRequestedPermission().requestCode);
        // Drains whatever the first attempt started, so the next read sees only the settings
        // intent.
        shadow.getNextStartedActivity();

        // denied with "don't ask again": no rationale is due any more
        connect(activity, "123456789");
        // With no rationale due and the permission already asked, the positive button opens this
        // app's settings page.
        clickPositive();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:app.openconnect", settings.getDataString());

        grantPhone("dev-1");
        // Robolectric doesn't deliver the system's answer, so the test calls the callback itself
        // after granting.
        activity.onRequestPermissionsResult(10, new String[] {PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("dev-1", app.UniqueDeviceId());
        // A disabled enter button shows the login went on to the PIN check once the id was stored.
        assertFalse(activity.btnenter.isEnabled());
    }

    @Test
    public void offlineShowsOfflineMessage() {
        grantPhone("dev-1");
        // No active network makes IsNetworkAvailable false, so connecting shows the offline text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity activity = start();

        connect(activity, "123456789");
        assertEquals(app.getString(R.string.offline), latestDialogMessage());
    }

    @Test
    public void savedPinOpensMainActivityWithoutServer() {
        shadowOf(app).grantPermissions(PHONE);
        app.getApp_preference().edit().putString("pin", "123456789").commit();
        LoginActivity activity = start();

        // Enter is pressed without typing, because the saved PIN is already in the field.
        activity.btnenter.performClick();
        idle();
        // No server data is seeded, yet the saved PIN alone opens MainActivity.
        assertEquals(MainActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void availableUpdateStartsImmediateFlowAndCancelShowsDialog() {
        AppUpdateManager.setUpdateAvailable(true);
        LoginActivity activity = start();

        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        // 112 is the request code the activity uses for the update flow; the stub opens a store
        // page for it.
        assertEquals(112, flow.requestCode);
        // Cancelling the flow brings up the update dialog.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.app_update), latestDialogMessage());
    }

    @Test
    public void uniqueImeiIdNeedsPhonePermission() {
        // Without the phone permission, the id is "not_found".
        assertEquals("not_found", LoginActivity.getUniqueIMEIId(app));

        shadowOf(app).grantPermissions(PHONE);
        assertEquals(Build.SERIAL, LoginActivity.getUniqueIMEIId(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        assertEquals("356938035643809", LoginActivity.getUniqueIMEIId(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // Once the telephony manager itself refuses the read, the answer falls back to "not_found"
        // rather than the serial.
        assertEquals("not_found", LoginActivity.getUniqueIMEIId(app));
    }
}
