/*
 * Tests the Configdbplug and Dbsetup Cordova plugins by looking them up in the plugin manager of a
 * running MainActivity2. Before each test, the splash is created to fill the preferences and the
 * main page is set up. call() runs one plugin action and collects its answer, and after each test
 * the page is taken down.
 */
package in.cplus.creda;

import static in.cplus.creda.RunApp.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The two Cordova plugins, as the running main page's PluginManager finds them by their config.xml names. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private ActivityController<MainActivity2> page;
    private CordovaWebView appView;

    @Before
    public void startMainPage() {
        phone(false);
        // The splash fills the preferences, including the device id that showconfig reports later.
        Robolectric.buildActivity(MainActivity.class).create();
        page = Robolectric.buildActivity(MainActivity2.class).setup();
        // appView is read by reflection because the test has no accessor for it.
        appView = ReflectionHelpers.getField(page.get(), "appView");
    }

    @After
    public void endMainPage() {
        // The page is paused and stopped before destroy, in the order Android uses.
        page.pause().stop().destroy();
    }

    /** Runs the action and gives back what it answered, or null when it said the action is unknown. */
    private String call(String plugin, String action, JSONArray args) throws Exception {
        CordovaPlugin found = appView.getPluginManager().getPlugin(plugin);
        // A one-element array lets the anonymous callback hand its answer back to this method.
        String[] answer = new String[1];
        boolean known = found.execute(action, args, new CallbackContext("1", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Each answer must carry the OK status, so an error result fails the test inside
                // the callback.
                assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
                // String messages are taken as they are, and other message types as their encoded
                // text.
                answer[0] = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
            }
        });
        // execute returns false for an unknown action, which is reported here as null.
        return known ? answer[0] : null;
    }

    @Test
    public void configdbplugStoresAndShowsTheProfile() throws Exception {
        // addprofile takes a single profile object as its only argument.
        JSONArray profile = new JSONArray().put(new JSONObject().put("datafolder", "/sdcard/creda").put("tilefolder", "/sdcard/tiles"));
        JSONObject added = new JSONObject(call("Configdbplug", "addprofile", profile));
        assertEquals("/sdcard/creda", added.getString("datafolder"));
        JSONObject shown = new JSONObject(call("Configdbplug", "showconfig", new JSONArray()));
        assertEquals("/sdcard/tiles", shown.getString("tilefolder"));
        assertEquals("356938035643809", shown.getString("deviceid"));
        // dropprofile is not a known action of this plugin.
        assertNull(call("Configdbplug", "dropprofile", new JSONArray()));
    }

    @Test
    public void dbsetupAddsAndReadsRows() throws Exception {
        JSONObject record = new JSONObject().put("applicant", "Gita Bai").put("regid", "R3001");
        // The arguments are the table name, then the row as a JSON object of column to value.
        assertEquals("OK", call("Dbsetup", "addcapdata", new JSONArray().put("applist").put(record)));
        // The string comparison needs the select to list the columns in the same order as the
        // record's keys.
        assertEquals("[" + record + "]", call("Dbsetup", "getrowdata", new JSONArray().put("select applicant, regid from applist")));
        JSONObject config = new JSONObject(call("Dbsetup", "getConfig", new JSONArray()));
        assertEquals("", config.getString("validdate"));
        // getConfig returns exactly the four config columns from the seeded row.
        assertEquals(4, config.length());
        // dropdata is not a known action of this plugin.
        assertNull(call("Dbsetup", "dropdata", new JSONArray()));
    }
}
