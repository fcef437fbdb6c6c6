/*
 * Runs the PIN login screen of the VPN app: it checks that automatic date and time is on, offers
 * an immediate Play update, and validates a 9-character PIN before handing off to MainActivity. A
 * tap on the enter button goes to LoginWithPermissionCheck, which asks for phone-state permission
 * and stores a device id. After that it either trusts the locally saved PIN or calls VerifyMyPIN.
 * VerifyMyPIN walks Firestore from the PIN document to its reseller chain, and security_check then
 * binds the PIN to this device, collects the active servers of the reseller's VPN group and saves
 * them in preferences. The progress HUD, the enter button and the status text are shared across
 * all these asynchronous callbacks, and every failure path dismisses the HUD and re-enables the
 * button.
 */
package app.openconnect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.openconnect.util.FProgressHUD;
import app.openconnect.util.PermissionUtil;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    TextView statustextview,versionstatus;
    EditText editpin;
    Button btnenter,showpwd;
    int reset;
    /**
     * Tracks whether the PIN field currently shows plain text; the show/hide button flips it on
     * every tap.
     */
    Boolean isvisible=false;
    MyVpnApp appclass;
    /**
     * Progress overlay shared by the whole login chain; it is shown before the first Firestore
     * call and dismissed by whichever callback ends the flow.
     */
    FProgressHUD hud;
   /**
    * Both the input filter and the length check in the enter handler use this value, so the PIN
    * must be exactly this many characters long.
    */
   int MAXLENGTH=9;
    /**
     * Set when the launching intent carries a "fromlogin" extra; only its presence counts, not its
     * value.
     */
    Boolean fromlogin=false;
    String imei_number;
    /**
     * Request code for the Play in-app update flow; onActivityResult matches on it to find the
     * update result.
     */
    private static final int MY_REQUEST_UPDATE_CODE = 112;
    AppUpdateManager appUpdateManager;
    /**
     * Request code for the phone-state permission prompt; onRequestPermissionsResult retries the
     * login only for this code.
     */
    private static final int REQUEST_ACCESS=10;
    TelephonyManager telephonMangr;
    int cp_count=0;



    /**
     * Reads the AUTO_TIME flag from Settings.Global on API 17 and later and from Settings.System
     * before that. A missing setting falls back to 0, so an unreadable value counts as manual time
     * and gives false.
     */
    public static boolean isTimeAutomatic(Context c) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            if ( Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1)
                return true;
            else
                return false;
        } else{
            if ( Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1)
                return true;
            else
                return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
       appclass=(MyVpnApp)getApplicationContext();

       // Only the presence of the extra matters; the value stored under the key is never read.
       if(getIntent().hasExtra("fromlogin"))
       {
           fromlogin=true;
       }
        if(isTimeAutomatic(LoginActivity.this)){


        }
        else
        {
            // Returning here skips the update check and all view setup, so the screen has no
            // listeners; the dialog is the only thing the user can act on.
            appclass.invalid_Datedailog(this,"Please Enabled Automatic date&time in Settings.");
            return;
        }


       // The update check is asynchronous and runs in parallel with the rest of onCreate. A user
       // may start a login before the update dialog appears.
       appUpdateManager = AppUpdateManagerFactory.create(LoginActivity.this);


        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ) {
                    // An update is available: start the immediate update flow.
                    try {
                        // The immediate update takes over the screen; its outcome comes back
                        // through onActivityResult with MY_REQUEST_UPDATE_CODE.
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                LoginActivity.this,
                                MY_REQUEST_UPDATE_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The HUD must exist before any click handler runs, because LoginWithPermissionCheck and
        // VerifyMyPIN call show and dismiss on it without null checks.
        hud = FProgressHUD.create(this)
                .setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                .setLabel("Please wait");

       statustextview=findViewById(R.id.status);
       editpin=findViewById(R.id.edit_pin);
       btnenter=findViewById(R.id.btn_connect);
       showpwd=findViewById(R.id.btn_pwd);
       versionstatus=findViewById(R.id.vrsion);
       versionstatus.setText("Version 1.2");

       // The filter stops input beyond 9 characters, and the length check on click rejects
       // anything shorter, so only exactly 9 characters reach the login.
       editpin.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAXLENGTH) });
        showpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changing the transformation method resets the cursor, so each branch moves the
                // selection back to the end of the text after the swap.
                if (isvisible) {
                    editpin.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_hidden);
                    isvisible=false;
                    Editable etext = editpin.getText();
                    Selection.setSelection(etext,etext.length());

                } else {
                    editpin.setTransformationMethod(android.text.method.HideReturnsTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_visible);
                    isvisible=true;
                    Editable etext = editpin.getText();
                    Selection.setSelection(etext,etext.length());

                }
            }
        });
        btnenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The empty check comes first so that an empty field shows "Please Enter PIN"
                // rather than the length message. For example, "12345" gets the 9-digit message
                // and "123456789" moves on to the permission check.
                if(editpin.getText().toString().isEmpty())
                {
                    statustextview.setTextColor(getResources().getColor(R.color.back_graindent_red));
                    statustextview.setText("Please Enter PIN");
                    return;
                }
                else if(editpin.getText().toString().length()<MAXLENGTH)
                {
                    statustextview.setTextColor(getResources().getColor(R.color.back_graindent_red));
                    statustextview.setText("Pin Must Be 9 Digits");
                    return;
                }
               else
                {
                    LoginWithPermissionCheck();
                }




            }
        });

        // A saved "vpn" or "login" flag sends the user straight to MainActivity. Both flags are
        // written elsewhere; "login" is set to true when security_check succeeds.
        if(appclass.getApp_preference().getBoolean("vpn",false) || appclass.getApp_preference().getBoolean("login",false))
        {
            Intent in=new Intent( LoginActivity.this,MainActivity.class);
            startActivity(in);
            finish();
        }

        // Prefills the last PIN that passed verification, or an empty string when none is stored,
        // and puts the cursor after it.
        editpin.setText(appclass.app_preference.getString("pin",""));
        Editable etext = editpin.getText();
        Selection.setSelection(etext,etext.length());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any result other than RESULT_OK, such as a cancelled or failed update, shows the update
        // dialog built by the application class.
        if (requestCode == MY_REQUEST_UPDATE_CODE) {
            if (resultCode != RESULT_OK) {
                appclass.update_Appdailog(this,getResources().getString(R.string.app_update));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Repeats the date-time check each time the screen becomes visible, which covers a user
        // coming back from the system settings with auto time still off.
        if(isTimeAutomatic(LoginActivity.this)){


        }
        else
        {
            appclass.invalid_Datedailog(this,"Please Enabled Automatic date&time in Settings.");
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Retries the login only when the first permission in the result is phone state and it was
        // granted. A denial does nothing here, and the user has to tap enter again.
        if (requestCode == REQUEST_ACCESS) {
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)&&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LoginWithPermissionCheck();
            }
        }
    }

    /**
     * PermissionUtil picks one of four callbacks. The two request callbacks prompt the system
     * dialog, whose answer comes back in onRequestPermissionsResult. The disabled callback points
     * to app settings, and the granted callback runs the actual login.
     */
    public void  LoginWithPermissionCheck() {

        PermissionUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onNeedPermission() {

                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_ACCESS);
            }

            @Override
            public void onPermissionPreviouslyDenied() {

                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_ACCESS);
            }

            @Override
            public void onPermissionDisabled() {
                // The dialog cannot be cancelled and has only a Settings button, which opens this
                // app's details page in a new task so the user can grant the permission by hand.
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage("Please allow Phone permission to use Nice Tunnel");
                builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                builder.setCancelable(false);
                AlertDialog aldialog= builder.create();
                aldialog.show();
                aldialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccentt));
            }

            @Override
            public void onPermissionGranted() {

                // Both version branches read the device id the same way. If getDeviceId throws,
                // the id falls back to Settings.Secure.ANDROID_ID. The id stays null when the
                // TelephonyManager is null or the permission check fails.
                String device_id = null;
                TelephonyManager telephonyManager;
               telephonyManager = ( TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        if (telephonyManager != null)
                        {
                            try {
                                device_id = telephonyManager.getDeviceId();
                            } catch(Exception exception) {
                                exception.printStackTrace();
                                device_id = android.provider.Settings.Secure.getString(LoginActivity.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                            }

                        }
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        if (telephonyManager != null) {
                            try {
                                device_id = telephonyManager.getDeviceId();
                            } catch(Exception exception) {
                                exception.printStackTrace();
                                device_id = android.provider.Settings.Secure.getString(LoginActivity.this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                            }

                        }
                    }
                }
                Log.v("checkdeviceid",String.valueOf(device_id));
                // commit writes the preference synchronously, so "devid" is stored before any
                // network step starts; a null id is stored as given.
                appclass.app_preference.edit().putString("devid",device_id).commit();

                    if(appclass.IsNetworkAvailable(LoginActivity.this))
                    {
                        // The enter button is disabled to block duplicate submissions while the
                        // Firestore chain runs; every error path below turns it back on.
                        hud.show();
                        simulateProgressUpdate();
                        btnenter.setEnabled(false);
                        statustextview.setText("Verifying Pin...");
                        // With no saved PIN this is a first login and always goes to the server.
                        // With a saved PIN, the local shortcut to MainActivity applies only when
                        // the entered PIN matches it (case-insensitive) and neither "login" nor
                        // "resetlogin" is set. For example, saved "123456789", both flags false
                        // and "123456789" entered opens MainActivity without any network lookup.
                        // Any other PIN or a set flag goes to VerifyMyPIN.
                        if(appclass.getApp_preference().getString("pin",null)==null)
                        {
                            VerifyMyPIN(editpin.getText().toString());
                        }
                        else
                        {
                            if(editpin.getText().toString().equalsIgnoreCase(appclass.getApp_preference().getString("pin",""))  && !appclass.app_preference.getBoolean("login",false) && !appclass.app_preference.getBoolean("resetlogin",false))
                            {
                                hud.dismiss();
                                Intent in = new Intent( LoginActivity.this, MainActivity.class);
                                startActivity(in);
                                finish();
                            }
                            else
                            {
                                VerifyMyPIN(editpin.getText().toString());
                            }
                        }

                    }
                    else
                    {
                        // Without a network nothing is verified; the button stays enabled, and the
                        // HUD was never shown in this branch.
                        appclass.invalid_pindailog(LoginActivity.this,getResources().getString(R.string.offline));

                    }
            }
        });
    }






    /**
     * Animates the HUD from 1 to 100 in steps of one. The first step waits 50 ms and each later
     * step waits 30 ms, so it reaches 100 after about 50 + 99 × 30 = 3020 ms. The animation is not
     * tied to the network work and stops at 100 without posting again.
     */
    private void simulateProgressUpdate() {
        hud.setMaxProgress(100);
        final Handler handler = new Handler();
        final Runnable counter = new Runnable(){
            int currentProgress = 0;

            public void run(){

                currentProgress ++;
                hud.setProgress(currentProgress);
                if(currentProgress < 100){
                    handler.postDelayed(this, 30);
                } else {
                    currentProgress = 0;

                }
            }
        };
        handler.postDelayed(counter, 50);
    }

    /**
     * pininfo is the user_pins snapshot for strpin, and vpnGroupId comes from the reseller
     * document. The method rejects inactive or expired PINs, binds the PIN to this device, and
     * then loads the group's servers asynchronously. It finishes in MainActivity or in an error
     * dialog.
     */
    public void security_check(Map<String, Object> pininfo, String strpin, String vpnGroupId)
    {
            // IS_ACTIVE is compared through toString, so a numeric 0 or 3 stored in Firestore
            // matches just like a string would.
            if(pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("0"))
            {
                if(hud.isShowing())
                {
                    hud.dismiss();
                }
                String msg = String.format( "PIN is not active (%s). Please contact service provider", strpin);
                appclass.invalid_pindailog(LoginActivity.this,msg);
                btnenter.setEnabled(true);
                statustextview.setText("");
                return;
            }
            else if(pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("3"))
            {
                if(hud.isShowing())
                {
                    hud.dismiss();
                }
                appclass.invalid_pindailog(LoginActivity.this,"Pin Expired, Please contact your provider to recharge Pin");
                btnenter.setEnabled(true);
                statustextview.setText("");
                return;
            }
            else {

                Map<String, Object> pin_infomap = new HashMap<>();
                // The update below is not awaited; the server loading continues right away using
                // the old pininfo snapshot, which still has the previous dates and device.
                if(pininfo.get("IS_ACTIVE").toString().equalsIgnoreCase("1")) {

                    // First activation: bind the PIN to this device and set its expiry
                    pin_infomap.put("DEVICE_UNIQUE_NO", appclass.UniqueDeviceId());
                    pin_infomap.put("PIN_ACTIVATE_DATE", appclass.getcurrentDate());
                    pin_infomap.put("FCM_ID", appclass.app_preference.getString("TokenID",""));

                    // The tag check is case-insensitive and matches any substring, so a tag like
                    // "Demo_7" also gets the demo expiry.
                    if ((pininfo.get("PIN_TAG").toString().toLowerCase().contains("demo"))) {
                        pin_infomap.put("PIN_EXPIRE_DATE", appclass.getDemoDate());
                    } else {
                        pin_infomap.put("PIN_EXPIRE_DATE", appclass.getExpiryDate());
                    }

                    // Writes state 2 as a number. The state-2 branches compare with
                    // toString().equals("2"), so this stored value matches them on the next login.
                    pin_infomap.put("IS_ACTIVE", 2);
                    pin_infomap.put("MOBILE_OS_ID",getResources().getString(R.string.os_type));
                    appclass.getFiredbstore().collection("user_pins").document(strpin).update(pin_infomap);

                }
               else if(pininfo.get("IS_ACTIVE").toString().equals("2") &&  pininfo.get("DEVICE_UNIQUE_NO")==null)
                 {

                     pin_infomap.put("FCM_ID", appclass.app_preference.getString("TokenID",""));
                     pin_infomap.put("DEVICE_UNIQUE_NO", appclass.UniqueDeviceId());
                     appclass.getFiredbstore().collection("user_pins").document(strpin).update(pin_infomap);

                }
                else if(pininfo.get("IS_ACTIVE").toString().equals("2")  && !appclass.UniqueDeviceId().equals((pininfo.get("DEVICE_UNIQUE_NO"))))
                {

                    if(hud.isShowing())
                    {
                        hud.dismiss();
                    }
                    String msg = String.format("Pin already in use (%s). Please contact service provider", strpin);
                    appclass.invalid_pindailog(LoginActivity.this, msg);
                    btnenter.setEnabled(true);
                    statustextview.setText("");
                    return;
                }



                // The group document's GROUP_VPN_IDS holds a comma-separated list of vpn_servers
                // document ids.
                appclass.getFiredbstore().collection("VPN_GROUP_MASTER").document(vpnGroupId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                        if (task.isSuccessful() && task.getResult().getData()!=null) {
                            DocumentSnapshot groupvpn_doc = task.getResult();
                            String vpnids = groupvpn_doc.getData().get("GROUP_VPN_IDS").toString();

                            System.out.println(vpnids);

                            // Counts finished server lookups so the last one stores the collected list
                            final int[] endloopindex = {0};
                            final JSONArray vpnarray = new JSONArray();
                            // The ids are split on commas without trimming. For example, "a,b,c"
                            // starts three lookups, and a space after a comma stays part of the
                            // next id.
                            String[] vpn_ids = vpnids.split(",");
                            for (int vpnindex = 0; vpnindex < vpn_ids.length; vpnindex++) {
                                System.out.println("Vpnindex : " + vpnindex);
                                appclass.getFiredbstore().collection("vpn_servers").document(vpn_ids[vpnindex]).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                        // The counter is raised before the success check, so
                                        // failed lookups also count toward the total.
                                        endloopindex[0] = endloopindex[0] + 1;

                                        if (task.isSuccessful() && task != null) {

                                            Map<String, Object> vpninformation = task.getResult().getData();


                                            if (vpninformation != null) {
                                                try {

                                                    // Only servers whose VPN_IS_ACTIVE reads "1" are
                                                    // added. Any exception while reading a server, such
                                                    // as a missing field, is printed, and that server is
                                                    // left out.
                                                    if (vpninformation.get("VPN_IS_ACTIVE").toString().equals("1")) {
                                                        JSONObject vpnjsonobj = new JSONObject();
                                                        vpnjsonobj.put("SERVER_IP", vpninformation.get("SERVER_IP"));
                                                        vpnjsonobj.put("USER_NAME", vpninformation.get("USER_NAME"));
                                                        vpnjsonobj.put("PWD", vpninformation.get("PWD"));
                                                        vpnjsonobj.put("USER_ID", vpninformation.get("USER_ID"));
                                                        vpnjsonobj.put("ALIAS", vpninformation.get("ALIAS"));
                                                        vpnjsonobj.put("SERVER_USER", vpninformation.get("SERVER_USER"));
                                                        vpnjsonobj.put("SERVER_PWD", vpninformation.get("SERVER_PWD"));

                                                        // The lookups finish in any order, so entries in the
                                                        // array follow completion order, not their order in
                                                        // GROUP_VPN_IDS.
                                                        vpnarray.put(vpnjsonobj);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                            // The stored list is built only by the lookup that
                                            // brings the counter to the number of ids. For three
                                            // ids, the third completed success callback saves the
                                            // servers, or shows the error when none of them was
                                            // active.
                                            if (endloopindex[0] == vpn_ids.length) {
                                                if ( vpnarray.length()  > 0) {
                                                    SharedPreferences.Editor editor = appclass.getApp_preference().edit();
                                                    editor.putString("serverdetails",  vpnarray.toString());
                                                    editor.putString("pin", strpin);
                                                    // A stored PIN_EXPIRE_DATE wins. When it is missing,
                                                    // as on a first activation where pininfo predates
                                                    // the update, the expiry is computed again locally
                                                    // with the same demo or normal rule used above.
                                                    if ((pininfo.get("PIN_TAG").toString().toLowerCase().contains("demo"))) {
                                                        editor.putString("pinexpirydata", pininfo.get("PIN_EXPIRE_DATE")==null?appclass.getDemoDate() : pininfo.get("PIN_EXPIRE_DATE").toString());
                                                    } else {
                                                        editor.putString("pinexpirydata",pininfo.get("PIN_EXPIRE_DATE")==null? appclass.getExpiryDate():pininfo.get("PIN_EXPIRE_DATE").toString());
                                                    }

                                                    // "login" true and "resetlogin" false is the state
                                                    // that lets later launches skip this screen in
                                                    // onCreate, or take the local PIN shortcut in
                                                    // onPermissionGranted.
                                                    editor.putBoolean("login", true);
                                                    editor.putBoolean("resetlogin",false);
                                                    editor.commit();
                                                    // The application document is read by the app_id
                                                    // resource; its TIME_LIMIT is stored as
                                                    // "servicetime" before MainActivity opens.
                                                    appclass.getFiredbstore().collection("applications").document(getResources().getString(R.string.app_id)).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                            if (task.isSuccessful() && task.getResult().getData()!=null)
                                                            {
                                                                // The HUD stays up until this last read finishes,
                                                                // which is the true end of the login chain.
                                                                String timelimit = task.getResult().getData().get("TIME_LIMIT").toString();
                                                                appclass.getApp_preference().edit().putString("servicetime",timelimit).commit();
                                                                if(hud.isShowing())
                                                                {
                                                                    hud.dismiss();
                                                                }

                                                                statustextview.setText(appclass.generate_expirystring());

                                                                Intent in = new Intent(LoginActivity.this, MainActivity.class);
                                                                startActivity(in);
                                                                finish();
                                                            }
                                                            else
                                                            {
                                                                // Server details and the "login" flag are already
                                                                // committed at this point, so a failure here leaves
                                                                // them in place.
                                                                if(hud.isShowing())
                                                                {
                                                                    hud.dismiss();
                                                                }
                                                                appclass.invalid_pindailog(LoginActivity.this,"403: Please contact service provider");
                                                                statustextview.setText("");
                                                                btnenter.setEnabled(true);
                                                            }
                                                        }
                                                    });



                                                } else {
                                                    if(hud.isShowing())
                                                    {
                                                        hud.dismiss();
                                                    }
                                                    appclass.invalid_pindailog(LoginActivity.this,"403: Please contact service provider");
                                                    statustextview.setText("");
                                                    btnenter.setEnabled(true);
                                                }

                                            }
                                        } else {
                                            // Each failed server lookup shows its own error dialog
                                            // at once, so several failures in one group can stack
                                            // dialogs.
                                            if(hud.isShowing())
                                            {
                                                hud.dismiss();
                                            }
                                            appclass.invalid_pindailog(LoginActivity.this,"403: Please contact service provider");
                                            statustextview.setText("");
                                            btnenter.setEnabled(true);
                                        }

                                    }
                                });
                            }



                        }
                        else
                        {
                            // A missing or unreadable group document ends the login with the
                            // generic 403 message.
                            if(hud.isShowing())
                            {
                                hud.dismiss();
                            }
                            appclass.invalid_pindailog(LoginActivity.this,"403: Please contact service provider");
                            statustextview.setText("");
                            btnenter.setEnabled(true);
                        }
                    }
                });

            }
    }


    /**
     * Looks up the PIN document, then the reseller who owns it, and accepts the PIN only when that
     * reseller, or one or two levels of its admins, appears in the reseller_id resource list.
     * Accepted PINs go to security_check.
     */
    private void VerifyMyPIN(String strpin) {

        // The HUD is normally already showing from onPermissionGranted; this check avoids calling
        // show on it twice.
        if(!hud.isShowing())
        {
            hud.show();
        }
        appclass.getFiredbstore().collection("user_pins").document(strpin).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task)
            {

                // A failed query shows the "401(e)" message, while a successful query for a
                // document that does not exist falls to the "Invalid PIN" branch below.
                if(task.isSuccessful())
                {
                    DocumentSnapshot mdoc= task.getResult();
                    System.out.println(mdoc.getData());
                   if(mdoc.getData()!=null)
                   {
                     final   Map<String, Object> pininfo = mdoc.getData();

                       // RESELLER_USER_ID names the reseller_users document that owns this PIN.
                       String user_id=pininfo.get("RESELLER_USER_ID").toString();


                       appclass.getFiredbstore().collection("reseller_users").document(user_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                           @Override
                           public void onComplete(@NonNull Task<DocumentSnapshot> task)
                           {

                               if(task.isSuccessful() && task.getResult().getData()!=null) {
                                   DocumentSnapshot doc=task.getResult();


                                   String vpngroupsid=doc.getData().get("VPN_GROUP_ID").toString();



                                   String resellerid=doc.getData().get("RESELLER_ADMIN_ID").toString();

                                   String usertypeid=doc.getData().get("USER_TYPE_ID").toString();
                                   // The resource holds a comma-separated list, and only its first
                                   // two entries are compared, case-insensitively.
                                   String[] allowed_ids = getResources().getString(R.string.reseller_id).split(",");

                                   // Accepts the PIN at once when its owning user id itself is one
                                   // of the two listed ids.
                                   if (allowed_ids[0].equalsIgnoreCase(user_id) || allowed_ids[1].equalsIgnoreCase(user_id)) {
                                       // PIN issued directly by an allowed reseller
                                       security_check(pininfo,strpin,vpngroupsid);

                                   }
                                   else {
                                       // For USER_TYPE_ID "3", the owner's own RESELLER_ADMIN_ID
                                       // must be a listed id; this needs no further lookup.
                                       if (usertypeid .equalsIgnoreCase("3")) {

                                           if (allowed_ids[0].equalsIgnoreCase( resellerid) || allowed_ids[1].equalsIgnoreCase( resellerid)) {

                                               security_check(pininfo,strpin,vpngroupsid);
                                           } else {
                                               if(hud.isShowing())
                                               {
                                                   hud.dismiss();
                                               }
                                               String msg = String.format("Invalid PIN (%s). Please contact service provider", strpin);
                                               appclass.invalid_pindailog(LoginActivity.this, msg);
                                               btnenter.setEnabled(true);
                                               statustextview.setText("");
                                               return;
                                           }
                                       } else if (usertypeid .equalsIgnoreCase("5")) {


                                           // For USER_TYPE_ID "5", the admin's document is fetched
                                           // and its RESELLER_ADMIN_ID is checked, which goes two
                                           // levels up the chain.
                                           appclass.getFiredbstore().collection("reseller_users").document(resellerid).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                               @Override
                                               public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                                                   if (!task.isSuccessful()) {
                                                       if(hud.isShowing())
                                                       {
                                                           hud.dismiss();
                                                       }
                                                       appclass.invalid_pindailog(LoginActivity.this,"Please Try Again!!");
                                                       btnenter.setEnabled(true);
                                                       statustextview.setText("");
                                                       return;
                                                   }
                                                   DocumentSnapshot doc=task.getResult();
                                                  // A missing parent document gives a null id.
                                                  // equalsIgnoreCase(null) returns false, so that case
                                                  // ends in the "Invalid PIN" dialog.
                                                  String aginresellerid=doc.getData()==null?null:doc.getData().get("RESELLER_ADMIN_ID").toString();
                                                   if (allowed_ids[0].equalsIgnoreCase(aginresellerid) || allowed_ids[1].equalsIgnoreCase( aginresellerid)) {
                                                       // Sub-reseller whose parent is an allowed reseller
                                                       security_check(pininfo,strpin,vpngroupsid);
                                                   }
                                                   else
                                                   {
                                                       if(hud.isShowing())
                                                       {
                                                           hud.dismiss();
                                                       }
                                                       String msg = String.format("Invalid PIN (%s). Please contact service provider", strpin);
                                                       appclass.invalid_pindailog(LoginActivity.this, msg);
                                                       btnenter.setEnabled(true);
                                                       statustextview.setText("");
                                                       return;
                                                   }


                                               }
                                           });


                                       }
                                       else
                                       {
                                           // Owners of any other user type are rejected with the
                                           // same "Invalid PIN" message.
                                           if(hud.isShowing())
                                          {
                                              hud.dismiss();
                                          }
                                          String msg = String.format( "Invalid PIN (%s). Please contact service provider", strpin);
                                          appclass.invalid_pindailog(LoginActivity.this,msg);
                                          btnenter.setEnabled(true);
                                          statustextview.setText("");
                                          return;
                                       }
                                   }
                               }
                               else
                               {
                                   // A failed or empty reseller lookup asks the user to retry
                                   // instead of reporting the PIN as invalid.
                                   if(hud.isShowing())
                                   {
                                       hud.dismiss();
                                   }

                                   appclass.invalid_pindailog(LoginActivity.this,"Please Try Again!!");

                                   btnenter.setEnabled(true);
                                   statustextview.setText("");
                                   return;
                               }
                           }
                       });

                   }
                   else
                   {
                       if (hud.isShowing())
                       {
                           hud.dismiss();
                       }
                       String msg = String.format( "Invalid PIN (%s). Please contact service provider", strpin);
                       appclass.invalid_pindailog(LoginActivity.this,msg);
                       btnenter.setEnabled(true);
                       statustextview.setText("");
                       return;

                   }
                }
                else
                {

                    if (hud.isShowing())
                    {
                        hud.dismiss();
                    }
                    appclass.invalid_pindailog(LoginActivity.this,"401(e):Please Contact Service Provider");
                    statustextview.setText("");
                    btnenter.setEnabled(true);
                    statustextview.setText("");
                    return;

                }
            }
        });

    }

    /**
     * Returns "not_found" when phone-state permission is missing or any exception is thrown.
     * Otherwise it uses getImei on API 26 and later and getDeviceId before that, falling back to
     * Build.SERIAL when the result is null or empty.
     */
    public static String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                return "not_found";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @SuppressLint({"HardwareIds", "MissingPermission"}) String imei = telephonyManager.getImei();
                if (imei == null || imei.isEmpty()) {
                    return android.os.Build.SERIAL;

                }
                return imei;
            }
            else
                {
                @SuppressLint({"HardwareIds", "MissingPermission"})String imei = telephonyManager.getDeviceId();
                if (imei == null || imei.isEmpty()) {
                    return android.os.Build.SERIAL;

                }
                return imei;
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
            return "not_found";
        }

    }
}
