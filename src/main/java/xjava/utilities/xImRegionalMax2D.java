package xjava.utilities;

import java.util.Vector;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;

/**
 *   Finds the regional maxima of 2D images stored as linear buffers.
 *
 *   A regional maximum is a connected plateau of equal values that has no
 *   strictly higher neighbour. Each maximum is reported by the linear index
 *   of its centre of mass.
 */
public class xImRegionalMax2D
{
   //Width of the image under analysis.
   private int width;
   //Height of the image under analysis.
   private int height;
   //Walker's last X-position in the 2D image.
   private int walkerX;
   //Walker's last Y-position in the 2D image.
   private int walkerY;
   //Walker's last location in the 1D buf image and mask.
   private int walkerIndex;
   //Walker's last position in the NH.
   private int walkerPos; 
   //Component neighborhood, x offsets.
   private int neighbourDx[];
   //Component neighborhood, y offsets.
   private int neighbourDy[];
   //Component neighborhood, linear offsets.
   private int neighbourOffset[];
   // The queue of points still to be expanded
   private Vector stack;
   
   /**
   * Simple test-client.
   */
	public static void main(String[] args) 
	{
      try{
        /* start of test section */
        
		  int frame[][] = xImageVolIO.readIma( "E:/Data/Images/SLS/20100901_NeutronScattering/binary/tif/bid350StripResFessler/xybinary_270_064_448.tif");
		  // frame[1] carries the dimensions and frame[0] the pixel buffer.
		  int width = frame[1][0], height = frame[1][1];
        int[] dat = frame[0];
        xDisplay.DispIma(width, height, dat, "image", true, 0);
        int[] maxima = localMax2Dbuf(width, height, dat);
        // A copy keeps the displayed source image unchanged while maxima are marked.
        int[] res = dat.clone();
        for(int i=0; i< maxima.length; ++i){
           // Each maximum's centre index is painted with 255 so it shows in the second display.
           res[ maxima[i] ] = 255;
        }
        xDisplay.DispIma(width, height, res, "image", true, 0);
        
        /* end of test section */
      }
      catch (Throwable e)
      {
         // rethrow never returns normally; the throw only satisfies the compiler's flow analysis.
         throw rethrow(e);
      }
	}
      
   /**
    * Constructor. 
    */
   public xImRegionalMax2D(int width, int height) 
   {
      super();
      this.width = width;
      this.height = height;
   }

   /**
    * Returns the linear indices of the regional maxima of a grey value image.
    */
   public static int[] localMax2Dbuf(int width, int height, int[] aDat)
   {
       // Each static call builds a fresh instance, so the walker, queue and neighbourhood fields
       // are not shared between calls.
       return new xImRegionalMax2D(width, height).localMax2Dbuf(aDat);
   }   
   
   /**
    * Returns the linear indices of the regional maxima of a grey value image.
    */
   public static int[] localMax2Dbuf(int width, int height, float[] aDat)
   {
       return new xImRegionalMax2D(width, height).localMax2Dbuf(aDat);
   }   

   /**
    * Returns the linear indices of the regional maxima of a grey value image.
    */
   public static int[] localMax2Dbuf(int width, int height, double[] aDat)
   {
       return new xImRegionalMax2D(width, height).localMax2Dbuf(aDat);
   }   
   
   /**
    * Returns the linear indices of the regional maxima of a grey value image,
    * one per maximum plateau, located at the plateau's centre of mass.
    */
   public int[] localMax2Dbuf(int[] aDat) 
   {
      boolean near;
      //pixel gray value
      int ptvgv = 0, nxtptvgv;
      
      //With an 8-neighbourhood, every plateau of equal gray values that has a
      //strictly higher neighbour is marked as visited; the pixels left
      //unvisited belong to the regional maxima.
      createNeighbours(8);
      // A new queue per call; the fills drain it completely before the method returns.
      stack = new Vector();

      // The buffer is row-major with height*width entries, and aDat must be at least this long. A
      // zero width or height yields no pixels and an empty result.
      boolean notvstd[] = new boolean[ height * width ]; 

      
      for( int i=0; i< notvstd.length; ++i )
      {
        notvstd[i] = true; 
      }
      
      int ptind = 0;
      for (int y=0; y<height; ++y)
      {
         for (int x=0; x<width; ++x)
         {
            // Pixels already swallowed by a non-maximum plateau need no neighbour test.
            if(!notvstd[ptind])
            {
               ++ptind;
               continue;
            }
          
            near = false;
            // Resetting the walker restarts the neighbourhood scan from the first offset.
            nhSetWalkerLocation(ptind);
            // Only strictly greater values count, so a pixel whose neighbours are all equal or
            // lower is left unvisited here and may still be a maximum.
            while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
            {
               if( aDat[nxtptvgv]>aDat[ptind] )
               {
                  near = true;
                  break;
               }
            }

            //A higher neighbour exists: the whole plateau is not a maximum.
            if( near == true )
            {
               // The plateau value is taken from the seed, because the fill compares against it
               // rather than against each popped pixel.
               ptvgv = aDat[ptind];
               stackPush( ptind );  
               notvstd[ptind] = false;
               
               while( stack.size() > 0 )  
               {
                  // Get first point from the queue  
                  nhSetWalkerLocation( stackPop() );
                  while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
                  {
                     // Flood fill spreads only through pixels equal to the seed value, so the
                     // whole plateau touching the higher neighbour is marked visited at once. Its
                     // other pixels are then skipped at the visited check above.
                     if( notvstd[nxtptvgv] && aDat[nxtptvgv] == ptvgv )       
                     {
                        stackPush( nxtptvgv );  
                        notvstd[nxtptvgv] = false;
                     }
                  }
               } 
            }
            ++ptind; 
         }
      }

      //Now that we have the plateaux filled, we find the center of mass of all 
      // the same gvs --- so first of all we integrate.
      int maxc=256;
      int[] ctms = new int[maxc]; 
      int mxcn = 0;
      for( int i=0; i< notvstd.length; ++i )
      {
         if(notvstd[i] == true)
         {
            // The seed pixel counts as the first member; its coordinates start the sums.
            int fcit = 1;
            double mgx = i % width; 
            double mgy = i / width;
            // It is marked before the fill so that its neighbours do not push it back.
            notvstd[i] = false;

            stackPush( i );  
            
            while( stack.size() > 0 )  
            {
               // Get first point from the queue  
               nhSetWalkerLocation( stackPop() );
               while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
               {
                  // Unvisited neighbours are merged whatever their grey value, so any adjacent
                  // unvisited pixels form one group and yield a single centre.
                  if(notvstd[nxtptvgv])       
                  {
                     stackPush( nxtptvgv );  
                     ++fcit;
                     mgx += nxtptvgv % width; 
                     mgy += nxtptvgv / width;
                     notvstd[nxtptvgv] = false;
                  }
               }
            } 

            // Centre of mass rounded per axis and turned back into a linear index. For width 10
            // and pixels (2,3) and (3,3), mgx=5 and fcit=2 give x=round(2.5)=3, y=3, so the index
            // is 33.
            ctms[ mxcn++ ] = (int)Math.round( mgx/(double)fcit ) + (int)Math.round( mgy/(double)fcit ) * width;
            
            // The array doubles as soon as it is full, from 256 to 512 and so on, so the next
            // write at mxcn always fits.
            if(mxcn >= ctms.length) /* grow the array */
            {
               int[] nctms = new int[ 2*ctms.length ];
               System.arraycopy(ctms, 0, nctms, 0, ctms.length);
               ctms = nctms;
            }
         }
      }
      
      //ctms has the regional maxima coordinates inside (mxcn).
      int[] ctms1 = new int[mxcn];
      // Only the first mxcn entries are filled; the copy drops the unused tail. An image with no
      // unvisited pixels returns an empty array.
      System.arraycopy(ctms, 0, ctms1, 0, mxcn); 
      return ctms1;
   }

   
   /**
    * Returns the linear indices of the regional maxima of a grey value image,
    * one per maximum plateau, located at the plateau's centre of mass.
    */
   public int[] localMax2Dbuf(float[] aDat) 
   {
      boolean near;
      //pixel gray value
      float ptvgv = 0;
      int nxtptvgv;
      
      //With an 8-neighbourhood, every plateau of equal gray values that has a
      //strictly higher neighbour is marked as visited; the pixels left
      //unvisited belong to the regional maxima.
      createNeighbours(8);
      stack = new Vector();

      boolean notvstd[] = new boolean[ height * width ]; 

      
      for( int i=0; i< notvstd.length; ++i )
      {
        notvstd[i] = true; 
      }
      
      int ptind = 0;
      for (int y=0; y<height; ++y)
      {
         for (int x=0; x<width; ++x)
         {
            if(!notvstd[ptind])
            {
               ++ptind;
               continue;
            }
          
            near = false;
            nhSetWalkerLocation(ptind);
            while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
            {
               if( aDat[nxtptvgv]>aDat[ptind] )
               {
                  near = true;
                  break;
               }
            }

            //A higher neighbour exists: the whole plateau is not a maximum.
            if( near == true )
            {
               ptvgv = aDat[ptind];
               stackPush( ptind );  
               notvstd[ptind] = false;
               
               while( stack.size() > 0 )  
               {
                  // Get first point from the queue  
                  nhSetWalkerLocation( stackPop() );
                  while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
                  {
                     // Float plateaux use exact equality, so values differing by rounding split
                     // into separate plateaux, and NaN never joins one.
                     if( notvstd[nxtptvgv] && aDat[nxtptvgv] == ptvgv )       
                     {
                        stackPush( nxtptvgv );  
                        notvstd[nxtptvgv] = false;
                     }
                  }
               } 
            }
            ++ptind; 
         }
      }

      //Now that we have the plateaux filled, we find the center of mass of all 
      // the same gvs --- so first of all we integrate.
      int maxc=256;
      int[] ctms = new int[maxc]; 
      int mxcn = 0;
      for( int i=0; i< notvstd.length; ++i )
      {
         if(notvstd[i] == true)
         {
            int fcit = 1;
            double mgx = i % width; 
            double mgy = i / width;
            notvstd[i] = false;

            stackPush( i );  
            
            while( stack.size() > 0 )  
            {
               // Get first point from the queue  
               nhSetWalkerLocation( stackPop() );
               while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
               {
                  if(notvstd[nxtptvgv])       
                  {
                     stackPush( nxtptvgv );  
                     ++fcit;
                     mgx += nxtptvgv % width; 
                     mgy += nxtptvgv / width;
                     notvstd[nxtptvgv] = false;
                  }
               }
            } 

            ctms[ mxcn++ ] = (int)Math.round( mgx/(double)fcit ) + (int)Math.round( mgy/(double)fcit ) * width;
            
            if(mxcn >= ctms.length) /* grow the array */
            {
               int[] nctms = new int[ 2*ctms.length ];
               System.arraycopy(ctms, 0, nctms, 0, ctms.length);
               ctms = nctms;
            }
         }
      }
      
      //ctms has the regional maxima coordinates inside (mxcn).
      int[] ctms1 = new int[mxcn];
      System.arraycopy(ctms, 0, ctms1, 0, mxcn); 
      return ctms1;
   }

   /**
    * Returns the linear indices of the regional maxima of a grey value image,
    * one per maximum plateau, located at the plateau's centre of mass.
    */
   public int[] localMax2Dbuf(double[] aDat) 
   {
      boolean near;
      //pixel gray value
      double ptvgv = 0;
      int nxtptvgv;
      
      //With an 8-neighbourhood, every plateau of equal gray values that has a
      //strictly higher neighbour is marked as visited; the pixels left
      //unvisited belong to the regional maxima.
      createNeighbours(8);
      stack = new Vector();

      boolean notvstd[] = new boolean[ height * width ]; 

      
      for( int i=0; i< notvstd.length; ++i )
      {
        notvstd[i] = true; 
      }
      
      int ptind = 0;
      for (int y=0; y<height; ++y)
      {
         for (int x=0; x<width; ++x)
         {
            if(!notvstd[ptind])
            {
               ++ptind;
               continue;
            }
          
            near = false;
            nhSetWalkerLocation(ptind);
            while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
            {
               if( aDat[nxtptvgv]>aDat[ptind] )
               {
                  near = true;
                  break;
               }
            }

            //A higher neighbour exists: the whole plateau is not a maximum.
            if( near == true )
            {
               ptvgv = aDat[ptind];
               stackPush( ptind );  
               notvstd[ptind] = false;
               
               while( stack.size() > 0 )  
               {
                  // Get first point from the queue  
                  nhSetWalkerLocation( stackPop() );
                  while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
                  {
                     // Exact equality applies here too, with the same effect as in the float
                     // version.
                     if( notvstd[nxtptvgv] && aDat[nxtptvgv] == ptvgv )       
                     {
                        stackPush( nxtptvgv );  
                        notvstd[nxtptvgv] = false;
                     }
                  }
               } 
            }
            ++ptind; 
         }
      }

      //Now that we have the plateaux filled, we find the center of mass of all 
      // the same gvs --- so first of all we integrate.
      int maxc=256;
      int[] ctms = new int[maxc]; 
      int mxcn = 0;
      for( int i=0; i< notvstd.length; ++i )
      {
         if(notvstd[i] == true)
         {
            int fcit = 1;
            double mgx = i % width; 
            double mgy = i / width;
            notvstd[i] = false;

            stackPush( i );  
            
            while( stack.size() > 0 )  
            {
               // Get first point from the queue  
               nhSetWalkerLocation( stackPop() );
               while( ( nxtptvgv = nhGetNextInboundsNeighbor() ) != Integer.MIN_VALUE )
               {
                  if(notvstd[nxtptvgv])       
                  {
                     stackPush( nxtptvgv );  
                     ++fcit;
                     mgx += nxtptvgv % width; 
                     mgy += nxtptvgv / width;
                     notvstd[nxtptvgv] = false;
                  }
               }
            } 

            ctms[ mxcn++ ] = (int)Math.round( mgx/(double)fcit ) + (int)Math.round( mgy/(double)fcit ) * width;
            
            if(mxcn >= ctms.length) /* grow the array */
            {
               int[] nctms = new int[ 2*ctms.length ];
               System.arraycopy(ctms, 0, nctms, 0, ctms.length);
               ctms = nctms;
            }
         }
      }
      
      //ctms has the regional maxima coordinates inside (mxcn).
      int[] ctms1 = new int[mxcn];
      System.arraycopy(ctms, 0, ctms1, 0, mxcn); 
      return ctms1;
   }

   /**
    * Appends an element to the end of the queue.
    */
   private void stackPush(int pc)
   {
      stack.add( new Integer(pc) );
   }

   /**
    * Removes and returns the first element of the queue.
    */
   private int stackPop()
   {
      // Taking from the front makes this a FIFO queue, so both fills run breadth-first despite the
      // name.
      int ans = ((Integer)stack.get(0)).intValue();
      stack.remove(0);
      return ans;
   }

   /**
    * Sets a new location (dumps current location with it) of the walker 
    * and resets its position in the NH
    */
   private void nhSetWalkerLocation(int ptind)
   {
      // x and y are derived from the linear index for the bounds test in the neighbour scan.
      walkerX      = ptind % width;
      walkerY      = ptind / width;
      walkerIndex  = ptind;
      // Resetting the position lets the same neighbourhood be walked again from its first entry.
      walkerPos    = 0;
   }   
   
   /**
    * Gets the next position of the NH of the current point which
    * is inbounds, or Integer.MIN_VALUE when the NH is exhausted.
    * Neighbours outside the image are skipped.
    */
   private int nhGetNextInboundsNeighbor()
   { 
      //Candidate neighbour's x, y and linear indexes.
      int nmptx, nmpty, nmptv;
   
      while( walkerPos < neighbourDx.length )
      {
         nmptx = walkerX + neighbourDx[ walkerPos ];
         nmpty = walkerY + neighbourDy[ walkerPos ];
         nmptv = walkerIndex + neighbourOffset[ walkerPos++ ];

         // The bounds test uses the x and y coordinates rather than the linear index, because the
         // linear offset wraps across rows. At x=0, dx=-1 would otherwise reach the last pixel of
         // the previous row.
         if(0<=nmptx && nmptx<width && 0<=nmpty && nmpty<height) 
         {
            return nmptv; 
         }
      }
      // The sentinel cannot clash with a real neighbour, because every returned index is
      // non-negative.
      return Integer.MIN_VALUE;
   }

   /**
    * Sets a neighbourhood of the defined type.
    * NHTypes are as follows:
    * <ul>
    * <li> 1 only current point. 
    * <li> 4 diamond over (0,0).  
    * <li> 8 box over (0,0).  
    * </ul>
    */
   private void createNeighbours(int taNHType)
   {
      int negc=0;
      // Only 1, 4 and 8 match the array sizes filled below; any other value is rejected before
      // allocation.
      if(taNHType != 1 && taNHType != 4 && taNHType !=8)
      {
         throw new IllegalArgumentException("Wrong value for 'neighbours' = " + taNHType);
      }
      
      neighbourDx     = new int[taNHType];
      neighbourDy     = new int[taNHType];
      neighbourOffset = new int[taNHType];

      // For type 1 the single entry stays (0,0) with offset 0, so the walker returns only its own
      // index.
      if(taNHType==1) 
      {
         return;
      }

      // Neighbours are listed row by row from top-left. Type 4 gives (0,-1), (-1,0), (1,0), (0,1);
      // type 8 adds the four diagonals for 8 entries. The centre (0,0) is never added.
      for( int i=-1; i<=1; ++i )
      {
         for( int j=-1; j<=1; ++j )
         {
            int abslphrmtrs = Math.abs(i)+Math.abs(j);
            if( abslphrmtrs==1 || (abslphrmtrs==2 && taNHType==8) )
            { 
               neighbourDx[negc] = j;
               neighbourDy[negc] = i;
               ++negc;
            }
         }
      }

      for( int i=0; i< neighbourOffset.length; ++i )
      {
         // Linear offset from the row-major layout. With dx=1, dy=-1 and width 10 the offset is
         // -9. Offsets depend on width, so they must be rebuilt for each image width.
         neighbourOffset[i] = neighbourDx[i] + neighbourDy[i] * width; 
      }
   }

   /**
    * Rethrows any throwable without having to declare it.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // The cast is unchecked and erased, so the original throwable is thrown unchanged, checked
      // or not, without being wrapped.
      throw (T) thrown;
   }
   
}
