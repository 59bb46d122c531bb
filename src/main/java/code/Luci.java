/*
 * Handles light requests on two last-segment routes, luci and stato, with JSON replies sent
 * through Helper. It keeps no state, so every answer comes from a fixed text or from the request
 * body. A GET on luci returns a fixed list of two places, a POST echoes back the luogo name, and a
 * PUT on stato checks a boolean and echoes it. The command comes from getPath, so a query string
 * does not change which route matches.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Luci implements HttpHandler {

    public void handle(HttpExchange he) throws IOException {
        String[] path = he.getRequestURI().getPath().split("/");
                    String cmd = path[path.length - 1];
                    String method = he.getRequestMethod();
                    List<String> contentType = new ArrayList<String>();
                    contentType.add("text/json");
                    // The header is set before routing, so the error replies from Helper carry it
                    // as well.
                    he.getResponseHeaders().put("content-type", contentType);
                    // GET/POST .../luci
                    if (Helper.compareText(cmd, "luci")) {
                        if (Helper.compareText(method, "GET")) {
                            Helper.sendResponse("[{\"luogo\":\"ingresso\",\"stato\":true,\"in\":\"in2\",\"out\":\"out2\"},{\"luogo\":\"cucina\",\"stato\":false,\"in\":\"in3\",\"out\":\"out3\"}]", (HttpsExchange) he);
                        }
                        else if (Helper.compareText(method, "POST")) {
                            String body = Helper.readBody(he.getRequestBody());
                            // Besides the JSON and key checks, the text between "luogo" and the
                            // next quote must be only a colon after trimming, which forces a
                            // string value. {"luogo": "cucina"} passes, while {"luogo": 5} fails
                            // because ': 5}' has no quote and stays whole.
                            if(!Helper.checkJSON(body) || !body.contains("\"luogo\"") || !body.split("\"luogo\"", 2)[1].split("\"", 2)[0].trim().equals(":")){
                                Helper.badRequest((HttpsExchange) he);
                                return;
                            }
                            // A limit of 3 splits into the colon part, the name and the rest, so
                            // index 1 is the text inside the first pair of quotes, cucina in the
                            // example.
                            String nome = body.split("\"luogo\"", 2)[1].split("\"",3)[1].trim();
                            Helper.sendResponse("{\"luogo\":\""+nome+"\"}", (HttpsExchange) he);
                        }
                        else
                            Helper.methodNotAllowed((HttpsExchange) he);
                    }
                    // PUT .../stato
                    else if (Helper.compareText(cmd, "stato")) {
                        if (Helper.compareText(method, "PUT")) {
                            String body = Helper.readBody(he.getRequestBody());
                            // Both keys must be present, but only stato is read; luogo is not used
                            // in the reply.
                            if(!Helper.checkJSON(body) || !body.contains("\"luogo\"") || !body.contains("\"stato\"")){
                                Helper.badRequest((HttpsExchange) he);
                                return;
                            }
                            // For {"luogo":"cucina","stato":false}, the text after the key is
                            // ':false}', then 'false}', and then the cut at the brace gives
                            // 'false'.
                            String valS = body.split("\"stato\"", 2)[1].split(":",3)[1].split(",", 2)[0].split("}", 2)[0].trim();
                            try{
                                boolean val = Helper.parseBoolean(valS);
                                // The value is only echoed; nothing is stored.
                                Helper.sendResponse("{\"luce\":\"ok\",\"stato\":"+val+"}", (HttpsExchange) he);
                            }catch(Exception e){
                                System.out.println("Conversion error.\t" + valS);
                                e.printStackTrace();
                                Helper.badRequest((HttpsExchange) he);
                                return;
                            }
                        }
                        else
                            Helper.methodNotAllowed((HttpsExchange) he);
                    }
                    // Gestione 404
                    else
                        Helper.pageNotFound((HttpsExchange) he);
      }
}
