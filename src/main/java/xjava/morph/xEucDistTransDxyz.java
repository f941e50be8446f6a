package xjava.morph;

/**
 * xEucDistTransDxyz: Euclidean distance transform of a 3D binary mask with voxel size dx, dy, dz
 * (Saito/Toriwaki with the Meijster/Roerdink/Hesselink optimization), in double precision. It is
 * xEucDistTransDxyzInd without the nearest-voxel indices: the distances come in result.
 * <ul>
 * <li> xEucDistTransDxyz dist = new xEucDistTransDxyz(mx, my, mz, dx, dy, dz, mask);
 * <li> dist.calcDist(nproc);
 * <li> double[] distmap = dist.result;
 * </ul>
 */
public class xEucDistTransDxyz {

    /**
     * Null until a calcDist method has run.
     */
    public double result[];                    //EDT result
    private final xEucDistTransDxyzInd edt;

    /**
     * @param mx, my, mz: size of the volume
     * @param dx, dy, dz: voxel size
     * @param origin: binary mask (true: matter, false: no matter like pore)
     */
    public xEucDistTransDxyz(int mx, int my, int mz, double dx, double dy, double dz, boolean origin[]){
       edt = new xEucDistTransDxyzInd(mx,my,mz,dx,dy,dz,origin);
    }

    public void calcDist(){
       edt.calcDist();
       // result is taken from the inner transform's rdst after each run.
       result = edt.rdst;
    }

    public void calcDist(int np){
       edt.calcDist(np);
       result = edt.rdst;
    }

    /** @return {double[] sorted distances, int[] voxel indices in that order} */
    public Object[] calcDistSort(){
       // The sorted variant sets result as well.
       Object[] sorted = edt.calcDistSort();
       result = edt.rdst;
       return sorted;
    }

    public Object[] calcDistSort(int np){
       Object[] sorted = edt.calcDistSort(np);
       result = edt.rdst;
       return sorted;
    }

    public static double[] calcDist(int mx, int my, int mz, double dx, double dy, double dz, boolean origin[]){
       // Static use: works on the arguments only, not on any instance's result.
       return (double[]) xEucDistTransDxyzInd.calcDist(mx,my,mz,dx,dy,dz,origin)[0];
    }
}
