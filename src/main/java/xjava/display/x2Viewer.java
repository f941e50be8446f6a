package xjava.display;

import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import xjava.environment.xEnv;

/**
 * xViewer for the image pairs of the xImaMultiMatchJ2K programs, which also shows J3K files
 * (.jp3, JPEG 2000 coded with an alpha parameter). The coder and decoder take alpha from the ALFA
 * setting: after setAlpha, it is set before each file, to alpha for .jp3 files and to -1 for the
 * others, as the programs do before each conversion.
 */
public class x2Viewer extends xViewer {

	/**
	 * NaN means setAlpha was never called; then the ALFA setting is left untouched.
	 */
	private double alpha = Double.NaN;

	public x2Viewer() {
		super();
	}

	public x2Viewer(boolean b) {
		super(b);
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public void loadAndDisplay(String[] argu) {
		Cursor curCurs = this.cp.getCursor();
		this.cp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		BufferedImage[] bufImgs = new BufferedImage[argu.length];
		for (int i = 0; i < bufImgs.length; i++) {
			// Arguments starting with "-" are options; their slots stay null in the array passed
			// to displayImages.
			if (!argu[i].trim().startsWith("-")) bufImgs[i] = load(argu[i]);
		}
		displayImages(bufImgs);
		this.cp.setCursor(curCurs);
	}

	private BufferedImage load(String fileName) {
		// The suffix test is case-sensitive, so ".JP3" is loaded as an ordinary file.
		boolean j3k = fileName.endsWith(".jp3");
		if (!Double.isNaN(alpha))
			xEnv.setRegistry("", "HKEY_CURRENT_USER\\Environment", "ALFA", (j3k ? alpha : -1.)+"");
		if (!j3k) return loadImage(fileName);
		// The JPEG 2000 converter knows the file by the name .jp2; a copy keeps the .jp3 file.
		File jp2 = null;
		try {
			jp2 = File.createTempFile("x2Viewer", ".jp2");
			// REPLACE_EXISTING is needed because createTempFile has already made the empty file.
			Files.copy(new File(fileName).toPath(), jp2.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return loadImage(jp2.getPath());
		} catch (IOException e) {
			System.out.println("cant read "+fileName+": "+e);
			// A file that cannot be read leaves a null slot, like an option.
			return null;
		} finally {
			if (jp2 != null) {
				jp2.delete();
				// loadImage leaves the decoded copy in the working directory
				new File(jp2.getName().substring(0, jp2.getName().length()-4)+".ppm").delete();
			}
		}
	}
}
