/*
 * Shows a 3D volume as three orthogonal slice views (xy, xz and yz) in one frame, with a red
 * crosshair marking the current voxel in each view. Voxels live in vol as one row per z slice,
 * indexed x + y*mx. createImas cuts each xy, xz and yz slice out of vol into an Image array, and
 * initContainer places one canvas per array in a grid weighted by the volume's physical extents.
 * The current slice indices iposX, iposY and iposZ are shared state: the setters, wheel handlers
 * and canvases all read or change them. The setters and wheel handlers give a canvas a new image
 * only when an index differs from its last shown value. main loads a volume from disk, scales
 * single-band data to 0..255 and opens a viewer on it.
 */
package xjava.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.PrintStream;

import javax.swing.JComponent;
import javax.swing.JFrame;

import xjava.file.xImageVolIO;

/**
 * Holds the volume, its slice images and a frame with three canvases whose sizes come from dmx,
 * dmy and dmz, the extents in units of the smallest voxel spacing.
 */
public class xDispVol {
    
    private static final boolean DEBUG = true;
    /**
     * Dash pattern of one unit drawn and two skipped, used by DOTTEDSTROKE.
     */
    private static final float[] DASH = 
        {1, 2};
    /**
     * Thin dashed stroke for the lines that cross the whole canvas at the current position.
     */
    public static final BasicStroke DOTTEDSTROKE = 
        new BasicStroke(0.5f, BasicStroke.CAP_BUTT, 
            BasicStroke.JOIN_MITER, 10f, DASH, 0f);
    /**
     * Solid stroke for the short crosshair arms around the current position.
     */
    public static final BasicStroke SOLIDSTROKE = 
        new BasicStroke(1, BasicStroke.CAP_ROUND, 
            BasicStroke.JOIN_ROUND);
    
    /**
     * One int array per z slice holding mx*my values at index x + y*mx: gray levels 0..255 when
     * numbands is 1, otherwise packed RGB ints.
     */
    private int[][] vol;
    /**
     * Raw voxel values in the same layout as vol; when set, printVoxDat prints these instead of
     * the display values.
     */
    public float[][] fvol;
    
    /**
     * Current slice index along x; the yz canvas shows imaYZ[iposX], and likewise y selects the xz
     * image and z the xy image.
     */
    int iposX = 0;
    int iposY = 0;
    int iposZ = 0;
    /**
     * Last slice index pushed to a canvas per axis; comparing against these skips setImage and
     * repaint when a position did not change.
     */
    int iposOldX = 0;
    int iposOldY = 0;
    int iposOldZ = 0;
    
    /**
     * Slice images the canvases draw, indexed by slice number; createImas fills them from the
     * matching src arrays.
     */
    Image[] imaXY;
    Image[] imaXZ;
    Image[] imaYZ;
    /**
     * Slice images built from vol by createImas; the xy array can also be supplied directly to the
     * image constructor.
     */
    Image[] srcXY;
    Image[] srcXZ;
    Image[] srcYZ;
    
    int dspPosX = 10;
    int dspPosY = 10;
    
    int mx, my, mz;
    /**
     * Extents scaled by the normalized voxel spacing, so 96 voxels at spacing 2 give 192; used for
     * grid weights and the initial window size.
     */
    double dmx, dmy, dmz;
    /**
     * Voxel spacing divided by its smallest component, so the smallest entry is 1.
     */
    private double[] dxyz;
    /**
     * 1 for gray data; createImas sets it to 3 after turning gray levels into packed RGB.
     */
    private int numbands;
    /**
     * Mode for createImas: 0 clips to 0..255, 1 scales by the global max, 2 stretches global
     * min..max to 0..255.
     */
    private int normalize;
    private boolean doColor;
    
    /**
     * Content area size in pixels, without the frame insets.
     */
    int dispWid;
    int dispHei;
    int oldDispWid;
    int oldDispHei;
    
    /**
     * The frame itself, used as the container for the grid of canvases.
     */
    private Container jContentPane = null;
    
    xCanvas canvasXY = null;
    xCanvas canvasXZ = null;
    xCanvas canvasYZ = null;
    
    public Frame mainFrame;
    
    /**
     * Text of the last voxel printout from printVoxDat.
     */
    public String strPos = "";
    /**
     * Stream for printVoxDat; initContainer prints the start voxel only when this is not null.
     */
    public static PrintStream ps = System.out;
    
    /**
     * Loads the volume at args[0] or a default path; optional args[1] and args[2] set the gray
     * window. data[1] holds the size, data[2] bits and bands, data[3] the spacing.
     */
    public static void main(String[] args) {
        String path = "E:/Data/Images/Zement/0sample-poro-perme/Z23C/" + 
            "3cropped96x80x64";
        if (args.length > 0) {
            path = args[0];
        }
        // Sentinels meaning no bound was given; they are replaced below by the data's own min and
        // max.
        float minVal = Float.MAX_VALUE;
        float maxVal = -Float.MAX_VALUE;
        if (args.length > 1) {
            minVal = Float.parseFloat(args[1]);
        }
        if (args.length > 2) {
            maxVal = Float.parseFloat(args[2]);
        }
        boolean doColor = true;
        Object[] data = xImageVolIO.nreadVolX(path);
        Object imanew = data[0];
        int mx = ((int[])data[1])[0];
        int my = ((int[])data[1])[1];
        int mz = ((int[])data[1])[2];
        int numbits = ((int[])data[2])[0];
        int numbands = ((int[])data[2])[1];
        double dxyz[] = (double[])data[3];
        System.out.println("mx: " + mx + ", my: " + my+
            ", mz: " + mz);
        if (dxyz != null) {
            System.out.println("dx: " + dxyz[0] + ", dy: " + dxyz[1] + ", dz: " + dxyz[2]);
        }
        System.out.println("numbands: " + numbands + ", numbits: " + numbits);
        // The title is the last path component, e.g. "a\b\c\" becomes "a/b/c/", then "a/b/c", then
        // "c".
        String name = path.replace('\\', '/');
        if (name.charAt(name.length()-1) == '/') {
            name = name.substring(0, name.length()-1);
        }
        if (name.indexOf('/') >= 0) {
            name = name.substring(name.lastIndexOf('/')+1);
        }
        int[][] vol  = null;
        float[][] fvol = null;
        // Single-band data of 8, 16 or 32 bits is windowed to 0..255 with minVal..maxVal; any
        // other band count is passed through as packed ints.
        if (numbands == 1) {
            if (numbits == 8 || numbits == 16) {
                int nz = ((int[][])imanew).length;
                vol = new int[nz][((int[][])imanew)[0].length];
                fvol = new float[nz][((int[][])imanew)[0].length];
                int min = Integer.MAX_VALUE;
                int max = -Integer.MAX_VALUE;
                for (int z = 0; z < nz; z++) {
                    for (int p = 0; p < ((int[][])imanew)[z].length; p++) {
                        if (((int[][])imanew)[z][p] < min) {
                            min = ((int[][])imanew)[z][p];
                        }
                        if (((int[][])imanew)[z][p] > max) {
                            max = ((int[][])imanew)[z][p];
                        }
                    }
                }
                System.out.println("min: " + min + ", max: " + max);
                if (minVal == Float.MAX_VALUE) {
                    minVal = min;
                }
                if (maxVal == -Float.MAX_VALUE) {
                    maxVal = max;
                }
                for (int z = 0; z < nz; z++) {
                    for (int p = 0; p < ((int[][])imanew)[z].length; p++) {
                        if (fvol != null) {
                            // fvol keeps the unscaled value so the printout shows data values
                            // rather than display gray levels.
                            fvol[z][p] = ((int[][])imanew)[z][p];
                        }
                        // Linear window: with minVal 100 and maxVal 1100, a value of 600 gives
                        // round(255*500/1000) = 128; values outside the window are clipped to 0 or
                        // 255 next.
                        vol[z][p] = (int)Math.round((255.0*(((int[][])imanew)[z][p]-minVal)/(maxVal - minVal)));
                        if (vol[z][p] < 0) vol[z][p] = 0;
                        if (vol[z][p] > 255) vol[z][p] = 255;
                    }
                }
            } else if (numbits == 32) {
                // 32-bit data arrives as float slices and gets the same min/max pass and windowing
                // as the integer branch.
                int nz = ((float[][])imanew).length;
                vol = new int[nz][((float[][])imanew)[0].length];
                fvol = new float[nz][((float[][])imanew)[0].length];
                float min = Float.MAX_VALUE;
                float max = -Float.MAX_VALUE;
                for (int z = 0; z < nz; z++) {
                    for (int p = 0; p < ((float[][])imanew)[z].length; p++) {
                        if (((float[][])imanew)[z][p] < min) {
                            min = ((float[][])imanew)[z][p];
                        }
                        if (((float[][])imanew)[z][p] > max) {
                            max = ((float[][])imanew)[z][p];
                        }
                    }
                }
                System.out.println("min: " + min + ", max: " + max);
                if (minVal == Float.MAX_VALUE) {
                    minVal = min;
                }
                if (maxVal == -Float.MAX_VALUE) {
                    maxVal = max;
                }
                for (int z = 0; z < nz; z++) {
                    for (int p = 0; p < ((float[][])imanew)[z].length; p++) {
                        if (fvol != null) {
                            fvol[z][p] = ((float[][])imanew)[z][p];
                        }
                        vol[z][p] = (int)Math.round((255.0*(((float[][])imanew)[z][p]-minVal)/(maxVal - minVal)));
                        if (vol[z][p] < 0) vol[z][p] = 0;
                        if (vol[z][p] > 255) vol[z][p] = 255;
                    }
                }
            }
            System.gc();
        } else {
            vol = (int[][])imanew;
        }
        xDispVol dv = 
            new xDispVol(mx, my, mz, vol, dxyz, numbands, 0, name, doColor);
        // fvol is set only after construction, so the start voxel printed inside the constructor
        // came from vol; this call prints it again from the raw values.
        dv.fvol = fvol;
        dv.printVoxDat(dv.iposX, dv.iposY, dv.iposZ);
        dv.mainFrame.setVisible(true);
        // Builds a copy keeping only entries at even index p, zero elsewhere, and passes it to
        // updateVol with one band, which rebuilds every slice image of the open viewer.
        int v2[][] = new int[vol.length][vol[0].length];
        for (int z = 0; z < vol.length; z++) {
            for (int p = 0; p < vol[z].length; p++) {
                if (p % 2 == 0) {
                    v2[z][p] = vol[z][p];
                }
            }
        }
        dv.updateVol(v2, 1);
        // Resizes the content area to 1000 by 800 pixels plus the frame insets.
        dv.setDisplaySize(new int[]{1000, 800});
        return;
    }
    
    /**
     * Builds a viewer from ready xy slice images, one per z, with unit spacing on all axes. The
     * size comes from the first image, and Image.getWidth returns -1 while that image is not yet
     * loaded.
     */
    public xDispVol(Image[] srcXY, String title) {
        this.mainFrame = new JFrame();
        mainFrame.setTitle(title);
        this.jContentPane = (Container)mainFrame;
        
        mx = srcXY[0].getWidth(this.mainFrame);
        my = srcXY[0].getHeight(this.mainFrame);
        mz = srcXY.length;
        dmx = (double)mx;
        dmy = (double)my;
        dmz = (double)mz;
        dxyz = new double[]{1, 1, 1};
        this.srcXY = srcXY;
        createImas();
        initContainer();
        mainFrame.show();
    }
    
    /**
     * Opens a new frame on the given volume; a null dxyz means unit spacing. dxyz is rescaled in
     * place by its smallest entry, so the caller's array changes too: {0.5, 0.5, 1.5} becomes {1,
     * 1, 3}, and mz 64 then gives dmz 192.
     */
    public xDispVol(
        int mx, int my, int mz, int[][] vol, double[] dxyz, int numbands, int normalize, 
        String title, boolean doColor) {
        this.mainFrame = new JFrame();
        mainFrame.setTitle(title);
        this.jContentPane = (Container)mainFrame;
        
        this.mx = mx;
        this.my = my;
        this.mz = mz;
        if (dxyz == null) {
            dxyz = new double[]{1, 1, 1};
        }
        this.numbands = numbands;
        this.normalize = normalize;
        this.doColor = doColor;
        double min = dxyz[0];
        if (dxyz[1] < min) min = dxyz[1];
        if (dxyz[2] < min) min = dxyz[2];
        for (int i = 0; i < dxyz.length; i++) {
            dxyz[i] = dxyz[i]/min;
        }
        dmx = dxyz[0]*mx;
        dmy = dxyz[1]*my;
        dmz = dxyz[2]*mz;
        this.dxyz = dxyz;
        this.vol = vol;
        // Images must exist before initContainer, which hands the middle slices to the new
        // canvases.
        createImas(normalize, doColor);
        initContainer();
        mainFrame.show();
    }
    
    /**
     * Same as the previous constructor, but builds into a frame supplied by the caller and does
     * not show it, so the caller makes it visible.
     */
    public xDispVol(
        int mx, int my, int mz, int[][] vol, double[] dxyz, int numbands, int normalize, 
        String title, boolean doColor, Frame mainFrame) {
        this.mainFrame = mainFrame;
        this.mainFrame.setTitle(title);
        this.jContentPane = (Container)this.mainFrame;
        
        this.mx = mx;
        this.my = my;
        this.mz = mz;
        if (dxyz == null) {
            dxyz = new double[]{1, 1, 1};
        }
        this.numbands = numbands;
        this.normalize = normalize;
        this.doColor = doColor;
        double min = dxyz[0];
        if (dxyz[1] < min) min = dxyz[1];
        if (dxyz[2] < min) min = dxyz[2];
        for (int i = 0; i < dxyz.length; i++) {
            dxyz[i] = dxyz[i]/min;
        }
        dmx = dxyz[0]*mx;
        dmy = dxyz[1]*my;
        dmz = dxyz[2]*mz;
        this.dxyz = dxyz;
        this.vol = vol;
        createImas(normalize, doColor);
        initContainer();
    }
    
    /**
     * Returns a new array holding the current x, y and z slice indices.
     */
    public int[] getPos() {
        return new int[]{iposX, iposY, iposZ};
    }
    public int[] getDisplaySize() {
        return new int[]{dispWid, dispHei};
    }
    /**
     * Only the yz canvas, which shows the x slice, gets a new image and a repaint; posX must lie
     * in 0..mx-1 because it indexes imaYZ directly.
     */
    public void setPosX(int posX) {
        iposX = posX;
        if (iposX != iposOldX) {
            canvasYZ.setImage(imaYZ[iposX]);
            canvasYZ.repaint();
            iposOldX = iposX;
        }
    }
    /**
     * Only the xz canvas gets a new image and a repaint; posY must lie in 0..my-1.
     */
    public void setPosY(int posY) {
        iposY = posY;
        if (iposY != iposOldY) {
            canvasXZ.setImage(imaXZ[iposY]);
            canvasXZ.repaint();
            iposOldY = iposY;
        }
    }
    /**
     * Only the xy canvas gets a new image and a repaint; posZ must lie in 0..mz-1.
     */
    public void setPosZ(int posZ) {
        iposZ = posZ;
        if (iposZ != iposOldZ) {
            canvasXY.setImage(imaXY[iposZ]);
            canvasXY.repaint();
            iposOldZ = iposZ;
        }
    }
    /**
     * pos holds x, y and z; if any index changed, all three canvases get their images and repaint,
     * which redraws every crosshair.
     */
    public void setPos(int[] pos) {
        iposX = pos[0];
        iposY = pos[1];
        iposZ = pos[2];
        if (iposX != iposOldX || iposY != iposOldY || iposZ != iposOldZ) {
            canvasYZ.setImage(imaYZ[iposX]);
            canvasYZ.repaint();
            iposOldX = iposX;
            canvasXZ.setImage(imaXZ[iposY]);
            canvasXZ.repaint();
            iposOldY = iposY;
            canvasXY.setImage(imaXY[iposZ]);
            canvasXY.repaint();
            iposOldZ = iposZ;
        }
    }
    /**
     * A null array is ignored; a zero or negative size is stored but leaves the frame size
     * unchanged.
     */
    public void setDisplaySize(int[] dim) {
        if (dim == null) {
            return;
        }
        dispWid = dim[0];
        dispHei = dim[1];
        if (dispWid > 0 && dispHei > 0) {
            Insets ins = mainFrame.getInsets();
            mainFrame.setSize(
                dispWid + ins.left + ins.right, 
                dispHei + ins.top + ins.bottom);
        }
    }
    /**
     * Sets and repaints all three canvases unconditionally, which is needed after the image arrays
     * have been rebuilt.
     */
    public void repaintCanvas() {
        canvasYZ.setImage(imaYZ[iposX]);
        canvasYZ.repaint();
        canvasXZ.setImage(imaXZ[iposY]);
        canvasXZ.repaint();
        canvasXY.setImage(imaXY[iposZ]);
        canvasXY.repaint();
    }
    /**
     * The new vol must keep the current dimensions, mz rows of mx*my values, since mx, my and mz
     * stay unchanged. numbands is reset here because the previous createImas pass may have set it
     * to 3.
     */
    public void updateVol(int[][] vol, int numbands) {
        this.vol = vol;
        this.numbands = numbands;
        createImas(normalize, doColor);
        repaintCanvas();
    }

    /**
     * Starts at the middle voxel, e.g. 48, 40, 32 for a 96x80x64 volume, then builds the canvas
     * grid.
     */
    public void initContainer() {
        iposX = iposOldX = mx/2;
        iposY = iposOldY = my/2;
        iposZ = iposOldZ = mz/2;
        if (ps != null) {
            printVoxDat(iposX, iposY, iposZ);
        }
        jContentPane.setLayout(new GridBagLayout());
        // three slice views in a 2x2 grid:
        //  - xz: top right
        //  - yz: bottom left
        //  - xy: bottom right
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
       
        // Canvases stretch in both directions to fill their cells, so the weights below decide
        // their relative sizes.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
    
        // For 96x80x64 at unit spacing, the x column gets 96/160 = 0.6 of the width and the z row
        // gets 64/144 of the height.
        double dmxzp = dmx + dmz;
        double dmyzp = dmy + dmz;
        // xz
        canvasXZ = new xCanvas(this, imaXZ[iposY], 'y');
        canvasYZ = new xCanvas(this, imaYZ[iposX], 'x');
        canvasXY = new xCanvas(this, imaXY[iposZ], 'z');
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = dmx/dmxzp;
        gridBagConstraints.weighty = dmz/dmyzp;
        jContentPane.add(canvasXZ, gridBagConstraints);
        
        // yz
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = dmz/dmxzp;
        gridBagConstraints.weighty = dmy/dmyzp;
        jContentPane.add(canvasYZ, gridBagConstraints);
        
        // xy
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = dmx/dmxzp;
        gridBagConstraints.weighty = dmy/dmyzp;
        jContentPane.add(canvasXY, gridBagConstraints);
        // Sizing repaints the canvases and addListeners registers on them, so both must come after
        // the canvases are added.
        addNotify();
        addListeners();
        jContentPane.setBackground(Color.LIGHT_GRAY);
    }

    // builds the volume and the xz/yz slices from the given xy images
    public void createImas() {
        // Grabs each xy image into a row of vol as default RGB ints with scan width mx, so each
        // image must be mx by my pixels. An interrupt returns at once, leaving the xz and yz
        // arrays unbuilt.
        vol = new int[mz][mx*my];
        for (int z = 0; z < mz; z++) {
            try {
                PixelGrabber pgXY = 
                    new PixelGrabber(srcXY[z], 0, 0, -1, -1, vol[z], 0, mx);
                pgXY.grabPixels();
            } catch (InterruptedException ex) { 
                return;
            }
        }
        // The xz slice for y is mx wide and mz high; its pixel (x, z) comes from vol[z][x + y*mx].
        srcXZ = new Image[my];
        for (int y = 0; y < my; y++) {
            int[] slice = new int[mx*mz];
            for (int z = 0; z < mz; z++) {
                for (int x = 0; x < mx; x++) {
                    slice[x + z*mx] = vol[z][x + y*mx];
                }
            }
            // Overwrites the top-left pixel of each slice with 255, whatever the data holds there.
            slice[0] = 255;
            MemoryImageSource mis = 
                new MemoryImageSource(mx, mz, slice, 0, mx);
            srcXZ[y] = Toolkit.getDefaultToolkit().createImage(mis);
        }
        // The yz slice for x is mz wide and my high; its pixel (z, y) comes from vol[z][x + y*mx],
        // so its rows line up with those of the xy view beside it.
        srcYZ = new Image[mx];
        for (int x = 0; x < mx; x++) {
            int[] slice = new int[my*mz];
            for (int y = 0; y < my; y++) {
                for (int z = 0; z < mz; z++) {
                    slice[z + y*mz] = vol[z][x + y*mx];
                }
            }
            slice[0] = 255;
            MemoryImageSource mis = 
                new MemoryImageSource(mz, my, slice, 0, mz);
            srcYZ[x] = Toolkit.getDefaultToolkit().createImage(mis);
        }
        // The displayed arrays are filled from the src arrays slot by slot.
        imaXY = new Image[mz];
        for (int z = 0; z < mz; z++) {
            imaXY[z] = srcXY[z];
        }
        imaXZ = new Image[my];
        for (int y = 0; y < my; y++) {
            imaXZ[y] = srcXZ[y];
        }
        imaYZ = new Image[mx];
        for (int x = 0; x < mx; x++) {
            imaYZ[x] = srcYZ[x];
        }
    }
    
    /**
     * Canvas that draws its image stretched to its own size, without any overlay.
     */
    private static class xxCanvas extends JComponent {
        private Image ima;
        private char normal;
        private final xDispVol owner;
        public xxCanvas(xDispVol owner, 
            Image ima, char normal) {
            super();
            this.owner = owner;
            this.ima = ima;
            this.normal = normal;
            
        }
        public void setImage(Image ima) {
            this.ima = ima;
        }
        public void paintComponent(Graphics g) {
            Graphics2D g1 = (Graphics2D)g;
            // ima stretched to xCanvas
            g1.drawImage(ima, 0, 0, getWidth(), getHeight(), this);
        }
    }
    
    // builds the xy, xz and yz slice images from the volume
    public void createImas(int normalize, boolean doColor) {
        // Works on vol in place, so the array handed in by the caller changes as well; modes 1 and
        // 2 first need the global min and max.
        if (numbands == 1) {
            if (normalize > 0) {
                // normalize by global max/min
                double min = Double.MAX_VALUE;
                double max = -Double.MAX_VALUE;
                for (int z = 0; z < vol.length; z++) {
                    for (int p = 0; p < vol[z].length; p++) {
                        if (vol[z][p] < min) {
                            min = vol[z][p];
                        }
                        if (vol[z][p] > max) {
                            max = vol[z][p];
                        }
                    }
                }
                // Mode 1 example: with max 510, a value of 255 becomes round(127.5) = 128;
                // negative results clip to 0.
                if (normalize == 1) {
                    // normalize intensities to 0...255 by global max = 255
                    for (int z = 0; z < vol.length; z++) {
                        for (int p = 0; p < vol[z].length; p++) {
                            int c = (int)Math.round(255.0*(vol[z][p])/max);
                            if (c < 0) c = 0;
                            if (c > 255) c = 255;
                            vol[z][p] = c;
                        }
                    }
                } else if (normalize == 2) {
                    // normalize intensities to 0...255 by global max/min
                    for (int z = 0; z < vol.length; z++) {
                        for (int p = 0; p < vol[z].length; p++) {
                            // Mode 2 example: with min 10 and max 110, a value of 60 becomes
                            // round(255*50/100) = 128. If max equals min, each voxel gives 0/0 =
                            // NaN, which rounds to 0. Any positive mode other than 1 or 2 only
                            // computes min and max and leaves the values unchanged.
                            int c = (int)Math.round(255*(vol[z][p]-min)/(max-min));
                            if (c < 0) c = 0;
                            if (c > 255) c = 255;
                            vol[z][p] = c;
                        }
                    }
                }
            } else {
                // don't normalize, just clip to 0...255
                for (int z = 0; z < vol.length; z++) {
                    for (int p = 0; p < vol[z].length; p++) {
                        // Mode 0 keeps values in 0..255 and clips the rest to the nearest bound.
                        if (vol[z][p] < 0) vol[z][p] = 0;
                        if (vol[z][p] > 255) vol[z][p] = 255;
                    }
                }
            }
            // Turns each gray level g into the opaque packed RGB of (g, g, g) and sets numbands to
            // 3, so the branch below uses the default RGB model instead of the gray palette.
            if (doColor) {
                // convert gray values to packed RGB
                int[][] vol2 = new int[vol.length][vol[0].length];
                for (int z = 0; z < vol.length; z++) {
                    for (int p = 0; p < vol[z].length; p++) {
                        vol2[z][p] = new Color(vol[z][p],vol[z][p],vol[z][p]).getRGB();
                    }
                }
                numbands = 3;
                vol = vol2;
                vol2 = null;
                System.gc();
            }
        }

        if (numbands == 1) {
            // Identity palette: index i shows as gray level i, matching the 0..255 range ensured
            // above; the model takes 16 bits per pixel with 256 entries.
            byte[] r = new byte[256];
            byte[] g = new byte[256];
            byte[] b = new byte[256];
            for (int i = 0; i < 256; i++) {
                r[i] = (byte)i;
                g[i] = (byte)i;
                b[i] = (byte)i;
            }
            IndexColorModel colm = new IndexColorModel(16, r.length, r, g, b);
            srcXY = new Image[mz];
            for (int z = 0; z < mz; z++) {
                int[] slice = new int[mx*my];
                // Copies the row so that setting the first pixel below leaves vol untouched.
                System.arraycopy(vol[z], 0, slice, 0, (mx*my));
                slice[0] = 255;
                MemoryImageSource mis = 
                    new MemoryImageSource(mx, my, colm, slice, 0, mx);
                srcXY[z] = Toolkit.getDefaultToolkit().createImage(mis);
            }
            srcXZ = new Image[my];
            for (int y = 0; y < my; y++) {
                int[] slice = new int[mx*mz];
                for (int z = 0; z < mz; z++) {
                    for (int x = 0; x < mx; x++) {
                        slice[x + z*mx] = vol[z][x + y*mx];
                    }
                }
                slice[0] = 255;
                MemoryImageSource mis = 
                    new MemoryImageSource(mx, mz, colm, slice, 0, mx);
                srcXZ[y] = Toolkit.getDefaultToolkit().createImage(mis);
            }
            srcYZ = new Image[mx];
            for (int x = 0; x < mx; x++) {
                int[] slice = new int[my*mz];
                for (int y = 0; y < my; y++) {
                    for (int z = 0; z < mz; z++) {
                        slice[z + y*mz] = vol[z][x + y*mx];
                    }
                }
                slice[0] = 255;
                MemoryImageSource mis = 
                    new MemoryImageSource(mz, my, colm, slice, 0, mz);
                srcYZ[x] = Toolkit.getDefaultToolkit().createImage(mis);
            }
        } else {
            // Packed RGB path: the slices are cut the same way but built without a color model, so
            // each int is read as default ARGB.
            srcXY = new Image[mz];
            for (int z = 0; z < mz; z++) {
                int[] slice = new int[mx*my];
                System.arraycopy(vol[z], 0, slice, 0, (mx*my));
                slice[0] = 255;
                MemoryImageSource mis = 
                    new MemoryImageSource(mx, my, slice, 0, mx);
                srcXY[z] = Toolkit.getDefaultToolkit().createImage(mis);
            }
            srcXZ = new Image[my];
            for (int y = 0; y < my; y++) {
                int[] slice = new int[mx*mz];
                for (int z = 0; z < mz; z++) {
                    for (int x = 0; x < mx; x++) {
                        slice[x + z*mx] = vol[z][x + y*mx];
                    }
                }
                slice[0] = 255;
                MemoryImageSource mis = 
                    new MemoryImageSource(mx, mz, slice, 0, mx);
                srcXZ[y] = Toolkit.getDefaultToolkit().createImage(mis);
            }
            srcYZ = new Image[mx];
            for (int x = 0; x < mx; x++) {
                int[] slice = new int[my*mz];
                for (int y = 0; y < my; y++) {
                    for (int z = 0; z < mz; z++) {
                        slice[z + y*mz] = vol[z][x + y*mx];
                    }
                }
                slice[0] = 255;
                MemoryImageSource mis = 
                    new MemoryImageSource(mz, my, slice, 0, mz);
                srcYZ[x] = Toolkit.getDefaultToolkit().createImage(mis);
            }
        }
        // The displayed arrays are filled from the freshly built src arrays.
        imaXY = new Image[mz];
        for (int z = 0; z < mz; z++) {
            imaXY[z] = srcXY[z];
        }
        imaXZ = new Image[my];
        for (int y = 0; y < my; y++) {
            imaXZ[y] = srcXZ[y];
        }
        imaYZ = new Image[mx];
        for (int x = 0; x < mx; x++) {
            imaYZ[x] = srcYZ[x];
        }
    }

    /**
     * Registers the package's listener classes for frame moves and resizes, mouse motion on each
     * canvas and window events, plus the wheel and focus handlers below.
     */
    public void addListeners() {
        mainFrame.addComponentListener(new XDispVolMoveComponentListener(this));
        mainFrame.addComponentListener(new XDispVolResizeComponentListener(this));
        canvasXY.addMouseMotionListener(new XDispVolXYMouseMotionListener(this));
        canvasXZ.addMouseMotionListener(new XDispVolXZMouseMotionListener(this));
        canvasYZ.addMouseMotionListener(new XDispVolYZMouseMotionListener(this));
        
        canvasXY.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Each wheel step moves one xy slice in the step's direction, clamped to 0..mz-1;
                // all canvases repaint so their crosshairs follow the new z.
                int zrot = e.getWheelRotation();
                iposZ += zrot;
                // stay within the slice range
                if (iposZ < 0) iposZ = 0;
                if (iposZ >= mz) iposZ = mz - 1;
                if (iposZ != iposOldZ) {
                    canvasXY.setImage(imaXY[iposZ]);
                    canvasXY.repaint();
                    canvasXZ.repaint();
                    canvasYZ.repaint();
                    iposOldZ = iposZ;
                }
            }
        });
        canvasXZ.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Each wheel step moves one xz slice, clamped to 0..my-1, and all three canvases
                // repaint.
                int yrot = e.getWheelRotation();
                iposY += yrot;
                // stay within the slice range
                if (iposY < 0) iposY = 0;
                if (iposY >= my) iposY = my - 1;
                if (iposY != iposOldY) {
                    canvasXZ.setImage(imaXZ[iposY]);
                    canvasXY.repaint();
                    canvasXZ.repaint();
                    canvasYZ.repaint();
                    iposOldY = iposY;
                }
            }
        });
        canvasYZ.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Each wheel step moves one yz slice, clamped to 0..mx-1, and all three canvases
                // repaint.
                int xrot = e.getWheelRotation();
                iposX += xrot;
                // stay within the slice range
                if (iposX < 0) iposX = 0;
                if (iposX >= mx) iposX = mx - 1;
                if (iposX != iposOldX) {
                    canvasYZ.setImage(imaYZ[iposX]);
                    canvasXY.repaint();
                    canvasXZ.repaint();
                    canvasYZ.repaint();
                    iposOldX = iposX;
                }
            }
        });
        
        mainFrame.addWindowListener(new XDispVolWindowListener(this));
        mainFrame.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Flushes the shown images so they are rebuilt from their image sources when drawn
                // again, then repaints the frame.
                imaXY[iposZ].flush();
                imaXZ[iposY].flush();
                imaYZ[iposX].flush();
                mainFrame.repaint();
            }
            public void focusLost(FocusEvent e) {
                
            }
        });
        
        
    }
    
    /**
     * Makes the frame displayable first so getInsets returns the real border sizes; the content
     * size is the physical extents, 96+64 = 160 by 80+64 = 144 for a 96x80x64 volume at unit
     * spacing.
     */
    public void addNotify() {
        mainFrame.addNotify();
        Insets ins = mainFrame.getInsets();
        dispWid = oldDispWid = (int)(dmx+dmz);
        dispHei = oldDispHei = (int)(dmy+dmz);
        mainFrame.setSize(
            dispWid + ins.left + ins.right, 
            dispHei + ins.top + ins.bottom);
        canvasXY.repaint();
        canvasXZ.repaint();
        canvasYZ.repaint();
    }
    
    // prints position and value of the voxel at (px, py, pz)
    public void printVoxDat(int px, int py, int pz) {
        // Prints the raw fvol value when a float copy exists for slice pz. Otherwise the vol entry
        // is read as packed RGB, and equal channels print a single value, e.g. 0xFF808080 gives
        // val=128.
        if (fvol != null && fvol[pz] != null) {
            strPos = "x=" + px + ", y=" + py + ", z=" + pz + ", val=" + fvol[pz][px + py*mx];
            ps.println(strPos);
        } else {
            Color c = new Color(vol[pz][px + py*mx]);
            int r = c.getRed();
            int g = c.getGreen();
            int b = c.getBlue();
            if (r == g && g == b) {
                strPos = "x=" + px + ", y=" + py + ", z=" + pz + ", val=" + r;
            } else {
                strPos = "x=" + px + ", y=" + py + ", z=" + pz + ", val=" + r + ", " + g + ", " + b;
            }
            ps.println(strPos);
        }
    }
    
    /**
     * Canvas for one slice: draws the image stretched to its size, then a red crosshair at the
     * current position and blue lines along one or two edges; normal picks the axes used.
     */
    static class xCanvas extends JComponent {
        private Image ima;
        private char normal;
        private final xDispVol owner;
        public xCanvas(xDispVol owner, 
            Image ima, char normal) {
            super();
            this.owner = owner;
            this.ima = ima;
            this.normal = normal;
        }
        public void setImage(Image ima) {
            this.ima = ima;
        }
        public void paintComponent(Graphics g) {
            Graphics2D g1 = (Graphics2D)g;
            // ima stretched to xCanvas
            g1.drawImage(ima, 0, 0, getWidth(), getHeight(), this);
            g1.setColor(Color.red);
            int ix, iy;
            if (normal == 'z') {
                // Maps a slice index to the centre of its scaled pixel: iposX 48 with mx 96 on a
                // 300-pixel-wide canvas gives 48.5*300/96 = 151.56, truncated to 151.
                ix = (int)( (owner.iposX + 0.5) * getWidth() / owner.mx );
                iy = (int)( (owner.iposY + 0.5) * getHeight()/ owner.my );
                g1.setStroke(DOTTEDSTROKE);
                g1.drawLine(0, iy, getWidth(), iy);
                g1.drawLine(ix, 0, ix, getHeight());
                // Short solid arms reach 8 pixels to each side of the centre.
                g1.setStroke(SOLIDSTROKE);
                g1.drawLine(ix-8, iy, ix+8, iy);
                g1.drawLine(ix, iy-8, ix, iy+8);
                g1.setColor(Color.blue);
                // Blue lines mark the top and left edges of the xy view.
                g1.drawLine(0, 0, getWidth(), 0);
                g1.drawLine(0, 0, 0, getHeight());
            } else if (normal == 'y') {
                ix = (int)( (owner.iposX + 0.5) * getWidth() / owner.mx );
                // xz view: horizontal is x and vertical is z, matching the slice layout from
                // createImas.
                iy = (int)( (owner.iposZ + 0.5) * getHeight()/ owner.mz );
                g1.setStroke(DOTTEDSTROKE);
                g1.drawLine(0, iy, getWidth(), iy);
                g1.drawLine(ix, 0, ix, getHeight());
                g1.setStroke(SOLIDSTROKE);
                g1.drawLine(ix-8, iy, ix+8, iy);
                g1.drawLine(ix, iy-8, ix, iy+8);
                g1.setColor(Color.blue);
                g1.drawLine(0, 0, 0, getHeight());
            } else if (normal == 'x') {
                // yz view: horizontal is z and vertical is y, matching the slice layout from
                // createImas.
                ix = (int)( (owner.iposZ + 0.5) * getWidth() / owner.mz );
                iy = (int)( (owner.iposY + 0.5) * getHeight()/ owner.my );
                g1.setStroke(DOTTEDSTROKE);
                g1.drawLine(0, iy, getWidth(), iy);
                g1.drawLine(ix, 0, ix, getHeight());
                g1.setStroke(SOLIDSTROKE);
                g1.drawLine(ix-8, iy, ix+8, iy);
                g1.drawLine(ix, iy-8, ix, iy+8);
                g1.setColor(Color.blue);
                g1.drawLine(0, 0, getWidth(), 0);
            }
        }
    }
}
