/*
 * Serves front-end files for GET requests over HTTPS. The request path, with "/secured/home/"
 * rewritten to "/", is read from a public directory with blank lines and comments stripped, then
 * sent with a content type picked from its first segment. When the file cannot be read, a
 * JavaScript module exporting an empty class named after the file is sent instead. Other methods
 * go to Helper.methodNotAllowed.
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

public class Resources implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The cast throws ClassCastException unless the handler is registered on an HTTPS server.
        HttpsExchange httpsExchange = (HttpsExchange)exchange;
        // replace rewrites every occurrence, e.g. "/secured/home/js/app.js" becomes "/js/app.js".
        final String path = httpsExchange.getRequestURI().toASCIIString().replace("/secured/home/", "/");

        if (Helper.compareText(httpsExchange.getRequestMethod(), "GET")) {
            String response = getLocalPage(path);
            if (path.contains("conf")) {
                System.out.println("URI: " + path + "\tresponse: " + response);
            }
            // getLocalPage returns "fail" for paths holding "..", for missing files and for read
            // errors.
            if (response.equals("fail")) {
                String[] pathSeperated = path.split("/");
                // Everything from the first dot on is dropped, e.g. "/js/my.module.js" gives "my".
                String filename = pathSeperated[pathSeperated.length - 1].replaceAll("\\..*", "");
                // no name before the first dot, as in ".x": no class can be named after it
                if (filename.isEmpty()) {
                    Helper.pageNotFound(httpsExchange);
                    return;
                }
                // "my" becomes "My", so the body is "class My{}\nexport default My".
                String className = filename.substring(0, 1).toUpperCase() + filename.substring(1);
                response = "class " + className + "{}\n" + "export default " + className;
            }

            List<String> header = new ArrayList<>();
  
            // Picks the content type from the (up to) three characters after the leading slash:
            // "js/", "css" or "con".
            switch(path.substring(1, Math.min(4, path.length()))) {
                case "js/":
                    header.add("text/javascript");
                    break;
                case "css":
                    header.add("text/css");
                    break;
                case "con":
                    header.add("text/plain");
                    break;
                default:
                    header.add("text");
            }
            
            // put replaces any content-type values already set.
            httpsExchange.getResponseHeaders().put("content-type", header); 
            // In HttpServer a length of 0 means a chunked body of any length, so an empty file is
            // still sent correctly; the length counts bytes in the default charset, matching the
            // write below.
            httpsExchange.sendResponseHeaders(200, response.getBytes().length);
            OutputStream responseBody = httpsExchange.getResponseBody();
            responseBody.write(response.getBytes());
            responseBody.close();
        } else {
            Helper.methodNotAllowed(httpsExchange);
       }
    }

    private static String getLocalPage(String path) {
        // keep requests inside the public directory
        if (path.contains("..")) {
            return "fail";
        }
        // Resolved against the process working directory.
        String filename = "./../../webapp/public" + path;
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = null;

        try{
            FileReader fileReader = new FileReader(filename);
            bufferedReader = new BufferedReader(fileReader);
            boolean comment = false;
            String line;
            
            // copy trimmed lines, skipping blank lines and comments
            while((line = bufferedReader.readLine()) != null) {
                line = line.trim();
                if ((line.startsWith("/*") && line.indexOf("*/", 2) == line.length() - 2) || line.startsWith("//")) continue;
                // a comment opened at the start of the line and not closed on it goes on over the next lines
                if (line.startsWith("/*") && line.indexOf("*/", 2) < 0) {
                    comment = true;
                    continue;
                }
                // the code after the comment's close stays
                if (comment && line.contains("*/")) {
                    comment = false;
                    line = line.substring(line.indexOf("*/") + 2).trim();
                }
                if (!comment && line.length() > 0) {
                    sb.append(line).append("\n");
                }
            }
        } catch (FileNotFoundException ex) {
            System.out.println("Unable to open file '" + filename + "'");
            return "fail";
        } catch(IOException ex) {
            System.out.println("Error reading file '" + filename + "'");
            return "fail";
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch(IOException ex) {
                System.out.println("Error closing bufferedReader");
            }
        }

        // An empty result is returned as "", not "fail", so the file is served with an empty body.
        if (sb.length() == 0) {
            return "";
        }
        // Drops the newline appended after the last kept line.
        return sb.substring(0, sb.length()-1);
    }
}
