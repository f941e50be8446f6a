package xjava.url;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import xjava.utilities.xArgs;

/**
 * A small application to download Web files
 */
public class xURL {

    public static void main(String[] argv) throws IOException {
        String web = "http://www.bibleway.org/mp3/63-0126.mp3";
        String file = null;
        Object params[] = xArgs.getArgs(argv, "xjava.url.xURL", "Download a file from Web",
            new xArgs().put("-w <weblink>", 's', "Web link of the file which should be downloaded").put("-o < file>", 's', "Output file path"));
        // Results come back in the order of the put calls, so index 0 is -w and index 1 is -o. A
        // null entry means the option was absent and the default stays.
        if (params[0] != null) web = (String)params[0];
        if (params[1] != null) file = (String)params[1];

        download(web, file);
    }


    /**
     * Downloads a ressource from a URL and saves it to a file.
     * If the input url contains '\' characters, they will be transformed into '/'.
     *
     * @param url the url adress from which the ressource should be downloaded
     * @param file a complete file path where the downloaded data should be saved;
     *        if you provide the path of a directory or no path at all, the complete filename corresponding to the
     *        url will be used to save the downloaded data. In this case the directory or the current work directory,
     *        respectively, will be used. If the file does not yet exist, it will be created.
     * @exception MalformedURLException Checks the url to be correct
     * @exception FileNotFoundException If the file cannot be opened for writing
     * @exception IOException An error occured while downloading
     */
    public static void download(String url, String file) throws MalformedURLException, IOException, FileNotFoundException {
        // Backslashes become '/' before the URL is parsed, so the last-segment lookup below also
        // splits on them.
        url = url.replace('\\', '/');
        InputStream in = new URL(url).openStream();
        // One trailing '/' is dropped so "dir/" behaves like "dir". A path of just "/" becomes
        // empty and falls back to the URL name.
        if (file != null && file.endsWith("/")) file = file.substring(0, file.length()-1);
        if (file == null || file.length() == 0) file = url.substring(url.lastIndexOf('/') + 1);
        else if (new File(file).isDirectory()) file = file + "/" + url.substring(url.lastIndexOf('/') + 1);

        FileOutputStream fout = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) fout.write(buffer, 0, read);

        in.close();
        fout.close();
    }
}
