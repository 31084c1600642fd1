package in.cplus.creda;

import static in.cplus.creda.RunApp.phone;
import static in.cplus.creda.RunApp.portal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main page's server: each /tms/ call over HTTP while MainActivity2 runs. */
@RunWith(RobolectricTestRunner.class)
public class TeaServerTest {

    private ActivityController<MainActivity2> page;
    private Application app;
    private String imgpath;

    @Before
    public void startMainPage() {
        app = phone(false);
        Robolectric.buildActivity(MainActivity.class).create();
        // imgpath is the folder where saved pictures end up, read here so the tests can find the
        // moved files.
        imgpath = app.getSharedPreferences("paagain", 0).getString("imgpath", null);
        page = Robolectric.buildActivity(MainActivity2.class).setup();
    }

    @After
    public void endMainPage() {
        page.pause().stop().destroy();
    }

    /**
     * Bodies of error responses are read from the error stream, so 404 text can be compared. A
     * refused connection throws IOException instead.
     */
    static String get(String path) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:9007" + path).openConnection();
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * The applicant row is written straight into the database file that the server also reads.
     */
    private void applicant(String regid) {
        ContentValues cv = new ContentValues();
        cv.put("applicant", "Ram Lal");
        cv.put("district", "Jaipur");
        cv.put("capacity", "3 HP");
        cv.put("site", "Khasra 12");
        cv.put("siname", "Surya Pumps");
        cv.put("regid", regid);
        cv.put("siid", "S1");
        new Dbhelper(app).addRecord("applist", cv);
    }

    /** A field picture of the applicant, saved through savepicture.php; its file is made here. */
    private File picture(String regid) throws IOException {
        // The temporary file holds a known text, so the moved copy can be recognised later.
        File shot = File.createTempFile("shot", ".jpg");
        Files.writeString(shot.toPath(), "jpeg " + regid);
        // The file's URI is URL-encoded and passed as picdata, and the other parameters fill the
        // picture's fields.
        assertEquals("OK", get("/tms/savepicture.php?picdata=" + URLEncoder.encode(shot.toURI().toString(), "UTF-8")
                + "&piclon=75.8&piclat=26.9&picacc=4&piccat=front&pictype=pump&barcode=B7&regid=" + regid));
        return shot;
    }

    private JSONObject onlyRecord() throws Exception {
        // checkup lists fielddata rows, and these tests expect exactly one.
        JSONArray rows = new JSONArray(get("/tms/checkup.php"));
        assertEquals(1, rows.length());
        return rows.getJSONObject(0);
    }

    @Test
    public void serverFollowsThePageLifecycle() throws Exception {
        assertTrue(get("/www/index.html").contains("<html>"));
        try (Socket other = new Socket("127.0.0.2", 9007)) { // not this device's 127.0.0.1
            fail("served beyond this device");
        } catch (ConnectException expected) {
        }
        // Pausing the page must stop the server, and resuming must start it again.
        page.pause();
        try {
            get("/www/index.html");
            fail("still serving while paused");
        } catch (IOException expected) {
        }
        page.resume();
        assertTrue(get("/www/index.html").contains("<html>"));
        // A second page cannot bind port 9007 while the first holds it, so it shows a toast and
        // finishes.
        MainActivity2 second = Robolectric.buildActivity(MainActivity2.class).create().get();
        assertEquals("Unable to start Server !!!", ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
    }

    @Test
    public void otherPathsAreFilesOr404() throws Exception {
        // A missing asset gives the fixed 404 text.
        assertEquals("Error 404, file not found.", get("/www/none.html"));
        File root = Files.createTempDirectory("www").toFile();
        Files.writeString(new File(root, "page.html").toPath(), "from the folder");
        // Given a folder path, TeaServer serves files from that folder on its own port.
        TeaServer folder = new TeaServer(9011, root.getPath());
        try {
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:9011/page.html").openConnection();
            assertEquals("from the folder", new String(http.getInputStream().readAllBytes(), "UTF-8"));
        } finally {
            // stop releases port 9011.
            folder.stop();
        }
    }

    @Test
    public void loginChecksTheStoredUserThenThePortal() throws Exception {
        HttpServer stub = portal();
        try {
            // The first login is checked against the portal stub. After the stub stops, the same
            // credentials still pass, so they were stored locally.
            assertEquals("OK", get("/tms/checklogin.php?userid=field1&upass=pass1"));
            // The expected refusal text ends with a space.
            assertEquals("Invalid Userid/Password ", get("/tms/checklogin.php?userid=field1&upass=wrong"));
        } finally {
            stub.stop(0);
        }
        assertEquals("OK", get("/tms/checklogin.php?userid=field1&upass=pass1"));
    }

    @Test
    public void syncImportsTheUsersApplicants() throws Exception {
        // Before any login there is no stored password, so sync refuses.
        assertEquals("Password N/A", get("/tms/sync.php"));
        HttpServer stub = portal();
        try {
            get("/tms/checklogin.php?userid=field1&upass=pass1");
            // The shipped stub data holds two applicants for this user.
            assertEquals("Total Record Imported 2", get("/tms/sync.php"));
        } finally {
            stub.stop(0);
        }
        // Ordering by regid makes the comparison independent of insert order.
        JSONArray stored = new JSONArray(new Dbhelper(app).getallrow("select regid, siid from applist order by regid"));
        assertEquals("[{\"regid\":\"R1001\",\"siid\":\"S1\"},{\"regid\":\"R1002\",\"siid\":\"S1\"}]", stored.toString());
    }

    @Test
    public void checkappidAnswersTheApplicant() throws Exception {
        applicant("R1001");
        JSONObject found = new JSONObject(get("/tms/checkappid.php?appid=R1001"));
        assertEquals("OK", found.getString("status"));
        // The answer's fields map from the applist columns: appname from applicant, appinstall
        // from site, appjila from district and appbfntype from capacity.
        assertEquals("Ram Lal|Khasra 12|Jaipur|3 HP", found.getString("appname") + "|" + found.getString("appinstall")
                + "|" + found.getString("appjila") + "|" + found.getString("appbfntype"));
        // An unknown application id gives only an ERROR status.
        assertEquals("{\"status\":\"ERROR\"}", get("/tms/checkappid.php?appid=R9999"));
    }

    @Test
    public void savepictureMovesTheFileAndRecordsIt() throws Exception {
        File shot = picture("R1001");
        // The source file is moved, not copied.
        assertFalse(shot.exists());
        JSONObject row = onlyRecord();
        // A newly saved picture starts unverified, with picstatus 0.
        assertEquals("0", row.getString("picstatus"));
        assertEquals("75.8 26.9 4 front pump B7 R1001", row.getString("piclon") + " " + row.getString("piclat") + " "
                + row.getString("picaccr") + " " + row.getString("piccata") + " " + row.getString("pictype") + " "
                + row.getString("picbarcode") + " " + row.getString("picregid"));
        assertTrue(row.getString("picfile").endsWith(".jpg"));
        assertEquals("jpeg R1001", Files.readString(new File(imgpath + row.getString("picfile")).toPath()));
        // A picdata that names no existing file gives "Error".
        assertEquals("Error", get("/tms/savepicture.php?picdata=file:/x"));
    }

    @Test
    public void picturesToCheckByApplicant() throws Exception {
        applicant("R1001");
        picture("R1001");
        picture("R1001");
        // Unverified pictures are grouped by applicant, with id holding the regid and cnt the
        // number of pictures, here 2.
        assertEquals("[{\"appname\":\"Ram Lal\",\"pumptype\":\"3 HP\",\"appjila\":\"Jaipur\",\"id\":\"R1001\",\"cnt\":\"2\"}]",
                get("/tms/getlistreg.php"));
        JSONArray pics = new JSONArray(get("/tms/getregdata.php?appid=R1001"));
        assertEquals(2, pics.length());
        // purl is a path to a file that exists on disk.
        assertTrue(new File(pics.getJSONObject(0).getString("purl")).exists());
    }

    @Test
    public void markverifyMakesPicturesVerified() throws Exception {
        applicant("R1001");
        picture("R1001");
        picture("R1001");
        String id = new JSONArray(get("/tms/getregdata.php?appid=R1001")).getJSONObject(0).getString("id");
        assertEquals("OK", get("/tms/markverify.php?id=" + id));
        // An id that matches no row gives "Error".
        assertEquals("Error", get("/tms/markverify.php?id=999"));
        // After one picture is verified, getregdata lists only the one still unverified, while the
        // pending lists show the verified one.
        assertEquals(1, new JSONArray(get("/tms/getregdata.php?appid=R1001")).length());
        assertEquals("[{\"appname\":\"Ram Lal\",\"pumptype\":\"3 HP\",\"appjila\":\"Jaipur\",\"id\":\"R1001\",\"cnt\":\"1\"}]",
                get("/tms/getlistregpend.php"));
        JSONArray verified = new JSONArray(get("/tms/getregdatapend.php?appid=R1001"));
        assertEquals(id, verified.getJSONObject(0).getString("id"));
        assertEquals(1, verified.length());
    }

    @Test
    public void markrejectDeletesFileAndRecord() throws Exception {
        picture("R1001");
        File file = new File(imgpath + onlyRecord().getString("picfile"));
        // Rejecting a picture deletes both its file and its fielddata row.
        assertEquals("OK", get("/tms/markreject.php?id=" + onlyRecord().getString("id")));
        assertFalse(file.exists());
        assertEquals("[]", get("/tms/checkup.php"));
    }

    @Test
    public void uploadHandsOnVerifiedRecordsOneByOne() throws Exception {
        // With no row in usermaster, upload refuses.
        assertEquals("Password N/A", get("/tms/upload.php?lastid=0"));
        ContentValues user = new ContentValues();
        user.put("userid", "field1");
        user.put("password", "pass1");
        user.put("uid", "U1");
        user.put("siid", "S1");
        new Dbhelper(app).addRecord("usermaster", user);
        picture("R1001");
        picture("R1002");
        picture("R1003");
        // Two of the three pictures are verified, and the second one's file is then deleted.
        JSONArray rows = new JSONArray(get("/tms/checkup.php"));
        get("/tms/markverify.php?id=" + rows.getJSONObject(0).getString("id"));
        get("/tms/markverify.php?id=" + rows.getJSONObject(1).getString("id"));
        new File(imgpath + rows.getJSONObject(1).getString("picfile")).delete();

        // lastid=0 gives the first verified row with the stored user's fields. devid holds the
        // encrypted deviceseq, and isfile is 1 because the file is still there.
        JSONObject first = new JSONObject(get("/tms/upload.php?lastid=0"));
        SharedPreferences prefs = app.getSharedPreferences("paagain", 0);
        assertArrayEquals(new String[] {"1", "field1", "pass1", "U1", "S1", prefs.getString("deviceseq", null), "R1001"},
                new String[] {first.getString("isfile"), first.getString("userid"), first.getString("userpass"),
                        first.getString("uid"), first.getString("siid"), first.getString("devid"), first.getString("picregid")});
        // Passing the previous id moves on to the next verified row, whose file is gone, so isfile
        // is 0.
        JSONObject second = new JSONObject(get("/tms/upload.php?lastid=" + first.getString("id")));
        assertEquals("0", second.getString("isfile"));
        assertEquals(rows.getJSONObject(1).getString("id"), second.getString("id"));
        // After the last verified row, the answer carries a norecord key.
        assertTrue(new JSONObject(get("/tms/upload.php?lastid=" + second.getString("id"))).has("norecord"));
        // Only the unverified picture is left, so the uploaded rows were removed.
        assertEquals("R1003", onlyRecord().getString("picregid"));
    }
}
