/*
 * Base for a volume kept as one image file per z-slice: collectImages lists the matching files
 * from one or more directories, can pick some of them by index, sets mz and then calls the
 * subclass's get once. Subclasses supply all typed get and put access, saving and cloning, while
 * this class manages the file list. setRootdir copies every slice file into a new directory and
 * repoints names, replaceVol moves another volume's files over these ones, and delete or
 * deleteOnExit remove them. names, rootdir and the size fields are public state shared with
 * subclasses.
 */
package xjava.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import xjava.utilities.xList;

public abstract class xnVol{

	public boolean changed = false;
	public boolean readWrite = true;
	public String[] rootdir, names;
	public String [] ext = {".tif", ".jpg"};
	public char typ = 'i'; // image type
	public int imaDepth = 16;
	/**
	 * Sizes start at -1; of these, collectImages sets only mz, to the number of entries in names.
	 */
	public int mx=-1, my=-1, mz=-1;
	/**
	 * Stored as given and handed back by getUpscale; this class does no scaling with them.
	 */
	public int upsclOff = 0;
	public double upsclFkt = 1;
	public int currZ = -1;
	/**
	 * When non-null, the positions in the combined file list that collectImages keeps, in the
	 * order given.
	 */
	public int [] indices = null;

	public double [] currSlD = null;
	public float [] currSlF = null;
	public int [] currSlI = null;
	public short [] currSlS = null;


	/**
	 * Reads the files of one directory as an xVol of type 'd', prints its sizes and some voxels,
	 * then copies the files elsewhere with setRootdir, zeroes a 100-pixel-inset rectangle of slice
	 * 1, saves and deletes. Because setRootdir repointed names to the copies, delete removes the
	 * copies and leaves the first directory's files in place.
	 */
	public static void main(String [] xArgv){

		String dir = "E:/Data/Images/SLS/sik2a/SIK2A/tmp/";

		xVol vol = new xVol(dir, 'd');

		System.out.println("mx: "+vol.mx+", my: "+vol.my+", mz: "+vol.mz);

		// testing: xVol(int x,int y,int z)

		int y = vol.my / 2;
		for (int z = 0;z < vol.mz / 2;z++) {
			for (int x = 0;x < vol.mx / 10;x++) {
				System.out.println("vol("+x+", "+y+", "+z+") = "+vol.getd(x, y, z));
			}
		}

// testing: put(x, y, z, xn)

		vol.setRootdir("E:/Data/Images/SLS/sik2a/SIK2A/tmp/tmp/");

		int z = 1;
		for (y = 100;y < vol.my-100;y++) {
			for (int x = 100;x < vol.mx-100;x++) {
				vol.put(x, y, z, (double)0);
			}
		}

		vol.saveIfChanged();

		vol.delete();

	}


	public xnVol(){
	}

	public xnVol(String dir){
		collectImages(new String[]{dir}, null);
	}

	public xnVol(String dir, char typ){
		this.typ = typ;
		collectImages(new String [] {dir}, null);
	}

	public xnVol(String dir, char typ, int upsclOff, double upsclFkt){
		this.typ = typ;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;
		collectImages(new String [] {dir}, null);
	}

	public xnVol(String [] dirs){
		collectImages(dirs, null);
	}

	public xnVol(String [] dirs, char typ){
		this.typ = typ;
		collectImages(dirs, null);
	}

	public xnVol(String [] dirs, char typ, int upsclOff, double upsclFkt){
		this.typ = typ;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;
		collectImages(dirs, null);
	}

	public xnVol(String dir, int [] indices){
		collectImages(new String [] {dir}, indices);
	}

	public xnVol(String dir, int [] indices, char typ){
		this.typ = typ;
		collectImages(new String [] {dir}, indices);
	}

	public xnVol(String dir, int [] indices, char typ, int upsclOff, double upsclFkt){
		this.typ = typ;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;
		collectImages(new String [] {dir}, indices);
	}

	public xnVol(String [] dirs, int [] indices){
		collectImages(dirs, indices);
	}

	public xnVol(String [] dirs, int [] indices, char typ){
		this.typ = typ;
		collectImages(dirs, indices);
	}

	public xnVol(String [] dirs, int [] indices, char typ, int upsclOff, double upsclFkt){
		this.typ = typ;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;
		collectImages(dirs, indices);
	}

	public xnVol(String dir, String title, float [][] data, int mx, int my){
	}

	public xnVol(String dir, String title, double [][] data, int mx, int my){
	}

	public xnVol(String dir, String title, short [][] data, int mx, int my){
	}

	public xnVol(String dir, String title, int [][] data, int mx, int my){
	}

	public xnVol(String dir, String title, float [][] data, int mx, int my, int upsclOff, double upsclFkt){
	}

	public xnVol(String dir, String title, double [][] data, int mx, int my, int upsclOff, double upsclFkt){
	}

	public xnVol(String dir, String title, short [][] data, int mx, int my, int upsclOff, double upsclFkt){
	}

	public xnVol(String dir, String title, int [][] data, int mx, int my, int upsclOff, double upsclFkt){
	}


	public xnVol(String dir, String ftitle, char typ, int mx, int my, int mz){
	}


	public xnVol(String dir, String ftitle, char typ, int mx, int my, int mz, int upsclOff, double upsclFkt){
	}

	/**
	 * Lists the files accepted by xImageFileFilter in each directory and joins the lists in
	 * directory order. When indices is given, only those positions are kept. The result becomes
	 * names, and mz is set to its length.
	 */
	public void collectImages(String [] rootdir, int [] indices){

		// The caller's array is changed in place: backslashes become '/' and a trailing '/' is
		// added, so "a\\b" is stored as "a/b/".
		for (int i = 0;i < rootdir.length;i++) {
			rootdir[i] = rootdir[i].replace('\\', '/');
			if(!rootdir[i].endsWith("/")) rootdir[i] += "/";
		}
		this.rootdir = rootdir;
		this.indices = indices;

		String [][] ffolds = new String[this.rootdir.length][];
		int count = 0;
		// Example: 3 files in the first directory and 2 in the second give fs of length 5, and
		// indices {0, 4} keep the first file of the first directory and the last file of the
		// second, so mz = 2.
		for (int j = 0;j < this.rootdir.length;j++) {
			ffolds[j] = xList.listFiles(this.rootdir[j], new xImageFileFilter());
			count += ffolds[j].length;
		}
		String [] fs = new String [count];
		int jj = 0;
		for (int j = 0;j < ffolds.length;j++) {
			for (int i = 0;i < ffolds[j].length;i++) {
				fs[jj++] = ffolds[j][i].replace('\\', '/');
			}
		}
		if(this.indices != null){
			int j = 0;
			names = new String[this.indices.length];
			for (int i = 0;i < this.indices.length;i++) {
				// An index equal to or beyond the combined count stops construction with this
				// exception; with 5 files, index 5 fails.
				if (this.indices[i] >= fs.length) throw new IndexOutOfBoundsException("Index "+this.indices[i]+" is larger than number of image files");
				names[j++] = fs[this.indices[i]];
			}
		}else{
			names = fs;
		}
		// An empty selection is rejected, and the message names only the first directory.
		if(names.length == 0) throw new IllegalArgumentException("No image files found in "+rootdir[0]);
		mz = names.length;

		// This runs from the superclass constructors, before any subclass field initialisers, so
		// the subclass's get must work with only the state set up to this point.
		this.get(0, 0, 0);
	}

	public String [] getNames(){
		return names;
	}

	/**
	 * Index 0 holds the offset widened to double, index 1 the factor.
	 */
	public double [] getUpscale(){
		return new double [] {upsclOff, upsclFkt};
	}

	public abstract float getf(int x,int y,int z);

	public abstract double getd(int x,int y,int z);

	public abstract short gets(int x,int y,int z);

	public abstract int geti(int x,int y,int z);

	public abstract Object get(int x,int y,int z);

	public abstract float getf(int x,int y);

	public abstract double getd(int x,int y);

	public abstract short gets(int x,int y);

	public abstract int geti(int x,int y);

	public abstract Object get(int x,int y);

	public abstract float[] getf(int z);

	public abstract double[] getd(int z);

	public abstract short[] gets(int z);

	public abstract int[] geti(int z);

	public abstract void put(int x, int y, int z, float xn);

	public abstract void put(int x, int y, int z, double xn);

	public abstract void put(int x, int y, int z, short xn);

	public abstract void put(int x, int y, int z, int xn);

	public abstract void put(int x, int y, float xn);

	public abstract void put(int x, int y, double xn);

	public abstract void put(int x, int y, short xn);

	public abstract void put(int x, int y, int xn);

	public abstract void put(int z, float [] x);

	public abstract void put(int z, double [] x);

	public abstract void put(int z, short [] x);

	public abstract void put(int z, int [] x);

	public abstract void saveIfChanged();

	public abstract Object clone();

	public void setUpscale(int offset, double factor){
		upsclOff = offset;
		upsclFkt = factor;
	}

	/**
	 * Pairs files by index, so both volumes must list their slices in the same order. A count
	 * mismatch prints a message and ends the JVM with status 0. Afterwards xV.names point at paths
	 * that no longer exist, because its files have been renamed onto this volume's names.
	 */
	public void replaceVol(xnVol xV){
		if(names.length != xV.names.length){
			System.out.println("xError: data size (this: "+names.length+", new: "+xV.names.length+") does not match");
			System.exit(0);
		}

		System.gc();
		for(int i=0;i<names.length;++i){
			File fSrc = new File(xV.names[i]);
			File fTrg = new File(names[i]);

			// Deletion and renaming are each retried until they succeed, so the call does not
			// return while a file stays locked.
			while(fTrg.exists()){
				if(!fTrg.delete()){}
			}
			while(!fSrc.renameTo(fTrg)){}
		}
	}

	/**
	 * Makes dir the only root, asks xFile.mkdir to create it, copies each current slice file into
	 * it under the same file name and points names at the copies. Only a trailing '/' is added;
	 * backslashes in dir are kept.
	 */
	public void setRootdir(String dir){
		readWrite = true;
		dir = dir.trim();
		if(!dir.endsWith("/")) dir = dir + "/";
		rootdir = new String[] {dir};
		xFile.mkdir(dir);
		if(names != null){
			System.gc();

			for(int i=0;i<names.length;++i){
				// Keeps the part after the last '/', so "/a/b/s001.tif" with dir "/c/" becomes
				// "/c/s001.tif".
				String fileDst = dir+names[i].substring(names[i].lastIndexOf('/')+1);
				try{
					copyfile(names[i], fileDst);
				}catch(IOException e){System.out.println(e);System.exit(0);}
				names[i] = fileDst;
			}
		}
		// Runs after names point at the copies, so any write it makes uses the new paths.
		saveIfChanged();
	}

	/**
	 * Removes every file in names, retrying each until it is gone, then removes the folder of the
	 * first file if that folder is now empty. names is left unchanged and still lists the deleted
	 * paths.
	 */
	public void delete(){
		if(names != null){
			System.gc();

			for(int i=0;i<names.length;++i){
				File fTrg = new File(names[i]);
				while(fTrg.exists()){
					if(!fTrg.delete()){}
				}
			}

			// fSub.list() returns null when the path is not a readable directory, and then the
			// folder is kept.
			int ix = names[0].replace('\\', '/').lastIndexOf('/');
			if(ix >= 0){
				System.out.println(names[0].substring(0, ix));
				System.out.println(rootdir);

				File fSub = new File(names[0].substring(0, ix));

				String [] ffiles = fSub.list();
				if(ffiles != null && ffiles.length == 0){
					fSub.delete();
				}
			}
		}
	}

	/**
	 * Registers only the files that exist at call time; Java deletes them when the JVM shuts down
	 * normally.
	 */
	public void deleteOnExit(){
		if(names != null){
			System.gc();

			for(int i=0;i<names.length;++i){
				File fTrg = new File(names[i]);
				if(fTrg.exists()){
					fTrg.deleteOnExit();
				}
			}
		}
	}

	/**
	 * Copies bytes through a 1024-byte buffer. No exception reaches the caller: a missing source
	 * or a destination that cannot be opened prints a message and ends the JVM, and any other
	 * IOException is printed and ignored.
	 */
	public static void copyfile(String srFile, String dtFile) throws FileNotFoundException, IOException{
	    try{
	      File f1 = new File(srFile);
	      File f2 = new File(dtFile);
	      InputStream in = new FileInputStream(f1);

	      OutputStream out = new FileOutputStream(f2);

	      byte[] buf = new byte[1024];
	      int len;
	      // read returns -1 at end of stream, which ends the loop.
	      while ((len = in.read(buf)) > 0){
	        out.write(buf, 0, len);
	      }
	      in.close();
	      out.close();
	    }
	    catch(FileNotFoundException ex){
	      System.out.println(ex.getMessage() + " in the specified directory.");
	      System.exit(0);
	    }
	    catch(IOException e){
	      System.out.println(e.getMessage());
	    }
	}

	/**
	 * Accepts a file when its name, after the last '/' and lowercased, ends with any entry of ext,
	 * so "S01.TIF" matches ".tif". The filter reads the outer instance's ext at each call.
	 */
	private class xImageFileFilter implements FileFilter{

		public boolean accept(File pathname){
			String fFile = pathname.getAbsolutePath();
			fFile = fFile.replace('\\', '/');
			fFile = fFile.substring(fFile.lastIndexOf('/')+1);
			for (int i = 0, imax = ext.length;i < imax;) {
				if (fFile.toLowerCase().endsWith(ext[i++])) return true;
			}
			return false;
		}

	}
}
