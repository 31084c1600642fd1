/*
 * Acts as the launch screen. On creation it collects storage folders, a device identifier, an
 * encrypted form of that identifier and values from the Dbhelper config row, and writes them into
 * the "paagain" shared preferences, which MainActivity2 and TeaServer read when they start. It
 * then checks four runtime permissions. If all four are held, it asks a remote endpoint for the
 * current version number; if not, it requests them and carries on in the permission callback.
 * Depending on the outcome, the user is sent to MainActivity2 after a one-second delay, shown an
 * update dialog, or the activity closes.
 */
package in.cplus.creda;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import in.cplus.utilities.AESHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private boolean isexpired = false;
    private String deviceemino;
    private String cachefolder;
    private String homefolder;
    private Integer vcode = -1;
    /**
     * Starts at the -1 sentinel from vcode; checkupgrade treats any value not above -1 as
     * "installed version unknown" and skips the version comparison.
     */
    private Integer verCode = vcode;
    private String filename = "";
    private static final int PERMISSION_REQUEST_CODE = 200;
    private String apptilefolder;
    private String datafolder;
    private String databasename;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loadrefrences();
        try {
            // If the package lookup fails, verCode keeps -1, so the update check cannot ask for an
            // upgrade and always goes on to the main page.
            verCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version check only runs when the permissions were already held. After a fresh grant,
        // onRequestPermissionsResult goes straight to Loadmainpage without asking for the current
        // version.
        if (CheckingPermissionIsEnabledOrNot()) {
            checkupgrade();
        } else {
            RequestMultiplePermission();
        }
    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Rebuilds the "paagain" preferences from scratch on every launch, so any key this method does
     * not write is absent afterwards and readers get their defaults.
     */
    private void loadrefrences() {
        cachefolder=getApplicationContext().getCacheDir().toString();
        homefolder=getFilesDir().toString();
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Used as the device id when the telephony service gives one; a missing permission or
            // a null result drops into the serial fallback below.
            deviceemino=telephonyManager.getDeviceId().toString();
        }
        catch(SecurityException | NullPointerException ses)
        {
            // Fall back to the hardware serial when the device id is not accessible, or there is none
            StringBuilder deviceId = new StringBuilder();
            String serial = Build.SERIAL;
            if (serial != null) {
                deviceId.append(serial);
            }
            deviceemino=deviceId.toString();
        }
        // If encryption throws, deviceseq stays empty and that empty value is what TeaServer later
        // reads as "deviceseq".
        String deviceseq="";
        try {
            deviceseq=AESHelper.encrypt("PLACEHOLDER_KEY!",deviceemino);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isexpired=false;
        SharedPreferences shareme=getSharedPreferences("paagain",MODE_PRIVATE);
        // The clear is committed before a new editor is opened, so stale keys from an earlier
        // launch cannot survive into the values written below.
        shareme.edit().clear().commit();
        SharedPreferences.Editor editmode=shareme.edit();
        editmode.putString("dbfilename",databasename);
        editmode.putString("cachefolder",cachefolder);
        editmode.putString("homefolder",homefolder);
        editmode.putString("tilefolder",apptilefolder);
        editmode.putString("deviceid",deviceemino);
        editmode.putString("deviceseq",deviceseq);
        editmode.putString("backupfolder","paagain");
        // Copies four columns of the Dbhelper config row into preferences as strings, calling
        // toString on each value.
        ContentValues mydata= (new Dbhelper(this)).Configtablegetrow();
        editmode.putString("validdate",mydata.get("validdate").toString());
        editmode.putString("validseq",mydata.get("validseq").toString());
        editmode.putString("lastused",mydata.get("lastused").toString());
        // App-specific external files directory, stored with a trailing "/" appended; TeaServer
        // reads it as "imgpath" and hands it to Credaresponse.
        editmode.putString("imgpath",getExternalFilesDir(null).toString()+"/");
        editmode.putString("userid",mydata.get("userid").toString());
        // commit writes synchronously, so every value is stored before the version check or the
        // switch to MainActivity2 can begin.
        editmode.commit();
    }


    /**
     * Runs on a background thread: it waits one second, starts MainActivity2 with the custom
     * transition, then finishes this activity so Back does not return to it. Any exception is
     * swallowed and the screen simply stays.
     */
    private void Loadmainpage()
    {
        Thread mythread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);

                    Intent mainPage=new Intent(getBaseContext(), MainActivity2.class);
                    startActivity(mainPage);
                    overridePendingTransition(R.anim.apear,R.anim.disapear);
                    finish();
                } catch (Exception e) {
                }
            }
        };
        mythread.start();
    }


    /**
     * Parses from position 0 with the given pattern. A null input returns null directly, and
     * SimpleDateFormat.parse with a ParsePosition returns null instead of throwing when the text
     * does not match.
     */
    private Date stringToDate(String dstr, String sdp)
    {
        if(dstr==null)
        {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(sdp);
        ParsePosition pp = new ParsePosition(0);
        return formatter.parse(dstr, pp);
    }

    /**
     * Copies paagain.db from the app's database directory to credaapp/db/paagain.db on external
     * storage in 1024-byte chunks. Try-with-resources closes both streams, any failure is only
     * printed, and the method always returns an empty string.
     */
    private String backupdb()
    {
        String olddbpath = this.getDatabasePath("paagain.db").toString();
        String newdbpath = new File(Environment.getExternalStorageDirectory().getPath(), "/credaapp/db/paagain.db").getAbsolutePath();
        File olddbf = new File(olddbpath);
        try (FileInputStream illdb = new FileInputStream(olddbf);
             OutputStream output = new FileOutputStream(newdbpath)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = illdb.read(buffer))>0){
                output.write(buffer, 0, length);
            }
            output.flush();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return "";
    }



    /**
     * All four permissions are requested in one prompt. onRequestPermissionsResult reads
     * grantResults by position 0 to 3, so this array order must match the order used there.
     */
    private void RequestMultiplePermission() {

        // Creating String Array with Permissions.
        ActivityCompat.requestPermissions(MainActivity.this, new String[]
                {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET
                }, PERMISSION_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only PERMISSION_REQUEST_CODE is handled. An empty grantResults, which Android delivers
        // when the prompt is interrupted, leaves the activity waiting with nothing further
        // started.
        switch (requestCode) {

            case PERMISSION_REQUEST_CODE:

                if (grantResults.length > 0) {
                    boolean LocationPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean CameraPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean WriteExternal = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean InternetPermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;

                    // Every one of the four must be granted. Any single denial shows a toast and
                    // closes the activity through Endmeup.
                    if (LocationPermission && CameraPermission && WriteExternal && InternetPermission) {


                        Loadmainpage();
                    } else {
                        Toast.makeText(MainActivity.this,"Permission Denied",Toast.LENGTH_LONG).show();
                        Endmeup();
                    }
                }

                break;


        }
    }


    /**
     * Checks the same four permissions as RequestMultiplePermission and returns true only when
     * each one reports PERMISSION_GRANTED.
     */
    public boolean CheckingPermissionIsEnabledOrNot() {

        int FirstPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int SecondPermissionResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int ThirdPermissionResult= ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int FourthPermissionResult= ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET);

        return FirstPermissionResult == PackageManager.PERMISSION_GRANTED &&
                SecondPermissionResult == PackageManager.PERMISSION_GRANTED &&
                ThirdPermissionResult	== PackageManager.PERMISSION_GRANTED &&	FourthPermissionResult	== PackageManager.PERMISSION_GRANTED;


    }

    /**
     * Closes the activity on a background thread after four seconds, which leaves time for the
     * long "Permission Denied" toast shown just before.
     */
    private void Endmeup()
    {
        Thread mythread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(4000);
                    finish();

                } catch (Exception e) {
                }
            }
        };
        mythread.start();
    }

    /**
     * Sends an uncached GET and branches on the "cversion" field of the reply. If verCode is
     * unknown, the main page loads; if cversion exceeds verCode, the update dialog opens; any
     * other case, including a parse failure or a network error, falls through to Loadmainpage. For
     * example, cversion 12 with verCode 10 opens the dialog, while 10 with 10 loads the main page.
     * The method returns true as soon as the request is queued, before any reply arrives.
     */
    private Boolean checkupgrade() {
        JsonObjectRequest versionrequest = new JsonObjectRequest(Request.Method.GET, "http://update-server.example/ssy4/app/currentversion.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Long cversion=response.getLong("cversion");
                    Log.d("Stage","8");
                    // True only while verCode still holds -1 from a failed package lookup.
                    if(!(verCode>-1))
                    {
                        Loadmainpage();
                        return;
                    }

                    if(cversion.intValue()>verCode) {
                        askforupdate();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {

                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached when the server version is not newer or when reading the reply threw.
                Loadmainpage();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Loadmainpage();
                error.printStackTrace();

            }
        });
        // Caching is disabled so each launch compares against the server's current value rather
        // than an earlier stored response.
        versionrequest.setShouldCache(false);
        // A new request queue is created on each call; this activity calls checkupgrade once, from
        // onCreate.
        RequestQueue requestqueue= Volley.newRequestQueue(this);
        requestqueue.add(versionrequest);
        return true;
    }


    /**
     * The dialog cannot be dismissed with Back or an outside tap, so the user must choose. Update
     * opens the store listing via loadupgrade, while Cancel closes the app without reaching
     * MainActivity2.
     */
    private void  askforupdate()
    {
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setTitle("Field App");
        builder.setMessage("New Version is Availiable for Download .");
        builder.setPositiveButton("Update",(dialog, which) -> {
            loadupgrade();
        });
        builder.setNegativeButton("Cancel",(dialog, which) -> {
            finish();
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * After a one-second delay on a background thread, opens the listing URL with an ACTION_VIEW
     * intent and finishes this activity; exceptions are swallowed.
     */
    private void loadupgrade()
    {
        Thread mythread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                    Intent navigate= new Intent(Intent.ACTION_VIEW);
                    navigate.setData(Uri.parse("https://play.google.com/store/apps/details?id=in.cplus.creda&hl=en"));
                    startActivity(navigate);
                    overridePendingTransition(R.anim.apear,R.anim.disapear);
                    finish();
                } catch (Exception e) {
                }
            }
        };
        mythread.start();
    }



}
