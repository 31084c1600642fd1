/*
 * Keeps the app's local SQLite database "paagain.db" at schema version 1. onCreate builds four
 * tables (users, applicants, field pictures and config) and seeds config with a single row of
 * empty strings. getRow is the shared query step: it runs raw SQL and leaves the cursor on the
 * first row. Configtablegetrow and getallrow read from that cursor and close it. addRecord,
 * deleterecord and Picmarkverify write through the writable database.
 */
package in.cplus.creda;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dbhelper extends SQLiteOpenHelper {

    public Dbhelper(Context context) {
        // SQLiteOpenHelper calls onCreate only when this file does not yet exist, so the tables
        // and seed row are made once per install.
        super(context, "paagain.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table usermaster(userid text, password text, uid text, siid text)");
        db.execSQL("create table applist(applicant text, district text, capacity text, site text, siname text, regid text, siid text)");
        // The autoincrement id is the key that Picmarkverify matches on.
        db.execSQL("create table fielddata(id integer primary key autoincrement, pictime text, picdate text, piclon text, piclat text, picaccr text, piccata text, picfile text, pictype text, picbarcode text, picregid text, picstatus integer, picposted integer)");
        db.execSQL("create table config(validdate text, validseq text, lastused text, userid text)");
        // The seed row gives Configtablegetrow a first row to read, with every column an empty
        // string.
        db.execSQL("insert into config values('', '', '', '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ContentValues Configtablegetrow() {
        // Only the cursor's first row is read; each column name becomes a key holding its text
        // value.
        Cursor c = getRow("select validdate, validseq, lastused, userid from config");
        ContentValues row = new ContentValues();
        for (int i = 0; i < c.getColumnCount(); i++) {
            row.put(c.getColumnName(i), c.getString(i));
        }
        c.close();
        return row;
    }

    /**
     * The cursor comes back already on its first row, and the caller must close it; with no rows,
     * isAfterLast is true straight away.
     */
    public Cursor getRow(String sql) {
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        return c;
    }

    public long addRecord(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * The where text is used as given, with no bound arguments; a null where deletes every row in
     * the table.
     */
    public int deleterecord(String table, String where) {
        return getWritableDatabase().delete(table, where, null);
    }

    /**
     * Each row becomes a JSON object of column name to string, so two rows give "[{...},{...}]",
     * and no rows give "[]".
     */
    public String getallrow(String sql) {
        JSONArray rows = new JSONArray();
        Cursor c = getRow(sql);
        try {
            while (!c.isAfterLast()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.put(row);
                c.moveToNext();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
        return rows.toString();
    }

    public Boolean Picmarkverify(String table, String id) {
        ContentValues status = new ContentValues();
        status.put("picstatus", 1);
        // update returns the count of changed rows, so an id with no row (for example 999) gives
        // false.
        return getWritableDatabase().update(table, status, "id=?", new String[]{id}) > 0;
    }
}
