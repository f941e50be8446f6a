package xjava.morph;

import java.io.PrintStream;

/**
 * xnPalagyi: the thinning of xPalagyi with progress output: with doLog set, each iteration
 * writes the number of deleted and of remaining surface voxels to ps.
 * <ul>
 * <li> xnPalagyi pal = new xnPalagyi(mx, my, mz, mask);
 * <li> xnPalagyi.ps = System.out; pal.doLog = true;
 * <li> pal.thinning();
 * <li> boolean[] skeleton = pal.result;
 * </ul>
 */
public class xnPalagyi extends xPalagyi {
    /** stream for the progress output, shared by all instances */
    public static PrintStream ps = System.out;
    /**
     * Per instance, unlike the shared stream ps.
     */
    public boolean doLog = false;

    public xnPalagyi(int mx, int my, int mz, boolean[] mask) {
        super(mx, my, mz, mask);
    }

    @Override
    public boolean[] thinning() {
        long t0 = System.currentTimeMillis();
        start();
        int del, it = 0;
        // Runs until a pass deletes nothing, so there is always at least one iteration and the
        // count includes that final empty pass.
        do {
            del = iteration();
            it++;
            if (doLog) ps.println("      xnPalagyi iteration " + it + ": " + del + " voxels deleted, "
                    + surfaceVoxels() + " surface voxels left");
        } while (del > 0);
        finish();
        if (doLog) ps.println("      xnPalagyi: " + it + " iterations in " + (System.currentTimeMillis() - t0) + " ms");
        return result;
    }
}
