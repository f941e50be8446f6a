/*
 * Reads and writes single-plane images through the ImageJ library. readIma lets ImageJ parse the
 * file header, then decodes the raw pixel block again from a separate stream and returns the pixel
 * array together with its FileInfo. The writeIma overloads go the other way: they build a FileInfo
 * from a bare pixel array, its size and an optional info text, and save it as a TIFF. The element
 * type of the array picks the TIFF pixel type. main reads one test image, shows it and writes it
 * back under a name prefixed with x.
 */
package xjava.file;

import ij.ImagePlus;
import ij.io.FileInfo;
import ij.io.ImageReader;
import ij.io.Opener;
import ij.io.TiffEncoder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import xjava.display.xDisplay;

/**************************************************************************************/
public class xFitsTif32 {

    /*******************************************************************************************/
    /**
     * for test only; the first argument selects the test image (0..5, default 1)
     */
    public static void main( String[] rgbNames ) {
        FileInfo fi = null;
        Object[] tmp = null;
        
        // The test image index is 1 unless the first argument gives another number; an index
        // outside 0..5 leaves fnState null.
        int type = 1;
        String fnState = null;
        if( rgbNames.length > 0 ) type = Integer.parseInt( rgbNames[0] );
        if( type == 0 ){
            fnState = "E:/Data/Anna/Bilder/fits/plastic1_0001.fits";
        }
        else if( type == 1 ){
            fnState = "E:/Data/Anna/Bilder/fits/plastic1_0001.float.tif";
        }
        else if( type == 2 ){
            fnState = "E:/Data/Anna/Bilder/fits/xplastic1_0001.float.tif";
        }
        else if( type == 3 ){
            fnState = "E:/Data/Anna/Bilder/TIF/Sika2a_SLS_pro0000.16bit.tif";
        }
        else if( type == 4 ){
            fnState = "E:/Data/Anna/Bilder/TIF/SIK2A0300.rec.8bit.tif";
        }
        else if( type == 5 ){
            fnState = "E:/Data/Images/Lukas/Serie2/x/Spinaliom/0masks/PhaseImage.tif";
        }
        System.out.println("File name: "+fnState);
        
        tmp = readIma( fnState );
        // readIma returns {pixel array, FileInfo}, so element 1 carries the header values printed
        // below.
        fi = (FileInfo)tmp[1];
        System.out.println( "width: "+fi.width+", height: "+fi.height+", type: "+fi.fileType+
                ", intel byte order: "+fi.intelByteOrder+", info: "+ fi.info+
                ", fileName: "+fi.fileName+", directory: "+fi.directory );
        Object pixObj = tmp[0];
        // Class names of primitive arrays are "[" followed by a type letter: float[] gives "[F",
        // short[] gives "[S" and byte[] gives "[B". charAt(1) therefore selects the matching
        // display call.
        String pixObjType = pixObj.getClass().getName();
        System.out.println("type: "+pixObjType);
        if( pixObjType.charAt(1) == 'F' ){
            xDisplay.DispIma( fi.width, fi.height, (float[])pixObj, "image", true, 2 );
        }
        else if( pixObjType.charAt(1) == 'S' ){
            xDisplay.DispImaU( fi.width, fi.height, (short[])pixObj, "image", true, 2 );
        }
        else if( pixObjType.charAt(1) == 'B' ){
            xDisplay.DispImaU( fi.width, fi.height, (byte[])pixObj, "image", true, 2 );
        }
        
        // The output goes next to the input with an x before the file name, e.g.
        // .../fits/plastic1_0001.float.tif becomes .../fits/xplastic1_0001.float.tif, which is the
        // path that test index 2 reads back.
        writeIma( fnState.substring(0,fnState.lastIndexOf('/')) +
                "/x" + fnState.substring(fnState.lastIndexOf('/')+1),
                (float[])pixObj,
                fi.width,
                fi.height,
                "dies ist eine Info" );
    }
    
    /*******************************************************************************************/
    public static Object[] readIma( final String fileName ){
        Opener opener = new Opener();
        // ImageJ opens the whole image here only to obtain the FileInfo of the original file:
        // width, height, pixel type, byte order and data offset.
        ImagePlus imp = opener.openImage( fileName );
        FileInfo fi = imp.getOriginalFileInfo();
        
        // ImageReader decodes the pixel block that this FileInfo describes from a fresh stream on
        // the same file, so the pixels come from the file bytes and not from the ImagePlus.
        ImageReader imageReader = new ImageReader(fi);
        File ft = new File(fileName);
        FileInputStream fi_ = null;
        try {
            fi_ = new FileInputStream( ft );
        } catch( Exception e ){;}

        // The array type follows fi.fileType, e.g. float[] for 32-bit float data, short[] for
        // 16-bit and byte[] for 8-bit.
        Object pixObj = imageReader.readPixels( fi_ );
        
        // Index 0 holds the pixels and index 1 the FileInfo; callers cast both.
        return new Object[]{pixObj,fi};
    }
    
    /*******************************************************************************************/
    public static void writeIma( String fileN, final byte byteP[], final int width, final int height ){
        // This is the same as the five-argument form, but the TIFF gets no info text.
        writeIma( fileN, byteP, width, height, null );
    }
    
    /*******************************************************************************************/
    public static void writeIma( String fileN, final byte byteP[], final int width, final int height, final String info ){
        // A fresh FileInfo describes one 8-bit gray image, in which 0 is black because whiteIsZero
        // is false.
        FileInfo fi = new FileInfo();
        fi.fileType = FileInfo.GRAY8;
        fi.whiteIsZero = false;
        fi.width = width;
        fi.height = height;
        fi.nImages = 1;
        fi.info = info;
        // The array is handed over as it is; its length should equal width*height, e.g. 512*512 =
        // 262144 bytes.
        fi.pixels = byteP;
        
        try {
            // TiffEncoder writes header and pixel data in one pass into a buffered stream, and
            // only close pushes the last buffered bytes to the file.
            TiffEncoder encoder = new TiffEncoder( fi );
            DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream(fileN) ) );
            encoder.write( out );
            out.close();
        } catch( IOException e ){
            // Errors are printed and not passed on, so the method returns normally either way.
            System.out.println( e );
        }
    }
    
    /*******************************************************************************************/
    public static void writeIma( String fileN, final short shortP[], final int width, final int height ){
        writeIma( fileN, shortP, width, height, null );
    }
    
    /*******************************************************************************************/
    public static void writeIma( String fileN, final short shortP[], final int width, final int height, final String info ){
        FileInfo fi = new FileInfo();
        // The shorts are declared as signed 16-bit gray values.
        fi.fileType = FileInfo.GRAY16_SIGNED;
        fi.whiteIsZero = false;
        fi.width = width;
        fi.height = height;
        fi.nImages = 1;
        fi.info = info;
        fi.pixels = shortP;
        
        try {
            TiffEncoder encoder = new TiffEncoder( fi );
            DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream(fileN) ) );
            encoder.write( out );
            out.close();
        } catch( IOException e ){
            System.out.println( e );
        }
    }
    
    /*******************************************************************************************/
    public static void writeIma( String fileN, final int intP[], final int width, final int height ){
        writeIma( fileN, intP, width, height, null );
    }
    
    /*******************************************************************************************/
    public static void writeIma( String fileN, final int intP[], final int width, final int height, final String info ){
        FileInfo fi = new FileInfo();
        // Each int is one packed RGB pixel, so the TIFF gets three color channels.
        fi.fileType = FileInfo.RGB;
        fi.whiteIsZero = false;
        fi.width = width;
        fi.height = height;
        fi.nImages = 1;
        fi.info = info;
        fi.pixels = intP;
        
        try {
            TiffEncoder encoder = new TiffEncoder( fi );
            DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream(fileN) ) );
            encoder.write( out );
            out.close();
        } catch( IOException e ){
            System.out.println( e );
        }
    }
    
    /*******************************************************************************************/
    public static void writeIma( String fileN, final float floatP[], final int width, final int height ){
        writeIma( fileN, floatP, width, height, null );
    }
    
    /*******************************************************************************************/
    public static void writeIma( String fileN, final float floatP[], final int width, final int height, final String info ){
        FileInfo fi = new FileInfo();
        // This declares 32-bit float gray, the pixel type readIma returns for the float test
        // images, so main can write them back unchanged.
        fi.fileType = FileInfo.GRAY32_FLOAT;
        fi.whiteIsZero = false;
        fi.width = width;
        fi.height = height;
        fi.nImages = 1;
        fi.info = info;
        fi.pixels = floatP;
        
        try {
            TiffEncoder encoder = new TiffEncoder( fi );
            DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream(fileN) ) );
            encoder.write( out );
            out.close();
        } catch( IOException e ){
            System.out.println( e );
        }
    }
    /*******************************************************************************************/
}
