/*
 * Cordova plugin that saves string settings in a private SharedPreferences file named "paagain"
 * and sends a fixed set of them back to JavaScript. The "addprofile" action writes every key of
 * its first argument object and then replies with the same snapshot that "showconfig" returns, so
 * the caller sees the stored values right after the write.
 */
package in.cplus.plugins;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Configdbplug extends CordovaPlugin {

    private boolean isBind = false;
    private Toast toast = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("addprofile")) {
            // If the first argument is missing or is not an object, getJSONObject throws
            // JSONException; execute rethrows it, so no success callback is sent.
            addprofile(args.getJSONObject(0));
            callbackContext.success(showconfig());
        } else if (action.equals("showconfig")) {
            callbackContext.success(showconfig());
        } else {
            // Returning false tells Cordova that the action is not handled here.
            return false;
        }
        return true;
    }

    private void addprofile(JSONObject profile) throws JSONException {
        SharedPreferences.Editor editmode = this.cordova.getActivity().getSharedPreferences("paagain", Activity.MODE_PRIVATE).edit();
        Iterator<String> keys = profile.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns non-string values such as numbers into text, so every preference is
            // stored as a String; keys already saved are overwritten and other keys are kept.
            editmode.putString(key, profile.getString(key));
        }
        // commit writes synchronously, so the showconfig read that follows sees the new values.
        editmode.commit();
    }

    private JSONObject showconfig() {
        SharedPreferences settings = this.cordova.getActivity().getSharedPreferences("paagain", Activity.MODE_PRIVATE);
        JSONObject jj = new JSONObject();
        try {
            jj.put("RESPONSE", "OK");
            jj.put("MESSAGE", "");
            // Keys that were never saved come back as empty strings. Keys saved through addprofile
            // but outside these seven are kept and not reported.
            jj.put("dbfilename", settings.getString("dbfilename", ""));
            jj.put("datafolder", settings.getString("datafolder", ""));
            jj.put("cachefolder", settings.getString("cachefolder", ""));
            jj.put("homefolder", settings.getString("homefolder", ""));
            jj.put("tilefolder", settings.getString("tilefolder", ""));
            jj.put("deviceid", settings.getString("deviceid", ""));
            jj.put("deviceseq", settings.getString("deviceseq", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return jj;
    }
}
