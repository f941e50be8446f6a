package xjava.canny;

import java.io.PrintStream;

import xjava.region.xnn6RegGrow3D;

public class xnConnectRegion3D {
  
  static public PrintStream ps=System.out;
  

  public static void main(String []args){
    ;
  }

  static public double [][] connectRegion3D
  (int nx,int ny,int nz,int neighbours,double lowf,double highf,
    double [][] input){
    // doubleThreshold returns the candidates in d[0] and the seeds in d[1]; both keep the
    // [nz][nx*ny] layout of input.
    double[][][] d=xDoubleThreshold.doubleThreshold(input,lowf,highf);
    double[][] candidates=d[0];
    double[][] seeds=d[1];
    double[][] connected=new double[nz][nx*ny];
    // 6 and 18 neighbours grow through the flood fill; otherwise the border-zeroing 26-neighbour
    // version is used.
    if(neighbours==6||neighbours==18) connected=connectRegion3D(nx,ny,nz,neighbours,seeds,candidates);
    else xnConnectRegion3D.connectRegion3D(seeds,candidates,nx,ny,nz,connected);
    return connected; 
  }
  
 
  /**
   * Segment a very large noisy 3D image, removing seed regions smaller
   * than minSize before connecting.
   */
  static public double [][] connectRegion3D
  (int nx,int ny,int nz,int neighbours,double lowf,double highf,int minSize,
    double [][] input){
    // Same split as the overload above: candidates in d[0], seeds in d[1]. The seeds array is
    // changed in place below when minSize is positive.
    double[][][] d=xDoubleThreshold.doubleThreshold(input,lowf,highf);
    double[][] candidates=d[0];
    double [][] seeds=d[1];
    boolean [][] mask=new boolean[nz][nx*ny];
    int [][] p=new int[1][nx*nz];
    xnn6RegGrow3D x3d=new xnn6RegGrow3D(nx,ny,nz,neighbours);
    // With minSize of zero or less, the pruning is skipped and every seed region is kept.
    if(minSize>0){
      int ixy;
      int ix,iy,iz;
      // Marks voxels already reached by a grown region, so each seed region is grown and measured
      // only once, from its first voxel in scan order.
      boolean [][] done=new boolean[nz][nx*ny]; 
      for(iz=0;iz<nz;iz++){
        ixy=0;
        for(iy=0;iy<ny;iy++){
          for(ix=0;ix<nx;ix++){
            if(!done[iz][ixy]&&seeds[iz][ixy]>(double) 0){
              // Grows through the seeds only, accepting any value from lowf upwards. The result is
              // read as r[k][0] = index in pane and r[k][1] = z.
              int [][] r=x3d.reggro3D(new int[]{ixy,iz},lowf,Double.MAX_VALUE,seeds,mask);
              
              // Set the done mask for this region
              for(int i=0;i<r.length;i++){
                done[r[i][1]][r[i][0]]=true;
              }
              // Check the size and if too small set seeds to 0
              if(r.length<minSize){
                // Small regions are removed by zeroing their seeds, so connectRegion3D later finds
                // nothing to grow from there.
                for(int i=0;i<r.length;i++){
                  seeds[r[i][1]][r[i][0]]=(double) 0;
                }
              }
            }
            // ixy is the flattened position ix + iy*nx in the current pane, and it restarts at 0
            // for every z.
            ixy++;
          }
        }
      }
    }
    double[][] connected=new double[nz][nx*ny];
    if(neighbours==6||neighbours==18) connected=connectRegion3D(nx,ny,nz,neighbours,seeds,candidates);
    else xnConnectRegion3D.connectRegion3D(seeds,candidates,nx,ny,nz,connected);
    
    return connected; 
  }
  
  /**
   * Connect previously discovered seeds to candidates to make larger 
   * regions.
   */
  static public double [][] connectRegion3D(int nx,int ny,int nz,int neighbours,
      double[][] initial,double[][] candidates){
    // The output starts as a copy of initial. Voxels that are never reached keep their initial
    // value, and all others stay 0.
    double[][] output=new double[nz][nx*ny];
    
    // Copy initial into output
    for(int i=0;i<initial.length;i++){
      for(int j=0;j<initial[i].length;j++){
        output[i][j]=initial[i][j];
      }
    }
    
    Object[] nd=createNeighbours(nx,ny,nz,neighbours);
    int [] neighbours3x3_offset=(int[])nd[0];
    int [] neighbours3x3_dx=(int[])nd[1];
    int [] neighbours3x3_dy=(int[])nd[2];
    int [] neighbours3x3_dz=(int[])nd[3];
    
    // The stack is stored as nz rows of pane slots. Entry k lives at next[k/pane][k%pane], so it
    // holds up to nx*ny*nz entries. For example, with nx=4 and ny=3, pane is 12 and entry 13 sits
    // at next[1][1].
    int pane=nx*ny;
     
    // stack of {index in pane, z} entries
    int [][][] next=new int[nz][pane][2];
    boolean [][] ignore_candidate=new boolean[nz][pane];
    int x,y,z,i,i00,i0,iz;
    
    long nexti=0;
    for(iz=0;iz<initial.length;iz++){
      for(i=0;i<initial[iz].length;i++){
        // Values at or below 1e-7 count as empty, both for seeds and for candidates.
        if(initial[iz][i]>1.E-7){
          next[(int) (nexti/pane)][(int)(nexti%pane)][0]=i;
          next[(int) (nexti/pane)][(int)(nexti%pane)][1]=iz;
          nexti++;
          // Seeds are marked when pushed, so a seed is never pushed a second time when it is
          // reached as a candidate. Each voxel therefore enters the stack at most once, which
          // keeps the stack within its nz*pane capacity.
          ignore_candidate[iz][i]=true;
        }
      }
    }
    while(nexti>0){
      nexti--;
      
      // Entries are popped last-in first-out, so growth runs depth first.
      int[] i0z=next[(int) (nexti/pane)][(int)(nexti%pane)];
      
      // copy the position out, its slot is reused by the next push
      i0=i0z[0];
      iz=i0z[1]; 
      
      // visit every neighbour of the chosen connectivity
      for(i=0;i<neighbours3x3_dx.length;i++){
        i00=i0+neighbours3x3_offset[i];
        // The x and y steps are added to the current position, so a step past a row or pane
        // edge gives an x or y outside the volume and fails the bounds check.
        x=i0%nx+neighbours3x3_dx[i];
        y=i0/nx+neighbours3x3_dy[i];
        // z is carried separately from the pane index because offset holds only the x and y steps.
        z=iz+neighbours3x3_dz[i];
        // Check bounds for x,y,z
        if(0<=x&&x<nx&&0<=y&&y<ny&&0<=z&&z<nz){
          // Check neighbourhood 
          if(candidates[z][i00]>1.E-7){
            // grow the region into this candidate
            output[z][i00]=candidates[z][i00];
            // Ensure candidate not come back
            if(!ignore_candidate[z][i00]){
              // Pushing reuses the slot that was just popped, which is why i0 and iz were copied
              // out first.
              next[(int) (nexti/pane)][(int)(nexti%pane)][0]=i00;
              next[(int) (nexti/pane)][(int)(nexti%pane)][1]=z;
              nexti++;
            }
            // The voxel is marked after the push check, so later visits still rewrite its output
            // value but never push it again.
            ignore_candidate[z][i00]=true;
          }
        }    
      }
    }
    return(output);
  };
  
  static public float [][] connectRegion3D
  (int nx,int ny,int nz,int neighbours,float lowf,float highf,
      float [][] input){
    float[][][] d=xDoubleThreshold.doubleThreshold(input,lowf,highf);
    float[][] candidates=d[0];
    float[][] seeds=d[1];
    return(connectRegion3Df(nx,ny,nz,neighbours,seeds,candidates));
  }
  
  /**
   * This is the float twin of the double connectRegion3D(nx,ny,nz,neighbours,initial,candidates)
   * and follows the same stack rules.
   */
  static public float [][] connectRegion3Df(int nx,int ny,int nz,
      int neighbours,float[][] initial,float[][] candidates){
    float[][] output=new float[nz][nx*ny];
    
    // Copy initial into output
    for(int i=0;i<initial.length;i++){
      for(int j=0;j<initial[i].length;j++){
        output[i][j]=initial[i][j];
      }
    }
    
    Object[] nd=createNeighbours(nx,ny,nz,neighbours);
    int [] neighbours3x3_offset=(int[])nd[0];
    int [] neighbours3x3_dx=(int[])nd[1];
    int [] neighbours3x3_dy=(int[])nd[2];
    int [] neighbours3x3_dz=(int[])nd[3];
    
    int pane=nx*ny;
    
    // stack of {index in pane, z} entries
    int [][][] next=new int[nz][pane][2];
    boolean [][] ignore_candidate=new boolean[nz][pane];
    int x,y,z,i,i00,i0,iz;
    
    long nexti=0;
    for(iz=0;iz<initial.length;iz++){
      for(i=0;i<initial[iz].length;i++){
        if(initial[iz][i]>1.E-7){
          next[(int) (nexti/pane)][(int)(nexti%pane)][0]=i;
          next[(int) (nexti/pane)][(int)(nexti%pane)][1]=iz;
          nexti++;
          ignore_candidate[iz][i]=true;
        }
      }
    }
    while(nexti>0){
      nexti--;
      
      int[] i0z=next[(int) (nexti/pane)][(int)(nexti%pane)];
      
      // copy the position out, its slot is reused by the next push
      i0=i0z[0];
      iz=i0z[1]; 
      
      // visit every neighbour of the chosen connectivity
      for(i=0;i<neighbours3x3_dx.length;i++){
        i00=i0+neighbours3x3_offset[i];
        x=i0%nx+neighbours3x3_dx[i];
        y=i0/nx+neighbours3x3_dy[i];
        z=iz+neighbours3x3_dz[i];
        // Check bounds for x,y,z
        if(0<=x&&x<nx&&0<=y&&y<ny&&0<=z&&z<nz){
          // Check neighbourhood 
          if(candidates[z][i00]>1.E-7){
            // grow the region into this candidate
            output[z][i00]=candidates[z][i00];
            // Ensure candidate not come back
            if(!ignore_candidate[z][i00]){
              next[(int) (nexti/pane)][(int)(nexti%pane)][0]=i00;
              next[(int) (nexti/pane)][(int)(nexti%pane)][1]=z;
              nexti++;
            }
            ignore_candidate[z][i00]=true;
          }
        }    
      }
    }
    return(output);
  }
  
  
  /**
   * Build the neighbour offsets for 6, 18 or 26 connectivity.
   * @return offsets within a pane, then the x, y and z steps
   */
  static private Object[] createNeighbours(int nx,int ny,int nz,int neighbours){
    int [] offset=null,xlist=null,ylist=null,zlist=null;
    int ix,iy,iz,i,index=0;
    // The counts follow from |dx|+|dy|+|dz|. A sum of 1 gives the 6 face neighbours, adding a sum
    // of 2 gives 18, and adding a sum of 3 gives all 26. The centre (sum 0) is always excluded.
    switch(neighbours){
    case 6:
      xlist=new int[6];
      ylist=new int[6];
      zlist=new int[6];
      index=0;
      for(iz=-1;iz<=1;iz++){
        for(iy=-1;iy<=1;iy++){
          for(ix=-1;ix<=1;ix++){
            if(Math.abs(ix)+Math.abs(iy)+Math.abs(iz)==1){
              // Add x,y,z to lists
              xlist[index]=ix;
              ylist[index]=iy;
              zlist[index]=iz;
              index++;
            }
          }
        }
      }
      break;
    case 18:
    case 26:
      // The array is sized by neighbours, so the filter below must select exactly that many
      // positions. Any other count would overflow or leave zero entries.
      xlist=new int[neighbours];
      ylist=new int[neighbours];
      zlist=new int[neighbours];
      index=0;
      for(iz=-1;iz<=1;iz++){
        for(iy=-1;iy<=1;iy++){
          for(ix=-1;ix<=1;ix++){
            int s=(Math.abs(ix)+Math.abs(iy)+Math.abs(iz));
            if(s==1||(s==2&&neighbours>6)||(s==3&&neighbours==26)){
              
              // Add x,y,z to lists
              xlist[index]=ix;
              ylist[index]=iy;
              zlist[index]=iz;
              index++;
            }
          }
        }
      }
      break;
    default:
      // Only 6, 18 and 26 are accepted, and any other value fails before any array is built.
      throw new IllegalArgumentException("Wrong value for 'neighbours' = "+
          neighbours);
    }
    offset=new int[xlist.length];
    for(i=0;i<offset.length;i++){
      // This is the step within a pane. For example, with nx=10, dx=1 and dy=-1 give offset -9.
      // The dz step is returned separately in zlist.
      offset[i]=xlist[i]+ylist[i]*nx;
    }
    return(new Object[]{offset,xlist,ylist,zlist});
  }
  
 
  /**
   * Copy the seeds into dest and connect them to the candidates through
   * their 26 neighbours; voxels on the border are never grown into.
   * @param seeds
   * @param candidate
   * @param nx
   * @param ny
   * @param nz
   * @param dest
   */
  static public void connectRegion3D(double [][] seeds,double[][] candidate,
      int nx,int ny,int nz,double [][] dest){
    //  Copy candidates so can zero the edges.  
    double[][] candi=new double[nz][nx*ny];
    // Candidates are copied so the border can be zeroed without changing the caller's array.
    for(int i=0;i<candidate.length;i++){
      for(int j=0;j<candidate[i].length;j++){
        candi[i][j]=candidate[i][j];
      }
    }
    for(int i=0;i<seeds.length;i++){
      for(int j=0;j<seeds[i].length;j++){
        // dest is filled with the seeds first. Voxels never reached by growth keep their seed
        // value.
        dest[i][j]=seeds[i][j];
      }
    }
    int pane=nx*ny;
    // Each entry is a voxel index over the whole volume, ix + iy*nx + iz*nx*ny, stored at
    // next[k/p][k%p]. For example, with nx=4 and ny=3, voxel (1,2,1) is 1+8+12 = 21, which is pane
    // 1, slot 9.
    long[][] next=new long[nz][pane];
    long i=0;
    int ix,iy,iz,ixy;
    long nexti;
    long i00;
    long p;
    int ii;
    long c;
    long insert,lupdate;
    p=pane;
    // Create the indices of the seeds in next
    nexti=0;i=0;
    for(iz=0;iz<nz;iz++){
      ixy=0;
      for(iy=0;iy<ny;iy++){
        for(ix=0;ix<nx;ix++){
          // Bound checking, if at boundary, can't process neighbourhood
          if (iz==0||iy==0||ix==0||iz==nz-1||iy==ny-1||ix==nx-1){
            // Border voxels are cleared as candidates and are never pushed as seeds, so a seed's
            // neighbours always lie inside the volume.
            candi[iz][ixy]=0.;
          } else if(seeds[iz][ixy]>1.E-6){
            next[(int)(nexti/p)][(int)(nexti%p)]=i; candi[iz][ixy]=0.;
            nexti++;
          }
          ixy++;
          // i counts voxels over the whole volume, unlike ixy, which restarts at 0 for each pane.
          i++;
        }
      }
    }
    // Progress goes to ps, which is System.out unless it is reassigned.
    ps.println("connect regions 3D\n");
    ps.println("seeds: "+nexti);
    // check whether position is a candidate
    c=0;
    while(nexti>0){
      nexti--;
      i00=next[(int)(nexti/p)][(int)(nexti%p)];
      // check previous and next pane, shifted by one in x
      ii=(1-nx*ny);
      // The neighbour's pane is index/p and its slot is index%p.
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      ii=(1-nx*ny);
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      // check left and right
      ii=1;
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      // check next pane diagonal up and down 
      ii=(1+nx*ny);
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      ii=(1+nx*ny);
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      // check the same position in the next and previous pane
      ii=nx*ny;
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      // check the diagonals one row away in x+1 across the three panes
      ii=(1+nx-nx*ny);
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      ii=(1+nx);
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      ii=(1+nx+nx*ny);
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      // check one row away across the three panes
      ii=(nx-nx*ny);
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      
      ii=nx;
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      
      ii=nx+nx*ny;
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      
      // check the diagonals one row away in x-1 across the three panes
      ii=-1+nx-nx*ny;
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      
      ii=-1+nx;
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      
      ii=-1+nx+nx*ny;
      insert=((i00+ii)%p);
      lupdate=((i00+ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00+ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      insert=((i00-ii)%p);
      lupdate=((i00-ii)/p);
      if(candi[(int)lupdate][(int)insert]>1.E-6){
        dest[(int)lupdate][(int)insert]=candi[(int)lupdate][(int)insert];
        next[(int) (nexti/p)][(int)(nexti%p)]=i00-ii; candi[(int)lupdate][(int)insert]=0.;
        nexti++;
        c++;
      }
      // this position is done, it is no longer a candidate
      candi[(int)(i00/pane)][(int)(i00%pane)]=0.;
      
    }
    // c counts the candidates taken in; each is cleared when it is pushed, so it counts once.
    ps.println("connected candidates: "+c);
  }
  
}
