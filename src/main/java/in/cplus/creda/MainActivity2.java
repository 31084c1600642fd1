/*
 * Hosts the bundled www/index.html in a Cordova activity and runs a TeaServer on port 9007
 * alongside it. The server is created in onCreate, and again in onResume whenever the reference is
 * null. onPause, onStop and onDestroy stop it and drop the reference, so it runs only while the
 * activity is in the foreground. TeaServer reads the "paagain" preferences when constructed, so
 * MainActivity must have written them first.
 */
package in.cplus.creda;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaActivity;

public class MainActivity2 extends CordovaActivity{
    public static final String DATABASE_NAME = "GPSLOG";
    public static final String POINTS_TABLE_NAME = "LOCATION_POINTS";
    public static final String TRIPS_TABLE_NAME = "TRIPS";

    private SQLiteDatabase db;
    private static final int PORT = 9007;
    private TeaServer webServer = null;
    ExecutorService executor = Executors.newFixedThreadPool(3);
    private String apphomedatadir="";
    private String appdatafile="";
    private String appsconfig="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_activity2);
        SharedPreferences shareme=getSharedPreferences("paagain",MODE_PRIVATE);
        appdatafile=shareme.getString("dbfilename","xxxx");
        appsconfig=shareme.getString("configfile","xxxx");
        // On failure the activity shows a toast and calls finish. finish only schedules the close,
        // so loadUrl below still runs.
        if (!initWebServer()) {
            Toast.makeText(getBaseContext(),"Unable to start Server !!!",Toast.LENGTH_LONG).show();
            finish();
        }
        super.loadUrl("file:///android_asset/www/index.html");
    }


    /**
     * Builds the server on PORT with this activity's context and the current apphomedatadir. An
     * IOException from the constructor leaves webServer null and returns false, which is how
     * callers detect failure.
     */
    private boolean initWebServer() {
        try {
            webServer = new TeaServer(PORT, this, apphomedatadir);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            webServer = null;
            return false;
        }
    }

    @Override
    public void onDestroy()
    {
        // The null check is needed because onPause or onStop has usually stopped and cleared the
        // server already.
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
        super.onDestroy();
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stopping here frees the port while the activity is paused; onResume creates a fresh
        // server.
        if (webServer != null)
        {
             webServer.stop();
             webServer = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The result is ignored. If starting fails, webServer stays null and the next resume tries
        // again.
        if (webServer == null) {
            initWebServer();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }
}
