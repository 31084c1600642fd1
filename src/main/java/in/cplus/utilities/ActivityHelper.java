/*
 * Static Android helpers for showing an error alert, finding a named database file and finding a
 * home directory marked by a file at paagain50/noimg.png. getDataBase asks getPath for internal
 * app storage first, then app-specific external storage. locatehomedir tries fixed system
 * directories in order and then the mount points listed in /proc/mounts. Each candidate directory
 * is tested through checkishomedir.
 */
package in.cplus.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Some helper functions for activities: alerts, database lookup and locating
 * the home directory
 * 
 */
public class ActivityHelper {
	private static final String TAG = "ActivityHelper";

	/**
	 * This function shows an alert dialog titled "Application Error"
	 * 
	 * @param c
	 * @param message
	 *            to display in the dialog
	 */
	public static void showAlert(Context c, String message) {
		AlertDialog ad = new AlertDialog.Builder(c).create();
		ad.setTitle("Application Error");
		ad.setMessage(message);
		// The listener does nothing itself; tapping the button only closes the dialog, as
		// AlertDialog buttons do.
		ad.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}

				});
		ad.show();
	}

	/**
	 * Returns the full path of db in internal files storage if it exists there, otherwise in
	 * external files storage, otherwise null.
	 */
	public static String getDataBase(Context c, String db) {
		String dbPath = null;
		File control;
		control = new File(getPath(c, false), db);
		if (control.exists()) {
			dbPath = control.toString();
		} else {
			control = new File(getPath(c, true), db);
			if (control.exists()) {
				dbPath = control.toString();
			}
		}
		return dbPath;
	}

	/**
	 * getExternalFilesDir can return null when shared storage is unavailable.
	 */
	public static File getPath(Context c, boolean sdCard) {
		File path = null;
		if (sdCard) {
			path = c.getExternalFilesDir(null);
		} else {
			path = c.getFilesDir();
		}
		return path;
	}

	/**
	 * Search order is the external storage root, its parent, the data directory and the system
	 * root. Returns "" when nothing matches or reading /proc/mounts fails.
	 */
	public static String locatehomedir() {
		File extpath = Environment.getExternalStorageDirectory();
		if (checkishomedir(extpath.getAbsolutePath().toString())) {
			return (extpath.getAbsolutePath().toString());
		}
		extpath = new File(extpath.getParent());
		if (checkishomedir(extpath.getAbsolutePath().toString())) {
			return (extpath.getAbsolutePath().toString());
		}
		extpath = Environment.getDataDirectory();
		if (checkishomedir(extpath.getAbsolutePath().toString())) {
			return (extpath.getAbsolutePath().toString());
		}
		extpath = Environment.getRootDirectory();
		if (checkishomedir(extpath.getAbsolutePath().toString())) {
			return (extpath.getAbsolutePath().toString());
		}

		String proc_mounts = "/proc/mounts";
		try {
			FileInputStream mounts = new FileInputStream(proc_mounts);
			DataInputStream in = new DataInputStream(mounts);
			BufferedReader d = new BufferedReader(new InputStreamReader(in));
			String strLine = null;
			while ((strLine = d.readLine()) != null) {
				// each line: device, mount point, file system type, options
				StringTokenizer st = new StringTokenizer(strLine, " ");
				// A line with fewer than four tokens throws NoSuchElementException; the catch
				// below then ends the scan and "" is returned.
				st.nextToken();
				String mountpoint = st.nextToken();
				st.nextToken();
				st.nextToken();
				if (new File(mountpoint, "paagain50/noimg.png").exists()) {
					// Closing the outer stream also closes the wrapped file stream.
					in.close();
					return mountpoint;
				}
			}

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * True only when the marker file exists under dirtocheck.
	 */
	public static Boolean checkishomedir(String dirtocheck) {
		if (new File(dirtocheck, "paagain50/noimg.png").exists()) {
			return true;
		}
		return false;
	}
}
