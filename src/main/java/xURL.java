/*
 * Downloads the resource at a URL to a local file, copying the stream in 1 KB chunks. main takes
 * the URL and an optional target from the arguments, falling back to a built-in URL. download then
 * works out the destination name before copying.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class xURL {


     public static void main(String[] argv) throws IOException {
        String url = "http://www.bibleway.org/mp3/63-0126.mp3";
        String target = null;
          if (argv.length>0) {
              url = argv[0];
          }
          if (argv.length>1) {
              target = argv[1];
          }
        System.out.println(url);
        System.out.println(target);
        download(url, target);     
     }


     /**
      * Opens the source stream before it resolves the destination. A null or empty target becomes
      * the URL's last path segment in the current directory. A target that names a directory gets
      * that segment appended. Example: the target "out/" is trimmed to "out" and, if that is a
      * directory, becomes "out/b.mp3" for a URL ending in "/b.mp3".
      */
     public static void download(String sSrcURL, String sDstFile) 
                                                        throws MalformedURLException,
                                                               IOException,
                                                               FileNotFoundException {
        // Backslashes become forward slashes, so Windows-style separators still parse, and the
        // lastIndexOf('/') calls below find the file name.
        sSrcURL = sSrcURL.replace('\\', '/');
        URL url = new URL(sSrcURL);
        InputStream is  = url.openStream();

        if (sDstFile != null && sDstFile.endsWith("/")) {
            sDstFile = sDstFile.substring(0, sDstFile.length()-1);
        }
        if (sDstFile == null || sDstFile.length() == 0) {
            sDstFile = sSrcURL.substring(sSrcURL.lastIndexOf('/')+1);
        } else {
            if  (new File(sDstFile).isDirectory()) {
                sDstFile = sDstFile+"/"+sSrcURL.substring(sSrcURL.lastIndexOf('/')+1);
            }
        }
        FileOutputStream os = new FileOutputStream(sDstFile);

        final int size = 1024;
        byte[] buffer = new byte[size]; 
        int count = 0; 
        for (;;) { 
            // read returns −1 at end of stream. It cannot return 0 here because the buffer is not
            // empty, so the loop stops only at the end of the data.
            count = is.read(buffer); 
            if (count > 0) { 
                os.write(buffer, 0, count); 
            } else { 
                break; 
            } 
        }
        is.close();
        os.close();
     }


}
