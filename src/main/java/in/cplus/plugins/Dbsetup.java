/*
 * Cordova plugin that sends three actions to a Dbhelper built on the activity for each call, and
 * returns the results through the callback. The helper is closed before returning, both for
 * handled actions and for unknown ones.
 */
package in.cplus.plugins;

import android.content.ContentValues;
import android.widget.Toast;

import in.cplus.creda.Dbhelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Dbsetup extends CordovaPlugin {

    private boolean isBind = false;
    private Toast toast = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Dbhelper mydb = new Dbhelper(this.cordova.getActivity());
        if (action.equals("getrowdata")) {
            callbackContext.success(mydb.getallrow(args.getString(0)));
        } else if (action.equals("addcapdata")) {
            // The string at index 0 is passed to addRecord and the object at index 1 supplies the
            // row. Each value is read with getString, so every column is put as text.
            JSONObject record = args.getJSONObject(1);
            ContentValues rowtoinsert = new ContentValues();
            Iterator<String> keys = record.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                rowtoinsert.put(key, record.getString(key));
            }
            mydb.addRecord(args.getString(0), rowtoinsert);
            callbackContext.success("OK");
        } else if (action.equals("getConfig")) {
            ContentValues mydata = mydb.Configtablegetrow();
            JSONObject jj = new JSONObject();
            // Each entry is copied into the reply in its string form, so numeric values reach
            // JavaScript as strings.
            for (String key : mydata.keySet()) {
                jj.put(key, mydata.getAsString(key));
            }
            callbackContext.success(jj);
        } else {
            mydb.close();
            return false;
        }
        mydb.close();
        return true;
    }
}
