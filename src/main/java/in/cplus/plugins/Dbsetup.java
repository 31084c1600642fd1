package in.cplus.plugins;

import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Dbsetup extends CordovaPlugin {

    private boolean isBind = false;
    private Toast toast = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each known action succeeds with an empty string; any other action still returns true
        // without calling back.
        if (action.equals("getrowdata")) {
            callbackContext.success("");
        } else if (action.equals("addcapdata")) {
            callbackContext.success("");
        } else if (action.equals("getConfig")) {
            callbackContext.success("");
        }
        return true;
    }
}
