/*
 * Links the local database behind Dbhelper with a remote web service for registration records and
 * captured pictures, returning status strings or JSON text. Login checks usermaster locally and,
 * on a miss, asks the remote user service; a remote success replaces the stored user and clears
 * applist. downloadlist then refills applist using the stored credentials. addpicdata moves an
 * image into app storage and adds a fielddata row with picstatus 0. The list methods group
 * fielddata rows by applicant for picstatus 0 or 1. markreject and uploaddb remove rows and their
 * files, and uploaddb also hands out the next record with picstatus 1 and picposted 0.
 */
package in.cplus.utilities;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import in.cplus.creda.Dbhelper;
import in.cplus.creda.JSONparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Credaresponse {
	private static final char PARAMETER_EQUALS_CHAR = '=';
	private static final char PARAMETER_DELIMITER = '&';
	/**
	 * Chunk size in bytes for the file copies in addpicdata and backupdb.
	 */
	private static final int BUFFER_SIZE = 1024;

	// escapes single quotes for use inside a quoted SQL string literal
	private static String sqlQuote(String value) {
		// Doubling quotes keeps a value inside its SQL literal, for example O'Neil becomes
		// O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

	public static String usercheckindb(Dbhelper db, String userid,
			String password) {
		String selectquery = "select * from usermaster where userid='"
				+ sqlQuote(userid) + "' and password='" + sqlQuote(password)
				+ "'";
		// Columns are read without moving first, so getRow is expected to return a cursor already
		// on its first row; isAfterLast is true when the query matched nothing.
		Cursor c = db.getRow(selectquery);
		if (!c.isAfterLast()) {
			c.close();
			return "OK";
		} else {
			c.close();
			// A local miss is not final: the remote check can succeed and also saves the user
			// locally for later calls.
			if (checkinremote(db, userid, password)) {
				return "OK";
			} else {
				return "Invalid Userid/Password ";
			}
		}
	}

	/**
	 * Sends URL-encoded credentials to the remote user service and expects JSON with "status". On
	 * "OK" it stores the auid and siid values through useradd. Any exception, such as a network
	 * failure or a missing key, ends in false. For example, the userid "a b" is sent as "a+b".
	 */
	public static Boolean checkinremote(Dbhelper db, String userid,
			String password) {
		StringBuilder uri = new StringBuilder();
		JSONObject json = new JSONObject();
		try {
			uri.append("http://portal.example/ssy4/app/userdetails.php?&userid=");
			uri.append(URLEncoder.encode(userid));
			uri.append("&password=");
			uri.append(URLEncoder.encode(password));

			JSONparser jParser = new JSONparser();
			// getting JSON string from URL
			json = jParser.getJSONFromUrl(uri.toString());

			String status = json.getString("status");

			if (status.equals("OK")) {
				String userfullname = json.getString("auid");
				String userdist = json.getString("siid");
				useradd(db, userid, password, userfullname, userdist);
				return true;
			} else {
				return false;
			}
		} catch (JSONException e2) {

			e2.printStackTrace();

		} catch (Exception e2) {
			e2.printStackTrace();

		}

		return false;

	}

	public static String useradd(Dbhelper db, String userid, String password,
			String uid, String siid) {

		// The condition "1=1" matches every row, so only one user is stored and no applicants from
		// an earlier user remain.
		db.deleterecord("usermaster", "1=1");
		db.deleterecord("applist", "1=1");
		ContentValues rowtoinsert = new ContentValues();
		rowtoinsert.put("userid", userid);
		rowtoinsert.put("password", password);
		rowtoinsert.put("uid", uid);
		rowtoinsert.put("siid", siid);
		db.addRecord("usermaster", rowtoinsert);

		return "OK";
	}

	/**
	 * picdata must hold an absolute file URI longer than 10 characters. The file is copied to path
	 * + "<random uuid>.jpg" and the source is deleted. path is joined by plain concatenation, so
	 * it must end with a separator. Exceptions are returned as their message text.
	 */
	public static String addpicdata(Dbhelper db, Properties pd, String path) {
		String fileuuid = UUID.randomUUID().toString();
		StringBuilder sb = new StringBuilder();
		String efn = pd.getProperty("picdata");
		try {

			if (efn.length() > 10) {
				// the incoming file is copied to the file dir for processing
				sb.append(fileuuid);
				sb.append(".jpg");
				Log.i(Credaresponse.class.getSimpleName(), "Save: " + efn);
				// A string that is not an absolute file URI makes URI or File throw, and the catch
				// returns the error message.
				URI exp = new URI(efn);
				Log.i(Credaresponse.class.getSimpleName(), "Save2: "
						+ exp);
				File fs = new File(exp);
				File fd = new File(path + sb.toString());
				InputStream in = new FileInputStream(fs);
				OutputStream out = new FileOutputStream(fd);
				byte[] buf = new byte[BUFFER_SIZE];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				fs.delete();

				// Date and time come from the same Calendar reading, so they describe one moment.
				final Calendar c = Calendar.getInstance();

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String picdate = dateFormat.format(c.getTime());

				dateFormat = new SimpleDateFormat("HH:mm:ss");
				String pictime = dateFormat.format(c.getTime());
				ContentValues rowtoinsert = new ContentValues();
				rowtoinsert.put("pictime", pictime);
				rowtoinsert.put("picdate", picdate);
				rowtoinsert.put("piclon", pd.getProperty("piclon"));
				rowtoinsert.put("piclat", pd.getProperty("piclat"));
				// Property names differ from column names here: picacc goes to picaccr, piccat to
				// piccata, barcode to picbarcode and regid to picregid.
				rowtoinsert.put("picaccr", pd.getProperty("picacc"));
				rowtoinsert.put("piccata", pd.getProperty("piccat"));
				rowtoinsert.put("picfile", sb.toString());
				rowtoinsert.put("pictype", pd.getProperty("pictype"));
				rowtoinsert.put("picbarcode", pd.getProperty("barcode"));
				rowtoinsert.put("picregid", pd.getProperty("regid"));
				// New pictures start with picstatus 0 and picposted 0, the values the list and
				// upload queries filter on.
				rowtoinsert.put("picstatus", 0);
				rowtoinsert.put("picposted", 0);
				db.addRecord("fielddata", rowtoinsert);
				return "OK";
			} else {
				return "Error";
			}
		} catch (Exception e) {
			return e.getMessage().toString();

		}

	}

	/**
	 * Needs a stored user. It sends that user's four credential fields to the remote list service
	 * and, on "OK", replaces applist with the entries of the "Details" array. With no stored user
	 * it returns "Password N/A".
	 */
	public static String downloadlist(Dbhelper db) {
		StringBuilder uri = new StringBuilder();
		JSONObject json = new JSONObject();

		String selectquery = "select userid,password,uid,siid from usermaster";
		Cursor c = db.getRow(selectquery);
		if (!c.isAfterLast()) {

			String userid = c.getString(0);
			String password = c.getString(1);
			String uid = c.getString(2);
			String siid = c.getString(3);
			c.close();
			try {
				uri.append("http://portal.example/ssy4/app/sidetails.php?&userid=");
				uri.append(URLEncoder.encode(userid));
				uri.append("&password=");
				uri.append(URLEncoder.encode(password));
				uri.append("&uid=");
				uri.append(URLEncoder.encode(uid));
				uri.append("&siid=");
				uri.append(URLEncoder.encode(siid));

				JSONparser jParser = new JSONparser();
				// getting JSON string from URL
				json = jParser.getJSONFromUrl(uri.toString());

				String status = json.getString("status");

				if (status.equals("OK")) {
					JSONArray jsonArray = json.getJSONArray("Details");

					// applist is emptied before the import. A JSONException in the loop leaves the
					// rows added so far and returns "Error ".
					db.deleterecord("applist", "1=1");

					Integer addrec = 0;
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject perslist = jsonArray.getJSONObject(i);
						ContentValues cv = new ContentValues();
						cv.put("applicant", perslist.getString("Applicantname"));
						cv.put("district", perslist.getString("District"));
						cv.put("capacity", perslist.getString("Capacity"));
						cv.put("site",
								perslist.getString("InstallationSite"));
						cv.put("siname", perslist.getString("NameOfSI"));
						cv.put("regid", perslist.getString("Regid"));
						cv.put("siid", perslist.getString("siid"));
						db.addRecord("applist", cv);
						addrec++;

					}

					// For example, a Details array with 3 entries returns "Total Record Imported
					// 3".
					return "Total Record Imported " + addrec;
				} else {
					return "Error :-" + status;
				}

			} catch (JSONException e2) {

				e2.printStackTrace();

			} catch (Exception e2) {
				e2.printStackTrace();
				// Non-JSON failures return here; JSON failures fall through to the generic "Error
				// " below.
				return "Error Exception";
			}

			return "Error ";

		} else {
			c.close();
			return "Password N/A";
		}

	}

	/**
	 * Returns JSON for the first applist row with this regid: status "OK" with appname from
	 * applicant, appinstall from site, appjila from district and appbfntype from capacity. If no
	 * row matches, it returns status "ERROR" alone.
	 */
	public static String checkappid(Dbhelper db, String regid) {
		JSONObject json = new JSONObject();
		try {
			Cursor c = db.getRow("select applicant,site,district,capacity from applist where regid='"
					+ sqlQuote(regid) + "'");

			if (!c.isAfterLast()) {
				json.put("appid", regid);
				json.put("appname", c.getString(0));
				json.put("appinstall", c.getString(1));
				json.put("appjila", c.getString(2));
				json.put("appbfntype", c.getString(3));
				json.put("status", "OK");
				c.close();
			} else {
				c.close();
				json.put("status", "ERROR");
			}

			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "Error";
	}

	/**
	 * The inner join returns one object per applicant that has fielddata rows with picstatus 0,
	 * and cnt is that row count. For example, regid R1 with 3 such pictures yields one entry with
	 * cnt "3". Applicants without such pictures are left out.
	 */
	public static String getlistreg(Dbhelper db) {
		JSONArray jArrayvlist = new JSONArray();

		try {
			Cursor c = db.getRow("SELECT applist.applicant, applist.capacity, applist.district, applist.regid,count(*) FROM applist,fielddata where fielddata.picregid=applist.regid and fielddata.picstatus=0 GROUP BY applist.applicant, applist.district, applist.capacity, applist.site, applist.siname, applist.regid ORDER BY applist.regid");
			while (!c.isAfterLast()) {
				JSONObject innerbar = new JSONObject();
				innerbar.put("appname", c.getString(0));
				innerbar.put("pumptype", c.getString(1));
				innerbar.put("appjila", c.getString(2));
				innerbar.put("id", c.getString(3));
				innerbar.put("cnt", c.getString(4));
				jArrayvlist.put(innerbar);
				c.moveToNext();
			}
			c.close();

			return jArrayvlist.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "Error";
	}

	/**
	 * Lists the picstatus 0 pictures of one regid. purl is dpath + picfile, so dpath must be the
	 * same directory with a trailing separator that addpicdata wrote to.
	 */
	public static String getregdata(Dbhelper db, String regid, String dpath) {
		JSONArray jArrayvlist = new JSONArray();
		Cursor c = db.getRow("SELECT id,pictype, picfile,piccata,picaccr from fielddata where picregid='"
				+ sqlQuote(regid) + "' and picstatus=0 ");
		try {
			while (!c.isAfterLast()) {
				JSONObject innerbar = new JSONObject();
				String openurl = dpath + c.getString(2);

				innerbar.put("id", c.getString(0));
				innerbar.put("ptype", c.getString(1));
				innerbar.put("purl", openurl);
				innerbar.put("pcata", c.getString(3));
				innerbar.put("paccr", c.getString(4));
				jArrayvlist.put(innerbar);
				c.moveToNext();
			}
			c.close();

			return jArrayvlist.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "Error";
	}

	/**
	 * Same grouping as getlistreg, but counts rows with picstatus 1.
	 */
	public static String getlistregpending(Dbhelper db) {
		JSONArray jArrayvlist = new JSONArray();

		try {
			Cursor c = db.getRow("SELECT applist.applicant, applist.capacity, applist.district, applist.regid,count(*) FROM applist,fielddata where fielddata.picregid=applist.regid and fielddata.picstatus=1 GROUP BY applist.applicant, applist.district, applist.capacity, applist.site, applist.siname, applist.regid ORDER BY applist.regid");
			while (!c.isAfterLast()) {
				JSONObject innerbar = new JSONObject();
				innerbar.put("appname", c.getString(0));
				innerbar.put("pumptype", c.getString(1));
				innerbar.put("appjila", c.getString(2));
				innerbar.put("id", c.getString(3));
				innerbar.put("cnt", c.getString(4));
				jArrayvlist.put(innerbar);
				c.moveToNext();
			}
			c.close();

			return jArrayvlist.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "Error";
	}

	/**
	 * Same as getregdata, but for rows with picstatus 1.
	 */
	public static String getregdatapending(Dbhelper db, String regid,
			String dpath) {
		JSONArray jArrayvlist = new JSONArray();
		Cursor c = db.getRow("SELECT id,pictype, picfile,piccata,picaccr from fielddata where picregid='"
				+ sqlQuote(regid) + "' and picstatus=1 ");
		try {
			while (!c.isAfterLast()) {
				JSONObject innerbar = new JSONObject();
				String openurl = dpath + c.getString(2);

				innerbar.put("id", c.getString(0));
				innerbar.put("ptype", c.getString(1));
				innerbar.put("purl", openurl);
				innerbar.put("pcata", c.getString(3));
				innerbar.put("paccr", c.getString(4));
				jArrayvlist.put(innerbar);
				c.moveToNext();
			}
			c.close();

			return jArrayvlist.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "Error";
	}

	public static String getalldata(Dbhelper db) {
		String selectquery = "SELECT * from fielddata ";
		// The whole fielddata table is formatted by Dbhelper.getallrow.
		return db.getallrow(selectquery);
	}

	public static String markverify(Dbhelper db, String pid) {
		// The status change is done inside Dbhelper; its Boolean result is turned into "OK" or
		// "Error".
		Boolean acc = db.Picmarkverify("fielddata", pid);
		if (acc) {
			return "OK";
		}
		return "Error";
	}

	/**
	 * Deletes the picture file at loc + picfile if it exists, then deletes the row. It returns
	 * "OK" even when no row had this id.
	 */
	public static String markreject(Dbhelper db, String pid, String loc) {

		Cursor c = db.getRow("SELECT picfile from fielddata where id='"
				+ sqlQuote(pid) + "'");

		if (!c.isAfterLast()) {
			String fid = loc + c.getString(0);
			File dfile = new File(fid);
			if (dfile.exists()) {
			dfile.delete();
				}
		} 
		c.close();

		db.deleterecord("fielddata", "id='" + sqlQuote(pid) + "'");
		return "OK";
	}

	/**
	 * Removes record id and its file first, before the user check, so a call with the id just
	 * returned moves on to the next record. It then returns one fielddata row with picposted '0'
	 * and picstatus 1 in one of three shapes: the full record with the user fields and isfile "1";
	 * only the id with isfile "0" when its file is missing; or norecord "1" when no row is left.
	 */
	public static String uploaddb(Dbhelper db, String deviceID, String id,
			String pathacc) {
		StringBuilder sb = new StringBuilder();

		Cursor c1 = db.getRow("SELECT picfile from fielddata where id='"
				+ sqlQuote(id) + "'");

		if (!c1.isAfterLast()) {
			String fid = pathacc + c1.getString(0);
			File dfile = new File(fid);
			if (dfile.exists()) {
			dfile.delete();
				}
		} 
		c1.close();

		db.deleterecord("fielddata", "id='" + sqlQuote(id) + "'");

		String selectquery = "select userid,password,uid,siid from usermaster";
		Cursor c = db.getRow(selectquery);
		if (!c.isAfterLast()) {

			String userid = c.getString(0);
			String password = c.getString(1);
			String uid = c.getString(2);
			String siid = c.getString(3);
			c.close();

			JSONObject json = new JSONObject();
			try {
				Cursor cu = db.getRow("select id,pictime , picdate , piclon , piclat , piccata , picfile ,pictype , picbarcode , picregid, picaccr from fielddata where picposted='0' and picstatus=1 limit 1");
				if (!cu.isAfterLast()) {
					String fid = pathacc + cu.getString(6);
					File dfile = new File(fid);
					if (dfile.exists()) {
						json.put("result", "OK");
						json.put("id", cu.getString(0));
						json.put("pictime", cu.getString(1));
						json.put("picdate", cu.getString(2));
						json.put("piclon", cu.getString(3));
						json.put("piclat", cu.getString(4));
						json.put("piccata", cu.getString(5));
						json.put("picfile", cu.getString(6));
						json.put("picfileurl", fid);
						json.put("pictype", cu.getString(7));
						json.put("picbarcode", cu.getString(8));
						json.put("picregid", cu.getString(9));
						json.put("picaccr", cu.getString(10));
						json.put("devid", deviceID);
						json.put("userid", userid);
						json.put("userpass", password);
						json.put("siid", siid);
						json.put("uid", uid);
						json.put("isfile", "1");
						cu.close();

						return json.toString();
					} else {
						// record has no file because the file does not exist
						json.put("id", cu.getString(0));
						json.put("result", "OK");
						json.put("picfile", "");
						json.put("isfile", "0");
						cu.close();

						return json.toString();
					}

				} else {

					// no record found
					json.put("result", "OK");
					json.put("picfile", "");
					json.put("isfile", "0");
					json.put("norecord", "1");
					cu.close();

					return json.toString();
				}

			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			// Reached only after a JSONException and returns whatever fields were put so far.
			return json.toString();

		} else {
			c.close();
			return "Password N/A";
		}

	}

	/**
	 * Copies the database file byte for byte to the next free backup name; try-with-resources
	 * closes both streams. Any IOException, including a missing backup directory, returns "Backup
	 * Error".
	 */
	public static String backupdb(String locdb) {

		File srcFile = new File(locdb);
		File destFile = getuniquefilename();
		try (InputStream in = new FileInputStream(srcFile);
				OutputStream out = new FileOutputStream(destFile)) {
			// Transfer bytes from in to out
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return "Backup Done";
		} catch (IOException e) {
			return "Backup Error";
		}
	}

	/**
	 * Tries paagain.100 up to paagain.999 and returns the first name that does not exist. For
	 * example, if 100 and 101 exist, it returns paagain.102. If all 900 exist, the loop ends on
	 * paagain.999.
	 */
	public static File getuniquefilename() {
		File backupdir = new File("/sdcard/credaapp/backup");
		File afilePath = new File(backupdir, "paagain.");
		for (int i = 100; i < 1000; i++) {
			afilePath = new File(backupdir, "paagain." + i);
			if (!afilePath.exists()) {
				break;
			}
		}
		return afilePath;
	}

	/**
	 * Turns a file URL string into a File. If the string is not a valid URL or has no file form,
	 * the whole string is used as a plain path.
	 */
	private static File getFile(String requestedMediaUrl) {
		try {
			URL url = new URL(requestedMediaUrl);
			URI uri;

			uri = url.toURI();

			return new File(uri);
		} catch (Exception e) {
			return new File(requestedMediaUrl);
		}
	}

}
