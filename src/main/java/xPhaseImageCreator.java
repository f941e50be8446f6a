/*
 * Builds an integer label volume containing one centered box per phase and reports how many voxels
 * hold 0 and how many hold each phase value. It then optionally writes the volume and always
 * displays it. Options come back from xArgs in declared order, so o[0] to o[3] are -o, -m, -c and
 * -w.
 */
import xjava.display.xDisplay;
import xjava.file.xImageVolIO;
import xjava.utilities.xArgs;

public class xPhaseImageCreator {

  public static void main(String[] argv) {

    int dx=128, dy=128, dz=128;
    String dirPath = null;
    int[] cubeX = null, cubeY = null, cubeZ = null, phaseFarbe = null;

    Object[] o = xArgs.getArgs(argv, "xPhaseImageCreator",
      "This program creates images phase images containing"+
      " well defined phase volumes",
      new xArgs()
        .put("-o <outputPath>", 's', "Output path for images"                   )
        .put("-m <mx,[my,mz]>", 'i', "Volume size in x, y, z", 0)
        .put("-c <s1x s1y s1z s2x s2y s2z...>", 'i',
             "Cube sizes for phases in x, y, z", 0)
        .put("-w <val1 val2 val3...>", 'i', "Phase image values", 0));

    int i = 0;
    if (o[i++]!=null) dirPath = (String)(o[i-1]);
    if (dirPath!=null && !dirPath.endsWith("/")) dirPath = dirPath+"/";

    // One -m value sets all three sizes. Two set dx and then dy = dz, and three set each axis. For
    // example, -m 64,32 gives a 64x32x32 volume.
    if (o[i++]!=null) {
      int m[] = (int[])(o[i-1]);
      if (m.length>=1) dx = dy = dz = m[0];
      if (m.length>=2) dy = dz = m[1];
      if (m.length>=3) dz = m[2];
    }

    if (o[i++]!=null) {
      int ks[] = (int[])(o[i-1]);
      // Sizes are read as x,y,z triples, and ints past the last full triple are ignored.
      cubeX = new int[ks.length/3];
      cubeY = new int[ks.length/3];
      cubeZ = new int[ks.length/3];
      for (int j=0; j<cubeX.length; j++) {
        cubeX[j] = ks[3*j+0];
        cubeY[j] = ks[3*j+1];
        cubeZ[j] = ks[3*j+2];
      }
    }

    if (o[i++]!=null) {
      phaseFarbe = (int[])(o[i-1]);
    }

    // Only as many phases as both lists cover are built. -c and -w must both be given, because a
    // missing one leaves its array null here.
    int phaseNum = cubeX.length<phaseFarbe.length ? cubeX.length : phaseFarbe.length;
    int[][] mx = new int[phaseNum][2];
    int[][] my = new int[phaseNum][2];
    int[][] mz = new int[phaseNum][2];
    for (int j=0; j<phaseNum; j++) {
      // Centers each cube. Example dx=128, cube 50: range [39,89), 50 voxels. An odd difference
      // leaves the extra margin voxel on the high side.
      mx[j][0] = (dx-cubeX[j])/2;
      mx[j][1] = mx[j][0]+cubeX[j];
      my[j][0] = (dy-cubeY[j])/2;
      my[j][1] = my[j][0]+cubeY[j];
      mz[j][0] = (dz-cubeZ[j])/2;
      mz[j][1] = mz[j][0]+cubeZ[j];
    }

    // Voxels are stored x fastest, then y, then z, so index = x + dx*(y + dy*z). Unset voxels stay
    // 0 and count as void.
    int[] dati = new int[dx*dy*dz];
    for (int j=0; j<phaseNum; j++) {
      int ind = 0;
      for (int mindz=0; mindz<dz; mindz++) {
        for (int mindy=0; mindy<dy; mindy++) {
          for (int mindx=0; mindx<dx; mindx++) {
            if (mx[j][0] <= mindx && mindx < mx[j][1] &&
              my[j][0] <= mindy && mindy < my[j][1] &&
                mz[j][0] <= mindz && mindz < mz[j][1]) {
              // Phases are painted in list order, so where boxes overlap, the later phase's value
              // wins.
              dati[ind] = phaseFarbe[j];
            }
            ind++;
          }
        }
      }
    }

    int[] phasNum = new int[phaseNum];

    for (int j=0; j<phaseNum; j++) {
      int ind = 0;
      for (int mindz=0; mindz<dz; mindz++) {
        for (int mindy=0; mindy<dy; mindy++) {
          for (int mindx=0; mindx<dx; mindx++) {
            // Voxels are counted by value, so two phases given the same value each report the
            // combined count.
            if (dati[ind++]==phaseFarbe[j]) phasNum[j]++;
          }
        }
      }
    }

    int voidNum = 0;
    int ind = 0;
    for (int mindz=0; mindz<dz; mindz++) {
      for (int mindy=0; mindy<dy; mindy++) {
        for (int mindx=0; mindx<dx; mindx++) {
          if (dati[ind++]==0) voidNum++;
        }
      }
    }

    System.out.println("Void:    "+voidNum+
                       ", val "+0+", "+100.*voidNum/(dx*dy*dz)+"%");
    for (int j=0; j<phaseNum; j++) {
      System.out.println("Phase "+j+": "+phasNum[j]+
                       ", val "+phaseFarbe[j]+", "+100.*phasNum[j]/(dx*dy*dz)+"%");
    }

    // The volume is written only when -o was given, while the display call runs in every case.
    if (dirPath!=null) {
      xImageVolIO.writeVol(dirPath,"x",dati,new int[]{dx,dy,dz},null);
    }
    xDisplay.DispVol(dx,dy,dz,1024,1024,2,dati,"phase volume",true,2);

  }
}
