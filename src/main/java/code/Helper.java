/*
 * Shared response and parsing helpers for the HTTPS handlers. Four writers each send a fixed
 * status with a JSON body and close the stream. Small functions compare text without regard to
 * case, parse a strict boolean, read a request body as UTF-8, and test whether a string parses as
 * a JSON object.
 */
package code;

import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    public static void sendResponse(String mess, HttpsExchange c) throws IOException{
        System.out.println(mess);
        // The length sent is the byte count in the platform default charset, which is the same
        // encoding the write below uses, so the header and the body agree. Closing the stream ends
        // the exchange.
        c.sendResponseHeaders(200, mess.getBytes().length);
        OutputStream os = c.getResponseBody();
        os.write(mess.getBytes());
        os.close();
    }
    
    public static void badRequest(HttpsExchange c) throws IOException{
        System.out.println("Errors in the request!");
        String mess ="{\"message\":\"Errors in the request!\"}";
        c.sendResponseHeaders(400, mess.getBytes().length);
        OutputStream os = c.getResponseBody();
        os.write(mess.getBytes());
        os.close();
    }

    public static void pageNotFound(HttpsExchange c) throws IOException{
        System.out.println("Page not found!");
        String mess ="{\"message\":\"Page not found!\"}";
        c.sendResponseHeaders(404, mess.getBytes().length);
        OutputStream os = c.getResponseBody();
        os.write(mess.getBytes());
        os.close();
    }

    public static void methodNotAllowed(HttpsExchange c) throws IOException{
        System.out.println("Method not allowed!");
        String mess ="{\"message\":\"Method not allowed!\"}";
        c.sendResponseHeaders(405, mess.getBytes().length);
        OutputStream os = c.getResponseBody();
        os.write(mess.getBytes());
        os.close();
    }

    /**
     * Case is ignored, so "get" matches "GET"; a null on either side throws.
     */
    public static boolean compareText(String o1, String o2) {
        return (o1.compareToIgnoreCase(o2) == 0);
    }

    // Like Boolean.parseBoolean, but a value other than true or false is an error.
    public static boolean parseBoolean(String s) {
        // "True" or "TRUE" passes the check, and Boolean.parseBoolean also ignores case, so the
        // result matches.
        if (!compareText(s, "true") && !compareText(s, "false")) throw new IllegalArgumentException(s);
        return Boolean.parseBoolean(s);
    }

    public static String readBody(InputStream is) {
        StringBuffer sb = new StringBuffer();
        int i;
        try {
            // the body is UTF-8 text: read it as characters, not one byte per char
            Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            while((i = reader.read()) != -1) sb.append(Character.toString((char) i));
        } catch(IOException e) {
            // On a read error, the text gathered so far is still returned.
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static boolean checkJSON(String s) {
        try {
            // JSONObject accepts only an object, so a top-level array such as [1] or a bare value
            // returns false.
            new JSONObject(s);
            return true;
        } catch(JSONException ex) {
            return false;
        }
    }
}
