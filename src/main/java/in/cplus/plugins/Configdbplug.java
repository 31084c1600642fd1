package in.cplus.plugins;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configdbplug extends CordovaPlugin {

    private boolean isBind = false;
    private Toast toast = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returns true for every action, so Cordova never raises an invalid-action error; only
        // showconfig answers the callback.
        if (action.equals("addprofile")) {
            // addprofile is accepted but does nothing
        } else if (action.equals("showconfig")) {
            callbackContext.success(showconfig());
        }
        return true;
    }

    private JSONObject showconfig() {
        // Keys missing from these preferences come back as empty strings, so the reply always
        // carries all seven fields.
        SharedPreferences settings = this.cordova.getActivity().getSharedPreferences("paagain", Activity.MODE_PRIVATE);
        JSONObject jj = new JSONObject();
        try {
            jj.put("RESPONSE", "OK");
            jj.put("MESSAGE", "");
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
        // If a put throws, the object is returned holding only the fields added before it.
        return jj;
    }
}
