package xjava.pixgroup;

import java.util.Arrays;

/**
   group image pixels into connected regions by repeatedly merging neighbouring regions with the smallest value difference.
   every pixel belongs to exactly one region.
   the merged regions can afterwards be filtered by size and extent.
*/
public class
xPixgroup
{
// debug output ein / aus
private static final boolean DEBUG = false;
// millisekunden stoppen ein / aus
private static final boolean MILLISPRINT = false;

// anzahl pixel horizontal und vertikal im bild
private int
mx, my;

// anzahl regionen
private int
anzregions;

// maximal erlaubte differenz beim zusammenfassen benachbarter regionen
private double
maxdiff = 0;

// tatsaechlich aufgetretene maximale farbdifferenz zwischen regionen
private double
actualdiff;

// maximal zulaessige zahl regionen im bild.
private int
maxregions = Integer.MAX_VALUE;

// bildfunktionswerte
private double[]
ima;

// bildfunktionswerte, jedes pixel mit dem mittelwert seiner region
private double[]
cima;

// buffer wo regionen gespeichert werden (anzahl pixel, pixel indexes)
private int[][]
pixbuf;

// funktionswert jeder region
private double[]
pixbufval;

// welche pixel haben keine nachbarn aus anderen regionen mehr?
private boolean[]
mask;

// welche region zeigt jedes pixel des bildes?
private int[]
pixbufind;

// grenzen um rausfiltern
private int
minsize = 0, maxsize = Integer.MAX_VALUE, minxdim = 0,maxxdim = Integer.MAX_VALUE, minydim = 0,maxydim = Integer.MAX_VALUE;

public static void
main(String[] args)
{
// test image
int[][] image =
{
{-1,0,-1,0,1,0,0,1,0,0,0,0,0,0,0,0},
{0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
{0,0,8,9,8,7,0,0,0,0,4,5,4,3,0,0},
{0,0,7,8,9,8,0,0,0,0,3,3,5,4,0,0},
{0,-1,8,7,9,8,0,0,0,0,4,4,5,4,0,0},
{0,0,9,8,8,7,0,0,0,1,5,4,4,3,0,0},
{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
{0,-1,2,3,2,3,-1,0,0,0,16,17,16,15,0,0},
{0,0,2,1,1,2,0,0,0,0,15,15,17,16,0,0},
{0,0,2,1,1,2,0,0,0,0,16,16,17,16,0,0},
{0,1,3,2,2,3,0,0,0,0,17,16,16,15,0,0},
{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}
};

// upscale image
int[][] image8=new int[8 * image.length][8 * image[0].length];
for(int ii = 0; ii < image.length; ii++)
 {
 for(int i1 = 0; i1 < 8; i1++)
   {
   for(int jj = 0; jj < image[0].length; jj++)
     {
     for(int i2 = 0; i2 < 8; i2++)
        {
        image8[ii * 8 + i1][jj * 8 + i2] = image[ii][jj];
        }
     }
   }
 }
image = image8;

  xPixgroup pg = new xPixgroup();
  pg.setImage(image);
  System.out.println("mx: "+pg.getMx()+", my: "+pg.getMy());
  pg.setMaxdiff(0.5);
  pg.setMaxregions(8);
  long st1T = System.currentTimeMillis();
  pg.calculate();
  System.out.println("runtime [msec]:    "+(System.currentTimeMillis() - st1T));

  System.out.println("actual difference: "+pg.getActualDiff());
  System.out.println("number of regions: "+pg.getAnzRegions());
  for(int i=0;i<pg.getAnzRegions();i++)
      System.out.println("region value["+i+"]:   "+pg.getPixbufVal(i));
  }

public
xPixgroup()
{
}

public
xPixgroup(int mx_, int my_, double[] ima_)
{
setImage(mx_,my_,ima_);
}

public
xPixgroup(int mx_, int my_, int[] ima_)
{
this.setImage(mx_,my_,ima_);
}

public
xPixgroup(double[][] im)
{
this.setImage(im);
}


public
xPixgroup(int[][] im)
{
this.setImage(im);
}

public int
getMx()
{
return mx;
}

public int
getMy()
{
return my;
}

public int
getAnzRegions()
{
return anzregions;
}

public double
getActualDiff()
{
return actualdiff;
}

public double[]
getCimage()
{
return this.cima;
}

public int[][]
getPixbuf()
{
return this.pixbuf;
}

public int[]
getPixbuf(int reg)
{
return this.pixbuf[reg];
}

public double[]
getPixbufVal()
{
return pixbufval;
}

public double
getPixbufVal(int reg)
{
return this.pixbufval[reg];
}

public void
setMinsize( int minsize_ )
{
this.minsize = minsize_;
}

public void
setMaxsize( int maxsize_ )
{
this.maxsize = maxsize_;
}

public void
setMinXdim( int minxdim_ )
{
this.minxdim = minxdim_;
}

public void
setMaxXdim( int maxxdim_ )
{
this.maxxdim = maxxdim_;
}

public void
setMinYdim( int minydim_ )
{
this.minydim = minydim_;
}

public void
setMaxYdim( int maxydim_ )
{
this.maxydim = maxydim_;
}

public void
setMaxdiff(double maxdiff_)
{
this.maxdiff = maxdiff_;
}

public void
setMaxregions(int maxregions_)
{
this.maxregions = maxregions_;
}

/**
 * The buffer is stored without copying, row-major, with pixel (x, y) at x + y * mx, and it may be
 * longer than mx * my.
 */
public void
setImage(int mx_, int my_, double[] im_)
{
if(mx_*my_ > im_.length) throw new IllegalArgumentException("the image buffer size is lower than mx * my");
this.mx = mx_;
this.my = my_;
this.ima = im_;
}

public void
setImage(int mx_, int my_, int[] im_)
{
if(mx_*my_ > im_.length) throw new IllegalArgumentException("the image buffer size is lower than mx * my");
this.mx = mx_;
this.my = my_;
// The copy has the length of the input buffer, not mx * my.
this.ima = new double[im_.length];
for(int i=0;i<im_.length;this.ima[i]=im_[i++]);
}

public void
setImage(double[][] im)
{
// Rows must all have the same length; an empty outer array throws on im[0].
this.mx = im[0].length;
this.my = im.length;
this.ima = new double[this.mx * this.my];
for(int y=0;y<this.my;y++)
 {
 if(im[y].length != this.mx)
   {
   throw new IllegalArgumentException("inconsistent image buffer");
   }
 for(int x=0;x<this.mx;x++)
   {
   ima[x + y * this.mx] = im[y][x];
   }
 }
}

public void
setImage(int[][] im)
{
this.mx = im[0].length;
this.my = im.length;
this.ima = new double[this.mx * this.my];
for(int y=0;y<this.my;y++)
 {
 if(im[y].length != this.mx)
   {
   throw new IllegalArgumentException("inconsistent image buffer");
   }
 for(int x=0;x<this.mx;x++)
   {
   ima[x + y * this.mx] = im[y][x];
   }
 }
}

public void
printReg(int reg)
{
System.out.print("anz: "+pixbuf[reg].length+",  ");
for(int i=0;i<pixbuf[reg].length;i++)
 {
 System.out.print("("+(pixbuf[reg][i] % mx)+", "+(pixbuf[reg][i] / mx)+")  ");
 }
System.out.println();
}

/**
 * Starts with one region per pixel and repeatedly merges neighbouring regions at the current
 * smallest mean difference, until that difference exceeds maxdiff and no more than maxregions
 * remain. Then it renumbers the regions and drops the filtered ones.
 */
public void
calculate()
{
// grid the image...
xSort[] sort = null;
mask = new boolean[mx * my];

// start with a grid of 1-pixel regions
// region index for each pixel
pixbufind = new int[mx * my];
// index of pixel belonging to region
this.pixbuf = new int[mx * my][];
for(int i = 0; i < mx * my; i++)
 {
 pixbufind[i] = i;
 this.pixbuf[i] = new int[1];
 this.pixbuf[i][0] = i;
 }
 anzregions = mx * my;

 // buffer die aktualisiert wird, enthaelt farbe die mehr und mehr schaerfer wird.
 cima = new double[ima.length];
 for(int i = 0; i < mx * my; i++) cima[i] = ima[i];

 double actdiff;
 actdiff = 0;
 actualdiff = actdiff;
 // combine regions with the least difference until no further combination is possibly for all requirements fulfilled ...
 merging:
 while(actdiff <= maxdiff || anzregions > maxregions)
  {
  double actdiff2 = actdiff;
  // Merges at one difference level until the smallest remaining difference changes, because every
  // merge changes the region means.
  while(actdiff2 == actdiff)
     {
     // find mindiff and combine regions with mindiff until no further combination is possible with mindiff
     sort = calcDiffs();
     if(sort.length == 0) break merging;
     Arrays.sort(sort);
     actdiff = sort[0].dd;
     if(actdiff2 == actdiff) combineRegs(sort);
     }
  // The first merge at a new, larger difference is made here, and actualdiff records that level.
  if((actdiff <= maxdiff || anzregions > maxregions) && actdiff2 != actdiff)
   {
   actualdiff = actdiff;
   // combine...
   combineRegs(sort);
   }
  }

// calculate regions..set indices to 0,1,2,3 etc.
Arrays.sort(pixbufind);
int[] tmpind = new int[anzregions];
int j = 0;
tmpind[0] = pixbufind[0];
for(int i = 1; i < mx * my; i++)
 {
 if(pixbufind[i] != tmpind[j])
   {
   j++;
   tmpind[j] = pixbufind[i];
   }
 }
int[][] pixbuf2 = pixbuf;
pixbuf = new int[anzregions][];
pixbufval = new double[anzregions];
for(int i = 0; i < anzregions; i++)
 {
 pixbuf[i] = pixbuf2[tmpind[i]];
 pixbufval[i] = cima[tmpind[i]];
 }
 
 // filter out not allowed sizes...
 int count=0;
 boolean[] keep = new boolean[anzregions];
 // The loop covers every region, including region 0, the one containing pixel 0.
 for(int i=0;i<anzregions;i++){
   if(minsize <= pixbuf[i].length && pixbuf[i].length <= maxsize){
     // bounding box of the region
     int mx = Integer.MAX_VALUE, Mx=0, my=Integer.MAX_VALUE,My=0;
     for(int p=0;p<pixbuf[i].length;p++){
       mx = pixbuf[i][p] % this.mx < mx?pixbuf[i][p] % this.mx : mx;  
       Mx = pixbuf[i][p] % this.mx > Mx?pixbuf[i][p] % this.mx : Mx;  
       my = pixbuf[i][p] / this.mx < my?pixbuf[i][p] / this.mx : my;  
       My = pixbuf[i][p] / this.mx > My?pixbuf[i][p] / this.mx : My;  
       }
     // keep the region if its extent is within the limits
     if(minxdim <= Mx - mx && Mx - mx <= maxxdim && minydim <= My - my && My - my <= maxydim){
         keep[i] = true;
         count++;
         }
     
     }
 }
 int[][] pixbuf3 = new int[count][];
 double[] pixbufval3 = new double[count];
 for(int i=0,ii=0;i<anzregions;i++) 
     if(keep[i]) {
         pixbuf3[ii] = pixbuf[i];
         pixbufval3[ii++]=pixbufval[i];
     }
pixbuf = pixbuf3;
pixbufval = pixbufval3;
 anzregions = count;
}

/**
 * For each unmasked pixel finds the neighbour in another region with the smallest value
 * difference. Pixels whose four neighbours all belong to their own region are masked and skipped
 * from then on.
 */
private xSort[]
calcDiffs()
{
final int[][] alldirs = {{1,0},{0,1},{-1,0},{0,-1}};
// dd,ii,jj =  diffmin, ii, jj
xSort[] sort = new xSort[mx * my];
int count = 0;
// min
double dmin = Double.POSITIVE_INFINITY;
// second min
double dmin2 = Double.POSITIVE_INFINITY;
for(int i=0;i<mx*my;i++)
 {
 if(mask[i] == false)
   {
   boolean isolated = true;
   sort[count] = new xSort(Double.POSITIVE_INFINITY, i, -1);
   for(int ii=0;ii<alldirs.length;ii++)
      {
      int x = (i % mx)+alldirs[ii][0];
      int y = (i / mx)+alldirs[ii][1];
      // keine nachbarn...
      if(0 > x || x >= mx || 0 > y || y >= my || pixbuf[i] == pixbuf[x + y * mx])
         {
         continue;
         }
      else
        {
        isolated = false;
        }
      double dd = Math.abs(cima[i] - cima[x + y * mx]);
      if(dd < sort[count].dd)
        {
        if(dd < dmin)
          {
          dmin2 = dmin;
          dmin = dd;
          }
        sort[count].dd = dd;
        sort[count].ii = i;
        sort[count].jj = x + y * mx;
        }
      }
   // still possible candidates for region joining
   if(!isolated && (sort[count].dd <= dmin2))
     {
     count++;
     }
   else
     {
     if(isolated)
       {
       // no more candidates for this point
       mask[i] = true;
       }
     }
   }
 }

// only up to count entries...
xSort[] sort2 = sort;
sort = new xSort[count];
System.arraycopy(sort2, 0, sort, 0, count);
return sort;
}

/**
 * Merges each pair holding the minimal difference; the sort must be ascending, as the loop stops
 * at the first larger value.
 */
private void
combineRegs(xSort[] sort)
{
for(int i=0;i<sort.length;i++)
 {
 if(sort[i].dd != sort[0].dd) break;
 // now combine ...
 if(pixbuf[sort[i].ii] != pixbuf[sort[i].jj])
   {
   // anzregions has not been decreased yet...
   anzregions--;
   // ii < j anzuordnen
   int ii = (pixbufind[sort[i].ii] < pixbufind[sort[i].jj] ? pixbufind[sort[i].ii] : pixbufind[sort[i].jj]);
   // combine...
   int[] tmpbuf = new int[pixbuf[sort[i].ii].length + pixbuf[sort[i].jj].length];
   System.arraycopy(pixbuf[sort[i].ii], 0, tmpbuf, 0, pixbuf[sort[i].ii].length);
   System.arraycopy(pixbuf[sort[i].jj], 0, tmpbuf, pixbuf[sort[i].ii].length, pixbuf[sort[i].jj].length);
   // average...
   double sum = 0;
   for(int j = 0; j < tmpbuf.length; j++)
     {
     sum += cima[tmpbuf[j]];
     }
   // A plain mean over pixels: merging 2 pixels at 8 with 1 pixel at 5 gives 7.
   double avg = sum / tmpbuf.length;
   // set average and buffer, buffer indizes...
   for(int j = 0; j < tmpbuf.length; j++)
     {
     cima[tmpbuf[j]] = avg;
     pixbufind[tmpbuf[j]] = ii;
     pixbuf[tmpbuf[j]] = tmpbuf;
     }
   // tmpbuf already contains every pixel of both regions, so this loop writes values that are
   // already set.
   for(int j = 0; j < pixbuf[sort[i].jj].length; j++)
     {
     int tmp = pixbuf[sort[i].jj][j];
     cima[tmp] = avg;
     pixbufind[tmp] = ii;
     pixbuf[tmp] = tmpbuf;
     }
   }
 }
}

private class
xSort
implements Comparable
{
private double
dd;

private int
ii;

private int
jj;

public
xSort(double dd, int ii, int jj)
{
this.dd = dd;
this.ii = ii;
this.jj = jj;
}

public String
toString()
{
return ""+dd+", "+ii+", "+jj;
}

/**
 * Orders by difference only; ties keep no defined order with respect to pixels.
 */
public int
compareTo(Object obj)
{
xSort obj2 = (xSort)obj;
if(dd > obj2.dd)
  {
  return 1;
  }
if(dd < obj2.dd)
  {
  return -1;
  }
return 0;
}
}
}
