/*
 * Login tests against the in-memory Firestore stub. setUp seeds reseller 101 in group g1, whose
 * group lists an active server s1 and an inactive s2, plus the application's TIME_LIMIT; each test
 * then adds user_pins documents. Every call in a test shares the store, so a document a login
 * writes, such as a PIN bound to this device, stays for the next login. login clears the
 * preferences and starts a fresh activity, returning MainActivity's name on success or the refusal
 * text.
 */
package app.openconnect;

import static app.openconnect.LoginActivityTest.connect;
import static app.openconnect.LoginActivityTest.grantPhone;
import static app.openconnect.LoginActivityTest.latestDialogMessage;
import static app.openconnect.LoginActivityTest.nextActivity;
import static app.openconnect.LoginActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.firebase.firestore.FirebaseFirestore;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Jobs 9 and 10: a PIN checked against the PIN database, then signed in. */
@RunWith(RobolectricTestRunner.class)
public class PinVerificationTest {

    static final String DEVICE = "dev-1";
    static final String SIGNED_IN = MainActivity.class.getName();

    MyVpnApp app;

    @Before
    public void setUp() {
        app = (MyVpnApp) RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        grantPhone(DEVICE);
        // Reseller 101 is type 2 with admin "0"; resellerRules shows that such a reseller needs no
        // parent.
        put("reseller_users", "101", "VPN_GROUP_ID", "g1", "RESELLER_ADMIN_ID", "0", "USER_TYPE_ID", "2");
        put("VPN_GROUP_MASTER", "g1", "GROUP_VPN_IDS", "s1,s2");
        put("vpn_servers", "s1", "VPN_IS_ACTIVE", 1, "SERVER_IP", "192.0.2.1", "ALIAS", "One");
        // Only s1 is active, so a successful login saves exactly one server.
        put("vpn_servers", "s2", "VPN_IS_ACTIVE", 0, "SERVER_IP", "192.0.2.2", "ALIAS", "Two");
        // The document is keyed by the app_id resource; its 60 reaches the preferences as the text
        // "60".
        put("applications", app.getString(R.string.app_id), "TIME_LIMIT", 60);
    }

    static void put(String collection, String id, Object... fields) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            // Fields come in name, value pairs; an odd count or a name that is not text throws.
            data.put((String) fields[i], fields[i + 1]);
        }
        // set replaces the whole document, so a later put with the same id drops fields the
        // earlier one had.
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
    }

    static Map<String, Object> pinDocument(String pin) {
        // getResult needs no wait because the stub's tasks are already complete when returned; a
        // missing PIN gives null data.
        return FirebaseFirestore.getInstance().collection("user_pins").document(pin).get().getResult().getData();
    }

    /** On a device not signed in, types the PIN and connects: MainActivity's name when signed in, else the refusal. */
    String login(String pin) {
        // Clearing drops "login" and the saved PIN, so start shows the login screen instead of
        // jumping to MainActivity.
        app.getApp_preference().edit().clear().commit();
        LoginActivity activity = start();
        connect(activity, pin);
        String next = nextActivity(activity);
        if (next != null) {
            return next;
        }
        // After a refusal, enter is enabled again.
        assertTrue(activity.btnenter.isEnabled());
        return latestDialogMessage();
    }

    @Test
    public void unknownPinOrFailedReadIsRefused() {
        LoginActivity activity = start();
        activity.editpin.setText("900000001");
        activity.btnenter.performClick();
        // Before the looper runs, the read is still pending: a progress dialog shows and enter is
        // disabled.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.btnenter.isEnabled());
        LoginActivityTest.idle();
        assertEquals("Invalid PIN (900000001). Please contact service provider", latestDialogMessage());
        assertTrue(activity.btnenter.isEnabled());

        // Offline reads fail in the stub, giving the 401(e) text; the finally block turns the
        // network back on so the offline state can't reach other tests.
        FirebaseFirestore.getInstance().disableNetwork();
        try {
            assertEquals("401(e):Please Contact Service Provider", login("900000002"));
        } finally {
            FirebaseFirestore.getInstance().enableNetwork();
        }
    }

    @Test
    public void newPinIsActivatedAndSignsIn() throws Exception {
        put("user_pins", "100000001", "RESELLER_USER_ID", "101", "IS_ACTIVE", 1, "PIN_TAG", "Normal");
        LoginActivity activity = start();
        connect(activity, "100000001");

        Map<String, Object> pin = pinDocument("100000001");
        // The new PIN (IS_ACTIVE 1) is moved to 2 and bound to this device, with today's date and
        // a 30-day expiry.
        assertEquals(2, pin.get("IS_ACTIVE"));
        assertEquals(DEVICE, pin.get("DEVICE_UNIQUE_NO"));
        assertEquals(app.getcurrentDate(), pin.get("PIN_ACTIVATE_DATE"));
        assertEquals(app.getExpiryDate(), pin.get("PIN_EXPIRE_DATE"));
        assertEquals("", pin.get("FCM_ID"));
        assertEquals(app.getString(R.string.os_type), pin.get("MOBILE_OS_ID"));

        SharedPreferences preferences = app.getApp_preference();
        JSONArray servers = new JSONArray(preferences.getString("serverdetails", ""));
        assertEquals(1, servers.length());
        assertEquals("192.0.2.1", servers.getJSONObject(0).getString("SERVER_IP"));
        assertEquals("100000001", preferences.getString("pin", null));
        // The local expiry matches the one written to the PIN document.
        assertEquals(app.getExpiryDate(), preferences.getString("pinexpirydata", null));
        assertTrue(preferences.getBoolean("login", false));
        assertFalse(preferences.getBoolean("resetlogin", true));
        assertEquals("60", preferences.getString("servicetime", null));
        assertEquals(app.generate_expirystring(), activity.statustextview.getText().toString());
        assertEquals(SIGNED_IN, nextActivity(activity));
    }

    @Test
    public void securityCheckStates() {
        put("user_pins", "200000000", "RESELLER_USER_ID", "101", "IS_ACTIVE", 0, "PIN_TAG", "Normal");
        // IS_ACTIVE 0 is refused as not active.
        assertEquals("PIN is not active (200000000). Please contact service provider", login("200000000"));

        put("user_pins", "200000003", "RESELLER_USER_ID", "101", "IS_ACTIVE", 3, "PIN_TAG", "Normal");
        // IS_ACTIVE 3 is refused as expired.
        assertEquals("Pin Expired, Please contact your provider to recharge Pin", login("200000003"));

        put("user_pins", "200000002", "RESELLER_USER_ID", "101", "IS_ACTIVE", 2, "PIN_TAG", "Normal",
                "DEVICE_UNIQUE_NO", "other-device");
        // IS_ACTIVE 2 bound to another device is refused as in use.
        assertEquals("Pin already in use (200000002). Please contact service provider", login("200000002"));

        put("user_pins", "200000012", "RESELLER_USER_ID", "101", "IS_ACTIVE", 2, "PIN_TAG", "Normal");
        // IS_ACTIVE 2 with no device yet signs in and binds this device, but unlike a new PIN it
        // gets no expiry date written.
        assertEquals(SIGNED_IN, login("200000012"));
        assertEquals(DEVICE, pinDocument("200000012").get("DEVICE_UNIQUE_NO"));
        assertNull(pinDocument("200000012").get("PIN_EXPIRE_DATE"));

        put("user_pins", "200000011", "RESELLER_USER_ID", "101", "IS_ACTIVE", 1, "PIN_TAG", "Demo PIN");
        // A "Demo PIN" tag gets today plus DEMO_DAYS as its expiry, both in the document and
        // locally.
        assertEquals(SIGNED_IN, login("200000011"));
        assertEquals(app.getDemoDate(), pinDocument("200000011").get("PIN_EXPIRE_DATE"));
        assertEquals(app.getDemoDate(), app.getApp_preference().getString("pinexpirydata", null));

        // Group g1 now lists only the inactive s2, so even a PIN already bound to this device is
        // refused with 403 for lack of a server.
        put("VPN_GROUP_MASTER", "g1", "GROUP_VPN_IDS", "s2");
        put("user_pins", "200000022", "RESELLER_USER_ID", "101", "IS_ACTIVE", 2, "PIN_TAG", "Normal",
                "DEVICE_UNIQUE_NO", DEVICE);
        assertEquals("403: Please contact service provider", login("200000022"));
    }

    @Test
    public void resellerRules() {
        // Reseller chains: a type 3 passes only under an existing type 2 (301 under 101 passes;
        // 302 under the missing 999 fails). A type 5 passes only under a type 3 that itself passes
        // (501 under 301 passes; 502 under 302 and 503 under the missing 399 fail). A type 4 is
        // refused even under 101.
        put("reseller_users", "102", "VPN_GROUP_ID", "g1", "RESELLER_ADMIN_ID", "0", "USER_TYPE_ID", "2");
        put("reseller_users", "301", "VPN_GROUP_ID", "g1", "RESELLER_ADMIN_ID", "101", "USER_TYPE_ID", "3");
        put("reseller_users", "302", "VPN_GROUP_ID", "g1", "RESELLER_ADMIN_ID", "999", "USER_TYPE_ID", "3");
        put("reseller_users", "501", "VPN_GROUP_ID", "g1", "RESELLER_ADMIN_ID", "301", "USER_TYPE_ID", "5");
        put("reseller_users", "502", "VPN_GROUP_ID", "g1", "RESELLER_ADMIN_ID", "302", "USER_TYPE_ID", "5");
        put("reseller_users", "503", "VPN_GROUP_ID", "g1", "RESELLER_ADMIN_ID", "399", "USER_TYPE_ID", "5");
        put("reseller_users", "401", "VPN_GROUP_ID", "g1", "RESELLER_ADMIN_ID", "101", "USER_TYPE_ID", "4");
        String[][] cases = {
                {"300000102", "102", SIGNED_IN},
                {"300000301", "301", SIGNED_IN},
                {"300000302", "302", "Invalid PIN (300000302). Please contact service provider"},
                {"300000501", "501", SIGNED_IN},
                {"300000502", "502", "Invalid PIN (300000502). Please contact service provider"},
                {"300000503", "503", "Invalid PIN (300000503). Please contact service provider"},
                {"300000401", "401", "Invalid PIN (300000401). Please contact service provider"},
        };
        for (String[] c : cases) {
            put("user_pins", c[0], "RESELLER_USER_ID", c[1], "IS_ACTIVE", 2, "PIN_TAG", "Normal",
                    "DEVICE_UNIQUE_NO", DEVICE);
            // The reseller id is the assertion message, so a failure names the case.
            assertEquals(c[1], c[2], login(c[0]));
        }
    }
}
