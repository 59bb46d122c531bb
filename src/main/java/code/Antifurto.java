/*
 * Serves an HTTPS JSON API whose route is chosen by the last segment of the request URI:
 * antifurto, stato, allarme, attenzione and soglia, each checked against the methods it allows.
 * Two booleans on the handler instance, statoAntifurto and statoAllarme, are shared across
 * requests. A GET on antifurto puts them back to their starting values, and a PUT on stato or
 * allarme changes them under one rule: statoAllarme may be true only while statoAntifurto is true.
 * A PUT body is first validated as JSON by Helper.checkJSON, and then its value is cut out of the
 * raw text by string splitting. Every reply goes through a Helper method, which expects the
 * exchange to be an HttpsExchange.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance answers every request on its context, so the two fields below keep their values
 * between calls.
 */
public class Antifurto implements HttpHandler {
    /**
     * Starts true; a PUT on stato that would make it false while statoAllarme is true is rejected,
     * and the old value is put back.
     */
    private boolean statoAntifurto = true;
    /**
     * Starts false; it can become true only while statoAntifurto is true.
     */
    private boolean statoAllarme = false;

    public void handle(HttpExchange he) throws IOException {
         // Trailing empty strings are dropped by split, so /x/stato/ still gives stato as the
         // command. The full URI string is split here, so a query string stays attached to the
         // last segment, and then no route matches.
         String path[] = he.getRequestURI().toString().split("/");
                    String cmd = path[path.length - 1];
                    String method = he.getRequestMethod();
                    List<String> contentType = new ArrayList<String>();
                    // The header is set before routing, so the 400, 404 and 405 replies from
                    // Helper carry it as well.
                    contentType.add("text/json");
                    he.getResponseHeaders().put("content-type", contentType);
                    // GET .../antifurto
                    if (Helper.compareText(cmd, "antifurto")) {
                        if (Helper.compareText(method, "GET")) {
                            String mess = "{\"stato\":true,\"soglia\":43,\"attenzione\":21,\"allarme\":false,\"sensori\":[{\"in0\":8},{\"in2\":3}]}";
                            // Resets the shared state to its starting values. The reply text above
                            // is fixed and does not read the fields.
                            statoAntifurto = true;
                            statoAllarme = false;
                            Helper.sendResponse(mess, (HttpsExchange) he);
                        }
                        else
                            Helper.methodNotAllowed((HttpsExchange) he);
                    }
                    // GET/PUT .../stato
                    else if (Helper.compareText(cmd, "stato")) {
                        if (Helper.compareText(method, "GET")) {
                            Helper.sendResponse("{\"stato\":"+statoAntifurto+"}", (HttpsExchange) he);
                        }
                        else if (Helper.compareText(method, "PUT")) {
                            String body = Helper.readBody(he.getRequestBody());
                            // A body that is not a JSON object, or has no "stato" text in it, gets
                            // 400. The key test is a plain text search.
                            if(!Helper.checkJSON(body) || !body.contains("\"stato\"")){
                                Helper.badRequest((HttpsExchange) he);
                                return;
                            }
                            // Takes the text after the key, then after the first colon, then
                            // before the first comma and before the first closing brace. For
                            // example, {"stato": true, "x":1} becomes ' true, "x":1}', then '
                            // true', then 'true'.
                            String valS = body.split("\"stato\"", 2)[1].split(":",2)[1].split(",", 2)[0].split("}", 2)[0].trim();
                            try{
                                // Anything other than true or false in any letter case throws and
                                // ends in the catch with 400. This includes a quoted "true",
                                // because the quotes stay in valS.
                                boolean val = Helper.parseBoolean(valS);
                                boolean oldVal = statoAntifurto;
                                statoAntifurto = val;
                                // A value equal to the current one is only logged, and it is still
                                // answered as a success.
                                if (oldVal == statoAntifurto) System.out.println("\tRicevuto stato antifurto gia' assegnato");
                                // The new value is applied first and then checked. If it would
                                // switch statoAntifurto off while statoAllarme is on, the old
                                // value is restored before the 400 reply.
                                if (statoAllarme && !statoAntifurto){
                                    statoAntifurto = oldVal;
                                    Helper.badRequest((HttpsExchange) he);
                                    return;
                                }
                                Helper.sendResponse("{\"antifurto\":\"ok\",\"stato\":"+statoAntifurto+"}", (HttpsExchange) he);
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
                    // GET/PUT .../allarme
                    else if(Helper.compareText(cmd, "allarme")) {
                        if (Helper.compareText(method, "GET")) {
                            Helper.sendResponse("{\"stato\":"+statoAllarme+"}", (HttpsExchange) he);
                        }
                        else if (Helper.compareText(method, "PUT")) {
                            String body = Helper.readBody(he.getRequestBody());
                            if(!Helper.checkJSON(body) || !body.contains("\"stato\"")){
                                Helper.badRequest((HttpsExchange) he);
                                return;
                            }
                            String valS = body.split("\"stato\"", 2)[1].split(":",2)[1].split(",", 2)[0].split("}", 2)[0].trim();
                            try{
                                boolean val = Helper.parseBoolean(valS);
                                boolean oldVal = statoAllarme;
                                statoAllarme = val;
                                if (oldVal == statoAllarme) System.out.println("\tRicevuto stato allarme gia' assegnato");
                                // Mirror of the stato rule: the alarm cannot be set to true while
                                // statoAntifurto is false, while setting it to false always
                                // passes.
                                if (statoAllarme && !statoAntifurto){
                                    statoAllarme = oldVal;
                                    Helper.badRequest((HttpsExchange) he);
                                    return;
                                }
                                Helper.sendResponse("{\"allarme\":\"ok\",\"stato\":"+statoAllarme+"}", (HttpsExchange) he);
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
                    // PUT .../attenzione
                    else if (Helper.compareText(cmd, "attenzione")) {
                        if (Helper.compareText(method, "PUT")) {
                            String body = Helper.readBody(he.getRequestBody());
                            if(!Helper.checkJSON(body) || !body.contains("\"attenzione\"")){
                                Helper.badRequest((HttpsExchange) he);
                                return;
                            }
                            // Cut out with the same split chain as stato, but keyed on
                            // "attenzione".
                            String valS = body.split("\"attenzione\"", 2)[1].split(":",2)[1].split(",", 2)[0].split("}", 2)[0].trim();
                            try{
                                // The value is only parsed and echoed, and no field keeps it.
                                // Integer.parseInt rejects decimals, quoted numbers and values
                                // outside the int range, and each of these gives 400.
                                int val = Integer.parseInt(valS);
                                Helper.sendResponse("{\"attenzione\":"+val+"}", (HttpsExchange) he);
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
                    // PUT .../soglia
                    else if (Helper.compareText(cmd, "soglia")) {
                        if (Helper.compareText(method, "PUT")) {
                            String body = Helper.readBody(he.getRequestBody());
                            // The body is neither validated nor parsed. It is logged, and a fixed
                            // confirmation is returned.
                            System.out.println(body);
                            Helper.sendResponse("{\"dati\":\"soglia aggiornata\"}", (HttpsExchange) he);
                        }
                        else
                            Helper.methodNotAllowed((HttpsExchange) he);
                    }
                    // Gestione 404
                    else
                        Helper.pageNotFound((HttpsExchange) he);
      }
}
