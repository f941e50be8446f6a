/*
 * Reads one image volume, cuts it into an even grid of blocks along x, y and z, and writes each
 * block as a separate volume in its own directory under the output path. Options come back from
 * xArgs as an array whose slots follow the order of the put calls, so the reads below depend on
 * that order. The whole volume is copied into the blocks before anything is written.
 */
package xjava.file;

import xjava.utilities.xArgs;

public class xzDivideVol
{
	public static void main(String[] argv)
	{
		int i,x,y,z;

		String	  inputPath=null;
		String	  outputPath=null;

		String    preamble="x";
		int[]     division={2,2,2};

		boolean   verbose=false;

		// With no arguments, a lone "-u" is handed to the parser, so inputPath stays null and the
		// program exits at the check below.
		if(argv.length==0)
			argv=new String[]{"-u"};

		Object[] pvs=xArgs.getArgs(argv,"xjava.file.xzDivideVol",
								   "This is a program for dividing an image volume into subsets in all directions.\n",
								   new xArgs().put("-i  <inputPath>",'s',"Input path for image(s).  (Default: "+inputPath+")")
								   .put("-o  <outputPath>",'s',"Output path for image(s).  (Default: "+outputPath+")")
								   .put("-p  <preamble>",'s',"Preamble for new image(s).  (Default: "+preamble+")")
								   .put("-t  <division>",'i',"Number for dividing images.  (Default: "+
										division[0]+", "+division[1]+", "+division[2]+")",0)
								   .put("-v",'b',"Verbose?  (Default: "+verbose+")"));

		i=0;
		if(pvs[i++]!=null)
			inputPath=((String)pvs[i-1]).replace('\\','/');

		if(inputPath==null)
			System.exit(0);

		if(pvs[i++]!=null)
			outputPath=((String)pvs[i-1]).replace('\\','/');

		if(pvs[i++]!=null)
		{
			preamble=(String)pvs[i-1];

			// A preamble beginning with "-" becomes empty instead.
			if(preamble.startsWith("-"))
				preamble="";
		}

		if(pvs[i++]!=null)
		{
			int[] tdivision=(int[])pvs[i-1];

			// Short lists are padded from their last value, so "-t 3" gives {3,3,3} and "-t 2 4"
			// gives {2,4,4}; an empty list keeps the default.
			if(tdivision.length>2)
				division=tdivision;
			else
			  if(tdivision.length>1)
				  division=new int[]{tdivision[0],tdivision[1],tdivision[1]};
			  else
				if(tdivision.length>0)
					division=new int[]{tdivision[0],tdivision[0],tdivision[0]};
		}

		if(pvs[i++]!=null)
			verbose=!verbose;

		if(verbose)
			System.out.println("read volume "+inputPath);

		Object[] objs=xImageVolIO.nreadVol(inputPath,'d',false);

		int	   nx=((Integer)objs[0]).intValue(),ny=((Integer)objs[1]).intValue(),nz=((Integer)objs[2]).intValue();
		double [][] data=((double[][])objs[3]);

		double	   sx=1,sy=1,sz=1;

		int	   xType=0,yType=0;

		// longer result arrays also carry the voxel spacing
		if(objs.length>9)
		{
			sx=((Double)objs[4]).doubleValue();
			sy=((Double)objs[5]).doubleValue();
			sz=((Double)objs[6]).doubleValue();

			// Longer results hold the type codes at slots 10 and 11, shorter ones at 7 and 8.
			xType=((Integer)objs[10]).intValue();
			yType=((Integer)objs[11]).intValue();
		}
		else
		{
			xType=((Integer)objs[7]).intValue();
			yType=((Integer)objs[8]).intValue();
		}

		objs=null;

		double [][][] subData=null;

		if(verbose)
			System.out.println("divide volume by "+division[0]+", "+division[1]+", "+division[2]);

		// Integer division drops any remainder, so nx=101 split by 2 gives xSize=50 and voxel
		// column 100 is never copied; a zero division throws ArithmeticException.
		int xSize=nx/division[0],ySize=ny/division[1],zSize=nz/division[2];

		subData=new double[division[0]*division[1]*division[2]][zSize][xSize*ySize];

		// copy each block of the volume into its own sub-volume (slice-major, row-major voxels)
		for(z=0;z<division[2];z++)
			for(y=0;y<division[1];y++)
				for(x=0;x<division[0];x++)
					for(int j=0;j<zSize;j++)
						for(int k=0;k<ySize;k++)
							for(int l=0;l<xSize;l++)
								subData[x+y*division[0]+z*division[0]*division[1]]
								[j][l+k*xSize]=
								data[j+z*nz/division[2]]
								[x*nx/division[0]+l+(y*ny/division[1]+k)*nx];

		// Releasing the source array before the writes lets it be collected while the blocks are
		// still held.
		data=null;

		System.gc();

		if(outputPath!=null)
		{
			if(verbose)
				System.out.println("write volumes to "+outputPath);
			String name=null;
			boolean init4DImages=false;

			for(i=0;i<subData.length;i++)
			{
				// Decodes the block index back into x, y and z block numbers; with a 2,2,2 grid,
				// i=5 gives part1_0_1.
				name="div"+division[0]+"_"+division[1]+"_"+division[2]+
					"part"+i%division[0]+"_"+(i/division[0])%division[1]+"_"+i/(division[0]*division[1]);

				if(verbose)
					System.out.println("write "+name);

				name=outputPath+"/"+name;
				xFile.mkdir(name);

				xImageVolIO.writeVol(name,preamble,false,init4DImages,subData[i],new int[]{xSize,ySize,zSize},new double[]{sx,sy,sz});

				// Each block is dropped once it is written, so memory shrinks as output proceeds.
				subData[i]=null;

				System.gc();
			}
		}
	}
}
