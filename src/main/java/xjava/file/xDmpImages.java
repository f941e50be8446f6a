package xjava.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import xjava.display.xDisplay;
import xjava.utilities.xArgs;
import xjava.utilities.xMinMax;

/**
 *  Class: xDmpImages
 * 
 *  This program provides a conversion between various types of images.  The recognized input formats are: tif, jpg, bmp, gif, fpx, png, pnm, pgm, ppm, dmp.  
 *  It uses the xjava.file.xImageVolIO.writeIma and readIma functions.
 */
public class xDmpImages
{

	//=====  MAIN PROGRAM  =================================================================//

	public static void main(String [] argv)
	{

		//--------------------//
		//--- Get Arguments
		//--------------------//
		String input_file = "./";
		String output_type = "tif";
		int up_ofs_in = 1500;
		double up_fct_in = (float)Math.pow(2.0, 14.0);
		int up_ofs_out = 1500;
		double up_fct_out = (float)Math.pow(2.0, 14.0);
		boolean clip_neg = false, force = false, show = false, do_log = false;

		// With no arguments, -u is passed to the argument parser, which may print the usage text.
		if (argv.length == 0)
			argv = new String[]
			{
				"-u"
			};

		Object[] args = xArgs.getArgs(argv,
				"xjava.reko.xReko",
				"This program provides a conversion between various types of images.  The recognized input formats "
						+ "are: tif, jpg, bmp, gif, fpx, png, pnm, pgm, ppm, dmp.  The recognized output formats are: tif, jpg, bmp, png, pnm, pgm, ppm, dmp",
				  new xArgs().put("-i  <inputFile>", 's', "File image.  (Default: '" + input_file + "')")
				  			  .put("-t  <outputType>", 's', "Format for the output image ('tif', 'jpg', 'bmp', 'png', 'pnm', 'pgm', 'ppm', 'dmp')."
				  			  	                          + "  (Default: '" + output_type + "')")
				   			  .put("-uo  <inUpsclOff>", 'i', "Upscale offset for input image."
				   					  					  + "  (Default: " + up_ofs_in + ")")
					           .put("-uf  <inUpsclFkt>", 'd', "Upscale factor for input image."
					  					                    + "  (Default: " + up_fct_in + ")") 
					           .put("-vo  <outUpsclOff>", 'i', "Upscale offset for output image storage."
	  					                    				 + "  (Default: " + up_ofs_out + ")") 
	  				           .put("-vf  <outUpsclFkt>", 'd', "Upscale factor for output image storage."
	  				  					                     + "  (Default: " + up_fct_out + ")") 
							   .put("-z", 'b', "Set negative values in the new image to zero (might be used for .dmp input images since they are "
							  		             + "containing float values).  (Default: '"	+ clip_neg + "')")
							   .put("-f", 'b', "Force overwriting if a file with "
										         + " the same name is already existing.  (Default: '" + force + "')")
							   .put("-d", 'b', "Display image.  (Default: '" + show + "')")
							   .put("-l  <doLog>", 'b', "Log image minimum and maximum.  (Default: '" + do_log + "')")
		);

		// The parser returns results in the order the options were declared, so arg_i has to
		// follow that order exactly.
		int arg_i = 0;
		if (args[arg_i++] != null)
			input_file = ((String)args[arg_i - 1]).replace('\\', '/');
		if (args[arg_i++] != null)
			output_type = ((String)args[arg_i - 1]).toLowerCase();
		if (args[arg_i++] != null)
			up_ofs_in = ((Integer)args[arg_i - 1]).intValue(); 
		if (args[arg_i++] != null)
			up_fct_in = ((Double)args[arg_i - 1]).doubleValue(); 
		if (args[arg_i++] != null)
			up_ofs_out = ((Integer)args[arg_i - 1]).intValue(); 
		if (args[arg_i++] != null)
			up_fct_out = ((Double)args[arg_i - 1]).doubleValue(); 
		// The boolean options toggle their defaults: when present, the default is inverted.
		if (args[arg_i++] != null)
			clip_neg = !clip_neg;
		if (args[arg_i++] != null)
			force = !force;
		if (args[arg_i++] != null)
			show = !show;
		if (args[arg_i++] != null)
			do_log = !do_log;

		//--------------------//
		//--- Initialization
		//--------------------//

		String input_type = xImageVolIO.getImaType(input_file);
		// The leading dot lets getImaType treat the bare type name as a file name with an
		// extension.
		String output_ext = xImageVolIO.getImaType("." + output_type);
			
		//--- test on the existence of the image file
		if (!new File(input_file).exists()) {
			System.out.println("Error: file " + input_file + " does not exist.");
			return;
		}
		
		//--- nothing to do if input and output types are the same
		if (input_type.equals(output_ext)) 
			return;
		
		int[] size;
		int depth = 16;
		float[] image_in = null;
		int[] image_inI = null;
		
		if (input_type.equals("dmp")) {

			//--- read the .dmp file
			Object[] output = readImaF(input_file);
			size = (int[])output[1];
			image_in = (float[])output[0];
			
			//--- adapt values to Bitmap image range
			image_inI = new int[size[0] * size[1]];
			// This loop assumes the .dmp data holds size[0] * size[1] floats.
			for (int i = 0; i < size[0] * size[1]; i++) {
				// Maps a float pixel to the integer range with the output scaling: with the
				// defaults, 0.5 becomes round(0.5 * 16384 + 1500) = 9692.
				image_inI[i] = (int)Math.round((double)image_in[i] * up_fct_out + up_ofs_out);
				if (clip_neg && (image_inI[i] < 0))
					image_inI[i] = 0;
			}
		}
		else {
			//--- read the input image
			Object[] output = xImageVolIO.readImaI(input_file);
			int[] bits = (int[])output[2];
			// The input bit depth is kept only to choose 16-bit TIFF output later.
			depth = bits[0];
	 		size = (int[])output[1];
			image_inI = (int[])output[0];
			
			if (output_ext.equals("dmp")) {
		
				//--- adapt values to .dmp image range
				image_in = new float[size[0] * size[1]];
				for (int i = 0; i < size[0] * size[1]; i++) 
					image_in[i] = (float)(((double)image_inI[i] - up_ofs_in) / up_fct_in);
				
			}
			else if (up_fct_in != up_fct_out || up_ofs_in != up_ofs_out) {
				
				//--- adapt the upscale factor if necessary
				for (int i = 0; i < size[0] * size[1]; i++) {
					// Undoes the input scaling and applies the output one: a stored 17884 with
					// input offset 1500 and factor 16384 is 1.0, which becomes 8692 with output
					// offset 500 and factor 8192.
					image_inI[i] = (int)Math.round(((double)image_inI[i] - up_ofs_in) / up_fct_in * up_fct_out + up_ofs_out);
					if (clip_neg && (image_inI[i] < 0))
						image_inI[i] = 0;
				}
				
			}
						
		}

		//--------------------//
		//--- Write the output file
		//--------------------//

		String output_file = input_file.substring(0, input_file.lastIndexOf('.')) + xImageVolIO.getExtension(output_ext);
		
		//--- test on the existence of output file
		if (!force && new File(output_file).exists()) {
			System.out.println("Error: file '" + output_file + "' is already existing.");
			return;
		}
			
		// When .dmp is the output, image_inI stays as read (or is null for .dmp input), so the
		// display below shows the unconverted data.
		if (output_ext.equals("dmp")) {
				
			writeIma(output_file, image_in, size[0], size[1]);
			
			if (do_log) {
				// Reports the range of the float data actually written.
				float[] range = xMinMax.minmax(image_in);
				System.out.println("image output minimum: " + range[0] + ", maximum: " + range[1]);
		 	}

		}
		else {
			 
			// Input read from .dmp is always written through writeIma16, because its scaled values
			// can exceed the 8-bit range.
			if (input_type.equals("dmp") || (depth == 16 && output_ext.equals("tiff")))
				xImageVolIO.writeIma16(output_file, image_inI, size[0], size[1]);
			else 
				xImageVolIO.writeIma(output_file, image_inI, size[0], size[1]);
			
			if (do_log) {
				int[] range = xMinMax.minmax(image_inI);
				System.out.println("image output minimum: " + range[0] + ", maximum: " + range[1]);
		 	}
			
		}

		//---  display the resulting image
	   	if (show) 
	   		xDisplay.DispIma(size[0], size[1], image_inI, "image", true, 2);
		 	
	} //-----  End of 'main' program  -----//
	

	//=====  OTHER METHODS  =================================================================//
		
    //--------------------//
    //---  Read image size
    //--------------------//
    
    /**
     * Reads the image size of a .dmp image file in Transient Event Images format: image size = (x,y)
	 * Only the image size stored in the file header is read.
	 * 
     * @param filename         Name of file to read.
     * @return                 Array of objects containing:
     * 						     - size = size[0] = x-dimension, size[1] = y-dimension
     * 						     - embedded depth = depth[0]
     * 						   Returns null if error.
	 */   
 	public static Object[] readImaSiz(String filename) 
	{
 		Object[] out_obj;
 		
	try { 
		
		File file = new File(filename);		
		byte[] im_byte = new byte[(int)file.length()];
		FileInputStream is = new FileInputStream(filename);
		// A single read call is trusted to fill the array; nb_read is only used by readImaF and
		// readImaD.
		long nb_read = is.read(im_byte);
		is.close();

		//--- read image size
		int size_x = (int)byte2short(im_byte, 0);
		// Only the header is used, but the whole file is still loaded into memory.
		int size_y = (int)byte2short(im_byte, 2);

		out_obj = new Object[] 
		{
			new int[]
			{
				size_x,
				size_y
			},
			new int[]
			{	
				32
				, 1
			}
		};

	}
	catch (IOException ioe) { 
		System.out.println(ioe.toString()); 

		return null;
	}
	
	return out_obj;
	
} //--- End of 'readImaSiz'


//--------------------//
//---  Read Float Image
//--------------------//
    
    /**
     * Reads a .dmp image file of FLOATING numbers in Transient Event Images format: image size = (x,y)
	 * At first the image size is read and the image matrix is allocated. Then the image is read.
	 * 
     * @param filename         Name of file to read.
     * @return                 Array of objects containing:
     * 						     - image = float array containing image
     * 						     - size = size[0] = x-dimension, size[1] = y-dimension
     * 						     - embedded depth = depth[0]
     * 						   Returns null if error.
	 */   
 	public static Object[] readImaF(String filename) 
	{
 		Object[] out_obj;
	
 		try { 
	
		File file = new File(filename);
		byte[] im_byte = new byte[(int)file.length()];
		FileInputStream is = new FileInputStream(filename);
		long nb_read = is.read(im_byte);
		is.close();

		//--- read image size
		int size_x = (int)byte2short(im_byte, 0);
		int size_y = (int)byte2short(im_byte, 2);

		//--- check if the file is complete
		if (nb_read < 4L * size_x * size_y + 6) {
			int size_y_new = (int)((nb_read - 6) / (4 * Math.max(size_x, 1)));
			System.out.println("******** Warning: wrong image dimensions ("
				+ size_x + ", " + size_y
				+ ") for .DMP image " + filename
				+ ": some parts of data are missing!  "
				+ "Number of rows have been adjusted from "
				+ size_y + " to " + size_y_new + " ********");

			size_y = size_y_new;
		}

		//--- read image
		float[] image = new float[size_x * size_y];
		// Pixels start after a 6-byte header, the x and y sizes as shorts at bytes 0 and 2; bytes
		// 4 and 5 are skipped. Each pixel takes 4 bytes, row by row.
		int im_num = 6;
		for (int i = 0; i < size_y; i++) {
			for (int j = 0; j < size_x; j++) {
				image[j + i * size_x] = byte2float(im_byte, im_num);
				im_num += 4;
			}
		}

		out_obj = new Object[] 
		{
			image,
			new int[]
			{
				size_x,
				size_y
			},
			new int[]
			{	
				32, 1
			}
		};

	}
	catch (IOException ioe) { 
		System.out.println(ioe.toString()); 

		return null;
	}
	 
	return out_obj;
	
} //--- End of 'readImaF'


//--------------------//
//---  Read Double Image
//--------------------//
    
    /**
     * Reads a .dmp image file of DOUBLE numbers in Transient Event Images format: image size = (x,y)
	 * At first the image size is read and the image matrix is allocated. Then the image is read.
	 * 
     * @param filename         Name of file to read.
     * @return                 Array of objects containing:
     * 						     - image = double array containing image
     * 						     - size = size[0] = x-dimension, size[1] = y-dimension
     * 						     - embedded depth = depth[0]
     * 						   Returns null if error.
	 */   
 	public static Object[] readImaD(String filename) 
	{
 		Object[] out_obj;
 		
	try { 
		
		File file = new File(filename);		
		byte[] im_byte = new byte[(int)file.length()];
		FileInputStream is = new FileInputStream(filename);
		long nb_read = is.read(im_byte);
		is.close();

		//--- read image size
		int size_x = (int)byte2short(im_byte, 0);
		int size_y = (int)byte2short(im_byte, 2);

		//--- check if the file is complete
		if (nb_read < 4 * size_x * size_y) {
			int size_y_new = (int)(nb_read / (4 * size_x));
			if (nb_read != 4 * size_x * size_y_new + 6)
				throw new IllegalArgumentException("Wrong image dimensions ("
				+ size_x + ", " + size_y
				+ ") for .DMP image " + filename
				+ ": some parts of data are missing!");
			
			else {
				System.out.println("******** Warning: wrong image dimensions ("
					+ size_x + ", " + size_y
					+ ") for .DMP image " + filename
					+ ": some parts of data are missing!  "
					+ "Number of rows have been adjusted from "
					+ size_y + " to " + size_y_new + " ********");

				size_y = size_y_new;
			}

		}

		//--- read image
		double[] image = new double[size_x * size_y];
		int im_num = 6;
		for (int i = 0; i < size_y; i++) {
			for (int j = 0; j < size_x; j++) {
				// Values are stored on disk as 4-byte floats even here, so the doubles only hold
				// float precision; the depth of 64 describes the array, not the file.
				image[j + i * size_x] = byte2float(im_byte, im_num);
				im_num += 4;
			}
		}

		out_obj = new Object[] 
		{
			image,
			new int[]
			{
				size_x,
				size_y
			},
			new int[]
			{	
				64, 1
			}
		};

	}
	catch (IOException ioe) { 
		System.out.println(ioe.toString()); 

		return null;
	}
	 
	return out_obj;
	
} //--- End of 'readImaD'
 	
	
	//--------------------//
    //---  Write Short Image
    //--------------------//
    
    /**
     * Writes a Transient Event Images file from SHORT numbers (stored as floats): image size = (x,y)
	 * 
     * @param filename         Name of file to write.
     * @param img              Image to write.
     * @param size_x           Image x dimension.  
     * @param size_y           Image y dimension.  
	 */
	public static void writeIma(String filename, 
                               short[] img, 
                               int size_x, int size_y) 
	{ 
	try { 

                //--- build the file content
		byte[] im_byte = new byte[4 * size_x * size_y + 6];
                short2byte((short)size_x, im_byte, 0);
                short2byte((short)size_y, im_byte, 2);

		int im_num = 6;
		for (int i = 0; i < size_y; i++) {
                	for (int j = 0; j < size_x; j++) {
				// Short values become floats exactly, so the .dmp file holds them without loss.
				float2byte((float)img[j + i * size_x], im_byte, im_num);
                        	im_num += 4;
			}
		}

                FileOutputStream os = new FileOutputStream(filename);
                os.write(im_byte);
                os.close();

	}
	catch (IOException ioe) { 
		System.out.println(ioe.toString()); 
	}

	} //--- End of 'writeIma'
	
	
	//--------------------//
    //---  Write Integer Image
    //--------------------//
    
    /**
     * Writes a Transient Event Images file from INTEGER numbers (stored as floats): image size = (x,y)
	 * 
     * @param filename         Name of file to write.
     * @param img              Image to write.
     * @param size_x           Image x dimension.  
     * @param size_y           Image y dimension.  
	 */
	public static void writeIma(String filename, 
                               int[] img, 
                               int size_x, int size_y) 
	{ 
	try { 

                //--- build the file content
		byte[] im_byte = new byte[4 * size_x * size_y + 6];
                short2byte((short)size_x, im_byte, 0);
                short2byte((short)size_y, im_byte, 2);

		int im_num = 6;
		for (int i = 0; i < size_y; i++) {
                	for (int j = 0; j < size_x; j++) {
				// Ints with a magnitude above 2^24 lose low bits when cast to float.
				float2byte((float)img[j + i * size_x], im_byte, im_num);
                        	im_num += 4;
			}
		}

                FileOutputStream os = new FileOutputStream(filename);
                os.write(im_byte);
                os.close();

	}
	catch (IOException ioe) { 
		System.out.println(ioe.toString()); 
	}

	} //--- End of 'writeIma'
	
	
	//--------------------//
    //---  Write Float Image
    //--------------------//
    
    /**
     * Writes a Transient Event Images file of FLOATING numbers: image size = (x,y)
	 * 
     * @param filename         Name of file to write.
     * @param img              Image to write.
     * @param size_x           Image x dimension.  
     * @param size_y           Image y dimension.  
	 */
	public static void writeIma(String filename, 
                               float[] img, 
                               int size_x, int size_y) 
	{ 
	try { 

                //--- build the file content
		byte[] im_byte = new byte[4 * size_x * size_y + 6];
                short2byte((short)size_x, im_byte, 0);
                short2byte((short)size_y, im_byte, 2);

		int im_num = 6;
		for (int i = 0; i < size_y; i++) {
                	for (int j = 0; j < size_x; j++) {
				float2byte(img[j + i * size_x], im_byte, im_num);
                        	im_num += 4;
			}
		}

                FileOutputStream os = new FileOutputStream(filename);
                os.write(im_byte);
                os.close();

	}
	catch (IOException ioe) { 
		System.out.println(ioe.toString()); 
	}

	} //--- End of 'writeIma'
	
	
	//--------------------//
    //---  Write Double Image
    //--------------------//
    
    /**
     * Writes a Transient Event Images file from DOUBLE numbers (stored as floats): image size = (x,y)
	 * 
     * @param filename         Name of file to write.
     * @param img              Image to write.
     * @param size_x           Image x dimension.  
     * @param size_y           Image y dimension.  
	 */
	public static void writeIma(String filename, 
                               double[] img, 
                               int size_x, int size_y) 
	{ 
	try { 

                //--- build the file content
		byte[] im_byte = new byte[4 * size_x * size_y + 6];
                short2byte((short)size_x, im_byte, 0);
                short2byte((short)size_y, im_byte, 2);

		int im_num = 6;
		for (int i = 0; i < size_y; i++) {
                	for (int j = 0; j < size_x; j++) {
				// Doubles are narrowed to float, so precision beyond float is lost on disk.
				float2byte((float)img[j + i * size_x], im_byte, im_num);
                        	im_num += 4;
			}
		}

                FileOutputStream os = new FileOutputStream(filename);
                os.write(im_byte);
                os.close();

	}
	catch (IOException ioe) { 
		System.out.println(ioe.toString()); 
	}

	} //--- End of 'writeIma'

 	/**
 	 * Converters between Bytes and Main data types (Short, Int and Float).
 	 * The Least Significant byte is first.  
 	 */
 	
    //----- Short
    
    public static short byte2short(byte[] buf, int offset) 
    {
		// Builds an unsigned little-endian 16-bit value, byte 0 low and byte 1 high, and then
		// casts it to short. Sizes of 32768 or more therefore come back negative.
		return (short)((buf[offset + 0] & 0x7F) + (buf[offset + 0] < 0 ? 128 : 0)
					   + ((buf[offset + 1] & 0x7F) + (buf[offset + 1] < 0 ? 128 : 0) << 8));
    } 
    
    public static void short2byte(short d, byte[] buf, int offset) 
    {
		buf[offset + 0] = (byte)(d & 0x00FF);
		buf[offset + 1] = (byte)((d & 0xFF00) >> 8);
    }  
    
    
    //----- Integer
    
    public static int byte2int(byte[] buf, int offset) 
    {
    	// Little-endian 32-bit read: each byte is taken as 0..255 and shifted by 0, 8, 16 or 24
    	// bits, and the long sum is cut back to int.
    	return (int)(((long)(buf[offset + 0] & 0x7F) + (long)(buf[offset + 0] < 0 ? 128 : 0)
					  			 						   + ((long)(buf[offset + 1] & 0x7F) + (long)(buf[offset + 1] < 0 ? 128 : 0) << 8)
					  			 						   + ((long)(buf[offset + 2] & 0x7F) + (long)(buf[offset + 2] < 0 ? 128 : 0) << 16)
					  			 						   + ((long)(buf[offset + 3] & 0x7F) + (long)(buf[offset + 3] < 0 ? 128 : 0) << 24)));
	}

    /**
     * Writes d in 4 bytes, least significant first, the reverse of byte2int.
     */
    public static void int2byte(int d, byte[] buf, int offset) 
    {
		buf[offset + 0] = (byte)(d & 0x000000FF);
		buf[offset + 1] = (byte)((d & 0x0000FF00) >> 8);
		buf[offset + 2] = (byte)((d & 0x00FF0000) >> 16);
		// The long mask keeps the top byte intact through the shift, so the sign of d cannot
		// spread into it.
		buf[offset + 3] = (byte)((d & 0xFF000000L) >> 24);
    } 
    
    //----- Float
    
    public static float byte2float(byte[] buf, int offset) 
    {
		// Reinterprets the 4 bytes as IEEE 754 bits, so any NaN pattern is kept as it is.
		int f = byte2int(buf, offset);
		return Float.intBitsToFloat(f);
    } 
    
    /**
     * Stores the raw IEEE 754 bits of f in little-endian order and returns those bits.
     */
    public static int float2byte(float f, byte[] buf, int offset) 
    {
        int i = Float.floatToRawIntBits(f);
        int2byte(i, buf, offset);
        return i;
    }
	

} //-----  End of 'xDmpImages' class  -----//

//=================================================================================================//
