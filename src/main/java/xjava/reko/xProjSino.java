package xjava.reko;

import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xVol;

/**
	class xProjSino
		- transforms a file based volume of sinograms back into projections
		  (the inverse of xCollectSinogram.proj2sino), without loading
		  the whole volume into memory
*/

public
class	xProjSino
{
	/**
		Sinogram z (width mx, one row per projection, my rows) gives row z
		of every projection: projection p is an image of mx x mz pixels whose
		row z is row p of sinogram z. The projections are written as 32 bit
		images "proj%04d.tif" into tmpPath and returned as a volume.
		As many projections as fit into a quarter of the memory are collected
		per pass over the sinograms.
	*/
	static public
	xVol sinograms2projs(xVol sinos, String tmpPath)
		{
			int mx = sinos.mx, my = sinos.my, mz = sinos.mz;
			// There are my projections, each mx wide and mz high.
			xVol projs = new xVol(tmpPath, "proj", 'f', mx, mz, my);
			// A projection takes 4 bytes * mx * mz. For example, with 1024 MiB of max memory and
			// mx = mz = 1000, a quarter is 268435456 bytes, and 268435456 / 4000000 gives 67
			// projections per pass.
			int chunk = (int)Math.max(1, Math.min(my,
				Runtime.getRuntime().maxMemory() / 4 / (4L * mx * mz)));
			// Every pass reads all mz sinograms again, so more memory means fewer passes.
			for(int p0=0; p0<my; p0+=chunk) {
				int n = Math.min(chunk, my-p0);
				float[][] proj = new float[n][mx*mz];
				for(int z=0; z<mz; z++) {
					float[] sino = sinos.getf(z);
					// Row p0+p of sinogram z becomes row z of projection p0+p.
					for(int p=0; p<n; p++)
						System.arraycopy(sino, (p0+p)*mx, proj[p], z*mx, mx);
				}
				for(int p=0; p<n; p++) projs.put(p0+p, proj[p]);
			}
			// Without this the projections may stay unwritten in tmpPath.
			projs.saveIfChanged();
			return projs;
		}

	/**
		Writes the slices of vol as images "<preamble>%04d.tif" into outPath
		with 8, 16 or 32 bits.
	*/
	static public
	void writeProjs(xVol vol, String preamble, String outPath, int bits)
		{
			xFile.mkdir(outPath);
			for(int z=0; z<vol.mz; z++) {
				float[] ima = vol.getf(z);
				String filename = String.format("%s/%s%04d.tif", outPath, preamble, z);
				switch(bits) {
					case 8:
						xImageVolIO.writeIma( filename, ima, vol.mx, vol.my);
						break;
					case 16:
						xImageVolIO.writeIma16( filename, ima, vol.mx, vol.my);
						break;
					// Any bits value other than 8 or 16 writes 32 bit images.
					default:
						xImageVolIO.writeIma32( filename, ima, vol.mx, vol.my);
				}
			}
		}
}
