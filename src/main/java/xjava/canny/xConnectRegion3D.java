/*
 * Grows 3D connected regions in a volume stored as a flat array, where a voxel at (col,row,slice)
 * sits at col+row*d1+slice*d1*d2. xDoubleThreshold splits the input into two arrays, and a
 * stack-based flood fill starts from the nonzero voxels of one and spreads into the nonzero voxels
 * of the other. The double overloads use the table-driven fill built from createNeighbours for 6
 * or 18 neighbours, and the hand-unrolled 26-neighbour fill for any other value; the float
 * overload always uses the table-driven fill. One overload first zeroes small connected pieces,
 * found with xnn7RegGrow3D, before filling. The only shared state is the ps stream that the
 * unrolled fill prints progress to.
 */
package xjava.canny;

import java.io.PrintStream;

import xjava.region.xnn7RegGrow3D;

public class xConnectRegion3D
{
  /**
   * Progress output of the unrolled fill goes here; it defaults to System.out and can be
   * reassigned to redirect it.
   */
  public static PrintStream ps=System.out;

  public static void main(String[] args)
  {
  }

  /**
   * bima[1] is passed as the starting set and bima[0] as the set grown into. Any neighbours value
   * other than 6 or 18 reaches the unrolled fill, so it is not validated on that path.
   */
  public static double[] connectRegion3D(int d1,int d2,int d3,int neighbours,double threshL,double threshH,double[] ima)
  {
    double[][] bima=xDoubleThreshold.doubleThreshold(ima,threshL,threshH);
    double[] seeds=bima[0];
    double[] mask=bima[1];
    // The 6/18 branch replaces this array, while the other branch fills it in place.
    double[] roi=new double[d1*d2*d3];
    if((neighbours==6)||(neighbours==18)) roi=connectRegion3D(d1,d2,d3,neighbours,mask,seeds);
    else connectRegion3D(mask,seeds,d1,d2,d3,roi);
    return roi;
  }

  /**
   * The same as the overload above, except that when minimumCandidateSize>0 the connected pieces
   * of bima[1] with fewer voxels than that are zeroed first; a value of 0 or less skips the
   * filtering.
   */
  public static double[] connectRegion3D(int d1,int d2,int d3,int neighbours,double threshL,double threshH,int minimumCandidateSize,double[] ima)
  {
    double[][] bima=xDoubleThreshold.doubleThreshold(ima,threshL,threshH);
    double[] seeds=bima[0];
    double[] mask=bima[1];
    boolean[] mask_=new boolean[d1*d2*d3];
    int[][] faceIndx=new int[1][d1*d3];
    xnn7RegGrow3D regGrow=new xnn7RegGrow3D(d1,d2,d3,neighbours);
    if(minimumCandidateSize>0)
    {
      // The taboo array marks voxels already in a grown piece, so each piece is grown once, from
      // its first voxel in raster order.
      boolean[] taboo=new boolean[d1*d2*d3];
      int indx=0;
      for(int slice=0;slice<d3;slice++)
        for(int row=0;row<d2;row++)
          for(int col=0;col<d1;col++,indx++)
          {
            if(taboo[indx]||!(mask[indx]>0))
              continue;
            // The result is used as an array of flat voxel indices into taboo and mask.
            int[] seg=regGrow.reggro3D(indx,threshL,Double.MAX_VALUE,mask,mask_,faceIndx);
            for(int i=0;i<seg.length;i++)
              taboo[seg[+i]]=true;
            // drop candidates smaller than the minimum size
            if(seg.length<minimumCandidateSize)
            {
              // The zeroing is done in mask itself, so the removed piece is absent when mask
              // becomes the starting set below. For example, with a minimum of 5, a 3-voxel piece
              // is erased.
              for(int i=0;i<seg.length;i++)
                mask[seg[+i]]=0;
            }
          }
    }
    double[] roi=new double[d1*d2*d3];
    if((neighbours==6)||(neighbours==18)) roi=connectRegion3D(d1,d2,d3,neighbours,mask,seeds);
    else connectRegion3D(mask,seeds,d1,d2,d3,roi);
    return roi;
  }

  /**
   * Returns a copy of seeds extended with every voxel of im above 1e-7 that is reachable from a
   * seed through such voxels; neighbours must be 6, 18 or 26.
   */
  public static double[] connectRegion3D(int d1,int d2,int d3,int neighbours,double[] seeds,double[] im)
  {
    double[] roi=new double[d1*d2*d3];
    // The seeds array must not be longer than d1*d2*d3; any shorter tail stays zero.
    System.arraycopy(seeds,0,roi,0,seeds.length);
    Object[] off=createNeighbours(d1,d2,d3,neighbours);
    int[] dx=(int[])off[1];
    int[] dy=(int[])off[2];
    int[] dz=(int[])off[3];
    int[] offset=(int[])off[0];
    // A voxel is pushed only while unvisited and is marked visited at once, so each index is
    // pushed at most once and d1*d2*d3 slots suffice.
    int[] stack=new int[d1*d2*d3];
    boolean[] visited=new boolean[d1*d2*d3];
    int stackPointer=0;
    for(int indx=0;indx<seeds.length;indx++)
      if(seeds[indx]>1e-7)
      {
        stack[stackPointer++]=indx;
        visited[indx]=true;
      }
    while(stackPointer>0)
    {
      int idx=stack[--stackPointer];
      for(int nb=0;nb<offset.length;nb++)
      {
        // The popped index is decoded into col, row and slice, then shifted by the offset. With
        // d1=4 and d2=3, idx=17 gives col 1, row (17/4)%3=1 and slice 17/12=1.
        int ix=idx+offset[+nb];
        int iy=idx%d1+dx[+nb];
        int iz=(idx/d1)%d2+dy[+nb];
        int ik=idx/(d1*d2)+dz[+nb];
        // A neighbour outside the volume fails one of the coordinate bounds before im[ix] is
        // read, because && short-circuits.
        if((0<=iy)&&(iy<d1)&&(0<=iz)&&(iz<d2)&&(0<=ik)&&(ik<d3)&&(im[ix]>1e-7))
        {
          // The value is written every time the voxel is reached. A seed voxel reached from a
          // neighbour with im above 1e-7 therefore has its copied seed value replaced by im.
          roi[ix]=im[ix];
          if(!visited[ix])
            stack[stackPointer++]=ix;
          visited[ix]=true;
        }
      }
    }
    return roi;
  }

  /**
   * Because there is no unrolled branch here, a neighbours value other than 6, 18 or 26 throws
   * IllegalArgumentException from createNeighbours.
   */
  public static float[] connectRegion3D(int d1,int d2,int d3,int neighbours,float threshL,float threshH,float[] ima)
  {
    float[][] bima=xDoubleThreshold.doubleThreshold(ima,threshL,threshH);
    float[] seeds=bima[0];
    float[] mask=bima[1];
    return connectRegion3Df(d1,d2,d3,neighbours,mask,seeds);
  }

  /**
   * This is the float counterpart of the table-driven fill above, with the same seed threshold,
   * bounds checks and overwrite behaviour.
   */
  public static float[] connectRegion3Df(int d1,int d2,int d3,int neighbours,float[] seeds,float[] im)
  {
    float[] roi=new float[d1*d2*d3];
    System.arraycopy(seeds,0,roi,0,seeds.length);
    Object[] off=createNeighbours(d1,d2,d3,neighbours);
    int[] dx=(int[])off[1];
    int[] dy=(int[])off[2];
    int[] dz=(int[])off[3];
    int[] offset=(int[])off[0];
    int[] stack=new int[d1*d2*d3];
    boolean[] visited=new boolean[d1*d2*d3];
    int stackPointer=0;
    for(int indx=0;indx<seeds.length;indx++)
      if(seeds[indx]>1e-7)
      {
        stack[stackPointer++]=indx;
        visited[indx]=true;
      }
    while(stackPointer>0)
    {
      int idx=stack[--stackPointer];
      for(int nb=0;nb<offset.length;nb++)
      {
        int ix=idx+offset[+nb];
        int iy=idx%d1+dx[+nb];
        int iz=(idx/d1)%d2+dy[+nb];
        int ik=idx/(d1*d2)+dz[+nb];
        if((0<=iy)&&(iy<d1)&&(0<=iz)&&(iz<d2)&&(0<=ik)&&(ik<d3)&&(im[ix]>1e-7))
        {
          roi[ix]=im[ix];
          if(!visited[ix])
            stack[stackPointer++]=ix;
          visited[ix]=true;
        }
      }
    }
    return roi;
  }

  /**
   * The method builds per-neighbour shifts dx (col), dy (row) and dz (slice), plus flat index
   * offsets, and returns them as {offset,dx,dy,dz}. Callers cast them by position.
   */
  private static Object[] createNeighbours(int d1,int d2,int d3,int neighbours)
  {
    if((neighbours!=26)&&(neighbours!=6)&&(neighbours!=18))
      throw new IllegalArgumentException("Wrong value for 'neighbours' = "+neighbours);
    // here the neighbours are defined:
    int[] dx=new int[neighbours];
    int[] dy=new int[neighbours];
    int[] dz=new int[neighbours];
    for(int indx=0,k=-1;k<=1;k++)
    {
      for(int i=-1;i<=1;i++)
      {
        for(int j=-1;j<=1;j++)
        {
          // The centre has distance 0 and is never taken. There are 6 face neighbours at distance
          // 1, 12 edge neighbours at distance 2 and 8 corners at distance 3, so exactly 6, 18 or
          // 26 slots are filled.
          int ka=(Math.abs(j)+Math.abs(i)+Math.abs(k)); // city blocks distance
          if((((ka==1))||(((ka==2)&&neighbours>6))||(((ka==3)&&(neighbours==26)))))
          {
            dx[indx]=j;
            dy[indx]=i;
            dz[indx]=k;
            indx++;
          }
        }
      }
    }
    int[] offset=new int[dx.length];
    for(int indx=0;indx<offset.length;indx++)
      offset[indx]=dx[indx]+dy[indx]*d1+dz[indx]*d1*d2;
    return new Object[]{offset,dx,dy,dz};
  }

  /**
   * The result is written into connected, which, like seeds and mask, needs at least d1*d2*d3
   * entries. Seed voxels keep their seed values because mask__ is cleared there before growing.
   */
  public static void connectRegion3D(double[] seeds,double[] mask,int d1,int d2,int d3,double[] connected)
  {
    int[] stack=new int[d1*d2*d3];
    double[] mask__=new double[d1*d2*d3];
    System.arraycopy(seeds,0,connected,0,d1*d2*d3);
    System.arraycopy(mask,0,mask__,0,d1*d2*d3);
    double threshL=1.0e-6;
    int indx=0;
    int stackPointer=0;
    for(int slice=0;slice<d3;slice++)
      for(int row=0;row<d2;row++)
        for(int col=0;col<d1;col++,indx++)
        {
          // Voxels on any face of the volume are neither seeded nor grown into. Every popped voxel
          // is therefore interior, and idx plus or minus any neighbour offset stays inside the
          // arrays. At least one dimension under 3 leaves no interior, so nothing grows.
          if((slice==0)||(row==0)||(col==0)||(slice==(d3-1))||(row==(d2-1))||(col==(d1-1)))
          {
            mask__[indx]=0;
            continue;
          }
          if(seeds[indx]>threshL)
          { stack[stackPointer++]=indx; mask__[indx]=0; }
        }
    ps.println("connect regions 3D\n");
    ps.println("seeds: "+stackPointer);
    int novi=0;
    // stackPointer keeps the seed count for the print above, while growPointer runs the fill.
    int growPointer=stackPointer;
    while(growPointer>0)
    {
      int idx = stack[--growPointer];
      // Thirteen offsets are each tested with + and -, which covers all 26 neighbours. A voxel is
      // zeroed in mask__ as it is pushed, so it is pushed only once. With d1=4 and d2=3, this
      // offset is 1-12=-11, which means col+1 and slice-1.
      int nb=1+d1*d2*(-1);
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=1;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=1+d1*d2;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
       nb=d1*d2;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=1+d1-d1*d2;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=1+d1;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=1+d1+d1*d2;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=d1-d1*d2;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=d1;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=d1+d1*d2;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=-1+d1-d1*d2;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=-1+d1;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      nb=-1+d1+d1*d2;
      if(mask__[idx+nb]>threshL)
      {
        connected[idx+nb]=mask__[idx+nb];
        stack[growPointer++]=idx+nb; mask__[idx+nb]=0;
        novi++;
      }
      if(mask__[idx-nb]>threshL)
      {
        connected[idx-nb]=mask__[idx-nb];
        stack[growPointer++]=idx-nb; mask__[idx-nb]=0;
        novi++;
      }
      mask__[idx]=0;
    }
    // The printed count includes only the voxels added by growing, not the seeds.
    ps.println("connected candidates: "+novi);
  }

}
