/*
 * Serves both as shared helpers for the other tests and as a test that runs the whole app for a
 * set time. phone fakes the device, portal starts the PortalStub HTTP server, and await polls the
 * main looper until a value appears. run starts the stub, grants the permissions and sets up the
 * splash. It then loops: it idles the main looper, builds each activity whose start was requested,
 * and probes the local server on port 9007 until it first answers. When time runs out, every
 * activity built is torn down and the stub stops.
 */
package in.cplus.creda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalStub;

/**
 * The start: plays the phone and Android for the real app, for -Dseconds=N seconds.
 * mvn -B test -Dtest=RunApp -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * These are the permissions the splash is expected to request, in order, because
     * MainActivityTest compares the arrays element by element.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

    /** The phone: a device id, and the four permissions granted or not. */
    static Application phone(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // This fixed device id is the value that every test expects to find stored.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        return app;
    }

    static HttpServer portal(File data) throws Exception {
        // The port comes from the stub.port system property, and data is the JSON file the stub
        // answers from.
        return PortalStub.start(Integer.getInteger("stub.port"), data);
    }

    /** The stub on its shipped data file, stubs/portal.json. */
    static HttpServer portal() throws Exception {
        return portal(new File(System.getProperty("stub.data")));
    }

    /** Runs the main looper until what is asked for is there, for 10 s at most. */
    static <T> T await(Supplier<T> what) throws InterruptedException {
        // The loop makes 200 tries at 50 ms each, or 10 s in all.
        for (int i = 0; i < 200; i++) {
            // Idling first runs any posted work, so the supplier sees its results.
            shadowOf(Looper.getMainLooper()).idle();
            T found = what.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not seen in 10 s");
    }

    @Test
    public void run() throws Exception {
        HttpServer stub = portal();
        Application app = phone(true);
        List<ActivityController<? extends Activity>> running = new ArrayList<>();
        running.add(Robolectric.buildActivity(MainActivity.class).setup());
        // The run length is read from -Dseconds and defaults to 60; for example, -Dseconds=5 ends
        // the loop 5000 ms after this point.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        boolean serving = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents with no component, such as an implicit view intent, are not built as
            // activities.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> activity = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The activity is built with the same intent, so its extras reach it.
                running.add(Robolectric.buildActivity(activity, next).setup());
            }
            if (!serving) {
                try {
                    // The probe succeeds only once TeaServer is up; failures are ignored until
                    // then, and after the first success it is not tried again.
                    new URL("http://127.0.0.1:9007/www/index.html").openStream().close();
                    serving = true;
                    System.out.println("creda: TeaServer answers on http://127.0.0.1:9007");
                } catch (Exception notYet) {
                }
            }
            Thread.sleep(50);
        }
        // Activities are torn down in the order they started.
        for (ActivityController<? extends Activity> controller : running) {
            controller.pause().stop().destroy();
        }
        stub.stop(0);
    }
}
