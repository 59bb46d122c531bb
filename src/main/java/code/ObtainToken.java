/*
 * Serves two HTML pages: the exact URI / returns redirect.html, and /secured returns domains.html,
 * both read from the public folder with comments and blank lines stripped. Before sending, the
 * $DOMAIN, $REALM and $MY_REDIRECT_URI placeholders are filled from the KeyCloak settings passed
 * to the constructor. Any other URI gets a plain-text 400 before the method is checked. A non-GET
 * request gets 405, and a read failure gives 500 with the body "fail".
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ObtainToken implements HttpHandler {
    /**
     * Settings given at construction and only read here, for the page placeholders.
     */
    private KeyCloak kcs;

    public ObtainToken(KeyCloak kcs) {
        this.kcs = kcs;
    }

    public void handle(HttpExchange t) throws IOException {
        HttpsExchange c = (HttpsExchange)t;
        String page = c.getRequestURI().toString();
        // The whole URI string is compared, ignoring case, so a query string or a trailing slash,
        // as in /secured/, makes the request invalid.
        boolean root = Helper.compareText(page, "/");
        boolean secured = Helper.compareText(page, "/secured");
        if(!root && !secured) {
            String s = "Invalid URI";
            OutputStream os = c.getResponseBody();
            c.sendResponseHeaders(400, s.getBytes().length);
            os.write(s.getBytes());
            os.close();
            return;
        }
        // Gestione delle richieste GET
        if(Helper.compareText(c.getRequestMethod(), "GET")) {
            List <String> contentType = new ArrayList<String>();
            String text = null;
            // Exactly one of root and secured is true at this point, so exactly one page is read.
            if(root) text = getRedirectPage("/redirect.html");
            if(secured) text = getRedirectPage("/domains.html");
            contentType.add("text/html");
            if(text != null && !Helper.compareText(text, "fail")) {
                // authServer() supplies only the last path segment of auth-server-url, not the
                // whole URL.
                text = text.replace("$DOMAIN", kcs.authServer());
                text = text.replace("$REALM", kcs.realm());
                text = text.replace("$MY_REDIRECT_URI", kcs.redirectUri());
                c.getResponseHeaders().put("content-type", contentType);
                c.sendResponseHeaders(200, text.getBytes().length);
                OutputStream os = c.getResponseBody();
                os.write(text.getBytes());
                os.close();
            } else {
                // text is never null here, because one page was always read, so this branch sends
                // the "fail" marker with status 500.
                c.sendResponseHeaders(500, text.getBytes().length);
                OutputStream os = c.getResponseBody();
                os.write(text.getBytes());
                os.close();
            }
        } else Helper.methodNotAllowed(c);
    }
    
    /**
     * Uses the same reading rules as Home.getHomePage. Lines are trimmed, blank lines and HTML
     * comments that start a line are dropped, and "fail" is returned when the file cannot be
     * opened or read.
     */
    private static String getRedirectPage(String page) {
          String fileName = "./../../webapp/public" + page;
          String line = null;
          StringBuilder body = new StringBuilder();
          String extension = getExtension(fileName);
          // Both page names passed in already end in .html, so nothing is appended.
          if(extension.length() == 0) fileName+=".html";
          BufferedReader bufferedReader = null;

            //Attempt to open the file
          try {
                //Filereader reads text files in the default encoding
                  FileReader fileReader = new FileReader(fileName);
                  //Always wrap FileReader in BufferedReader
                  bufferedReader = new BufferedReader(fileReader);
                  // true mentre si è dentro un commento HTML su più righe
                  boolean multiLine = false;
                  while((line = bufferedReader.readLine()) != null) {
                    line = line.trim();
                    // A comment that closes at the end of its own line is dropped; a comment
                    // followed by markup on the same line is kept whole.
                    if(line.startsWith("<!--") && line.indexOf("-->", 4) == line.length() - 3) continue;
                    if(line.startsWith("<!--") && line.indexOf("-->", 4) < 0) {
                      multiLine = true;
                      continue;
                    }
                    else if (multiLine && line.contains("-->")){    //fine del commento, il markup che segue resta
                      multiLine = false;
                      // Markup after the closer stays, for example "--> <div>" becomes "<div>".
                      line = line.substring(line.indexOf("-->") + 3).trim();
                    }
                    if(!multiLine && line.length() > 0)  //faccio il check che sia "fuori", non dentro ad un commento
                        body.append(line).append("\n");
                  }
              } catch(FileNotFoundException ex) {
                  System.out.println("Unable to open file '" + fileName + "'");
                  return "fail";
              } catch(IOException  ex){
                  System.out.println("Error reading file '" + fileName + "'");
                  return "fail";
            }finally{
                //Always close files
                    try {
                          if(bufferedReader != null)
                              bufferedReader.close();
                      } catch (IOException e) {
                          System.out.println("Error closing bufferedReader");
                      }
            }
            return body.toString();
    }

    private static String getExtension(String fileName){
        char dot = '.';
        char slash = '/';
        int i = fileName.length()-1;
        // Walks back to the nearest dot or slash, so "./../../webapp/public/redirect.html" gives
        // "html" and a name with no dot in its last segment gives "".
        while(i > 0 && (fileName.charAt(i) != dot  && fileName.charAt(i) != slash))
            i--;
        if(fileName.charAt(i) == dot)
            return fileName.substring(i + 1);
        return "";
    }
}
