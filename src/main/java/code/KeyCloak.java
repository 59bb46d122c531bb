/*
 * Holds client settings as string pairs. The constructor fills them from two JSON files: one with
 * realm, server and client fields, the other with URL templates. The accessors read those keys and
 * fill the $CLIENTID and $REALM placeholders in the templates, so they need a fully built
 * instance. If a file's root is not a JSON object, that file adds no keys.
 */
package code;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;

public class KeyCloak extends HashMap<String, String>{
  public String authServer() {
      String authServer = this.get("auth-server-url");
      // Starts one character before the end and walks back to the previous slash, and the final
      // character is always cut. A value ending in /auth/ gives auth, so the stored URL is
      // expected to end with a slash.
      int i = authServer.length() - 2;
      while(i > 0 && authServer.charAt(i) != '/')
          i--;
      return authServer.substring(i + 1, authServer.length() - 1);
  }

  public String codeRQ() {
      String value = this.get("coderq");
      // Each placeholder is replaced at every occurrence, and a template without placeholders is
      // returned unchanged.
      value = value.replace("$CLIENTID", this.get("client-id"));
      value = value.replace("$REALM", this.get("realm"));
      return value;
  }

  public String tokenRQ() {
      String value = this.get("tokenrq");
      value = value.replace("$CLIENTID", this.get("client-id"));
      value = value.replace("$REALM", this.get("realm"));
      return value;
  }

  public String extraBody() {
      String value = this.get("extrabodyTemplate");
      // Only $CLIENTID is filled here; $REALM, if present, is left as is.
      value = value.replace("$CLIENTID", this.get("client-id"));
      return value;
  }

  public String realm() {
      return this.get("realm");
  }

  public String redirectUri() {
      return this.get("redirect-uri");
  }

  public void print() {
      // Arrays.asList wraps the map itself, so it prints as one bracketed entry holding all the
      // pairs.
      System.out.println(Arrays.asList(this));
  }

  public KeyCloak(String jsonPath, String urlPath) throws MalformedURLException, IOException {
      String jsonString = "";
      String urlString = "";

      BufferedReader reader = new BufferedReader(new FileReader(jsonPath));  // Reading from this file
      String line;

      // Read-out keycloak JSON line-by-line
      while((line = reader.readLine()) != null)
          jsonString += line;

      // KeyCloak configuration from this information
      JsonParser parser = new JsonParser();
      // Gson's parse throws on malformed text, and a key missing from an object makes the
      // getAsString chain below throw, which ends construction.
      JsonElement element = parser.parse(jsonString);
      if(element.isJsonObject()) {
          JsonObject obj = element.getAsJsonObject();
          this.put("realm", obj.get("realm").getAsString());
          this.put("auth-server-url", obj.get("auth-server-url").getAsString());
          this.put("ssl-required", obj.get("ssl-required").getAsString());
          // The resource value is stored under both resouce and client-id; the template methods
          // read client-id.
          this.put("resouce", obj.get("resource").getAsString());
          this.put("client-id", obj.get("resource").getAsString());
          this.put("public-client", obj.get("public-client").getAsString());
          this.put("confidential-port", obj.get("confidential-port").getAsString());
      }
      reader.close();

      reader = new BufferedReader(new FileReader(urlPath));  // Reading from this file
      // Read-out URLs JSON line-by-line
      while((line = reader.readLine()) != null)
          urlString += line;
      // URLs configuration from this information
      element = parser.parse(urlString);
      if(element.isJsonObject()) {
          JsonObject obj = element.getAsJsonObject();
          this.put("coderq", obj.get("coderq").getAsString());
          this.put("tokenrq", obj.get("tokenrq").getAsString());
          this.put("extrabodyTemplate", obj.get("extrabody").getAsString());
          this.put("redirect-uri", obj.get("redirect_uri").getAsString());
      }
      reader.close();
  }
}
