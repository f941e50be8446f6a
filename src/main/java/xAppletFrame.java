import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Does the host's part for the applets (xHelloApp, xViewApp, xViewerApp, xImaPermApp), for which
 * no browser or appletviewer is at hand: it puts the applet in a frame, hands it its parameters
 * and calls init and start.<br>
 * usage: java xAppletFrame AppletClass [name=value ...]<br>
 * e.g. java xAppletFrame xViewerApp imafil0=a.png imafil1=b.png width=800 height=400<br>
 * width and height (default 600 x 400) size the frame, as the applet tag's attributes do; the code
 * and document base are the working directory.
 */
public class xAppletFrame implements AppletStub {
   private final Map<String, String> params = new HashMap<String, String>();
   private final JFrame frame;

   public static void main(String[] args) throws Exception {
      // args[0] is both the applet class and the frame title; with no arguments this throws.
      xAppletFrame host = new xAppletFrame(args[0]);
      Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
      // Arguments with no '=' or a leading '=' are skipped; names are lower-cased and a later name
      // overrides an earlier one, e.g. Width=800 is stored as width.
      for (int i = 1; i < args.length; i++)
         if (args[i].indexOf('=') > 0)
            host.params.put(args[i].substring(0, args[i].indexOf('=')).toLowerCase(), args[i].substring(args[i].indexOf('=') + 1));
      if (!host.params.containsKey("width")) host.params.put("width", "600");
      if (!host.params.containsKey("height")) host.params.put("height", "400");
      // The stub is set before init, so getParameter already works inside init.
      applet.setStub(host);
      host.frame.add(applet);
      // A width or height that is not an integer throws NumberFormatException.
      host.frame.setSize(Integer.parseInt(host.params.get("width")), Integer.parseInt(host.params.get("height")));
      host.frame.setVisible(true);
      // init and start run after the frame is shown; validate then lays out what init added.
      applet.init();
      applet.start();
      host.frame.validate();
   }

   private xAppletFrame(String title) {
      frame = new JFrame(title);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
   }

   /** Parameter names are not case sensitive, as in the applet tag. */
   public String getParameter(String name) {
      return params.get(name.toLowerCase());
   }

   public URL getDocumentBase() {
      try {
         return new File(".").getAbsoluteFile().toURI().toURL();
      } catch (MalformedURLException e) {
         // Gives null when the working directory path cannot form a URL.
         return null;
      }
   }

   public URL getCodeBase() {
      return getDocumentBase();
   }

   public boolean isActive() {
      return true;
   }

   public AppletContext getAppletContext() {
      // An applet asking for its context gets null.
      return null;
   }

   public void appletResize(int width, int height) {
      frame.setSize(width, height);
   }
}
