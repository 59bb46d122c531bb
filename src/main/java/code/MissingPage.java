/*
 * Answers every request, whatever its method or path, with Helper's 404 JSON reply, and treats the
 * exchange as HTTPS.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;

public class MissingPage implements HttpHandler{
    public void handle(HttpExchange t)  throws IOException {
        HttpsExchange c = (HttpsExchange)t;
            Helper.pageNotFound(c);
    }
}
