/*
 * Fetches a URL through a plain stream, buffers the whole body in 1 KB reads and parses it as one
 * JSON object; I/O and parse errors go to the caller.
 */
package in.cplus.creda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONparser {

    public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                body.write(buf, 0, len);
            }
        }
        // Decoding happens once on the whole buffer, so a UTF-8 character split across two reads
        // stays intact.
        return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
    }
}
