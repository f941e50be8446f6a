import java.io.FileFilter;

import xjava.imagegrabber.xImageGrabber;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;

/**
 * Wandelt ein Farbbild in ein s/w-Bild um.
 *
 */
public class xRGB2BW {

	public static void main(String args[]) {

		// default input path
		String inputpath ="E:/Data/User/Bilder/CT_PorousAsphalt/Reko_tif/802/results/";
		if ((xInputArgs.getParam(args, "-i")) != null)
			inputpath = xInputArgs.getParam(args, "-i");

		String output = "x";
		if ((xInputArgs.getParam(args, "-p")) != null)
			output = xInputArgs.getParam(args, "-p");

    	String new_name = new String();
    	String[] directory = null;

    	directory = xList.listFiles(inputpath, (FileFilter) null);
    	int i = 0;
    	while(i < directory.length) {
    		directory[i] = directory[i].replace('\\', '/');
    		// The listed paths are cut down to names relative to the input path, which assumes
    		// every listed path starts with inputpath after the separators were unified.
    		directory[i] = directory[i].substring(inputpath.length());

    		// The output name is the prefix plus the last eight characters of the input name, so
    		// names shorter than eight characters are used whole.
    		new_name = output + directory[i].substring(Math.max(0, directory[i].length()-8));

    		newWriter(inputpath,directory[i],new_name);
    		i++;
    	}

	}


	public static void newWriter(String inputpath, String name, String output) {

		// A name without a dot has no extension and is skipped.
		if(name.lastIndexOf('.') < 0)
			return;
		if(name.substring(name.lastIndexOf('.')).equals(".tif")  ||
		   name.substring(name.lastIndexOf('.')).equals(".jpg")  ||
		   name.substring(name.lastIndexOf('.')).equals(".bmp")  ||
		   name.substring(name.lastIndexOf('.')).equals(".gif")  ||
		   name.substring(name.lastIndexOf('.')).equals(".fpx")  ||
		   name.substring(name.lastIndexOf('.')).equals(".pnm")  ||
		   name.substring(name.lastIndexOf('.')).equals(".pgm")  ||
		   name.substring(name.lastIndexOf('.')).equals(".png")  ||
		   name.substring(name.lastIndexOf('.')).equals(".ppn")   ) {

			System.out.println(name + " --> " + output);

			// Input
			xImageGrabber reader = new xImageGrabber(inputpath + name);
			int[] ibuf= reader.getInpPixelsCompact(); // pixel

			// Umwandeln
			for(int k = 0; k < ibuf.length; k++)
				if(ibuf[k]==-1)
					ibuf[k] = 0;
				else
					ibuf[k] = 255;

			// Output
			xImageGrabber writer = new xImageGrabber();	// writer
			// Output is written as a single-channel 8-bit TIFF next to the input, under the new
			// name.
			writer.setSize(reader.getWidth(), reader.getHeight(), 1, 8);
			writer.setColorType(6);
			writer.setImgType("tiff");
			writer.setOutPixels(ibuf);
			writer.writeOutImage(inputpath + output);
		}
	}

}
