/*
 * Robolectric tests of the splash screen MainActivity, built on the shared RunApp helpers phone,
 * await and portal. The tests check that the screen stores the device id, its encrypted form, the
 * image folder and four empty config values in the "paagain" preferences. They also check that it
 * requests four permissions and then either opens MainActivity2, finishes after a refusal, or
 * offers a store update when the portal stub reports a cversion of 2. Waits are polled because the
 * splash does its work through the main looper.
 */
package in.cplus.creda;

import static in.cplus.creda.RunApp.PERMISSIONS;
import static in.cplus.creda.RunApp.await;
import static in.cplus.creda.RunApp.phone;
import static in.cplus.creda.RunApp.portal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Short name for a granted permission result in the result arrays below.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED;

    /**
     * Page starts can come from work posted to the main looper, so the next started intent is
     * polled rather than read once.
     */
    private Intent nextPage(Application app) throws InterruptedException {
        return await(() -> shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void splashFillsThePreferences() throws Exception {
        Application app = phone(false);
        Robolectric.buildActivity(MainActivity.class).create();
        SharedPreferences prefs = app.getSharedPreferences("paagain", 0);
        assertEquals("356938035643809", prefs.getString("deviceid", null));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The test decrypts with the same transformation that AESHelper encrypts with, to show
        // that deviceseq is the Base64 ciphertext of the device id.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES"));
        assertEquals("356938035643809", new String(aes.doFinal(Base64.getDecoder().decode(prefs.getString("deviceseq", "")))));
        // The trailing slash lets later code append a picture file name directly, as TeaServerTest
        // does with imgpath plus picfile.
        assertEquals(app.getExternalFilesDir(null) + "/", prefs.getString("imgpath", null));
        // Each of the four config keys must be present and hold an empty string, not be absent
        // (which would give the null default).
        for (String key : new String[] {"validdate", "validseq", "lastused", "userid"}) {
            assertEquals("", prefs.getString(key, null));
        }
    }

    @Test
    public void refusedOrMissingDeviceIdFallsBackToTheSerial() {
        Application app = phone(false);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the phone-state permission refused, the splash must take Build.SERIAL, which is set
        // here by reflection to a known value.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER0042");
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("SER0042", app.getSharedPreferences("paagain", 0).getString("deviceid", null));
        shadowOf(telephony).setReadPhoneStatePermission(true);
        // The second case has the permission granted but no device id, and it must also fall back
        // to the serial.
        shadowOf(telephony).setDeviceId(null);
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("SER0042", app.getSharedPreferences("paagain", 0).getString("deviceid", null));
    }

    @Test
    public void grantedPermissionsLeadToTheMainPage() throws Exception {
        Application app = phone(false);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).create().get();
        assertArrayEquals(PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Consuming this intent makes the later nextPage call return the page start.
        shadowOf(app).getNextStartedActivity(); // the system's permission dialog
        // The results use request code 200, with all four permissions granted.
        splash.onRequestPermissionsResult(200, PERMISSIONS, new int[] {G, G, G, G});
        assertEquals(MainActivity2.class.getName(), nextPage(app).getComponent().getClassName());
    }

    @Test
    public void refusedPermissionSaysDeniedAndFinishes() throws Exception {
        phone(false);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).create().get();
        // A single denied entry, here the second one, is enough for the refusal path.
        splash.onRequestPermissionsResult(200, PERMISSIONS, new int[] {G, PackageManager.PERMISSION_DENIED, G, G});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        // Finishing may be posted rather than immediate, so it is polled; await turns false into
        // null so the loop keeps waiting.
        await(() -> splash.isFinishing() ? true : null);
    }

    @Test
    public void newerVersionAsksForTheUpdate() throws Exception {
        File data = File.createTempFile("portal", ".json");
        // A portal answer whose cversion is 2 is what makes the splash show the update dialog.
        Files.writeString(data.toPath(), "{\"cversion\": 2}");
        HttpServer stub = portal(data);
        try {
            Application app = phone(true);
            // The permissions are granted up front, so setup runs through to the version check
            // without a permission request.
            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
            // The positive button must open a view intent on the app's store page.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent store = nextPage(app);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=in.cplus.creda&hl=en", store.getDataString());
        } finally {
            // stop(0) closes the stub at once, freeing its port for the next test.
            stub.stop(0);
        }
    }

    @Test
    public void currentVersionOrNoNetworkLeadsToTheMainPage() throws Exception {
        Application app = phone(true);
        // No stub is running yet, so the version check cannot reach the portal and the splash must
        // still move on.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(MainActivity2.class.getName(), nextPage(app).getComponent().getClassName());
        // On the shipped stub data, the splash must go on with no update dialog.
        HttpServer stub = portal();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(MainActivity2.class.getName(), nextPage(app).getComponent().getClassName());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            stub.stop(0);
        }
    }
}
