/*
 * Lays the z-slices of a volume out as a grid of equally scaled tiles on a 2D image, and converts
 * between voxel and image coordinates in both directions. A constructor fixes the grid: tile
 * columns and rows, one zoom factor and centring offsets. After that, getXY and getXYZ only read
 * those fields, so they can be called in any order. The make2Dfrom3Dbord methods walk every image
 * pixel, ask getXYZ which voxel it shows, shift that voxel by the border and copy its value; every
 * other pixel keeps a fill value. The static variants build a temporary layout per call, and the
 * make2Dfrom3D wrappers pass a border of zero.
 */
package xjava.volimag;

import java.util.Arrays;

import xjava.utilities.xBigArrBoolean;
import xjava.utilities.xBigArrByte;
import xjava.utilities.xBigArrDouble;
import xjava.utilities.xBigArrFloat;
import xjava.utilities.xBigArrInt;
import xjava.utilities.xBigArrLong;
import xjava.utilities.xBigArrShort;

public class xVolImag
{
  /**
   * With the border constructor, mx and my include the border on both sides, so they are the
   * padded slice size that the grid is built from.
   */
  private int mx,my,mz; //rasterweite in x-y-z
  private int nmx,nmy; //anzahl der pixel in x-y

  /**
   * Stays 0 when the five-argument constructor is used, so the instance conversion methods then
   * subtract nothing.
   */
  private int bordersize; //gibt die größe des umliegenden rand an, der bei den 2Dfrom3D berechnungen ignoriert wird

  //anzx und anzy geben die Anzahl der Slices im x- und y-Bild an
  private int anzx,anzy;
  //offx und offy geben den oberen linken Pixel des ersten Voxels an
  private int offx,offy;
  //fak ist der zoomfaktor
  private double fak;

  //testet getXY und getXYZ
  public static void main(String args[])
  {
    // With these sizes the constructor picks 5 tile columns and 5 rows, fak 1024/500 = 2.048, a
    // rounded tile width of round(204.8) = 205 pixels, and offsets of 0.
    xVolImag v=new xVolImag(100,100,25,1024,1024);

    int[] origi=new int[3];
    origi[0]=33;origi[1]=22;origi[2]=11;
    System.out.println("original 0: "+origi[0]+", "+origi[1]+", "+origi[2]);

    // For (33,22,11) the tile is column 11%5 = 1 and row 11/5 = 2, so the image point is
    // (205+round(67.58), 410+round(45.06)) = (273,455).
    int[] resul1=v.getXY(origi[0],origi[1],origi[2]);

    System.out.println("resultat 1: "+resul1[0]+", "+resul1[1]);

    // Back again: 273/205 = 1 and 455/205 = 2 give slice 1+5*2 = 11, while round(68/2.048) = 33
    // and round(45/2.048) = 22 restore x and y.
    int[] resul2=v.getXYZ(resul1[0],resul1[1]);

    System.out.println("resultat 2: "+resul2[0]+", "+resul2[1]+", "+resul2[2]);
    System.out.println();

    // Checks the round trip getXY then getXYZ for each of the 100*100*25 voxels; only this
    // direction is tested.
    for(int z=0;z<25;z++)
      for(int y=0;y<100;y++)
        for(int x=0;x<100;x++)
        {
          int[] origi2=new int[3];
          origi2[0]=x;origi2[1]=y;origi2[2]=z;

          int[] resul4=v.getXY(origi2[0],origi2[1],origi2[2]);

          int[] resul5=v.getXYZ(resul4[0],resul4[1]);

          if(origi2[0]!=resul5[0] || origi2[1]!=resul5[1] || origi2[2]!=resul5[2])
          {
            System.out.println("fehler origi: "+origi2[0]+", "+origi2[1]+", "+origi2[2]);
            System.out.println("fehler resul1: "+resul4[0]+", "+resul4[1]);
            System.out.println("fehler resul2: "+resul5[0]+", "+resul5[1]+", "+resul5[2]);
            // Stops at the first voxel that does not come back unchanged; the exit status is 0 in
            // that case too.
            System.exit(0);
          }
        }
  }

  public xVolImag(int volx,int voly,int volz,int imagx,int imagy)
  {
    mx=volx;
    my=voly;
    mz=volz;

    //Bildgröße
    nmx=imagx;
    nmy=imagy;

    // Chosen so that anzx*anzy is about mz and the grid aspect anzx*mx : anzy*my matches nmx :
    // nmy; solving both gives anzx^2 = mz*nmx*my/(nmy*mx). The double cast keeps the product out
    // of int arithmetic.
    anzx=(int)Math.round(Math.sqrt(((double)nmx*my*mz)/(nmy*mx)));
    // The rounded root can be 0, for example with mz=1 on an image much taller than wide, and a
    // zero would divide by zero on the next line.
    if(anzx<1)anzx=1;
    // Ceiling division so that every slice gets a tile. For example, mz=7 and anzx=3 give 7/3 = 2;
    // since 6 < 7 the row count becomes 3, leaving two tiles of the last row empty.
    anzy=mz/anzx;
	  if(anzx*anzy<mz)
      anzy++;

    double fakx=nmx/((double)anzx*mx);
    double faky=nmy/((double)anzy*my);

    // The smaller factor makes the whole grid fit in both directions. The direction that then has
    // room left over is centred by an offset, and the other gets offset 0.
    if(fakx<faky)
    {
      fak=fakx;
      offx=0;
      // Half of the unused height, truncated to int; getXYZ treats the same amount as margin at
      // both the top and the bottom.
      offy=(int)((nmy-fak*(my*anzy))/2);
    }
    else
    {
      fak=faky;
      offx=(int)((nmx-fak*(mx*anzx))/2);
      offy=0;
    }
  }

  //Volumen mit Border
  public xVolImag(int volx,int voly,int volz,int imagx,int imagy,int border)
  {
    // Builds the grid for slices padded by border on each side in x and y; z is not padded. The
    // layout math below is the same as in the five-argument constructor.
    bordersize=border;

    mx=volx+2*border;
    my=voly+2*border;
    mz=volz;

    //Bildgröße
    nmx=imagx;
    nmy=imagy;

    anzx=(int)Math.round(Math.sqrt(((double)nmx*my*mz)/(nmy*mx)));
    if(anzx<1)anzx=1;
    anzy=mz/anzx;
	  if(anzx*anzy<mz)
      anzy++;

    double fakx=nmx/((double)anzx*mx);
    double faky=nmy/((double)anzy*my);

    if(fakx<faky)
    {
      fak=fakx;
      offx=0;
      offy=(int)((nmy-fak*(my*anzy))/2);
    }
    else
    {
      fak=faky;
      offx=(int)((nmx-fak*(mx*anzx))/2);
      offy=0;
    }
  }

  /*
    Gibt an, ob x,y im angezeigten volumen liegt und wenn es liegt in welchem Slice (und Pixelkoordinaten).
    Sollte x,y nicht im Bild liegen, wird null zurückgegeben.
  */
  public int[] getXYZ(int x,int y)
  {
    // Inverse of getXY: returns {voxel x, voxel y, slice} in padded coordinates, or null outside
    // the grid.
    int[] ret=new int[3];
    // The accepted window runs from offx to nmx-offx and from offy to nmy-offy, matching the
    // centring done in the constructor.
    if(!(offx<=x && x<nmx-offx && offy<=y && y<nmy-offy))
      return null;

    //volumen innerhalb zufinden
    int z_x=(x-offx)/(int)Math.round(mx*fak);
    int z_y=(y-offy)/(int)Math.round(my*fak);

    // The position inside the tile is divided by the zoom and rounded to the nearest voxel. In the
    // main example, pixel x=204 gives round(204/2.048) = 100, which equals mx, so the conversion
    // methods range-check the result.
    int voxx=(int)Math.round((x-offx-z_x*(int)Math.round(mx*fak))/fak);
    int voxy=(int)Math.round((y-offy-z_y*(int)Math.round(my*fak))/fak);

    // Tiles are numbered row by row, with anzx tiles per row.
    int z=z_x+anzx*z_y;
    // Rejects pixels right of the last column or below the last row, and, through z<mz, the empty
    // tiles at the end of the last row.
    if(z_x<anzx && z_y<anzy && z<mz)
    {
      ret[0]=voxx;
      ret[1]=voxy;
      ret[2]=z;
    }
    else
      return null;

    return ret;
  }

  /*
    berechnet die x/y bildkoordinaten eines voxels x,y,z des volumens.
    liegt der voxel außerhalb des volumens oder des bildes, wird null zurückgegeben
  */
  public int[] getXY(int x,int y,int z)
  {
    // Returns {image x, image y} for voxel (x,y,z) in padded coordinates, or null.
    int[] ret=new int[2];
    if(x<0 || x>mx-1 || y<0 || y>my-1 || z<0 || z>mz-1)
      return null;

    // Top-left pixel of slice z's tile: column z%anzx and row z/anzx, each stepped by the rounded
    // tile size.
    int offxs=offx+(z%anzx)*(int)Math.round(mx*fak);
    int offys=offy+(z/anzx)*(int)Math.round(my*fak);

    // The voxel position times the zoom, rounded, is added to the tile corner; for example, x=33
    // with fak 2.048 gives 68.
    int xs=offxs+(int)Math.round(x*fak);
    int ys=offys+(int)Math.round(y*fak);

    // Rounding, or a layout wider than the image, can put the point outside the image, which is
    // reported as null.
    if(xs<0 || xs>=nmx || ys<0 || ys>=nmy)
      return null;

    ret[0]=xs;
    ret[1]=ys;

    return ret;
  }

  //konvertiert daten ohne rand

  public boolean[] make2Dfrom3Dbord(boolean data[])
  {
    // Slice size without the border. The data is stored unpadded as x + y*xx + z*xx*yy, while the
    // grid was built for the padded size.
    int xx=mx-2*bordersize;
    int yy=my-2*bordersize;

    // Pixels outside every tile or inside the border strip stay false.
    boolean[] imag=new boolean[nmx*nmy];
    Arrays.fill(imag,false);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        // getXYZ returns a new array on each call, so shifting it in place below touches nothing
        // shared.
        int[] xyz=getXYZ(x,y);
        // Only x and y are shifted, since the border pads the slices in x and y but adds no
        // slices.
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=bordersize;

        // Drops border pixels (negative, or at least xx or yy after the shift) and any voxel index
        // that rounding in getXYZ pushed to the slice edge.
        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<xx && 0<=xyz[1] && xyz[1]<yy && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*xx+(xyz[2])*xx*yy];
      }

    return imag;
  }

  /**
   * Same steps as the boolean[] version, but reads from the big array.
   */
  public boolean[] make2Dfrom3Dbord(xBigArrBoolean xbab)
  {
    int xx=mx-2*bordersize;
    int yy=my-2*bordersize;

    boolean[] imag=new boolean[nmx*nmy];
    Arrays.fill(imag,false);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=bordersize;

        // The long cast makes z*xx*yy a long product, so positions beyond Integer.MAX_VALUE in the
        // big array are reached without overflow.
        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<xx && 0<=xyz[1] && xyz[1]<yy && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=xbab.get((xyz[0])+(xyz[1])*xx+(long)(xyz[2])*xx*yy);
      }

    return imag;
  }

  /**
   * Each data[z] holds one unpadded slice indexed x + y*xx; the slice count comes from the
   * constructor, not from data.length.
   */
  public boolean[] make2Dfrom3Dbord(boolean data[][])
  {
    int xx=mx-2*bordersize;
    int yy=my-2*bordersize;

    boolean[] imag=new boolean[nmx*nmy];
    Arrays.fill(imag,false);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=bordersize;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<xx && 0<=xyz[1] && xyz[1]<yy && 0<=xyz[2] && xyz[2]<mz)
          {
            // A null slice leaves its tile at false.
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*xx];
          }
      }

    return imag;
  }

  public int[] make2Dfrom3Dbord(int data[])
  {
    // The smallest voxel value becomes the fill for pixels outside the tiles and in the border;
    // with empty data the fill is Integer.MAX_VALUE.
    int min=Integer.MAX_VALUE;

    for(int i=0;i<data.length;i++)
      if(data[i]<min)
        min=data[i];

    int xx=mx-2*bordersize;
    int yy=my-2*bordersize;

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=bordersize;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<xx && 0<=xyz[1] && xyz[1]<yy && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*xx+xyz[2]*xx*yy];
      }

    return imag;
  }

  /**
   * Same steps as the int[] version, but scans and reads the big array with long indices.
   */
  public int[] make2Dfrom3Dbord(xBigArrInt data)
  {
    int min=Integer.MAX_VALUE;

    for(long i=0;i<data.length;i++)
      if(data.get(i)<min)
        min=data.get(i);

    int xx=mx-2*bordersize;
    int yy=my-2*bordersize;

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=bordersize;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<xx && 0<=xyz[1] && xyz[1]<yy && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data.get((xyz[0])+(xyz[1])*xx+(long)xyz[2]*xx*yy);
      }

    return imag;
  }

  public int[] make2Dfrom3Dbord(int data[][])
  {
    // The minimum skips null slices, and a null slice keeps the fill in its tile.
    int min=Integer.MAX_VALUE;

    for(int j=0;j<data.length;j++)
      if(data[j]!=null)
        for(int i=0;i<data[j].length;i++)
          if(data[j][i]<min)
            min=data[j][i];

    int xx=mx-2*bordersize;
    int yy=my-2*bordersize;

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=bordersize;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<xx && 0<=xyz[1] && xyz[1]<yy && 0<=xyz[2] && xyz[2]<mz)
          {
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*xx];
          }
      }

    return imag;
  }


//statische Methoden
  public static boolean[] make2Dfrom3Dbord(boolean data[],int border,int mx,int my,int mz,int nmx,int nmy)
  {
    // The temporary layout is built with the five-argument constructor on the padded size, so its
    // bordersize is 0 and this method subtracts border itself. Here mx and my are the unpadded
    // sizes.
    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    boolean[] imag=new boolean[nmx*nmy];
    Arrays.fill(imag,false);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        // The index into the unpadded data is x + y*mx + z*mx*my.
        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*mx+(xyz[2])*mx*my];
      }

    return imag;
  }

  public static boolean[] make2Dfrom3Dbord(xBigArrBoolean xbab,int border,int mx,int my,int mz,int nmx,int nmy)
  {
    // Same as the boolean[] static version, reading the big array with a long index.
    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    boolean[] imag=new boolean[nmx*nmy];
    Arrays.fill(imag,false);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=xbab.get((xyz[0])+(xyz[1])*mx+(long)(xyz[2])*mx*my);
      }

    return imag;
  }


  /**
   * Returns int pixels for byte voxels; the byte minimum is widened to int for the fill.
   */
  public static int[] make2Dfrom3Dbord(byte data[],int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    byte min=Byte.MAX_VALUE;

    // With empty data, min stays Byte.MAX_VALUE and that becomes the fill.
    for(int i=0;i<data.length;i++)
      if(data[i]<min)
        min=data[i];

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*mx+(xyz[2])*mx*my];
      }

    return imag;
  }

  /**
   * Byte big-array variant; it scans and reads with long indices and widens the result to int.
   */
  public static int[] make2Dfrom3Dbord(xBigArrByte xbab,int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    byte min=Byte.MAX_VALUE;

    for(long i=0;i<xbab.length;i++)
      if(xbab.get(i)<min)
        min=xbab.get(i);

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=xbab.get((xyz[0])+(xyz[1])*mx+(long)(xyz[2])*mx*my);
      }

    return imag;
  }

  /**
   * Short voxels with int pixels; the short minimum is widened to int for the fill.
   */
  public static int[] make2Dfrom3Dbord(short data[],int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    short min=Short.MAX_VALUE;

    for(int i=0;i<data.length;i++)
      if(data[i]<min)
        min=data[i];

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*mx+(xyz[2])*mx*my];
      }

    return imag;
  }

  /**
   * Short big-array variant, using long indices for both the minimum scan and the reads.
   */
  public static int[] make2Dfrom3Dbord(xBigArrShort xbas,int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    short min=Short.MAX_VALUE;

    for(long i=0;i<xbas.length;i++)
      if(xbas.get(i)<min)
        min=xbas.get(i);

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=xbas.get((xyz[0])+(xyz[1])*mx+(long)(xyz[2])*mx*my);
      }

    return imag;
  }

  /**
   * Int voxels; the fill is the smallest value, or Integer.MAX_VALUE for empty data.
   */
  public static int[] make2Dfrom3Dbord(int data[],int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    int min=Integer.MAX_VALUE;

    for(int i=0;i<data.length;i++)
      if(data[i]<min)
        min=data[i];

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*mx+(xyz[2])*mx*my];
      }

    return imag;
  }

  /**
   * Int big-array variant; the long cast in the read keeps z*mx*my in long arithmetic.
   */
  public static int[] make2Dfrom3Dbord(xBigArrInt xbai,int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    int min=Integer.MAX_VALUE;

    for(long i=0;i<xbai.length;i++)
      if(xbai.get(i)<min)
        min=xbai.get(i);

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=xbai.get((xyz[0])+(xyz[1])*mx+(long)(xyz[2])*mx*my);
      }

    return imag;
  }

  /**
   * Long voxels with long pixels; the fill is Long.MAX_VALUE for empty data.
   */
  public static long[] make2Dfrom3Dbord(long data[],int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    long min=Long.MAX_VALUE;

    for(int i=0;i<data.length;i++)
      if(data[i]<min)
        min=data[i];

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    long[] imag=new long[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*mx+(xyz[2])*mx*my];
      }

    return imag;
  }

  /**
   * Long big-array variant, with long indices for the scan and the reads.
   */
  public static long[] make2Dfrom3Dbord(xBigArrLong xbal,int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    long min=Long.MAX_VALUE;

    for(long i=0;i<xbal.length;i++)
      if(xbal.get(i)<min)
        min=xbal.get(i);

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    long[] imag=new long[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=xbal.get((xyz[0])+(xyz[1])*mx+(long)(xyz[2])*mx*my);
      }

    return imag;
  }

  /**
   * Float voxels. NaN compares false with <, so NaN never becomes the fill; empty data leaves
   * Float.MAX_VALUE.
   */
  public static float[] make2Dfrom3Dbord(float data[],int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    float min=Float.MAX_VALUE;

    for(int i=0;i<data.length;i++)
      if(data[i]<min)
        min=data[i];

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    float[] imag=new float[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*mx+(xyz[2])*mx*my];
      }

    return imag;
  }

  /**
   * Float big-array variant, with the same NaN and empty-data rules.
   */
  public static float[] make2Dfrom3Dbord(xBigArrFloat xbaf,int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    float min=Float.MAX_VALUE;

    for(long i=0;i<xbaf.length;i++)
      if(xbaf.get(i)<min)
        min=xbaf.get(i);

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    float[] imag=new float[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=xbaf.get((xyz[0])+(xyz[1])*mx+(long)(xyz[2])*mx*my);
      }

    return imag;
  }

  /**
   * Double voxels: NaN is never taken as the minimum, and empty data leaves Double.MAX_VALUE.
   */
  public static double[] make2Dfrom3Dbord(double data[],int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    double min=Double.MAX_VALUE;

    for(int i=0;i<data.length;i++)
      if(data[i]<min)
        min=data[i];

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    double[] imag=new double[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=data[(xyz[0])+(xyz[1])*mx+(xyz[2])*mx*my];
      }

    return imag;
  }

  /**
   * Double big-array variant, with long indices for the scan and the reads.
   */
  public static double[] make2Dfrom3Dbord(xBigArrDouble xbad,int border,int mx,int my,int mz,int nmx,int nmy)
  {
    //suche kleinsten wert (füllwert außerhalb des volumens)
    double min=Double.MAX_VALUE;

    for(long i=0;i<xbad.length;i++)
      if(xbad.get(i)<min)
        min=xbad.get(i);

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    double[] imag=new double[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
            imag[(x)+(y)*nmx]=xbad.get((xyz[0])+(xyz[1])*mx+(long)(xyz[2])*mx*my);
      }

    return imag;
  }

  //nested arrays

  public static boolean[] make2Dfrom3Dbord(boolean data[][],int border,int mx,int my,int nmx,int nmy)
  {
    // The slice count is taken from the outer array, including null entries; mx and my must be
    // passed because slices may be null.
    int mz=data.length; //anzahl der Slices

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    boolean[] imag=new boolean[nmx*nmy];
    Arrays.fill(imag,false);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
          {
            // A null slice leaves its whole tile false.
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*mx];
          }
      }

    return imag;
  }

  /**
   * Nested byte slices, each unpadded and indexed x + y*mx; the result is int.
   */
  public static int[] make2Dfrom3Dbord(byte data[][],int border,int mx,int my,int nmx,int nmy)
  {
    byte min=Byte.MAX_VALUE;

    // The minimum covers non-null slices only; if every slice is null or empty, the fill is
    // Byte.MAX_VALUE.
    for(int j=0;j<data.length;j++)
      if(data[j]!=null)
        for(int i=0;i<data[j].length;i++)
          if(data[j][i]<min)
            min=data[j][i];

    int mz=data.length; //anzahl der Slices

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
          {
            // Pixels of a null slice keep the fill.
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*mx];
          }
      }

    return imag;
  }

  /**
   * Nested short slices; same steps as the byte version, with the short minimum as fill.
   */
  public static int[] make2Dfrom3Dbord(short data[][],int border,int mx,int my,int nmx,int nmy)
  {
    short min=Short.MAX_VALUE;

    for(int j=0;j<data.length;j++)
      if(data[j]!=null)
        for(int i=0;i<data[j].length;i++)
          if(data[j][i]<min)
            min=data[j][i];

    int mz=data.length; //anzahl der Slices

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
          {
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*mx];
          }
      }

    return imag;
  }

  /**
   * Nested int slices; the fill is Integer.MAX_VALUE when no non-null slice holds values.
   */
  public static int[] make2Dfrom3Dbord(int data[][],int border,int mx,int my,int nmx,int nmy)
  {
    int min=Integer.MAX_VALUE;

    for(int j=0;j<data.length;j++)
      if(data[j]!=null)
        for(int i=0;i<data[j].length;i++)
          if(data[j][i]<min)
            min=data[j][i];

    int mz=data.length; //anzahl der Slices

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    int[] imag=new int[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
          {
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*mx];
          }
      }

    return imag;
  }

  /**
   * Nested long slices with long pixels, filled with the smallest value found.
   */
  public static long[] make2Dfrom3Dbord(long data[][],int border,int mx,int my,int nmx,int nmy)
  {
    long min=Long.MAX_VALUE;

    for(int j=0;j<data.length;j++)
      if(data[j]!=null)
        for(int i=0;i<data[j].length;i++)
          if(data[j][i]<min)
            min=data[j][i];

    int mz=data.length; //anzahl der Slices

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    long[] imag=new long[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
          {
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*mx];
          }
      }

    return imag;
  }

  /**
   * Nested float slices; NaN is never taken as the minimum.
   */
  public static float[] make2Dfrom3Dbord(float data[][],int border,int mx,int my,int nmx,int nmy)
  {
    float min=Float.MAX_VALUE;

    for(int j=0;j<data.length;j++)
      if(data[j]!=null)
        for(int i=0;i<data[j].length;i++)
          if(data[j][i]<min)
            min=data[j][i];

    int mz=data.length; //anzahl der Slices

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    float[] imag=new float[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
          {
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*mx];
          }
      }

    return imag;
  }

  /**
   * Nested double slices, following the same rules as the float version.
   */
  public static double[] make2Dfrom3Dbord(double data[][],int border,int mx,int my,int nmx,int nmy)
  {
    double min=Double.MAX_VALUE;

    for(int j=0;j<data.length;j++)
      if(data[j]!=null)
        for(int i=0;i<data[j].length;i++)
          if(data[j][i]<min)
            min=data[j][i];

    int mz=data.length; //anzahl der Slices

    xVolImag volimag=new xVolImag(mx+2*border,my+2*border,mz,nmx,nmy);

    double[] imag=new double[nmx*nmy];
    Arrays.fill(imag,min);

    for(int y=0;y<nmy;y++)
      for(int x=0;x<nmx;x++)
      {
        int[] xyz=volimag.getXYZ(x,y);
        if(xyz!=null)
          for(int i=0;i<2;i++)
            xyz[i]-=border;

        if(xyz!=null)
          if(0<=xyz[0] && xyz[0]<mx && 0<=xyz[1] && xyz[1]<my && 0<=xyz[2] && xyz[2]<mz)
          {
            if(data[xyz[2]]!=null)
              imag[(x)+(y)*nmx]=data[xyz[2]][(xyz[0])+(xyz[1])*mx];
          }
      }

    return imag;
  }


  //Null bordersize versionen

  public static boolean[] make2Dfrom3D(boolean data[],int mx,int my,int mz,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,mz,nmx,nmy); }

  /**
   * Forwards with border 0, so the grid is built for the plain slice size.
   */
  public static int[] make2Dfrom3D(int data[],int mx,int my,int mz,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,mz,nmx,nmy); }

  public static long[] make2Dfrom3D(long data[],int mx,int my,int mz,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,mz,nmx,nmy); }

  public static float[] make2Dfrom3D(float data[],int mx,int my,int mz,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,mz,nmx,nmy); }


  public static double[] make2Dfrom3D(double data[],int mx,int my,int mz,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,mz,nmx,nmy); }

  //nested Arrays

  public static boolean[] make2Dfrom3D(boolean data[][],int mx,int my,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,nmx,nmy); }

  /**
   * Nested forwarding with border 0; the slice count still comes from data.length.
   */
  public static int[] make2Dfrom3D(int data[][],int mx,int my,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,nmx,nmy); }

  public static long[] make2Dfrom3D(long data[][],int mx,int my,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,nmx,nmy); }

  public static float[] make2Dfrom3D(float data[][],int mx,int my,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,nmx,nmy); }

  public static double[] make2Dfrom3D(double data[][],int mx,int my,int nmx,int nmy)
  { return make2Dfrom3Dbord(data,0,mx,my,nmx,nmy); }
}
