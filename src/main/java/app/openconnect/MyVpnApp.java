/*
 * Application-wide helpers shared by the screens. onCreate opens the private "app_preference"
 * store, which the preference getter, UniqueDeviceId and generate_expirystring all read, so they
 * only work once onCreate has run. The date getters all go through dateAfter, which gives today
 * plus a fixed number of days as yyyy-MM-dd text. The three dialog methods all go through
 * showAlert, each with its own button and target screen.
 */
package app.openconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyVpnApp extends Application {

    static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Offsets from today used by getDemoDate and getExpiryDate; AppRulesTest computes its expected
     * dates from these same constants.
     */
    static final int DEMO_DAYS = 1;
    static final int EXPIRY_DAYS = 30;

    SharedPreferences app_preference;

    @Override
    public void onCreate() {
        super.onCreate();
        app_preference = getSharedPreferences("app_preference", Context.MODE_PRIVATE);
    }

    public SharedPreferences getApp_preference() {
        return app_preference;
    }

    public FirebaseFirestore getFiredbstore() {
        return FirebaseFirestore.getInstance();
    }

    public boolean IsNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Counts as offline when there is no connectivity service, no active network, or a network
        // that is not yet connected.
        return info != null && info.isConnected();
    }

    /** This device's id, as the login stores it under "devid". */
    public String UniqueDeviceId() {
        // Empty text until something stores a device id under "devid".
        return app_preference.getString("devid", "");
    }

    public String getcurrentDate() {
        return dateAfter(0);
    }

    public String getDemoDate() {
        return dateAfter(DEMO_DAYS);
    }

    public String getExpiryDate() {
        return dateAfter(EXPIRY_DAYS);
    }

    private String dateAfter(int days) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR carries into the month and the year, so 30 days from late December
        // gives a January date of the next year.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        // Locale.US keeps the digits and separators fixed whatever the device language, so the
        // text compares equal to stored dates.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    public String generate_expirystring() {
        // With no expiry stored, the text ends right after "till ".
        return "PIN valid till " + app_preference.getString("pinexpirydata", "");
    }

    public void invalid_pindailog(Activity activity, String message) {
        showAlert(activity, message, "OK", null);
    }

    public void invalid_Datedailog(Activity activity, String message) {
        showAlert(activity, message, "Settings", new Intent(Settings.ACTION_DATE_SETTINGS));
    }

    public void update_Appdailog(Activity activity, String message) {
        showAlert(activity, message, "Update", new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /** An alert with the app's name and one button; one whose button opens a screen can't be cancelled. */
    private void showAlert(final Activity activity, String message, String button, final Intent open) {
        // A dialog that only informs gets no button listener, so its button just closes it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(open == null)
                .setPositiveButton(button, open == null ? null : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(open);
                    }
                })
                .show();
    }
}
