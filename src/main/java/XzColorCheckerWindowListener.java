/*
 * On window close, hides and disposes the checker, then, if a record file is named, reads all its
 * lines, sorts them and writes them back before exiting with status 0.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import xjava.file.xFile;

class XzColorCheckerWindowListener extends WindowAdapter {
	private final xzColorChecker checker;

	XzColorCheckerWindowListener( xzColorChecker checker) {
		this.checker = checker;
	}

	public void windowClosing( WindowEvent e) {
		this.checker.setVisible( false);
		this.checker.dispose();

		// sort the lines of the record file before exiting
		if ( this.checker.recFile != null && this.checker.recFile.filename.length() > 0) {
			xFile sortfile = new xFile();
			sortfile.open( "R", this.checker.recFile.filename);
			int ki = sortfile.length();
			String[] let = new String[ ki];
			int zi = 0;
			String gstad;
			while ( (gstad = sortfile.read()) != null) let[ zi++] = gstad;
			sortfile.close();
			// If the read count differs from what length() reported, exit without rewriting, so
			// the file stays as it was.
			if ( ki != zi) System.exit( 0);

			// Natural String order compares UTF-16 code units, so uppercase lines sort before
			// lowercase ones.
			Arrays.sort( let);
			xFile writenewsorted = new xFile();
			writenewsorted.open( "W", this.checker.recFile.filename);
			for ( int z=0; z<ki; z++) writenewsorted.write( let[ z]);
			writenewsorted.close();
		}
		System.exit( 0);
	}
}
