/**
 * Prints a fixed set of JVM system properties when constructed, and sets debugmode only when the
 * system property "debug" is exactly "true". main builds one instance, prints the resulting flag,
 * then calls gaga, which prints a fixed word.
 */
public class xTestRuntime {

	boolean debugmode;

	public xTestRuntime() {
		System.out.println("file.separator: " + System.getProperty("file.separator"));
		System.out.println("java.class.path: " + System.getProperty("java.class.path"));
		System.out.println("java.class.version: " + System.getProperty("java.class.version"));
		System.out.println("java.home: " + System.getProperty("java.home"));
		System.out.println("java.vendor: " + System.getProperty("java.vendor"));
		System.out.println("java.vendor.url: " + System.getProperty("java.vendor.url"));
		System.out.println("java.version: " + System.getProperty("java.version"));
		System.out.println("line.separator: " + System.getProperty("line.separator"));
		System.out.println("os.arch: " + System.getProperty("os.arch"));
		System.out.println("os.name: " + System.getProperty("os.name"));
		System.out.println("path.separator: " + System.getProperty("path.separator"));
		System.out.println("user.dir: " + System.getProperty("user.dir"));
		System.out.println("user.home: " + System.getProperty("user.home"));
		System.out.println("user.name: " + System.getProperty("user.name"));
		
		// The property is set on the command line as -Ddebug=true; any other value, or none,
		// leaves debugmode false.
		String s = System.getProperty("debug");
		if (s != null && s.equals("true")) 
			debugmode = true;
			
		if (debugmode) {
			System.err.println("debug mode!");		
		}
	}
	
	public static void main(String[] args) {

        // The trace requests Runtime.traceMethodCalls/traceInstructions(true) are gone from Java 13.

		xTestRuntime x = new xTestRuntime();

		System.out.println(x.debugmode);
        
		x.gaga();

	}

	public void gaga() {
		System.out.println("gaga");
	}
	
}
