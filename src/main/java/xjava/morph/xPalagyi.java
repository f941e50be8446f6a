package xjava.morph;

import xjava.file.xTextFileReader;

/**
 * xPalagyi: 3D thinning of a binary volume to its medial lines, in the manner of Palagyi and
 * Kuba's 12-subiteration thinning: each iteration peels the object in the 12 edge directions US,
 * NE, WD, ES, UW, ND, SW, UN, ED, NW, UE, SD (U/D: -z/+z, N/S: -y/+y, E/W: +x/-x). In the
 * subiteration of a direction, the black voxels with a white neighbour in one of its two face
 * directions and a black one opposite to it are deleted when they are simple (deleting them keeps
 * the topology: one 26-connected black component and one 6-connected white component in the
 * neighbourhood) and are no line end
 * (more than one black 26-neighbour). The candidates of a subiteration are collected first, then
 * re-checked and deleted one after the other, so that the topology is kept. The thinning ends
 * when an iteration deletes nothing; the volume outside is taken as white.
 * <ul>
 * <li> xPalagyi pal = new xPalagyi(mx, my, mz, mask);
 * <li> pal.thinning();
 * <li> boolean[] skeleton = pal.result;
 * </ul>
 */
public class xPalagyi {
    public int mx, my, mz;
    /** the input mask (left unchanged) and the thinned mask, index x + y*mx + z*mx*my */
    public boolean[] origin, result;

    /** size of the volume padded by one white voxel on each side */
    private final int px, py;
    /** padded work volume */
    private boolean[] img;
    /** black voxels with a white 6-neighbour (padded indices) and their count */
    private int[] surf;
    private int nsurf;
    private boolean[] inSurf;
    /** padded offsets of the 26 neighbours, index (dz+1)*9 + (dy+1)*3 + (dx+1), 13 is the centre */
    private final int[] off = new int[27];

    /** face directions U, D, N, S, E, W as neighbour numbers */
    private static final int U = 4, D = 22, N = 10, S = 16, E = 14, W = 12;
    /** the 12 subiteration directions, each as its two face directions */
    private static final int[][] DIRS = {
        {U, S}, {N, E}, {W, D}, {E, S}, {U, W}, {N, D},
        {S, W}, {U, N}, {E, D}, {N, W}, {U, E}, {S, D}};
    /** 26-adjacent neighbours of each neighbour within the 3x3x3 block (centre left out) */
    private static final int[][] ADJ26 = new int[27][];
    /** 6-adjacent neighbours of each neighbour within the 18-neighbourhood (centre left out) */
    private static final int[][] ADJ6 = new int[27][];
    private static final boolean[] IN18 = new boolean[27];

    static {
        for (int k = 0; k < 27; k++) {
            int kx = k % 3, ky = (k / 3) % 3, kz = k / 9;
            // The 18-neighbourhood holds neighbours differing in at most two coordinates: faces
            // and edges, not corners. The centre is excluded.
            IN18[k] = k != 13 && Math.abs(kx - 1) + Math.abs(ky - 1) + Math.abs(kz - 1) <= 2;
        }
        for (int k = 0; k < 27; k++) {
            int[] a26 = new int[26], a6 = new int[6];
            int n26 = 0, n6 = 0;
            for (int j = 0; j < 27; j++) {
                if (j == k || j == 13) continue;
                // Coordinate differences between neighbours k and j inside the 3x3x3 block.
                int ex = Math.abs(k % 3 - j % 3), ey = Math.abs((k / 3) % 3 - (j / 3) % 3), ez = Math.abs(k / 9 - j / 9);
                if (ex <= 1 && ey <= 1 && ez <= 1) a26[n26++] = j;
                // 6-adjacency is counted only between two voxels of the 18-neighbourhood.
                if (ex + ey + ez == 1 && IN18[k] && IN18[j]) a6[n6++] = j;
            }
            ADJ26[k] = java.util.Arrays.copyOf(a26, n26);
            ADJ6[k] = java.util.Arrays.copyOf(a6, n6);
        }
    }

    /**
     * @param mx, my, mz: size of the volume
     * @param mask: the binary volume (true: object), index x + y*mx + z*mx*my
     */
    public xPalagyi(int mx, int my, int mz, boolean[] mask) {
        this.mx = mx; this.my = my; this.mz = mz;
        origin = mask;
        // One white voxel of padding on each side keeps p + off[k] inside img for every object
        // voxel. The work volume has mz + 2 slices.
        px = mx + 2; py = my + 2;
        // Examples: k 13 gives 0, k 14 gives +1 (E, +x), and k 4 gives -px*py (U, -z).
        for (int k = 0; k < 27; k++) off[k] = (k % 3 - 1) + ((k / 3) % 3 - 1) * px + (k / 9 - 1) * px * py;
    }

    /**
     * Reads a mask from a text file (see xTextFileReader.readMask).
     * @return {Integer mx, Integer my, Integer mz, boolean[] mask}
     */
    public static Object[] readMask(String f) {
        return xTextFileReader.readMask(f);
    }

    /** Thins the mask into result and returns it. */
    public boolean[] thinning() {
        start();
        while (iteration() > 0);
        return finish();
    }

    /** Fills the padded work volume and the list of surface voxels. */
    protected void start() {
        img = new boolean[px * py * (mz + 2)];
        inSurf = new boolean[img.length];
        // The list starts with room for 1024 entries and doubles in addSurf.
        surf = new int[1024];
        nsurf = 0;
        for (int z = 0; z < mz; z++)
            for (int y = 0; y < my; y++)
                for (int x = 0; x < mx; x++)
                    img[(x + 1) + (y + 1) * px + (z + 1) * px * py] = origin[x + y * mx + z * mx * my];
        // The padding voxels are white, so only mask voxels can enter the list.
        for (int p = 0; p < img.length; p++)
            if (img[p] && !interior(p)) addSurf(p);
    }

    /** One iteration of the 12 subiterations; returns the number of deleted voxels. */
    protected int iteration() {
        int deleted = 0;
        // During collection nsurf does not change, so nc never exceeds cand.length.
        int[] cand = new int[nsurf];
        for (int[] dir : DIRS) {
            int nc = 0;
            for (int i = 0; i < nsurf; i++) {
                int p = surf[i];
                // A voxel is a candidate when one of the two face directions has white ahead and
                // black behind.
                if (img[p] && (!img[p + off[dir[0]]] && img[p - off[dir[0]]] || !img[p + off[dir[1]]] && img[p - off[dir[1]]]) && deletable(p)) cand[nc++] = p;
            }
            for (int i = 0; i < nc; i++) {
                int p = cand[i];
                // Checked again because earlier deletions in this subiteration may have changed
                // its neighbourhood.
                if (!deletable(p)) continue;
                img[p] = false;
                deleted++;
                // Black face neighbours that a deletion exposes join the surface list.
                for (int f : new int[] {U, D, N, S, E, W}) {
                    int q = p + off[f];
                    if (img[q] && !inSurf[q]) addSurf(q);
                }
            }
            // drop the deleted voxels from the surface list
            int n = 0;
            // The kept entries stay in order, and deleted voxels lose their inSurf mark.
            for (int i = 0; i < nsurf; i++) {
                if (img[surf[i]]) surf[n++] = surf[i];
                else inSurf[surf[i]] = false;
            }
            nsurf = n;
            // cand is kept at least as long as the list for the next subiteration.
            if (cand.length < nsurf) cand = new int[nsurf];
        }
        return deleted;
    }

    /** Copies the work volume into result and returns it. */
    protected boolean[] finish() {
        result = new boolean[mx * my * mz];
        for (int z = 0; z < mz; z++)
            for (int y = 0; y < my; y++)
                for (int x = 0; x < mx; x++)
                    result[x + y * mx + z * mx * my] = img[(x + 1) + (y + 1) * px + (z + 1) * px * py];
        // The work arrays are freed; thinning() can run again because start() rebuilds them.
        img = null; inSurf = null; surf = null;
        return result;
    }

    /** Number of voxels in the surface list, i.e. the black voxels with a white 6-neighbour. */
    protected int surfaceVoxels() {
        return nsurf;
    }

    private void addSurf(int p) {
        if (nsurf == surf.length) surf = java.util.Arrays.copyOf(surf, 2 * nsurf);
        surf[nsurf++] = p;
        inSurf[p] = true;
    }

    private boolean interior(int p) {
        // Interior means all six face neighbours are black.
        return img[p + off[U]] && img[p + off[D]] && img[p + off[N]] && img[p + off[S]] && img[p + off[E]] && img[p + off[W]];
    }

    /** A black voxel may go when it is simple and no line end. */
    private boolean deletable(int p) {
        int nb = 0, blacks = 0;
        for (int k = 0; k < 27; k++)
            if (k != 13 && img[p + off[k]]) { nb |= 1 << k; blacks++; }
        // An isolated voxel or a line end, with at most one black neighbour, is kept.
        if (blacks < 2) return false;
        // 0x7ffffff sets bits 0 to 26. Black needs one 26-component in the neighbourhood. White
        // needs one 6-component within the 18-neighbourhood that touches a face neighbour.
        return components(nb, ADJ26, 0x7ffffff & ~(1 << 13), -1) == 1
            && components(~nb & 0x7ffffff & ~(1 << 13), ADJ6, (1 << U) | (1 << D) | (1 << N) | (1 << S) | (1 << E) | (1 << W), 18) == 1;
    }

    /**
     * Number of components of the neighbours in set (a bit per neighbour) under the adjacency
     * adj that contain a neighbour of seeds; with only18 == 18 the corners are left out.
     */
    private static int components(int set, int[][] adj, int seeds, int only18) {
        // With 18 the corners are removed from the set first.
        if (only18 == 18)
            for (int k = 0; k < 27; k++) if (!IN18[k]) set &= ~(1 << k);
        int count = 0;
        // Each bit is cleared before its push, so at most 27 entries are ever on the stack.
        int[] stack = new int[27];
        for (int k = 0; k < 27; k++) {
            // Components are counted from seeds only; components without a seed are not counted.
            if ((set & (1 << k)) == 0 || (seeds & (1 << k)) == 0) continue;
            count++;
            int sp = 0;
            stack[sp++] = k;
            set &= ~(1 << k);
            while (sp > 0) {
                int c = stack[--sp];
                for (int j : adj[c])
                    if ((set & (1 << j)) != 0) { set &= ~(1 << j); stack[sp++] = j; }
            }
        }
        return count;
    }
}
