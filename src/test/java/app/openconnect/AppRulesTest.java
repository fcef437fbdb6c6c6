/*
 * Both tests drive the single application instance directly. The permission test steps one
 * permission through the branches in order, so each call depends on the state the call before it
 * left.
 */
package app.openconnect;

import static app.openconnect.LoginActivityTest.PHONE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import app.openconnect.util.PermissionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The rules under the jobs: PermissionUtil's four answers, MyVpnApp's dates and expiry text. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    /**
     * The cast assumes the test application is MyVpnApp.
     */
    final MyVpnApp app = (MyVpnApp) RuntimeEnvironment.getApplication();

    @Test
    public void permissionUtilAnswers() {
        // Automatic time is switched on so LoginActivity passes its date check and binds its
        // views.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        LoginActivity activity = LoginActivityTest.start();
        final List<String> answers = new ArrayList<>();
        PermissionUtil.PermissionAskListener listener = new PermissionUtil.PermissionAskListener() {
            public void onNeedPermission() { answers.add("need"); }
            public void onPermissionPreviouslyDenied() { answers.add("denied"); }
            public void onPermissionDisabled() { answers.add("disabled"); }
            public void onPermissionGranted() { answers.add("granted"); }
        };

        // Not granted, no rationale, never asked: the answer is "need", and the permission is now
        // marked as asked.
        PermissionUtil.checkPermission(activity, PHONE, listener);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        PermissionUtil.checkPermission(activity, PHONE, listener);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, false);
        // With the rationale off again but the permission already marked, the answer is
        // "disabled".
        PermissionUtil.checkPermission(activity, PHONE, listener);
        shadowOf(app).grantPermissions(PHONE);
        // A grant wins over every other state.
        PermissionUtil.checkPermission(activity, PHONE, listener);

        assertEquals(List.of("need", "denied", "disabled", "granted"), answers);
    }

    @Test
    public void datesAndExpiryText() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = Calendar.getInstance();
        assertEquals(format.format(day.getTime()), app.getcurrentDate());
        day.add(Calendar.DAY_OF_YEAR, MyVpnApp.DEMO_DAYS);
        assertEquals(format.format(day.getTime()), app.getDemoDate());
        // Adds the remaining 29 days, so the expected date is 30 days from today: EXPIRY_DAYS
        // counts from today, not from the demo date.
        day.add(Calendar.DAY_OF_YEAR, MyVpnApp.EXPIRY_DAYS - MyVpnApp.DEMO_DAYS);
        assertEquals(format.format(day.getTime()), app.getExpiryDate());

        // commit writes synchronously, so generate_expirystring reads the new value at once.
        app.getApp_preference().edit().putString("pinexpirydata", "2027-01-14").commit();
        assertEquals("PIN valid till 2027-01-14", app.generate_expirystring());
    }
}
