/*
 * Thins a 3D boolean volume into a skeleton by deleting object voxels that a local 3x3x3 test
 * allows to go. Voxel (x,y,z) sits at x + y*mx + z*mx*my. tilg copies the input into result and
 * clears the six border faces. It then runs rounds of 18 directional subiterations until a round
 * deletes nothing, and ends with a sequential pass using a general test. envCode3 packs a voxel's
 * neighbourhood into a 27-bit code read by tilgTest3 and countComponents, which share the fTab and
 * pp state that tilg prepares.
 */
package xjava.morph;

/**
 * This class makes it possible to thin 3D data.
 */
public class xTilgIso3D {
  /**
   * Volume dimensions; the input array must hold at least mx*my*mz entries.
   */
  public int mx, my, mz;
  /**
   * Thinned volume, null until tilg allocates it with workbuf's length.
   */
  public boolean[] result;

  /**
   * Input volume, only read; the constructor keeps the caller's array itself, not a copy.
   */
  private boolean[] workbuf;
  /**
   * Scratch grid for component counting; only indices 1..3 are ever set true, so the false outer
   * layer lets mark step one cell beyond without bounds checks.
   */
  private boolean pp[][][] = new boolean[5][5][5];
  /**
   * Per direction, the neighbour bit opposite that direction; tilg fills entries 0..17 before any
   * test reads them.
   */
  private int fTab[] = new int[26];
  /**
   * Never assigned here, so it keeps the default false and tilgTest3 takes its second branch.
   */
  private boolean type;


  /**
   * The first argument, if given, picks a mask by index, otherwise index 0; readMask is expected
   * to return {mx, my, mz, mask}.
   */
  public static void main(String[] args) {
    String s = "E:/Data/Jordan/xjava/morph/Develop/";
    String sw[] = {"xMsk00.txt", "xMsk01.txt", "xMsk02.txt", "xMsk03.txt", "xMsk04.txt",
        "xMskAA.txt",
        "xMskCa.txt", "xMskCb.txt", "xMskWa.txt", "xMskWb.txt", "xMskSa.txt", "xMskSb.txt",
        "xMskLa.txt", "xMskLb.txt", "xMskKa.txt", "xMskFa.txt", "xMskRa.txt", "xMskVa.txt",
        "xMskVb.txt", "xMskS1.txt", "xMskS2.txt", "xMskS3.txt"};

    String f = s;
    int m = 0;
    if (args.length > 0) {
      f += sw[Integer.parseInt(args[0])];
    } else {
      f += sw[m];
    }

    Object[] data = xPalagyi.readMask(f);
    int mx = (int) data[0];
    int my = (int) data[1];
    int mz = (int) data[2];
    boolean[] work = (boolean[]) data[3];
    xTilgIso3D ti = new xTilgIso3D(mx, my, mz, work);
    ti.tilg();
    ti.printMsk();
  }


  public xTilgIso3D(int mx, int my, int mz, boolean[] workbuf) {
    this.mx = mx;
    this.my = my;
    this.mz = mz;
    this.workbuf = workbuf;

    if (workbuf == null) {
      System.out.println("error in xTilgIso3D: 'workbuf' is null");
    }
  }


  /**
   * Reads result, so tilg must run first; each z slice prints '@' for kept voxels, '*' for input
   * voxels that were removed and a space for background.
   */
  public void printMsk() {
    System.out.println();

    for (int k = 0; k < mz; k++) {
      System.out.println(k + ":");
      System.out.print("  ");
      for (int x = 0; x < mx; x++) {
        System.out.print(x % 10);
      }
      System.out.println();
      System.out.print("  ");
      for (int x = 0; x < mx; x++) {
        System.out.print("-");
      }
      System.out.println();
      int dp = mx * my;
      for (int y = 0; y < my; y++) {
        System.out.print((y % 10) + "|");
        for (int x = 0; x < mx; x++) {
          int p = x + y * mx + k * dp;
          if (workbuf == null) {
            if (result[p]) {
              System.out.print("*");
            } else {
              System.out.print(" ");
            }
          } else {
            if (result[p]) {
              System.out.print("@");
            } else {
              if (workbuf[p]) {
                System.out.print("*");
              } else {
                System.out.print(" ");
              }
            }
          }
        }
        System.out.println("|" + (y % 10));
      }
      System.out.print("  ");
      for (int y = 0; y < mx; y++) {
        System.out.print("-");
      }
      System.out.println();
      System.out.print("  ");
      for (int y = 0; y < mx; y++) {
        System.out.print(y % 10);
      }
      System.out.println();
    }
    System.out.println();
  }


  /**
   * Writes into result and returns that same array.
   */
  public boolean[] tilg() {
    result = new boolean[workbuf.length];
    int r;
    int pt[];
    initData();
    int dp = mx * my;
    // Holds the positions found deletable during one directional scan.
    pt = new int[dp * mz / 4];// !!! (csak kozelites)

    for (int i = 0; i < mx * my * mz; i++) {
      result[i] = workbuf[i];
    }

    // clear the border of the volume
    int x;
    // envCode3 reads one step along every axis, so clearing all six faces means any true voxel the
    // scans reach is interior and its neighbours never wrap into another row or slice; this loop
    // clears x=0 and x=mx-1.
    for (int y = 0; y < my; y++) {
      for (int z = 0; z < mz; z++) {
        result[x = y * mx + z * dp] = result[x + (mx - 1)] = false;
      }
    }

    for (int z = 0; z < mz; z++) {
      for (x = 0; x < mx; x++) {
        result[x + z * dp] = result[x + (my - 1) * mx + z * dp] = false;
      }
    }

    for (int y = 0; y < my; y++) {
      for (x = 0; x < mx; x++) {
        result[x + y * mx] = result[x + y * mx + (mz - 1) * dp] = false;
      }
    }

    int g[] = new int[26];// neighbours that must be background for each direction
    // Neighbour bit = dx + 3*dy + 9*dz with offsets 0..2, so bit 13 is the centre and 4, 10, 12,
    // 14, 16, 22 are the z-1, y-1, x-1, x+1, y+1, z+1 faces; g[0..5] are single faces and fTab
    // gives the opposite face.
    g[0] = (1 << 10);
    g[1] = (1 << 16);
    g[2] = (1 << 14);
    g[3] = (1 << 12);
    g[4] = (1 << 22);
    g[5] = (1 << 4);
    fTab[0] = g[1];
    fTab[1] = g[0];
    fTab[2] = g[3];
    fTab[3] = g[2];
    fTab[4] = g[5];
    fTab[5] = g[4];
    // g[6..17] are pairs of face neighbours; fTab holds the edge neighbour opposite both, e.g.
    // g[6] is z+1 and x-1, so fTab[6] is x+1, z-1: 2 + 3*1 + 9*0 = bit 5.
    g[6] = (1 << 22) + (1 << 12);
    g[7] = (1 << 14) + (1 << 4);
    g[8] = (1 << 22) + (1 << 14);
    g[9] = (1 << 12) + (1 << 4);
    g[10] = (1 << 16) + (1 << 4);
    g[11] = (1 << 22) + (1 << 10);
    g[12] = (1 << 10) + (1 << 4);
    g[13] = (1 << 22) + (1 << 16);
    g[14] = (1 << 16) + (1 << 12);
    g[15] = (1 << 14) + (1 << 10);
    g[16] = (1 << 12) + (1 << 10);
    g[17] = (1 << 16) + (1 << 14);
    fTab[6] = (1 << 5);
    fTab[7] = (1 << 21);
    fTab[8] = (1 << 3);
    fTab[9] = (1 << 23);
    fTab[10] = (1 << 19);
    fTab[11] = (1 << 7);
    fTab[12] = (1 << 25);
    fTab[13] = (1 << 1);
    fTab[14] = (1 << 11);
    fTab[15] = (1 << 15);
    fTab[16] = (1 << 17);
    fTab[17] = (1 << 9);

    // A round is all 18 directions in order; later directions see the deletions of earlier ones,
    // and rounds repeat until one deletes nothing.
    r = 1;
    while (r != 0) {
      r = 0;
      int k = 0;
      for (int q = 0; q < 18; q++) {
        int n = 0;
        int m = g[q];
        // Scans from (1,1,1), index dp+mx+1, to the last interior voxel (mx-2,my-2,mz-2), index
        // dp*mz-dp-mx-2.
        x = dp + mx + 1;
        while (x < dp * mz - dp - mx - 1) {
          if (result[x]) {
            int h = envCode3(x);
            if (((~h) & m) == m) {// all neighbours in g[q] are background
              // h includes the centre, so this asks for at least two object neighbours; voxels
              // with one or none are never deleted.
              if (bitCount(h) > 2) {
                if (!tilgTest3(h, q, type)) {
                  pt[n++] = x;
                }
              }
            }
          }
          x++;
        }

        // Deleting only after the scan makes every test in this direction see the same volume;
        // deleting inside the scan would let earlier deletions change later tests.
        for (int i = 0; i < n; i++) {
          result[pt[i]] = false;
        }

        k += n;
      }

      r = k;
    }

	/* final pass with the general deletion test: */
    int i = 1;
    while (i != 0) {
      i = 0;
      x = dp + mx + 1;
      while (x < dp * mz - dp - mx - 1) {
        if (result[x]) {
          int h = envCode3(x);
          if (bitCount(h) > 2) {
            if (tilgTest3(h, 18, type)) {
              ;
            } else {
              i++;
              result[x] = false;
            }
          }
        }
        x++;
      }
    }
    return result;
  }


  /**
   * C1 counts background face neighbours, gFT empty edge groups and gNI empty octants; deletion is
   * only considered when C1 - gFT + gNI is 1.
   */
  private boolean tilgTest3(int h, int q, boolean tyP)
    /* Returns true if point mustn't be deleted */ {
    int gFT = 0;// empty edge groups
    int gNT = 0, gNII = 0, gNTy = 0;// empty edge groups per coordinate plane
    int gNI = 0;// empty corner groups
    int C1 = 6 - bitCount(h & 0x415410);// empty face neighbours
    // Each mask is one edge neighbour plus its two adjacent faces, e.g. 0x412 = bits 1, 4, 10;
    // gNT, gNII and gNTy split these by the plane with x, y or z at centre.
    if ((h & 0x412) == 0) {
      gFT++;
      gNT++;
    }
    if ((h & 0x1018) == 0) {
      gFT++;
      gNII++;
    }
    if ((h & 0x4030) == 0) {
      gFT++;
      gNII++;
    }
    if ((h & 0x10090) == 0) {
      gFT++;
      gNT++;
    }
    if ((h & 0x1600) == 0) {
      gFT++;
      gNTy++;
    }
    if ((h & 0x4c00) == 0) {
      gFT++;
      gNTy++;
    }
    if ((h & 0x19000) == 0) {
      gFT++;
      gNTy++;
    }
    if ((h & 0x34000) == 0) {
      gFT++;
      gNTy++;
    }
    if ((h & 0x480400) == 0) {
      gFT++;
      gNT++;
    }
    if ((h & 0x601000) == 0) {
      gFT++;
      gNII++;
    }
    if ((h & 0xc04000) == 0) {
      gFT++;
      gNII++;
    }
    if ((h & 0x2410000) == 0) {
      gFT++;
      gNT++;
    }
    // Each mask is one 2x2x2 octant without the centre, e.g. 0x161b = bits 0, 1, 3, 4, 9, 10, 12.
    if ((h & 0x161b) == 0) {
      gNI++;
    }
    if ((h & 0x4c36) == 0) {
      gNI++;
    }
    if ((h & 0x190d8) == 0) {
      gNI++;
    }
    if ((h & 0x341b0) == 0) {
      gNI++;
    }
    if ((h & 0x6c1600) == 0) {
      gNI++;
    }
    if ((h & 0xd84c00) == 0) {
      gNI++;
    }
    if ((h & 0x3619000) == 0) {
      gNI++;
    }
    if ((h & 0x6c34000) == 0) {
      gNI++;
    }
    // Example: only the y-1 face empty gives 1 - 0 + 0 = 1, so testing goes on; only y-1 and y+1
    // empty gives 2, so the voxel stays.
    if (C1 - gFT + gNI == 1) {
      int E = fTab[q];
      // I, II, III are background faces in the planes with x, y or z at centre, which minus that
      // plane's empty edge groups gives the planar count; A, B, C count object points among each
      // plane's eight non-centre cells.
      int I = 4 - bitCount(h & 0x410410);
      int II = 4 - bitCount(h & 0x405010);
      int III = 4 - bitCount(h & 0x15400);
      int A = bitCount(h & 0x2490492);
      int B = bitCount(h & 0xe05038);
      int C = bitCount(h & 0x3de00);
      if (tyP) {
        switch (q) {
          case 0:
          case 1:
            if ((I - gNT == 1) && (III - gNTy == 1) && (A > 1 && C > 1)) {
              return false;
            }
            break;
          case 2:
          case 3:
            if ((II - gNII == 1) && (III - gNTy == 1) && (B > 1 && C > 1)) {
              return false;
            }
            break;
          default:
            if ((I - gNT == 1) && (II - gNII == 1) && (A > 1 && B > 1)) {
              return false;
            }
            break;
        }
      } else {
        // Each direction is checked in the two planes that contain it; here the plane condition
        // may also be met when the opposite neighbour E is object.
        int IV;
        int D;
        int gND;
        switch (q) {
          case 0:
          case 1:
            if ((I - gNT == 1) && (III - gNTy == 1) && ((A > 1 && C > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 2:
          case 3:
            if ((II - gNII == 1) && (III - gNTy == 1) && ((B > 1 && C > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 4:
          case 5:
            if ((I - gNT == 1) && (II - gNII == 1) && ((A > 1 && B > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 6:
          case 7:
            // IV, D and gND repeat the planar count for a diagonal plane; 0x210420 = bits 5, 10,
            // 16, 21 is the plane through the y axis and the x+1,z-1 diagonal, holding directions
            // 6 and 7.
            IV = 4 - bitCount(h & 0x210420);
            D = bitCount(h & 0x1250524);
            gND = 0;
            if ((h & 0x240400) == 0) {
              gND++;
            }
            if ((h & 0x1210000) == 0) {
              gND++;
            }
            if ((h & 0x424) == 0) {
              gND++;
            }
            if ((h & 0x10120) == 0) {
              gND++;
            }
            if ((II - gNII == 1) && (IV - gND == 1) && ((B > 1 && D > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 8:
          case 9:
            IV = 4 - bitCount(h & 0x810408);
            D = bitCount(h & 0x4910449);
            gND = 0;
            if ((h & 0x409) == 0) {
              gND++;
            }
            if ((h & 0x10048) == 0) {
              gND++;
            }
            if ((h & 0x900400) == 0) {
              gND++;
            }
            if ((h & 0x4810000) == 0) {
              gND++;
            }
            if ((II - gNII == 1) && (IV - gND == 1) && ((B > 1 && D > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 10:
          case 11:
            IV = 4 - bitCount(h & 0x85080);
            D = bitCount(h & 0x1c51c0);
            gND = 0;
            if ((h & 0xc1000) == 0) {
              gND++;
            }
            if ((h & 0x184000) == 0) {
              gND++;
            }
            if ((h & 0x10c0) == 0) {
              gND++;
            }
            if ((h & 0x4180) == 0) {
              gND++;
            }
            if ((I - gNT == 1) && (IV - gND == 1) && ((A > 1 && D > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 12:
          case 13:
            IV = 4 - bitCount(h & 0x2005002);
            D = bitCount(h & 0x7005007);
            gND = 0;
            if ((h & 0x3001000) == 0) {
              gND++;
            }
            if ((h & 0x6004000) == 0) {
              gND++;
            }
            if ((h & 0x1003) == 0) {
              gND++;
            }
            if ((h & 0x4006) == 0) {
              gND++;
            }
            if ((I - gNT == 1) && (IV - gND == 1) && ((A > 1 && D > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 14:
          case 15:
            IV = 4 - bitCount(h & 0x408810);
            D = bitCount(h & 0x1508854);
            gND = 0;
            if ((h & 0x8050) == 0) {
              gND++;
            }
            if ((h & 0x814) == 0) {
              gND++;
            }
            if ((h & 0x1408000) == 0) {
              gND++;
            }
            if ((h & 0x500800) == 0) {
              gND++;
            }
            if ((IV - gND == 1) && (III - gNTy == 1) && ((D > 1 && C > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 16:
          case 17:
            IV = 4 - bitCount(h & 0x420210);
            D = bitCount(h & 0x4460311);
            gND = 0;
            if ((h & 0x211) == 0) {
              gND++;
            }
            if ((h & 0x20110) == 0) {
              gND++;
            }
            if ((h & 0x440200) == 0) {
              gND++;
            }
            if ((h & 0x4420000) == 0) {
              gND++;
            }
            if ((IV - gND == 1) && (III - gNTy == 1) && ((D > 1 && C > 1) || ((h & E) != 0))) {
              return false;
            }
            break;
          case 18:// without the centre point
            // With the centre cleared only neighbours remain, and the voxel may go when they form
            // exactly one 26-connected component.
            h &= ~(1 << 13);
            if (countComponents(h) == 1) {
              return false;
            }
            break;
          default:
            break;
        }
      }
    }
    return true;
  }


  /**
   * Each h &= h - 1 clears the lowest set bit, so 0x412 takes three steps and returns 3.
   */
  private int bitCount(int h) {
    int i = 0;
    while (h != 0) {
      i++;
      h &= h - 1;
    }
    return i;
  }


  /**
   * Clears the whole grid, including the outer layer that must stay false for mark.
   */
  private void initData() {
    for (int f, l, k = 0; k < 5; k++) {
      for (l = 0; l < 5; l++) {
        for (f = 0; f < 5; f++) {
          pp[f][l][k] = false;
        }
      }
    }
  }


  /**
   * Recursive flood fill over 26-neighbours; clearing the cell before recursing stops revisits,
   * and with f, l, k in 1..3 every index read stays in 0..4.
   */
  private void mark(int f, int l, int k) {
    pp[f][l][k] = false;
    for (int m, h = k - 1; h < k + 2; h++) {
      for (m = l - 1; m < l + 2; m++) {
        for (int n = f - 1; n < f + 2; n++) {
          if (pp[n][m][h]) {
            mark(n, m, h);
          }
        }
      }
    }
  }


  /**
   * Bit i goes to pp[i%3+1][i/3%3+1][i/9+1]; h is non-negative, so h /= 2 equals a right shift.
   * Each true cell is cleared by mark, leaving pp all false for the next call.
   */
  private int countComponents(int h)
    /* Counts the 26-connected components of the 3x3x3 neighbourhood code */ {
    for (int f, l, k = 1; k < 4; k++) {
      for (l = 1; l < 4; l++) {
        for (f = 1; f < 4; f++) {
          pp[f][l][k] = ((h & 1) > 0);
          h /= 2;
        }
      }
    }

    int s = 0;
    for (int f, l, k = 1; k < 4; k++) {
      for (l = 1; l < 4; l++) {
        for (f = 1; f < 4; f++) {
          if (pp[f][l][k]) {
            s++;
            mark(f, l, k);
          }
        }
      }
    }
    return s;
  }


  /**
   * x must be interior; B starts at (x-1,y-1,z-1), and each plane adds nine bits row by row, x
   * fastest, so the x+1 neighbour adds 16384, bit 14.
   */
  private int envCode3(int x)
    /* Makes the 27-bit code of the 3x3x3 neighbourhood of a point */ {
    int i = mx * my;
    int A = x - i;
    int B = A - mx - 1;

    int D = ((result[B] ? 1 : 0) + (result[B + 1] ? 2 : 0) + (result[B + 2] ? 4 : 0)
      + (result[B + mx] ? 8 : 0) + (result[B + 1 + mx] ? 16 : 0) + (result[B + 2 + mx] ? 32 : 0)
      + (result[B + mx + mx] ? 64 : 0) + (result[B + 1 + mx + mx] ? 128 : 0)
      + (result[B + 2 + mx + mx] ? 256 : 0));

    B = A + i - mx - 1;
    D += (result[B] ? 512 : 0) + (result[B + 1] ? 1024 : 0) + (result[B + 2] ? 2048 : 0)
      + (result[B + mx] ? 4096 : 0) + (result[B + 1 + mx] ? 8192 : 0)
      + (result[B + 2 + mx] ? 16384 : 0)
      + (result[B + mx + mx] ? 32768 : 0) + (result[B + 1 + mx + mx] ? 65536 : 0)
      + (result[B + 2 + mx + mx] ? 131072 : 0);

    B = A + i + i - mx - 1;
    D += (result[B] ? 262144 : 0) + (result[B + 1] ? 524288 : 0) + (result[B + 2] ? 1048576 : 0)
      + (result[B + mx] ? 2097152 : 0) + (result[B + 1 + mx] ? 4194304 : 0)
      + (result[B + 2 + mx] ? 8388608 : 0)
      + (result[B + mx + mx] ? 16777216 : 0) + (result[B + 1 + mx + mx] ? 33554432 : 0)
      + (result[B + 2 + mx + mx] ? 67108864 : 0);

    return D;
  }
}
