/*
 * Serves image files on GET. The request path, with a /secured/home/ prefix mapped to /, is
 * resolved under a fixed public folder, decoded with ImageIO and always re-encoded as PNG,
 * whatever the source format. A missing, undecodable or out-of-folder file gives 404, and other
 * methods get 405.
 */
package code;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ImageRes implements HttpHandler {
    public void handle(HttpExchange t) throws IOException {
        HttpsExchange c = (HttpsExchange)t;
        // Every occurrence of the prefix is replaced, and the ASCII form keeps percent-escapes.
        // For example, /secured/home/img/a.png becomes /img/a.png.
        String path = c.getRequestURI().toASCIIString().replace("/secured/home/","/");
        if(Helper.compareText(c.getRequestMethod(),"GET")){
    	      BufferedImage image = getLocalImage(path);
            if(image == null) {
                Helper.pageNotFound(c);
                return;
            }
            List <String> contentType = new ArrayList<String>();
            contentType.add("image/png");
            OutputStream os = c.getResponseBody();
            // The image is encoded into memory first, so the exact byte count is known for
            // sendResponseHeaders before the body is written.
            ByteArrayOutputStream output = new ByteArrayOutputStream(); 
            ImageIO.write(image, "png", output);
            output.flush();
            byte[] data = output.toByteArray();
            c.getResponseHeaders().put("content-type", contentType);
            c.sendResponseHeaders(200, data.length);
            os.write(data);
            os.close();
        }
        else Helper.methodNotAllowed(c);    
    }

    private BufferedImage getLocalImage(String path) {
        String fileName = "./../../webapp/public" + path;
        File input = null;
        try {
            input = new File(fileName);
            String basePath = new File("./../../webapp/public").getCanonicalPath();
            // Canonical paths resolve .. segments, so a path such as /../x.png that lands outside
            // the folder is refused. The separator suffix also rejects a sibling folder whose name
            // only starts with public.
            if(!input.getCanonicalPath().startsWith(basePath + File.separator)) {
                System.out.println("Unable to open file '" + fileName + "'");
                return null;
            }
            // ImageIO.read returns null for a format it cannot decode, and the handler maps that
            // to 404.
            return ImageIO.read(input);
        } catch(IOException e) {
            System.out.println("Error reading file '" + fileName + "'");
            return null;
        }
    }
}
