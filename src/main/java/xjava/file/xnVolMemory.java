/*
 * Keeps a volume entirely in memory as one float array per slice in data. The slices are read at
 * construction from a directory's image files through xImageVolIO.readImaF, or wrapped from a
 * given array, or allocated as zeros from given sizes. After construction there is no file I/O, so
 * saveIfChanged, delete and deleteOnExit do nothing. replaceVol and clone copy slice contents,
 * while getf(z) and put(z, ...) share arrays with the caller.
 */
package xjava.file;

import xjava.utilities.xList;

public class xnVolMemory{


	public int mx=-1, my=-1, mz=-1, upsclOff=0;
	public double upsclFkt=1;
	public char typ = 'i';
	public String [] names, rootdir;
	/**
	 * Indexed as data[slice][flat index within the slice]; loaded slices hold mx*my values.
	 */
	public float[][] data = null;

	public static void main(String [] xArgv){

	}


	public xnVolMemory(){
	}

	/**
	 * Each file becomes one slice. mx and my are overwritten for every file, so they end up with
	 * the last file's size. An empty directory gives mz = 0, an empty data array and mx = my = -1,
	 * and does not throw.
	 */
	public xnVolMemory(String dir){
		names = xList.listFiles(dir, new xImageFileFilter());
		mz = names.length;
		rootdir = new String [] {dir};

		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			// Element 0 of the result is cast to the pixel array and element 1 to {width, height}.
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			// Copies only mx*my values into an array sized like the source.
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	public xnVolMemory(String dir, char typ){
		names = xList.listFiles(dir, new xImageFileFilter());
		mz = names.length;
		rootdir = new String [] {dir};
		this.typ = typ;

		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	public xnVolMemory(String dir, char typ, int upsclOff, double upsclFkt){
		names = xList.listFiles(dir, new xImageFileFilter());
		mz = names.length;
		rootdir = new String [] {dir};
		this.typ = typ;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;

		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	public xnVolMemory(String [] dirs){
		// Only the first directory is listed, but every directory is kept in rootdir.
		names = xList.listFiles(dirs[0], new xImageFileFilter());
		mz = names.length;
		rootdir = dirs;

		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	public xnVolMemory(String [] dirs, char typ){
		names = xList.listFiles(dirs[0], new xImageFileFilter());
		mz = names.length;
		rootdir = dirs;
		this.typ = typ;

		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	public xnVolMemory(String [] dirs, char typ, int upsclOff, double upsclFkt){
		names = xList.listFiles(dirs[0], new xImageFileFilter());
		mz = names.length;
		rootdir = dirs;
		this.typ = typ;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;

		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	/**
	 * Separators in the listed paths are turned into '/' before selection. The index check follows
	 * the same rule as xnVol.collectImages: with 5 files, index 5 throws.
	 */
	public xnVolMemory(String dir, int [] indices){

		rootdir = new String [] {dir};
		String [] fs = xList.listFiles(dir, new xImageFileFilter());
		for (int j = 0;j < fs.length;j++) {
			fs[j] = fs[j].replace('\\', '/');
		}

		if(indices != null){
			int j = 0;
			names = new String[indices.length];
			for (int i = 0;i < indices.length;i++) {
				if (indices[i] >= fs.length) throw new IndexOutOfBoundsException("Index "+indices[i]+" is larger than number of image files");
				names[j++] = fs[indices[i]];
			}
		}else{
			names = fs;
		}
		mz = names.length;
		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	public xnVolMemory(String dir, int [] indices, char typ){

		rootdir = new String [] {dir};
		this.typ = typ;
		String [] fs = xList.listFiles(dir, new xImageFileFilter());
		for (int j = 0;j < fs.length;j++) {
			fs[j] = fs[j].replace('\\', '/');
		}
		if(indices != null){
			int j = 0;
			names = new String[indices.length];
			for (int i = 0;i < indices.length;i++) {
				if (indices[i] >= fs.length) throw new IndexOutOfBoundsException("Index "+indices[i]+" is larger than number of image files");
				names[j++] = fs[indices[i]];
			}
		}else{
			names = fs;
		}
		mz = names.length;
		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	public xnVolMemory(String dir, int [] indices, char typ, int upsclOff, double upsclFkt){

		rootdir = new String [] {dir};
		this.typ = typ;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;
		String [] fs = xList.listFiles(dir, new xImageFileFilter());
		for (int j = 0;j < fs.length;j++) {
			fs[j] = fs[j].replace('\\', '/');
		}
		if(indices != null){
			int j = 0;
			names = new String[indices.length];
			for (int i = 0;i < indices.length;i++) {
				if (indices[i] >= fs.length) throw new IndexOutOfBoundsException("Index "+indices[i]+" is larger than number of image files");
				names[j++] = fs[indices[i]];
			}
		}else{
			names = fs;
		}
		mz = names.length;
		data = new float [mz][];
		float[] xa = null;
		for(int i=0;i<mz;++i){
			Object [] xAny = xImageVolIO.readImaF(names[i]);
			xa = (float[])xAny[0];
			mx = ((int[])xAny[1])[0]; my = ((int[])xAny[1])[1];
			data[i] = new float[xa.length];
			System.arraycopy(xa, 0, data[i], 0, mx*my);
		}
	}

	public xnVolMemory(String dir, String title, float [][] data, int mx, int my){

		rootdir = new String [] {dir};
		this.mx = mx; this.my = my;
		mz = data.length;
		// Keeps the caller's array itself, so later changes on either side show in both; mz is
		// taken from data.length.
		this.data = data;
	}

	public xnVolMemory(String dir, String title, float [][] data, int mx, int my, int upsclOff, double upsclFkt){

		rootdir = new String [] {dir};
		this.mx = mx; this.my = my;
		mz = data.length;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;
		this.data = data;
	}

	// create new volume with zero data
	public xnVolMemory(String dir, String ftitle, int mx, int my, int mz){
		// Java fills each new slice of length mx*my with 0.0f.
		rootdir = new String [] {dir};
		this.mx = mx; this.my = my; this.mz = mz;
		data = new float[mz][mx*my];
	}

	// create new volume with zero data
	public xnVolMemory(String dir, String ftitle, int mx, int my, int mz, int upsclOff, double upsclFkt){
		rootdir = new String [] {dir};
		this.mx = mx; this.my = my; this.mz = mz;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;
		data = new float[mz][mx*my];
	}

	// create new volume with zero data
	public xnVolMemory(String dir, String ftitle, char typ, int mx, int my, int mz, int upsclOff, double upsclFkt){
		rootdir = new String [] {dir};
		this.typ = typ;
		this.mx = mx; this.my = my; this.mz = mz;
		this.upsclOff = upsclOff;
		this.upsclFkt = upsclFkt;
		data = new float[mz][mx*my];
	}

	public String [] getNames(){
		return names;
	}

	public double [] getUpscale(){
		return new double [] {upsclOff, upsclFkt};
	}

	/**
	 * Reads element x of slice y; this is not a 2-D pixel address, so getf(5, 2) returns
	 * data[2][5].
	 */
	public float getf(int x,int y){

		return data[y][x];
	}

	public float[] getf(int z){

		// Returns the stored slice itself, so writes to it change the volume.
		return data[z];
	}

	public void put(int x, int y, float xn){

		// Same layout as getf(x, y): element x of slice y.
		data[y][x] = xn;
	}

	public void put(int z, float [] x){

		// Stores the given array without copying, replacing the old slice.
		this.data[z] = x;
	}

	/**
	 * Does nothing: the slices exist only in data, and no file is written.
	 */
	public void saveIfChanged(){
	}

	public void setUpscale(int offset, double factor){
		upsclOff = offset;
		upsclFkt = factor;
	}

	public void replaceVol(xnVolMemory xV){
		// Compares slice counts, not slice sizes.
		if(data.length != xV.data.length){
			System.out.println("xError: data size (this: "+data.length+", new: "+xV.data.length+") does not match");
			System.exit(0);
		}

		System.gc();
		for(int i=0;i<data.length;++i){
			// Copies xV's slice into the existing slice over xV's length, so xV is left intact. A
			// source slice longer than the target slice throws IndexOutOfBoundsException.
			System.arraycopy(xV.data[i], 0, data[i], 0, xV.data[i].length);
		}
	}

	public void setRootdir(String dir){
		// Only replaces the root list; unlike xnVol.setRootdir, it copies no files and adds no
		// '/'.
		rootdir = new String [] {dir};
	}

	/**
	 * Deep copy: new arrays for rootdir, names (if present) and every slice. typ is not copied, so
	 * the clone has the default 'i'.
	 */
	public Object clone(){

		xnVolMemory xV = new xnVolMemory();

		xV.rootdir = new String [rootdir.length];
		for (int i = 0;i < rootdir.length;i++) {xV.rootdir[i] = rootdir[i];}

		if (names != null) {
			xV.names = new String [names.length];
			for (int i = 0;i < names.length;i++) {xV.names[i] = names[i];}
		}

		xV.mx = mx; xV.my = my; xV.mz=mz;
		xV.upsclOff = upsclOff;
		xV.upsclFkt = upsclFkt;

		xV.data = new float [data.length][];
		for (int i = 0;i < data.length;i++) {
			xV.data[i] = new float [data[i].length];
			System.arraycopy(data[i], 0, xV.data[i], 0, data[i].length);
		}
		return xV;
	}

	/**
	 * Nothing on disk belongs to this volume, so delete and deleteOnExit have no effect.
	 */
	public void delete(){
	}

	public void deleteOnExit(){
	}

}
