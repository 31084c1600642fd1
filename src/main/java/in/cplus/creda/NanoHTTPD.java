/*
 * Adapts the library's session-based serve into the older five-argument serve that subclasses
 * override. Each constructor binds to the loopback address and starts listening at once. Only one
 * of the two constructors' sources is set: root for a folder or assets for the packaged assets,
 * and serve reads from assets whenever they are present. The nested Response takes status text
 * such as "200 OK" and turns it into the library's status type.
 */
package in.cplus.creda;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The HTTP server under TeaServer, in NanoHTTPD's older form that TeaServer is written against, over the
 * served nanohttpd 2.3.1: it listens on this device alone (127.0.0.1), and each request is handed to
 * serve(uri, method, header, parms, files), which answers files from a folder or the assets.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    private File root;
    private AssetManager assets;

    public NanoHTTPD(int port, File root) throws IOException {
        super("127.0.0.1", port);
        this.root = root;
        // Starting inside the constructor means a port that is already taken fails construction
        // with an IOException.
        start();
    }

    public NanoHTTPD(int port, AssetManager assets) throws IOException {
        super("127.0.0.1", port);
        this.assets = assets;
        start();
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(IHTTPSession session) {
        Map<String, String> body = new HashMap<>();
        try {
            // The body must be parsed before the parameters are read, so posted form fields reach
            // getParms; a malformed body ends the request with a 400 and the exception's message.
            session.parseBody(body);
        } catch (IOException | ResponseException e) {
            return new Response("400 Bad Request", "text/plain", e.getMessage());
        }
        Properties header = new Properties();
        // The header, parameters and body parts are copied into Properties because the older serve
        // signature expects that type.
        header.putAll(session.getHeaders());
        Properties parms = new Properties();
        parms.putAll(session.getParms());
        Properties files = new Properties();
        files.putAll(body);
        return serve(session.getUri(), session.getMethod().name(), header, parms, files);
    }

    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        try {
            // Asset names are relative, so the leading slash is dropped: "/www/index.html" opens
            // the asset "www/index.html". For a folder, the URI is resolved under root.
            InputStream data = assets != null ? assets.open(uri.substring(1)) : new FileInputStream(new File(root, uri));
            // The file is streamed with its length given as -1 (unknown), and its MIME type is
            // guessed from the URI's extension.
            return new Response("200 OK", getMimeTypeForFile(uri), data);
        } catch (IOException e) {
            // Any open failure, including a missing file, becomes this fixed 404 text.
            return new Response("404 Not Found", "text/plain", "Error 404, file not found.");
        }
    }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        public Response(String status, String mimeType, String text) {
            // Text is encoded to UTF-8 first, so the exact byte length can be given to the
            // library.
            this(status, mimeType, text.getBytes(StandardCharsets.UTF_8));
        }

        private Response(String status, String mimeType, byte[] text) {
            super(status(status), mimeType, new ByteArrayInputStream(text), text.length);
        }

        public Response(String status, String mimeType, InputStream data) {
            super(status(status), mimeType, data, -1);
        }

        /**
         * The numeric code is the first three characters, so "404 Not Found" reports 404, while
         * the full text is the description.
         */
        private static IStatus status(String status) {
            return new IStatus() {
                @Override
                public String getDescription() {
                    return status;
                }

                @Override
                public int getRequestStatus() {
                    return Integer.parseInt(status.substring(0, 3));
                }
            };
        }
    }
}
