/*
 * Shows a 2D image or a 3D volume in a window and prints the original value of any clicked pixel.
 * main reads a file or a directory through xImageVolIO and passes the data to a constructor; a
 * volume is first laid out by xVolImag as a 512 by 512 mosaic of bordered slices. Both
 * constructors end in disp, which turns the data into int pixels, optionally stretches grey values
 * to 0..255, then builds the image and installs the listeners. The source dimensions and array
 * stay in fields so the mouse listener can map a click back to its voxel, while mx and my hold the
 * size of the shown picture.
 */
package xjava.display;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;

import javax.swing.JFrame;

import xjava.file.xImageVolIO;
import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrByte;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xBigArrShort;
import xjava.volimag.xVolImag;

public class xDisp  extends JFrame {

	private static final boolean DEBUG = false;
    /**
     * Size of the source data in voxels; omz is 1 for a plain image. With ovol they let a click be
     * turned back into an index of the original array.
     */
    int omx;
	int omy;
	int omz;
	/**
	 * The data handed to a constructor, read again on each click so the printed value is the raw
	 * one, not the scaled grey level.
	 */
	Object ovol;
	/**
	 * Packed pixels of the shown picture, one int per pixel in row order: an index into the grey
	 * map when numbands is 1, otherwise an RGB value.
	 */
	private int[] ima;
	Image xima;
	/**
	 * The resize listener rebuilds xima from this source rather than from ima.
	 */
	MemoryImageSource mis;
	/**
	 * When true, a resize is corrected so the drawing keeps the picture's width to height ratio.
	 */
	boolean keepRel=true;
	/**
	 * Last window position, updated by the move listener and reused whenever the code sets the
	 * bounds, so resizing does not move the window.
	 */
	int posX=10;
	int posY=10;
	/**
	 * Size of the shown picture: the image size, or the 512 by 512 mosaic for a volume.
	 */
	int mx;
	int my;
	int numbands;
	/**
	 * Size of the area the picture is drawn in; the old values let the resize listener skip
	 * rescaling when the size did not change.
	 */
	int dispWid,dispHei,oldDispWid,oldDispHei;
	
	/**
	 * Border in pixels around each slice of the mosaic; stays 0 for a plain image.
	 */
	int brd;
	
 /**
  * Takes a path from the first argument; a directory is read as a volume with readVolX, any other
  * existing file as one image with readImaX, and both are shown with min..max stretching (norm 2).
  * A path that does not exist shows nothing.
  */
 public static void main (String[] args) {
	Object vol=null;
	String fn="E:/Data/Demo/Bilder/JPG/200px-Bikesgray.jpg";
	if (args.length>0) {
		fn=args[0];
	}
	// Dropping a trailing separator keeps the name taken after the last separator below from being
	// empty.
	if (fn.endsWith("\\") || fn.endsWith("/")) {
		fn=fn.substring(0,fn.length()-1);
	}
	if (fn!=null && new File(fn).exists()) {
		if (new File(fn).isDirectory()) {
			// read volume
			Object[] out=xjava.file.xImageVolIO.readVolX(fn);
			// readVolX returns the data, then {mx,my,mz}, then {numbits,numbands}.
			vol=out[0];
			int mx=((int[])out[1])[0];
			int my=((int[])out[1])[1];
			int mz=((int[])out[1])[2];
			int numbits=((int[])out[2])[0];
			int numbands=((int[])out[2])[1];
			System.out.println("mx: "+mx+", my: "+my+", mz: "+mz);
			System.out.println("numbands: "+numbands+", numbits: "+numbits);
			// display
			String name=fn.substring(fn.replace('\\','/').lastIndexOf('/')+1);
			new xjava.display.xDisp(mx,my,mz,vol,numbands,2,name);
		} else {
			// read image
			Object[] out=xjava.file.xImageVolIO.readImaX(fn);
			vol=out[0];
			int mx=((int[])out[1])[0];
			int my=((int[])out[1])[1];
			int numbits=((int[])out[2])[0];
			int numbands=((int[])out[2])[1];
			System.out.println("mx: "+mx+", my: "+my);
			System.out.println("numbands: "+numbands+", numbits: "+numbits);
			// display
			String name=fn.substring(fn.replace('\\','/').lastIndexOf('/')+1);
			new xjava.display.xDisp(mx,my,vol,numbands,2,name);
		}
	}
	
}

	/**
	 * Shows a single image of mx by my pixels; source and shown sizes are equal, so clicks map
	 * directly to pixels.
	 */
	public xDisp(int mx, 
				 int my, 
			     Object vol,
				 int numbands,
				 int norm,
				 String title) {
		super(title);
		omx=mx;
		omy=my;
		omz=1;
		ovol=vol;
		disp(mx,my,vol,numbands,norm,title);
	}

	/**
	 * Shows a volume as a mosaic: make2Dfrom3Dbord lays the mz slices out with a border of 2 into
	 * one 512 by 512 picture, which is then shown like a plain image.
	 */
	public xDisp(int mx, 
				 int my, 
				 int mz,
				 Object vol,
				 int numbands,
				 int norm,
				 String title) {
		super(title);
		omx=mx;
		omy=my;
		omz=mz;
		ovol=vol;

		// brd must equal the border passed below, since the mouse listener rebuilds the same
		// layout with it to find the slice of a click.
		brd=2;
		 
		int border=2;
		int width=512;
		int height=512;
		Object slice=null;
		if (vol instanceof boolean[])
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (boolean[])vol,border,mx,my,mz,width,height);
		else if (vol instanceof byte[])
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (byte[])vol,border,mx,my,mz,width,height);
		else if (vol instanceof short[])
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (short[])vol,border,mx,my,mz,width,height);
		else if (vol instanceof int[])
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (int[])vol,border,mx,my,mz,width,height);
		else if (vol instanceof long[])
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (long[])vol,border,mx,my,mz,width,height);
		else if (vol instanceof float[])
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (float[])vol,border,mx,my,mz,width,height);
		else if (vol instanceof double[])
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (double[])vol,border,mx,my,mz,width,height);
		else if (vol instanceof xjava.utilities.xBigArrBoolean)
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (xjava.utilities.xBigArrBoolean)vol,
			                    border,mx,my,mz,width,height);
		else if (vol instanceof xjava.utilities.xBigArrByte)
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (xjava.utilities.xBigArrByte)vol,
			                    border,mx,my,mz,width,height);
		else if (vol instanceof xjava.utilities.xBigArrShort)
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (xjava.utilities.xBigArrShort)vol,
			                    border,mx,my,mz,width,height);
		else if (vol instanceof xjava.utilities.xBigArrInt)
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (xjava.utilities.xBigArrInt)vol,
			                    border,mx,my,mz,width,height);
		else if (vol instanceof xjava.utilities.xBigArrLong)
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (xjava.utilities.xBigArrLong)vol,
			                    border,mx,my,mz,width,height);
		else if (vol instanceof xjava.utilities.xBigArrFloat)
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (xjava.utilities.xBigArrFloat)vol,
			                    border,mx,my,mz,width,height);
		else if (vol instanceof xjava.utilities.xBigArrDouble)
			slice = xjava.volimag.xVolImag.make2Dfrom3Dbord(
			                    (xjava.utilities.xBigArrDouble)vol,
			                    border,mx,my,mz,width,height);
		disp(width,height,slice,numbands,norm,title);
	}

	/**
	 * Converts vol to ima, the int pixels the image is built from. For one band with norm above 0,
	 * values go through a float copy and are scaled to 0..255 below; otherwise they are copied as
	 * they are, with bytes read as unsigned and floating values rounded.
	 */
	public void disp(int mx, int my, Object vol, int numbands, int norm, String title) {
		this.mx=mx;
		this.my=my;
		float[] niba=null;
		if (vol instanceof boolean[]) {
			ima=new int[mx*my];
			if (numbands==1 && norm>0) {
				niba=new float[mx*my];
				for (int ii=0;ii<mx*my;ii++) 
					niba[ii]=((boolean[])vol)[ii] ? 255 : 0;
			} else {
				for (int ii=0;ii<mx*my;ii++)
					ima[ii]=((boolean[])vol)[ii] ? 255 : 0;
			}
		} else if (vol instanceof byte[]) {
			ima=new int[mx*my];
			if (numbands==1 && norm>0) {
				niba=new float[mx*my];
				for (int ii=0;ii<niba.length;ii++)
					niba[ii]=(float)((byte[])vol)[ii];
				ima=new int[niba.length];
			} else {
				for (int ii=0;ii<mx*my;ii++) 
					ima[ii]=((byte[])vol)[ii]&0xFF;
			}
		} else if (vol instanceof short[]) {
			ima=new int[mx*my];
			if (numbands==1 && norm>0) {
				niba=new float[mx*my];
				for (int ii=0;ii<niba.length;ii++)
					niba[ii]=(float)((short[])vol)[ii];
				ima=new int[niba.length];
			} else {
				for (int ii=0;ii<mx*my;ii++) 
					ima[ii]=((short[])vol)[ii];
			}
		} else if (vol instanceof int[]) {
			// Without normalisation ima is the caller's array itself, so the alpha bits set for
			// colour images in disp(String) are written into vol.
			ima=(int[])vol;
			if (numbands==1 && norm>0) {
				niba=new float[mx*my];
				for (int ii=0;ii<niba.length;ii++)
					niba[ii]=(float)((int[])vol)[ii];
				ima=new int[niba.length];
			}
		} else if (vol instanceof long[]) {
			ima=new int[mx*my];
			if (numbands==1 && norm>0) {
				niba=new float[mx*my];
				for (int ii=0;ii<niba.length;ii++)
					niba[ii]=(float)((long[])vol)[ii];
			} else {
				for (int ii=0;ii<mx*my;ii++)
					ima[ii]=(int)((long[])vol)[ii];
			}
		} else if (vol instanceof float[]) {
			ima=new int[mx*my];
			if (numbands==1 && norm>0)
				niba=(float[])vol;
			else
				for (int ii=0;ii<mx*my;ii++)
					ima[ii]=Math.round(((float[])vol)[ii]);
		} else if (vol instanceof double[]) {
			ima=new int[mx*my];
			if (numbands==1 && norm>0) {
				niba=new float[mx*my];
				for (int ii=0;ii<mx*my;ii++)
					niba[ii]=(float)((double[])vol)[ii];
			} else {
				for (int ii=0;ii<mx*my;ii++)
					ima[ii]=(int)Math.round(((double[])vol)[ii]);
			}
		}
		this.numbands=numbands;
		// normalize grey values: 1 = scale by max, 2 = stretch min..max
		if (numbands==1 && norm>0) {
			// min and max are taken over all of niba before any value is scaled.
			double min=Double.MAX_VALUE;
			double max=-Double.MAX_VALUE;
			for (int ii=0;ii<niba.length;ii++) {
				if (niba[ii]<min) min=niba[ii];
				if (niba[ii]>max) max=niba[ii];
			}
			if (norm==1) {
				// norm 1 keeps 0 at black and maps max to 255; with max 200, a value of 50 gives
				// 63.75, rounded to 64.
				for (int ii=0;ii<niba.length;ii++)
					ima[ii]=(int)Math.round(255.0*(double)niba[ii]/max);
			} else if (norm==2) {
				// Example with min 10 and max 110: a value of 60 gives 255*50/100 = 127.5, rounded
				// to 128. If all values are equal, 0/0 is NaN, which Math.round turns into 0, so
				// the picture is black.
				for (int ii=0;ii<niba.length;ii++)
					ima[ii]=(int)Math.round(
				        255.0*(niba[ii]-min)/(max-min));
			}
		}

		disp(title);
		
	}

	/**
	 * Wraps ima in a MemoryImageSource, creates the image and installs the listeners; ima, mx, my
	 * and numbands must be set first. Each call adds another set of listeners.
	 */
	public void disp(String title) {
			// get image
		if (numbands==1) {
			// A 256-entry map where index i is grey level i, so a pixel value of 0..255 picks that
			// grey.
			byte[] r=new byte[256];
			byte[] g=new byte[256];
			byte[] b=new byte[256];
			for (int ii=0;ii<256;ii++) {
				r[ii]=(byte)ii;
				g[ii]=(byte)ii;
				b[ii]=(byte)ii;
			}
			// use this color model for greytones
			IndexColorModel colorModel=
				new IndexColorModel(16,r.length,r,g,b);
			// use this memory source
		    mis=new MemoryImageSource(mx,my,colorModel,ima,0,mx);
		} else {
			// The default RGB model of MemoryImageSource reads the top byte as alpha; setting it
			// makes every pixel opaque.
			for (int ii=0;ii<mx*my;ii++) ima[ii]|=0xFF000000;
			// use this memory source
		    mis=new MemoryImageSource(mx,my,ima,0,mx);
		}
	    // create image obj
		Toolkit xtk=Toolkit.getDefaultToolkit();
		xima=xtk.createImage(mis);
		
			// get width and height of image
		mx=xima.getWidth(this);
		my=xima.getHeight(this);
		// add listener to move window
		this.addComponentListener(new ComponentAdapter() {
				public void componentMoved(ComponentEvent e) {
					posX=getX();
					posY=getY();
				}
		});
			// add listener to resize window
		this.addComponentListener(new ComponentAdapter() {
		 		public void componentResized(ComponentEvent e) {	
					// The drawing area is the frame size less its insets.
					dispWid=getWidth()-getInsets().left-getInsets().right;
					dispHei=getHeight()-getInsets().top-getInsets().bottom;

					if (keepRel) {
						// The smaller scale factor fits the picture. Example: 200 by 100 in a 400
						// by 300 area gives 2 and 3, so the height becomes 200 and the frame is
						// set to 400 by 200 inside. That setBounds fires this listener again, and
						// then the sizes match and nothing more is reset.
						double ratW=(double)dispWid/(double)mx;
						double ratH=(double)dispHei/(double)my;
						if (ratW<ratH)
							dispHei=(int)Math.round(ratW*my);
						else
							dispWid=(int)Math.round(ratH*mx);
						if (dispWid!=(getWidth()-getInsets().left-
						              				 getInsets().right) ||
							dispHei!=(getHeight()-getInsets().top-
						              				  getInsets().bottom))
							setBounds(posX,posY,dispWid+
									  getInsets().left+getInsets().right,
							          dispHei+getInsets().top+
									  getInsets().bottom);
					}

					// The image is rebuilt only when the size changed; at the picture's own size
					// it is used unscaled, otherwise getScaledInstance makes a dispWid by dispHei
					// copy.
					if (dispWid!=oldDispWid || dispHei!=oldDispHei) {
						oldDispWid=dispWid; oldDispHei=dispHei;
						if (dispWid==mx && dispHei==my)
							xima=
								(Toolkit.getDefaultToolkit()).createImage(mis);
						else
							xima=
								(Toolkit.getDefaultToolkit()).createImage(mis).
								getScaledInstance(dispWid,dispHei,0);
					}

					repaint();
		        }
            });
			// add listener to mark pixel
        this.addMouseListener(new MouseAdapter() {
            	public void mousePressed(MouseEvent e) {
					// Map a click from window coordinates to image pixels. Example: with a width
					// of 400 showing 200 pixels, a click 101 pixels in from the left inset gives
					// 50.5, which rounds down to 50.
					int xx=(int)Math.floor(
							(e.getX()-getInsets().left)/
							((double)dispWid/(double)mx));
					int yy=(int)Math.floor(
							(e.getY()-getInsets().top)/
							((double)dispHei/(double)my));
					int zz=0;
					// In a volume mosaic, getXYZ turns the mosaic position into a position in a
					// tile with its border, which is taken off. It returns null outside any
					// slice, and then the click is ignored.
					if (omz>1) {
						xVolImag vv=new xVolImag(omx,omy,omz,mx,my,brd);
						int[] xyz=vv.getXYZ(xx,yy);
						if (xyz==null) return;
						xx=xyz[0]-brd;
						yy=xyz[1]-brd;
						zz=xyz[2];
					}
					if (xx<0 || xx>=omx ||
						yy<0 || yy>=omy ||
						zz<0 || zz>=omz) return;
					// get value
					String val="";
					int idx=xx+yy*omx+zz*omx*omy;
					// The big-array types hold volumes past 2^31 voxels, so they are read at a long index.
					long lidx=xx+(long)yy*omx+(long)zz*omx*omy;
					// One band prints the raw value of the original data at the clicked voxel, not
					// its scaled grey.
					if (numbands==1) {
						if (ovol instanceof boolean[])
							val+=((boolean[])ovol)[idx];
						else if (ovol instanceof byte[])
							val+=((byte[])ovol)[idx];
						else if (ovol instanceof short[])
							val+=((short[])ovol)[idx];
						else if (ovol instanceof int[])
							val+=((int[])ovol)[idx];
						else if (ovol instanceof float[])
							val+=((float[])ovol)[idx];
						else if (ovol instanceof double[])
							val+=((double[])ovol)[idx];
						else if (ovol instanceof long[])
							val+=((long[])ovol)[idx];
						else if (ovol instanceof xBigArrBoolean)
							val+=((xBigArrBoolean)ovol).get(lidx);
						else if (ovol instanceof xBigArrByte)
							val+=((xBigArrByte)ovol).get(lidx);
						else if (ovol instanceof xBigArrShort)
							val+=((xBigArrShort)ovol).get(lidx);
						else if (ovol instanceof xBigArrInt)
							val+=((xBigArrInt)ovol).get(lidx);
						else if (ovol instanceof xBigArrLong)
							val+=((xBigArrLong)ovol).get(lidx);
						else if (ovol instanceof xBigArrFloat)
							val+=((xBigArrFloat)ovol).get(lidx);
						else if (ovol instanceof xBigArrDouble)
							val+=((xBigArrDouble)ovol).get(lidx);
						if (omz>1) {
							System.out.println("xx: "+xx+", yy: "+yy+
											   	", zz: "+zz+", val: "+val);
						} else
							System.out.println("xx: "+xx+", yy: "+yy+
											   ", val: "+val);
					} else {
						// Colour data is read as packed RGB from an xBigArrInt or an int array;
						// Color splits it into red, green and blue bytes.
						int rgb=ovol instanceof xBigArrInt ?
							((xBigArrInt)ovol).get(lidx) : ((int[])ovol)[idx];
						Color col=new Color(rgb);
						val+=""+rgb;
						if (omz>1) {
							System.out.println("xx: "+xx+", yy: "+yy+", zz: "+zz+
											   ", val: "+val+
											   " (r="+col.getRed()+
											   ", g="+col.getGreen()+
											   ", b="+col.getBlue()+")");
						} else
							System.out.println("xx: "+xx+", yy: "+yy+
											   ", val: "+val+
											   " (r="+col.getRed()+
											   ", g="+col.getGreen()+
											   ", b="+col.getBlue()+")");
					}
           	    	
		        }
			});
			// add listener to close window
        this.addWindowListener(new WindowAdapter() {
            	public void windowClosing(WindowEvent e) {
					// Releases this frame only; no System.exit is called here.
					dispose();
		        }
			});
			// add listener to redraw when focus is gained
        this.addFocusListener(new FocusListener() {
		    public void focusGained(FocusEvent fe) { 
				// flush drops the cached pixels so the repaint rebuilds them from the image's
				// source.
				xima.flush();
                repaint();
			}
		    public void focusLost(FocusEvent fe) { 
			}
		});
			// show image
		show();

	}

	/**
	 * Runs when the frame becomes displayable during show, once insets are known, and sizes the
	 * frame so the inner area is exactly mx by my at posX,posY. Setting the old sizes to the same
	 * values keeps the first resize event from rescaling the image.
	 */
	public void addNotify() {

		super.addNotify();

		dispWid=oldDispWid=mx;
		dispHei=oldDispHei=my;
		setBounds(posX,posY,mx+getInsets().left+getInsets().right,
				  my+getInsets().top+getInsets().bottom);

		repaint();
		
	}

	/**
	 * Draws only the current image, offset by the insets so it sits inside the frame decorations.
	 */
	public void paint(Graphics gg) {
		// draw image
		gg.drawImage(xima,getInsets().left,
						  getInsets().top,this);	
	}

}
