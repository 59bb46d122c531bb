/*
 * Answers a GET with an HTML page read from a fixed relative path. Each line is trimmed, blank
 * lines are dropped, and HTML comments that start at the beginning of a line are removed. A read
 * failure comes back as the text "fail", which the handler turns into a 500 reply carrying that
 * word; other methods get 405 from Helper. getExtension decides whether .html is appended to the
 * file name. getKeycloak reads a JSON file and returns it re-serialised, or returns "fail".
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

import org.json.JSONException;
import org.json.JSONObject;

public class Home implements HttpHandler {
    public void handle(HttpExchange t) throws IOException {
        HttpsExchange c = (HttpsExchange)t;
        if(Helper.compareText(c.getRequestMethod(),"GET")){
            List <String> contentType = new ArrayList<String>();
            String text = getHomePage();
            contentType.add("text/html");
            // The "fail" marker from getHomePage selects the 500 branch, which sends that word as
            // the body without setting the content-type.
            if (text == null || Helper.compareText(text, "fail")) {
                c.sendResponseHeaders(500, text.getBytes().length);
                OutputStream os = c.getResponseBody();
                os.write(text.getBytes());
                os.close();
            }
            else {
                c.getResponseHeaders().put("content-type", contentType);
                c.sendResponseHeaders(200, text.getBytes().length);
                OutputStream os = c.getResponseBody();
                os.write(text.getBytes());
                os.close();
            }
        }
       else Helper.methodNotAllowed(c);    
    }

    private static String getHomePage() {
      // The path is relative to the process working directory, so the page is found only when the
      // server runs two levels below the folder that holds webapp.
      String fileName = "./../../webapp/public/index.html";
      String line = null;
      StringBuilder body = new StringBuilder();
      String extension = getExtension(fileName);
      // This name already ends in .html, so getExtension returns "html" and nothing is appended.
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
          // A line that opens and closes a comment, such as <!-- nav -->, is dropped whole.
          // Searching from index 4 means the closer must come after the four-character opener. A
          // comment followed by markup on the same line matches neither test and is kept as it is.
          if(line.startsWith("<!--") && line.indexOf("-->", 4) == line.length() - 3) continue;
          // A comment with no closer on its line starts skip mode, and the rest of that line is
          // discarded.
          if(line.startsWith("<!--") && line.indexOf("-->", 4) < 0) {
            multiLine = true;
            continue;
          } else if (multiLine && line.contains("-->")){//fine del commento, il markup che segue resta
            multiLine = false;
            // Markup after the closer is kept, for example "--> <p>x</p>" becomes "<p>x</p>".
            line = line.substring(line.indexOf("-->") + 3).trim();
          }
          //faccio il check che sia "fuori", non dentro ad un commento
          if(!multiLine && line.length() > 0) body.append(line).append("\n");
        }
      } catch(FileNotFoundException ex) {
        System.out.println("Unable to open file '" + fileName + "'");
        return "fail";
      } catch(IOException ex) {
        System.out.println("Error reading file '" + fileName + "'");
        return "fail";
      } finally {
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

	/**
	 * Joins the trimmed lines with no separator and parses the result with JSONObject. A failure
	 * to open, read or parse the file ends in the fallback "fail".
	 */
	private static String getKeycloak() {
      String fileName = "./../../webapp/public/keycloak.json";
      String line = null;
      BufferedReader bufferedReader = null;
      StringBuilder body = new StringBuilder();
        //Attempt to open the file
        try {
	        FileReader fileReader = new FileReader(fileName);
          bufferedReader = new BufferedReader(fileReader);
          while((line = bufferedReader.readLine()) != null) body.append(line.trim());
          JSONObject jsonObj = new JSONObject(body.toString());
          // The text returned is the compact form produced by JSONObject, not the file as written.
          return jsonObj.toString();
        } catch(FileNotFoundException ex) {
          System.out.println("Unable to open file '" + fileName + "'");
        } catch(IOException ex) {
          System.out.println("Error reading file '" + fileName + "'");
        } catch(JSONException ex) {
          System.out.println("The file doesn't contain a JSON '" + fileName + "'");
        } finally {
      	  try {
      	     if(bufferedReader != null) bufferedReader.close();
      	  } catch(IOException e) {
              System.out.println("Error closing bufferedReader");
	      }
        }
        return "fail";
    }

 	private static String getExtension(String fileName) {
        char dot = '.';
        char slash = '/';
        int i = fileName.length()-1; 
        while(i > 0 && (fileName.charAt(i) != dot  && fileName.charAt(i) != slash)) i--;
        if(fileName.charAt(i) == dot) return fileName.substring(i + 1);
        return "";
    }
}
