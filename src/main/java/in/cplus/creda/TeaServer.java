/*
 * Local HTTP server built on NanoHTTPD. It matches request paths under /tms/ by prefix and
 * dispatches each to a handler that opens a Dbhelper on the shared application context, passes it
 * with request values to a Credaresponse method, closes it and wraps the returned string in a 200
 * OK response. Paths matching no prefix fall back to NanoHTTPD's default serving, from the assets
 * or directory given to the constructor. The Context constructor copies the database file name,
 * device sequence and image path from the "paagain" preferences into static fields, so every
 * instance uses the values loaded by the most recent such construction.
 */
package in.cplus.creda;

import android.content.Context;
import android.content.SharedPreferences;

import in.cplus.utilities.Credaresponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class TeaServer extends NanoHTTPD  {

    /**
     * logcat TAG
     */
    static final String TAG = "TEAONLY";

    /**
     * HTTP parameter delimiter.
     */
    private static final char PARAMETER_DELIMITER = '&';

    /**
     * HTTP parameter value delimiter.
     */
    private static final char PARAMETER_EQUALS_CHAR = '=';

    /**
     * The handle to database helper
     */
    static Dbhelper mydb;
    /**
     * These static fields are shared by all instances and are overwritten each time the Context
     * constructor runs.
     */
    static String imgpath="";

    static String validseq="";
    static String devseq="";
    static Context appcontext;
    static byte[] noimgstream;
    static String appdatafile="/storage/marker.dat";
    static String appdir="";

    /**
     * Serves from a directory and does not set appcontext or the preference fields, so the
     * database handlers rely on an earlier call to the Context constructor.
     */
    public TeaServer(int port, String wwwroot) throws IOException {
        super(port, new File(wwwroot).getAbsoluteFile());
    }

    /**
     * Serves default content from the app's assets. The application context is kept rather than
     * the activity, so the static field does not hold on to an activity.
     */
    public TeaServer( int port,Context context, String webroot) throws IOException {
        super(port, context.getAssets());
        SharedPreferences shareme = context.getSharedPreferences("paagain", Context.MODE_PRIVATE);
        appdatafile=shareme.getString("dbfilename","xxxx");
        devseq=shareme.getString("deviceseq","xxxx");
        imgpath=shareme.getString("imgpath","xxxx");
        appcontext=context.getApplicationContext();
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {

        if ( uri.startsWith("/tms/checklogin.php"))
        {
            // Properties.getProperty returns null for an absent parameter, and that null is passed
            // on to the handler unchanged.
            String userid = parms.getProperty("userid");

            String upass= parms.getProperty("upass");


            return Checkuserindb(userid,upass);
        }


        if ( uri.startsWith("/tms/sync.php"))
        {
            return Downloadlist();
        }

        if ( uri.startsWith("/tms/checkappid.php"))
        {
            return checkappid(parms.getProperty("appid"));
        }

        if(uri.startsWith("/tms/getlistreg.php"))
        {
            return getlistreg();
        }

        if(uri.startsWith("/tms/getregdata.php"))
        {
            return getregdata(parms.getProperty("appid"));
        }

        if(uri.startsWith("/tms/getlistregpend.php"))
        {
            return getlistregpend();
        }
        if(uri.startsWith("/tms/getregdatapend.php"))
        {
            return getregdatapend(parms.getProperty("appid"));
        }


        if(uri.startsWith("/tms/markreject.php"))
        {
            return markreject(parms.getProperty("id"));
        }
        if(uri.startsWith("/tms/markverify.php"))
        {
            return markverify(parms.getProperty("id"));
        }


        if ( uri.startsWith("/tms/upload.php"))
        {
            String lastid = parms.getProperty("lastid");
            // The device sequence comes from the stored preference, not from the request; only
            // lastid is taken from the client.
            return uploaddb(devseq,lastid);
        }

        if(uri.startsWith("/tms/getregdata.php"))
        {
            return getregdata(parms.getProperty("appid"));
        }

        if ( uri.startsWith("/tms/savepicture.php") )
        {
            return savepicture(parms);
        }

        if(uri.startsWith("/tms/checkup.php"))
        {
            return getalldata();
        }


        // Any path not matched above goes to NanoHTTPD's default handling.
        return super.serve(uri, method, header, parms, files);
    }

    /**
     * Passes the full parameter set and the image path to Credaresponse and returns its text as
     * plain text.
     */
    public Response savepicture(Properties parms)
    {
        Dbhelper mydb=new Dbhelper(appcontext);

        String sdata=Credaresponse.addpicdata(mydb,parms,imgpath);
        mydb.close();
        return new Response("200 OK", "text/plain",sdata);
    }

    /**
     * Each handler below opens its own Dbhelper and closes it once Credaresponse returns, so no
     * database handle is kept between requests.
     */
    public Response uploaddb(String devseq, String lastid) {
        Dbhelper mydb=new Dbhelper(appcontext);

        String sdata=Credaresponse.uploaddb(mydb,devseq,lastid,imgpath);
        mydb.close();
        return new Response("200 OK", "application/json",sdata);
    }

    public Response checkappid(String appid)
    {

        Dbhelper mydbx = new Dbhelper(appcontext);
        String sdata=Credaresponse.checkappid(mydbx,appid);
        mydbx.close();
        return new Response("200 OK", "application/json",sdata);
    }

    public Response getlistreg()
    {
        Dbhelper mydbx = new Dbhelper(appcontext);
        String sdata=Credaresponse.getlistreg(mydbx);
        mydbx.close();
        return new Response("200 OK", "application/json",sdata);
    }

    public Response getregdata(String appid)
    {
        Dbhelper mydbx = new Dbhelper(appcontext);
        String sdata=Credaresponse.getregdata(mydbx,appid,imgpath);
        mydbx.close();
        return new Response("200 OK", "application/json",sdata);
    }
    public Response getlistregpend()
    {
        Dbhelper mydbx = new Dbhelper(appcontext);
        String sdata=Credaresponse.getlistregpending(mydbx);
        mydbx.close();
        return new Response("200 OK", "application/json",sdata);
    }

    public Response getregdatapend(String appid)
    {
        Dbhelper mydbx = new Dbhelper(appcontext);
        String sdata=Credaresponse.getregdatapending(mydbx,appid,imgpath);
        mydbx.close();
        return new Response("200 OK", "application/json",sdata);
    }

    public Response getalldata()
    {
        Dbhelper mydbx = new Dbhelper(appcontext);
        String sdata=Credaresponse.getalldata(mydbx);
        mydbx.close();
        return new Response("200 OK", "application/json",sdata);
    }

    public Response markverify(String id)
    {
        Dbhelper mydbx = new Dbhelper(appcontext);
        String sdata=Credaresponse.markverify(mydbx,id);
        mydbx.close();
        return new Response("200 OK", "application/json",sdata);
    }

    public Response markreject(String id)
    {
        Dbhelper mydbx = new Dbhelper(appcontext);
        String sdata=Credaresponse.markreject(mydbx,id,imgpath);
        mydbx.close();
        return new Response("200 OK", "application/json",sdata);
    }



    /**
     * Login, sync and picture responses are sent as text/plain; the other handlers label theirs
     * application/json.
     */
    public Response Checkuserindb(String userid,String upass) {
        Dbhelper mydb=new Dbhelper(appcontext);
        String sdata=Credaresponse.usercheckindb(mydb,userid,upass);
        mydb.close();
        return new Response("200 OK", "text/plain",sdata);
    }

    public Response Downloadlist() {
        Dbhelper mydb=new Dbhelper(appcontext);
        String sdata=Credaresponse.downloadlist(mydb);
        mydb.close();
        return new Response("200 OK", "text/plain",sdata);
    }

    /**
     * Whatever the request, serves paagain50/noimg.png under appdir, returning a 404 text response
     * when the file is missing or cannot be opened. The length is read before the exists check;
     * File.length returns 0 for a missing file, and that value is only used on the success path.
     */
    public Response serveimg(String uri, String method, Properties header, Properties parms, Properties files) {

        Response res = null;

        File myfile = new File(appdir,"/paagain50/noimg.png");
        long fileLen = myfile.length();
        if ( !myfile.exists()  ) {
            res = new Response("404 Not Found", "text/plain",
                    "Error 404, file not found.");
        } else {

            try {
                FileInputStream fis = new FileInputStream(myfile);
                res = new Response("200 OK", "image/png", fis );
                res.addHeader("Content-Length", "" + fileLen);
            } catch(FileNotFoundException ex) {
                res = new Response("404 Not Found", "text/plain", "Error 404, file not found." );
            }
        }
        return res;
    }

}
