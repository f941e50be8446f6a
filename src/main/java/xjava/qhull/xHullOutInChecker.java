/*
 * Builds a 3-D boolean voxel mask of a hull's interior, either by slicing an xQuickHull or by
 * reading a saved contour set, and answers inside/outside queries and volume from it. The mask is
 * indexed [z][y][x], and a0x, a0y and a0z are the world coordinates of index 0 on each axis.
 * writeContours and readContours store one contour per z slice, plus a 24-byte header that holds
 * the three origins as big-endian doubles.
 */
package xjava.qhull;

import xjava.contour.xContour2D;
import xjava.geometry.xShape;
import xjava.pointxd.xPoint2D;
import xjava.pointxd.xPoint3D;

public class xHullOutInChecker {
  public xQuickHull hull;
  public double res;

  /**
   * Stays null until a constructor fills it.
   */
  public boolean[][][] mask = (boolean[][][]) null;

  public double a0x, a0y, a0z;

  public static void main(String[] args) {
    double d = 3.14159265359;

    System.out.println(d);

    byte[] byarr = double2ByteArray(d);
    for (int i = 0; i < 8; i++) {
      System.out.println(byarr[i]);
    }

    double d2 = byteArray2Double(byarr);
    System.out.println(d2);

  }

  public xHullOutInChecker(String contourname, double auflos) {
    this.res = auflos;
    readContours(contourname);
  }

  public xHullOutInChecker(xQuickHull l, double auflos) {
    this.hull = l;
    this.res = auflos;

    mask = hull2Mask(hull, auflos);
  }

  public boolean inout(xPoint3D pnt) {
    // Rounds to the nearest voxel. Example: a0x=1.0, res=0.5 and x=2.2 give 1.2/0.5=2.4, so index
    // 2.
    int xpos = (int) Math.rint((pnt.x - a0x) / res);
    int ypos = (int) Math.rint((pnt.y - a0y) / res);
    int zpos = (int) Math.rint((pnt.z - a0z) / res);

    // Points outside the grid count as outside rather than raising an index error.
    if (0 <= xpos &&
        xpos < mask[0][0].length &&
        0 <= ypos &&
        ypos < mask[0].length &&
        0 <= zpos &&
        zpos < mask.length) {
      return mask[zpos][ypos][xpos];
    }
    else
      return false;
  }

  public double getVolume() {
    // Each true voxel adds res cubed; at res 0.5 that is 0.125.
    double partVol = Math.pow(res, 3);
    double sum = 0;
    for (int z = 0; z < mask.length; z++) {
      for (int y = 0; y < mask[0].length; y++) {
        for (int x = 0; x < mask[0][0].length; x++) {
          if (mask[z][y][x])
            sum += partVol;
        }
      }
    }
    return sum;
  }

  public void readContours(String contourname) {
    byte[][] ausg = new byte[1][];
    // ausg[0] receives the header bytes: 0-7 hold x, 8-15 hold y and 16-23 hold z.
    xContour2D[] cont = xContour2D.readContourSet(contourname, ausg);

    byte[] byArr = new byte[8];

    for (int i = 0; i < 8; i++) {
      byArr[i] = ausg[0][i];
    }
    a0x = byteArray2Double(byArr);

    for (int i = 0; i < 8; i++) {
      byArr[i] = ausg[0][i + 8];
    }
    a0y = byteArray2Double(byArr);

    for (int i = 0; i < 8; i++) {
      byArr[i] = ausg[0][i + 16];
    }
    a0z = byteArray2Double(byArr);

    mask = new boolean[cont.length][][];

    for (int i = 0; i < cont.length; i++) {
      // Each contour is rasterised at its own mx by my size, giving one mask slice per z.
      cont[i] = cont[i].toMask(cont[i].mx, cont[i].my);
      mask[i] = cont[i].getMask();
    }
  }

  public void writeContours(String contourname) {
    byte[] info = new byte[24];

    byte[] bxx = double2ByteArray(a0x);

    for (int i = 0; i < 8; i++) {
      info[i] = bxx[i];
    }
    byte[] byx = double2ByteArray(a0y);

    for (int i = 0; i < 8; i++) {
      info[i + 8] = byx[i];
    }
    byte[] byz = double2ByteArray(a0z);

    for (int i = 0; i < 8; i++) {
      info[i + 16] = byz[i];
    }

    xContour2D[] cont = new xContour2D[mask.length];

    for (int i = 0; i < mask.length; i++) {
      cont[i] = new xContour2D(mask[i]).toContour();
    }
    // The width and height come from the first slice, so all slices must share its size.
    xContour2D.writeContourSet(contourname, info, mask[0][0].length, mask[0].length,
        cont);
  }

  public boolean[][][] hull2Mask(xQuickHull hull, double auflos) {
    xPoint2D vx = new xPoint2D(1, 0);
    xPoint2D vy = new xPoint2D(0, 1);
    xPoint3D vz = new xPoint3D(0, 0, 1);

    xPoint3D[] punkte = hull.getPnts3D();
    double xMin = punkte[0].x;
    double xMax = punkte[0].x;
    double yMin = punkte[0].y;
    double yMax = punkte[0].y;
    double zMin = punkte[0].z;
    double zMax = punkte[0].z;
    xPoint3D xMinPnt = punkte[0];
    xPoint3D xMaxPnt = punkte[0];
    xPoint3D yMinPnt = punkte[0];
    xPoint3D yMaxPnt = punkte[0];
    xPoint3D zMinPnt = punkte[0];
    xPoint3D zMaxPnt = punkte[0];

    // The else-if cannot miss an extreme, because a value below the current min cannot also be
    // above the current max.
    for (int i = 0; i < punkte.length; i++) {
      xPoint3D akt = punkte[i];
      if (akt.x < xMin) {
        xMin = akt.x;
        xMinPnt = punkte[i];
      }
      else if (akt.x > xMax) {
        xMax = akt.x;
        xMaxPnt = punkte[i];
      }

      if (akt.y < yMin) {
        yMin = akt.y;
        yMinPnt = punkte[i];
      }
      else if (akt.y > yMax) {
        yMax = akt.y;
        yMaxPnt = punkte[i];
      }

      if (akt.z < zMin) {
        zMin = akt.z;
        zMinPnt = punkte[i];
      }
      else if (akt.z > zMax) {
        zMax = akt.z;
        zMaxPnt = punkte[i];
      }
    }

    // Example: a z range of 10 with auflos 3 gives zDim=3; x gets one extra cell.
    int zDim = (int) ( (zMax - zMin) / auflos);
    int yDim = (int) ( (yMax - yMin) / auflos);
    int xDim = (int) ( (xMax - xMin) / auflos) + 1;

    boolean[][][] maske = new boolean[zDim][yDim][xDim];

    int maxIx, minIx;
    double randX1, randX2;
    double posX, posY, posZ;

    xPoint2D xn = new xPoint2D(yMinPnt.x, yMinPnt.y);

    xShape hull2D = new xShape(hull.getPnts3D(), hull.getHull());
    xShape bereich2D;
    xPoint2D[] inter;

    // posZ and posY are offsets from the lowest hull point, centring the grid
    posZ = (zMax - zMin - (zDim - 1) * auflos) / 2;

    // Example: range 10, auflos 3 and zDim 3 give an offset of (10-6)/2=2, so the slices sit at
    // zMin+2, +5 and +8, centred in the range.
    a0z = zMin + posZ;

    double startY = (yMax - yMin - (yDim - 1) * auflos) / 2;
    a0y = yMin + startY;

    for (int z = 0; z < zDim; z++) {
      // The point passed lies posZ above zMinPnt along unit z, with vz as the direction.
      bereich2D = hull2D.nschnitt(zMinPnt.add(vz.norm().scal(posZ)), vz);
      posZ += auflos;

      posY = startY;
      for (int y = 0; y < yDim; y++) {

        // The point lies posY along y from yMinPnt's x,y position, with direction vx; inter[0] and
        // inter[1] are used as the low and high x ends of the row.
        inter = bereich2D.schnitt(xn.add(vy.norm().scal(posY)), vx);
        posY += auflos;

        // A row missing either end stays all false.
        if (inter[0] == null || inter[1] == null) {
        }
        else {
          // Centres xDim*auflos over the x range. Example: range 10 and auflos 3 give xDim 4 and
          // posX = xMin-1. The same value is stored on every filled row.
          posX = xMin + (xMax - xMin - xDim * auflos) / 2;
          a0x = posX;
          minIx = (int) Math.rint( (inter[0].get(0) - posX) / auflos);

          // Clamp both ends to the grid so the fill loop stays in bounds.
          if (minIx < 0)
            minIx = 0;
          maxIx = (int) Math.rint( (inter[1].get(0) - posX) / auflos);

          if (maxIx >= maske[z][y].length)
            maxIx = maske[z][y].length - 1;

          for (int x = minIx; x <= maxIx; x++) {
            maske[z][y][x] = true;
          }
        }
      }
    }
    return maske;
  }

  public static byte[] double2ByteArray(double d) {
    // Raw bits are written most significant byte first, which readContours reads back through
    // byteArray2Double.
    long l = Double.doubleToRawLongBits(d);
    byte[] out = new byte[8];
    int shift = 56;
    for (int i = 0; i < 8; i++) {
      out[i] = (byte) ( (l >> shift) & 0xFFL);
      shift -= 8;
    }
    return out;
  }

  public static double byteArray2Double(byte[] v) {
    long l = 0;
    for (int i = 0; i < 8; i++) {
      // Adding 256 turns a negative signed byte into 0..255. The shift after each of the first
      // seven bytes leaves the last byte in the low 8 bits.
      if (v[i] < 0)
        l += (v[i] + 256);
      else
        l += v[i];
      if (i < 7)
        l = l << 8;
    }
    return Double.longBitsToDouble(l);
  }
}
