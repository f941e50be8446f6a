/*
 * Reconstructs square images from sinograms by convolving each profile with a filter kernel and
 * adding it back over an mm by mm image at its angle; each row of proj is one projection, and a
 * Fourier-slice path is also available. main parses the options and, for each input file, creates
 * an instance and fills proj through readnProj or readProj, which also set mm and nn. It then
 * either searches a rotation centre by entropy minimisation or calls ntotreko and writes the
 * result as TIFF. Inside a reconstruction the data runs through convol, then pixVal for
 * sub-sampling (except strategy 5), then one backprojection method that adds into bild. The
 * instance fields are shared state: convol builds filter once and reuses it, most backprojection
 * methods overwrite anzstu from the profile length, and the ntotreko variants allocate a new bild
 * before the loop and scale it by mm / (2 nn) afterwards.
 */
package xjava.reko;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import xjava.array.xArr2D;
import xjava.display.xDisplay;
import xjava.fft.xFFT;
import xjava.fft.xMatch2D;
import xjava.file.xFile;
import xjava.file.xImageVolIO;
import xjava.file.xTextFileReader;
import xjava.imagegrabber.xImageGrabber;
import xjava.polyfit.xPolyfit1D;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.transform.xTransform2D;
import xjava.utilities.xArgs;
import xjava.utilities.xInputArgs;
import xjava.utilities.xList;
import xjava.utilities.xMinMax;

/**
 * Reconstruction of images from sinograms by convolution and backprojection.
 * <p>
 * Backprojection strategies:
 * <ul>
 * <li>0: conventional backprojection along the image rows
 * <li>1: simple backprojection over the whole image
 * <li>2: backprojection restricted to the valid range of each row
 * <li>3: backprojection restricted to the reconstruction circle
 * <li>4: as 3, with linear interpolation between profile values
 * <li>5: as 3, with calculated pixel contributions (see {@link #pixbeitr(double)})
 * <li>6: Fourier reconstruction (only in {@link #ntotreko(boolean)})
 * </ul>
 */
public class xReko {
    public static final boolean DEBUG = false;

    /**
     * Set by the readers and constructors. mm is also the side length of the square image bild,
     * and the reconstruction methods use fewer than nn projections when phitab or protab is
     * shorter.
     */
    public int nn, mm;                  // number of projections, samples per projection
    public int numscans, scandist;      // number of scans and distance between scans
    /**
     * readnProj turns each stored pixel v into (v - upsclOff) / upsclFkt, so offset 100 and factor
     * 2 map a stored 1100 to 500; readProj does not apply these two values.
     */
    public int upsclOff = 0;            // Upscale offset of one projection
    public double upsclFkt = 1.0;       // Upscale factor of one projection
    /**
     * Field initialisers run in declaration order, so these copy the defaults 0 and 1.0 from the
     * two fields above; the five-argument writeTiff stores round(value * upsclFktBid +
     * upsclOffBid) for integer output.
     */
    public int upsclOffBid = upsclOff;      // Upscale offset of the reconstructed image
    public double upsclFktBid = upsclFkt;   // Upscale factor of the reconstructed image
    /**
     * A value of 0 or below lets the readers choose: readnProj takes 8, 16 or 32 from the file and
     * 16 for any other depth, while readProj takes 16. writeTiff writes a 16-bit integer image
     * below 32 and a float image from 32 on.
     */
    public int numbitsBid = 16;         // Number of bits for reconstruction images

    /**
     * Indexed proj[projection][sample], with nn rows of mm samples after reading; protab entries
     * index the first dimension.
     */
    public double[][] proj;             // double source projection data
    /**
     * Indexed bild[row][column], mm by mm. The backprojection methods only add to it, so it must
     * be allocated and zeroed before the first profile is added.
     */
    public double[][] bild;             // double destination image
    /**
     * A name ending in ".pro" selects readProj and any other name selects readnProj; the writeTiff
     * variants without a file name derive the output name from it.
     */
    public String profil = "";          // filepath and name of gray value projection profile
    /**
     * Selects the branch in ntotreko and backProject. For a value outside 0 to 6, ntotreko
     * allocates no new bild and only applies the final scaling to whatever bild holds.
     */
    public int strategy = 3;            // reconstruction strategy
    public char filterTyp = 'l';        // filter, used in backprojection
    /**
     * pixVal produces anzstu values per sample and reads row s of cc for each sub-step, so the
     * value cannot exceed the 8 rows of cc. Every backprojection method except backPro and the
     * preciseBackPro ones resets this field to profile.length / mm.
     */
    public int anzstu = 8;              // sub-sampling factor of the profile for backprojection
    /**
     * Built on the first convol call from mm, filterTyp and cutOffFrequency, then reused;
     * assigning null forces a rebuild after one of those changes.
     */
    public double[] filter = null;      // backprojection filter
    /**
     * Read by the Parzen, Hamming, Hann and rectangular kernels; the Shepp-Logan and derivation
     * kernels ignore it.
     */
    public double cutOffFrequency = .5; // cut off frequency for filters

    /**
     * When set, both readers reduce nn by one and leave the last stored row unread.
     */
    public boolean last180 = false;     // are last projections turned by pi relative to first projections? (if not, they are turned by pi * (1. - 1. / npro))
    /**
     * Only readnProj reads this. When set, image row j becomes proj[j]; when clear, the rows are
     * stored in reverse, so the first image row becomes proj[nn - 1].
     */
    public boolean down2top = false;    // Read projection from down to top instead of from top to down
    /**
     * Maps the loop index to a projection row. The reconstruction methods clamp its entries in
     * place to 0 .. proj.length - 1, so the caller's array changes: with 180 rows, an entry 200
     * becomes 179 and -3 becomes 0.
     */
    public int[] protab = null;         // projection table
    /**
     * Angles in radians, indexed by projection ID (protokoll[i]) rather than by loop index, so
     * there must be an entry for every ID used; main converts degree input and adds pi / 2 before
     * storing it here.
     */
    public double[] phitab = null;      // angle table
    public String preamble = "x";       // preamble for output image name
    /**
     * Added to the profile coordinate of every pixel by the backprojection methods that take no
     * centre argument; backPro, the two OLD methods and the Fourier strategy do not read it.
     */
    public double centre = -0.5;        // rotation centre
    /**
     * One centre per projection ID; reko passes it to ntotreko(double[]), where it replaces the
     * field centre for strategies 1 to 5.
     */
    public double[] centres = null;     // rotation centre per projection
    /**
     * All messages of this class, including caught read and write errors, go to this stream.
     */
    public static PrintStream ps = System.out; // print stream to console

    // Interpolation weights of the anzstu sub-steps between profile samples (see pixVal)
    public static double[][] cc = {{.1197247282, .7605504245, .1197247282, 0.},
            {.0660039559, .7429919764, .1910039485, 0.},
            {.0293976367, .6912046671, .2793976068, 0.},
            {.0084953159, .6080093235, .3834952712, 0.},
            {.0005841255, .4994158149, .4994158, .0005841404},
            {0., .3834953308, .6080092788, .008495301},
            {0., .2793976367, .6912046373, .0293976367},
            {0., .1910039186, .7429920435, .0660039186}};

    /**
     * Reconstructs the sinogram file, or all sinogram files of a directory,
     * given by the command line options.
     */
    public static void main(String[] argv) {
        // Defaults to the current directory, so without -i every file accepted by xRekoFileFilter
        // there is reconstructed.
        String dataPath = "./";
        String outputPath = null;
        String preamble = "x";
        char filterType = 'l';
        String angleType = "deg";
        String angleFile = null;
        String angles = null;
        double[] angleTable = null;
        String protabFile = null;
        String protabIds = null;
        int[] protab = null;
        double cutOff = 0.5;
        double centreShift = -0.5;
        int strat = 3;
        boolean last180 = false;
        boolean down2top = false;
        int upsclOff = 0;
        // upsclFktBid is set from upsclFkt only here, before the options are read, so -uf does not
        // change the default for -vf.
        double upsclFkt = 1.0, upsclFktBid;
        int upsclOffBid = upsclOff;
        upsclFktBid = upsclFkt;
        // The negative default leaves the bit depth to the reader; see numbitsBid.
        int numbitsBid = -1;
        boolean mirror = false;
        boolean calcCentre = false;
        boolean display = false;
        boolean log = false;

        if (argv.length == 0)
            argv = new String[]{"-u"};
        Object[] opts = xArgs.getArgs(
                argv,
                "xjava.reko.xReko",
                "This program provides convolution / backprojection of a set of projections in an image file containing the sinogram.\n\n" +
                        "Attention:\n -- option -br is reciprocal to the meaning in program 'xjava.reko.xnSLSrekoF'\n" +
                        "-- option -p is named -ap in program 'xjava.reko.xnSLSrekoF'",
                new xArgs()
                        .put("-i  <inputSinogram>", 's', "File path of the image containing the projections.  (Default: '" + dataPath + "')")
                        .put("-o  <outputImage>", 's', "File path of the reconstructed output image.  (Default: '" + outputPath + "')")
                        .put("-p  <preamble>", 's', "Preamble for the output image name.  (Default: '" + preamble + "')")
                        .put("-bt  <convFiltType>", 's',
                                "Type of convolution filter for backprojection ('l': Shepp&Logan, 'p': Parzen, 'm': Hamming, 'h': Hann, 'r': Rectangular).  (Default: '" + filterType + "')")
                        .put("-aa  <phiType>", 's', "Type of angle specification (\"rad\", \"deg\").  (Default: '" + angleType + "')")
                        .put("-af  <angleFile>", 's', "Path to table containing the angles for reconstruction.  (Default: '" + angleFile + "')")
                        .put("-at  <angles>", 's', "Angle values for the reconstruction.  Uses Matlab notation, that is, ':' is allowed, i.e. '1:3' means 0,1,2,3 or '0.5:0.3:0.14,0.1:0.2:0.4,1.' means 0.5,0.8,0.11,0.14,0.1,0.3,1 (comma separated numbers are allowed as well).  (Default: '" + angles + "')")
                        .put("-tf  <protabFile>", 's', "Path to table containing the projection ID's for reconstruction, if only part of the projections of a file should be considered for the reconstruction.  (Default: '" + protabFile + "')")
                        .put("-tt  <IDs>", 's', "Projection ID's of the projections used for the reconstruction.  Uses Matlab notation, that is, ':' is allowed, i.e. '1:3' means 0,1,2,3 or '5:3:14,1:2:4,10' means 5,8,11,14,1,3,10 (comma separated numbers are allowed as well).  (Default: '" + protabIds + "')")
                        .put("-bf  <cutOffFreq>", 'd', "Cut off frequency for backprojection convolution filter.  (Default: " + cutOff + ")")
                        .put("-bc  <centreShift>", 'd', "Centre shift.  (Default: " + centreShift + ")")
                        .put("-bs  <strategy>", 'i', "Backprojection strategy (0-5).  (Default: " + strat + ")")
                        .put("-br", 'b', "Are last projections turned by pi relative to first projections? (if not, they are turned by pi * (1. - 1. / npro) only).  (Default: " + last180 + ")")
                        .put("-bb", 'b', "Read projections from down to top instead of from top to down.  (Default: " + down2top + ")")
                        .put("-uo  <upsclOff>", 'i', "Upscale offset for projection images.  (Default: " + upsclOff + ")")
                        .put("-uf  <upsclFkt>", 'd', "Upscale factor for projection images.  (Default: " + upsclFkt + ")")
                        .put("-vo  <upsclOffBid>", 'i', "Upscale offset for storage of reconstructed images.  (Default: " + upsclOffBid + ")")
                        .put("-vf  <upsclFkt>", 'd', "Upscale factor for storage of reconstructed images.  (Default: " + upsclFktBid + ")")
                        .put("-vs  <numbits>", 'i', "Number of bits for storage of reconstructed images.  (Default: " + numbitsBid + ")")
                        .put("-m", 'b', "Mirror the projection set (i.e. take the first projection as the last) before reconstruction.  (Default: '" + mirror + "')")
                        .put("-c", 'b', "Calculate centre of rotation for projection set.  (Default: '" + calcCentre + "')")
                        .put("-j", 'b', "Display projection and reconstructed image.  (Default: '" + display + "')")
                        .put("-l", 'b', "Log additional information.  (Default: '" + log + "')")
        );

        // opts is read by position, so the index must follow the order of the put calls: 0 is -i,
        // 11 is -bs and 22 is -l, and inserting an option shifts every later index. A null entry
        // means the option was absent, and the casts expect String, Double or Integer according to
        // the type letter given in put.
        int i = 0;
        // Backslashes become slashes here so that writeTiff can split the file name off at the
        // last '/'.
        if (opts[i++] != null) dataPath = ((String) opts[i - 1]).replace('\\', '/');
        if (opts[i++] != null) outputPath = ((String) opts[i - 1]).replace('\\', '/');
        if (opts[i++] != null) preamble = (String) opts[i - 1];
        // Only the first character counts, so "parzen" selects 'p'.
        if (opts[i++] != null) filterType = ((String) opts[i - 1]).charAt(0);
        if (opts[i++] != null) angleType = (String) opts[i - 1];
        if (opts[i++] != null) angleFile = (String) opts[i - 1];
        if (opts[i++] != null) angles = (String) opts[i - 1];
        if (opts[i++] != null) protabFile = (String) opts[i - 1];
        if (opts[i++] != null) protabIds = (String) opts[i - 1];
        if (opts[i++] != null) cutOff = (Double) opts[i - 1];
        if (opts[i++] != null) centreShift = (Double) opts[i - 1];
        if (opts[i++] != null) strat = (Integer) opts[i - 1];
        // Each flag flips its default, and all of these defaults are false, so giving -br sets
        // last180.
        if (opts[i++] != null) last180 = !last180;
        if (opts[i++] != null) down2top = !down2top;
        if (opts[i++] != null) upsclOff = (Integer) opts[i - 1];
        if (opts[i++] != null) upsclFkt = (Double) opts[i - 1];
        if (opts[i++] != null) upsclOffBid = (Integer) opts[i - 1];
        if (opts[i++] != null) upsclFktBid = (Double) opts[i - 1];
        if (opts[i++] != null) numbitsBid = (Integer) opts[i - 1];
        if (opts[i++] != null) mirror = !mirror;
        if (opts[i++] != null) calcCentre = !calcCentre;
        if (opts[i++] != null) display = !display;
        if (opts[i++] != null) log = !log;

        // A missing path prints a message and ends main before any file is processed.
        if (!new File(dataPath).exists()) {
            ps.println("File " + dataPath + " does not exist");
            return;
        }

        String[] files = null;
        // A directory is expanded to its accepted files; any other path is processed as a single
        // sinogram.
        if (new File(dataPath).isDirectory())
            files = xList.listFiles(dataPath, new xRekoFileFilter());
        else
            files = new String[]{dataPath};

        // Both sources may be given; the -at list is parsed second and replaces a table read from
        // -af.
        if (angleFile != null) angleTable = sreadAngles(angleFile);
        if (angles != null) angleTable = xInputArgs.parseNvariables(angles);
        if (angleTable != null) {
            // Only the type "deg", in any letter case, triggers conversion; any other text leaves
            // the values as radians.
            if (angleType.toLowerCase().equals("deg"))
                for (i = 0; i < angleTable.length; i++) angleTable[i] *= Math.PI / 180.0;
            // Adding pi / 2 aligns the table with the internal default angle Math.PI * i / nn +
            // Math.PI / 2, so an entry of 0 degrees lands where the first default projection lies.
            for (i = 0; i < angleTable.length; i++) angleTable[i] += Math.PI / 2.0;
        }
        if (log && angleTable != null) ps.println("Angle table of length " + angleTable.length + " installed");

        // As with the angles, a list given with -tt replaces a table read with -tf.
        if (protabFile != null) protab = xTextFileReader.readDataI(protabFile);
        if (protabIds != null) protab = xInputArgs.parseNvariablesInt(protabIds);
        if (log && protab != null)
            ps.println("Projection ID's table of length " + protab.length + " installed");

        // Each file gets a new instance, so mm, nn and the cached filter start fresh. The angle
        // and ID tables are the same arrays for all files and keep any clamping done for earlier
        // files.
        for (i = 0; i < files.length; i++) {
            String file = files[i];
            if (log) ps.println("sinogram " + file);

            xReko reko = new xReko();
            reko.profil = file;
            reko.preamble = preamble;
            reko.filterTyp = filterType;
            reko.cutOffFrequency = cutOff;
            reko.centre = centreShift;
            reko.strategy = strat;
            reko.last180 = last180;
            reko.down2top = down2top;
            reko.phitab = angleTable;
            reko.protab = protab;
            reko.upsclOff = upsclOff;
            reko.upsclFkt = upsclFkt;
            reko.upsclOffBid = upsclOffBid;
            reko.upsclFktBid = upsclFktBid;
            reko.numbitsBid = numbitsBid;

            // The reader sets mm and nn from the file and must run before any use of those fields
            // below.
            if (reko.profil.endsWith(".pro")) reko.proj = reko.readProj(reko.profil);
            else reko.proj = reko.readnProj(reko.profil);
            // Reverses only the order of the rows, in a new outer array; with 3 rows the new order
            // is 2, 1, 0. The row arrays themselves are shared.
            if (mirror) { // take first projection as last
                double[][] projRev = new double[reko.proj.length][];
                for (int m = 0; m < reko.proj.length; m++) projRev[m] = reko.proj[reko.proj.length - 1 - m];
                reko.proj = projRev;
            }
            if (log) ps.println("number of samples per projection: " + reko.mm + ", number of projections: " + reko.nn);
            // Computed for every file but printed only with -l.
            double[] projMinMax = xMinMax.minmax(xArr2D.c2Dto1D(reko.proj));
            if (log) ps.println("projection minimum: " + projMinMax[0] + ", maximum: " + projMinMax[1]);

            // With -c the centre search replaces the reconstruction. It leaves bild set to its
            // last trial image, which the entropy below then uses.
            if (calcCentre)
                ps.println("rotation centre: " + reko.getCentreOfRotation(log));
            else {
                // Uses the single centre from -bc; per-projection centres cannot be given on the
                // command line.
                reko.bild = reko.ntotreko();
                double[] imgMinMax = xMinMax.minmax(xArr2D.c2Dto1D(reko.bild));
                if (log) ps.println("image minimum: " + imgMinMax[0] + ", maximum: " + imgMinMax[1]);
                if (outputPath != null) {
                    // The empty branch means the directory is created only when nothing exists at
                    // outputPath.
                    if (new File(outputPath).exists() || new File(outputPath).isDirectory()) ;
                    else xFile.mkdir(outputPath);
                    // Written as outputPath + "/" + preamble + input file name, e.g. "out/xs1.tif"
                    // for input "in/s1.tif".
                    reko.writeTiff(outputPath);
                }
            }
            // Printed for every file, including after a centre search.
            double entropy = getEntropy(xArr2D.c2Dto1D(reko.bild));
            ps.println("entropy: " + entropy);

            // Projections are shown mm wide by nn high, and the image mm by mm.
            if (display) {
                xDisplay.DispIma(reko.mm, reko.nn, xArr2D.c2Dto1D(reko.proj), "Projections", true, 2);
                xDisplay.DispIma(reko.mm, reko.mm, xArr2D.c2Dto1D(reko.bild), "Image", true, 2);
            }
        }
    }

    /**
     * Leaves all fields at their defaults; proj, mm and nn must be set before a reconstruction.
     */
    public xReko() {

    }

    /**
     * @param profil filepath and name of gray value projection profile
     */
    public xReko(String profil) {
        this.profil = profil;
        // For ".pro" files, offset and factor are reset to 0 and 1.0 before reading; readProj does
        // not apply them in any case.
        if (this.profil.endsWith(".pro")) {
            upsclOff = 0;
            upsclFkt = 1.0;
            proj = readProj(profil);
        } else
            proj = readnProj(profil);
    }

    /**
     * Unpacks a flat row-major array: sample i of projection j is fs[i + j * mm], so fs needs at
     * least nn * mm values, which are copied into a new proj.
     */
    public xReko(int nn, int mm, float[] fs) {
        int i, j;
        this.nn = nn;
        this.mm = mm;
        proj = new double[this.nn][this.mm];
        for (j = 0; j < this.nn; j++) {
            for (i = 0; i < this.mm; i++) { // converse to double
                proj[j][i] = fs[i + j * this.mm];
            }
        }
    }

    /**
     * Same layout as the float constructor; each projection row is one arraycopy of mm values from
     * offset j * mm.
     */
    public xReko(int nn, int mm, double[] values) {
        int j;
        this.nn = nn;
        this.mm = mm;
        proj = new double[this.nn][this.mm];
        for (j = 0; j < this.nn; j++) {
            System.arraycopy(values, j * this.mm, proj[j], 0, this.mm);
        }
    }

    /**
     * As the flat float constructor, also setting the filter type that convol will use.
     */
    public xReko(int nn, int mm, float[] fs, char filterTyp) {
        int i, j;
        this.nn = nn;
        this.mm = mm;
        this.filterTyp = filterTyp;
        proj = new double[this.nn][this.mm];

        for (j = 0; j < this.nn; j++) {
            for (i = 0; i < this.mm; i++) { // converse to double
                proj[j][i] = fs[i + j * this.mm];
            }
        }
    }

    /**
     * As the flat double constructor, also setting the filter type.
     */
    public xReko(int nn, int mm, double[] values, char filterTyp) {
        int j;
        this.nn = nn;
        this.mm = mm;
        this.filterTyp = filterTyp;
        proj = new double[this.nn][this.mm];

        for (j = 0; j < this.nn; j++) {
            System.arraycopy(values, j * this.mm, proj[j], 0, this.mm);
        }
    }

    /**
     * As the flat float constructor, with the filter type and the cut-off frequency used by the
     * Parzen, Hamming, Hann and rectangular kernels.
     */
    public xReko(int nn, int mm, float[] fs, char filterTyp,
                 double cutOffFrequency) {
        int i, j;
        this.nn = nn;
        this.mm = mm;
        this.filterTyp = filterTyp;
        this.cutOffFrequency = cutOffFrequency;
        proj = new double[this.nn][this.mm];

        for (j = 0; j < this.nn; j++) {
            for (i = 0; i < this.mm; i++) { // converse to double
                proj[j][i] = fs[i + j * this.mm];
            }
        }
    }

    /**
     * Double variant of the constructor above.
     */
    public xReko(int nn, int mm, double[] values, char filterTyp,
                 double cutOffFrequency) {
        int j;
        this.nn = nn;
        this.mm = mm;
        this.filterTyp = filterTyp;
        this.cutOffFrequency = cutOffFrequency;
        proj = new double[this.nn][this.mm];
        for (j = 0; j < nn; j++) {
            System.arraycopy(values, j * this.mm, proj[j], 0, this.mm);
        }
    }

    /**
     * Also stores the per-projection centres; the array is kept by reference and indexed by
     * projection ID.
     */
    public xReko(int nn, int mm, float[] fs, char filterTyp,
                 double cutOffFrequency, double[] centres) {
        int i, j;
        this.nn = nn;
        this.mm = mm;
        this.filterTyp = filterTyp;
        this.cutOffFrequency = cutOffFrequency;
        proj = new double[this.nn][this.mm];
        this.centres = centres;

        for (j = 0; j < this.nn; j++) {
            for (i = 0; i < this.mm; i++) { // converse to double
                proj[j][i] = fs[i + j * this.mm];
            }
        }
    }

    /**
     * Double variant of the constructor above, also storing per-projection centres.
     */
    public xReko(int nn, int mm, double[] values, char filterTyp,
                 double cutOffFrequency, double[] centres) {
        int j;
        this.nn = nn;
        this.mm = mm;
        this.filterTyp = filterTyp;
        this.cutOffFrequency = cutOffFrequency;
        proj = new double[this.nn][this.mm];
        this.centres = centres;

        for (j = 0; j < nn; j++) {
            System.arraycopy(values, j * this.mm, proj[j], 0, this.mm);
        }
    }

    /**
     * The size of proj comes from fs, not from nn and mm; those are stored as given and should
     * agree with fs for the later methods.
     */
    public xReko(int nn, int mm, float[][] fs) {
        int i, j;

        this.nn = nn;
        this.mm = mm;

        // Every row is allocated with the length of fs[0], while the copy loop reads each fs[j] to
        // its own length.
        proj = new double[fs.length][fs[0].length];

        for (j = 0; j < fs.length; j++) {
            for (i = 0; i < fs[j].length; i++) { // converse to double
                proj[j][i] = fs[j][i];
            }
        }
    }

    /**
     * The given array becomes proj without copying, so changes made through either reference are
     * seen by the other.
     */
    public xReko(int nn, int mm, double[][] proj) {
        this.nn = nn;
        this.mm = mm;
        this.proj = proj;
    }

    public xReko(int nn, int mm, double[][] proj, char filterTyp) {
        this.nn = nn;
        this.mm = mm;
        this.proj = proj;
        this.filterTyp = filterTyp;
    }

    public xReko(int nn, int mm, double[][] proj, char filterTyp,
                 double cutOffFrequency) {
        this.nn = nn;
        this.mm = mm;
        this.proj = proj;
        this.filterTyp = filterTyp;
        this.cutOffFrequency = cutOffFrequency;
    }

    /**
     * @param centres rotation centre per projection
     */
    public void putCentres(double[] centres) {
        // Kept by reference; once set, reko reconstructs through ntotreko(double[]) with these
        // centres.
        this.centres = centres;
    }

    /**
     * @param phitab angle table
     */
    public void putAngles(double[] phitab) {
        // The angles are used as given, in radians, without the pi / 2 that main adds.
        this.phitab = phitab;
    }

    /**
     * @param fileName filename of angle table for sinogram
     * @return angle table for sinogram
     */
    public double[] readAngles(String fileName) {
        // Stores the table as phitab and returns it; as with putAngles, no conversion or offset is
        // applied.
        return phitab = xTextFileReader.readDataD(fileName);
    }

    /** Read angle table. */
    public static double[] sreadAngles(String fileName) {
        // Reads the same table format as readAngles without touching any instance.
        return xTextFileReader.readDataD(fileName);
    }

    /**
     * Reconstructs {@code proj} into {@code bild}, with one centre per projection if {@code centres} is set.
     */
    public void reko() {
        System.currentTimeMillis();
        // Per-projection centres, when set, take precedence over the single field centre.
        if (centres == null) bild = ntotreko();
        else bild = ntotreko(centres);
    }

    /**
     * Selects reconstruction way by reconstruction strategy.
     * Source is {@code proj[i][]}.
     *
     * @return image
     */
    public double[][] ntotreko() {
        // Delegates with logging switched off.
        return ntotreko(false);
    }

    /**
     * Selects reconstruction way by reconstruction strategy.
     * Source is {@code proj[i][]}
     *
     * @param log If to log parameters on System.out
     * @return image
     */
    public double[][] ntotreko(boolean log) {

        // A local nn shadows the field. The number of projections used is the smallest of the
        // field nn and the lengths of phitab and protab; e.g. 180 rows with a 90-entry phitab
        // gives 90.
        int nn = this.nn;
        if (phitab != null && phitab.length < nn) nn = phitab.length;
        if (protab != null && protab.length < nn) nn = protab.length;

        // The clamping writes into protab itself, so the caller sees the clamped IDs after the
        // call.
        if (protab != null)
            for (int i = 0; i < protab.length; i++) {
                if (protab[i] < 0) protab[i] = 0;
                if (protab[i] >= proj.length) protab[i] = proj.length - 1;
            }
        // protokoll maps the loop index to a proj row; without protab it is the identity 0 .. nn -
        // 1.
        int[] protokoll = null;
        if (protab != null)
            protokoll = protab;
        else {
            protokoll = new int[nn];
            for (int i = 0; i < nn; i++) protokoll[i] = i;
        }

        // Strategies 0 to 5 share one pattern: a fresh zeroed bild, then for every used projection
        // convol, pixVal (skipped for 5) and one backprojection method that adds into bild.
        switch (strategy) {
            case 0:  // conventional backprojection
                if (log) ps.println("reconstruction: conventional IBT");
                bild = new double[mm][mm];
                for (int i = 0; i < nn; i++) {
                    double phi;
                    // With phitab, the angle is looked up by projection ID. Without it, nn angles
                    // are spread over half a turn starting at pi / 2, using the loop index even
                    // when protab is set; e.g. nn = 4 gives pi/2, 3pi/4, pi and 5pi/4.
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    // backPro reads the field anzstu, which pixVal has just used, and does not
                    // read centre.
                    backPro(phi, pixVal(convol(proj[protokoll[i]])));
                }
                break;
            case 1:    // simple backprojection over the whole image
                if (log)
                    ps.println("reconstruction: most simple but not fastest algorighm");
                bild = new double[mm][mm]; // restart as double image
                for (int i = 0; i < nn; i++) { // all profiles
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    simpleBackPro(phi, pixVal(convol(proj[protokoll[i]])));
                }
                break;
            case 2:  // backprojection restricted to the valid range of each row
                if (log) ps.println("reconstruction: fast algorithm");
                bild = new double[mm][mm]; // restart
                for (int i = 0; i < nn; i++) {
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    fastBackPro(phi, pixVal(convol(proj[protokoll[i]])));
                }
                break;
            case 3: // backprojection restricted to the reconstruction circle
                if (log) ps.println("reconstruction: faster algorithm");
                bild = new double[mm][mm]; // restart
                for (int i = 0; i < nn; i++) {
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    fasterBackPro(phi, pixVal(convol(proj[protokoll[i]])));
                }
                break;
            case 4: // linear interpolation between profile values
                if (log)
                    ps.println("reconstruction: linear interpolation between pixel contributions");
                bild = new double[mm][mm]; // restart
                for (int i = 0; i < nn; i++) {
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    linInterBackPro(phi, pixVal(convol(proj[protokoll[i]])));
                }
                break;
            case 5:     // with calculated pixel contributions
                if (log)
                    ps.println("reconstruction: exactely calculated pixel contributions");
                bild = new double[mm][mm]; // restart
                for (int i = 0; i < nn; i++) {
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    // The profile stays at one value per sample because preciseBackPro weights
                    // three neighbouring samples with pixbeitr instead of using sub-samples.
                    preciseBackPro(phi, convol(proj[protokoll[i]]));
                }
                break;
            // The Fourier branch reads proj rows 0 .. nn - 1 directly and uses neither protokoll,
            // phitab, the filter nor centre; the angles follow from the row order.
            case 6:     // FFT
                if (log) ps.println("reconstruction: FFT");

                // Real and imaginary parts of 2 * nn spectra of mm coefficients, row by row: rows
                // 0 .. nn - 1 come from the projections and rows nn .. 2nn - 1 from the mirrored
                // projections.
                double[][] dtmp = new double[2][];
                dtmp[0] = new double[2 * nn * mm]; // real and imag part for all data
                dtmp[1] = new double[2 * nn * mm];

                for (int i = 0; i < nn; i++) { // ft rows

                    double[][] dtmp1d = new double[2][];
                    dtmp1d[0] = new double[mm]; // real and imag part of one row
                    dtmp1d[1] = new double[mm];

                    // Only the real part is filled; the imaginary part stays zero from allocation.
                    System.arraycopy(proj[i], 0, dtmp1d[0], 0, mm);

                    xFFT.fft_1d_in(dtmp1d, mm, 0, 1);

                    if (i == 0 && log) ps.println();
                    for (int j = 0; j < mm; j++) {
                        dtmp[0][j + i * mm] = dtmp1d[0][j]; // re
                        dtmp[1][j + i * mm] = dtmp1d[1][j]; // im
                    }
                }

                // A profile read backwards stands for the same projection turned by pi, so these
                // rows complete the polar grid to a full turn.
                for (int i = 0; i < nn; i++) { // mirrored

                    double[][] dtmp1d = new double[2][];
                    dtmp1d[0] = new double[mm]; // real and imag part of one row
                    dtmp1d[1] = new double[mm];

                    for (int j = 0; j < mm; j++) {
                        dtmp1d[0][j] = proj[i][mm - 1 - j];  // mirror
                    }

                    xFFT.fft_1d_in(dtmp1d, mm, 0, 1);

                    if (i == 0 && log) ps.println();
                    for (int j = 0; j < mm; j++) {
                        dtmp[0][j + (i + nn) * mm] = dtmp1d[0][j]; // re
                        dtmp[1][j + (i + nn) * mm] = dtmp1d[1][j]; // im
                    }
                }

                // Keeps coefficients 0 .. mm / 2 of every row as the radial samples of a polar
                // grid with 2 * nn angles, e.g. 129 of 256 coefficients per row.
                double[][] coefABS = new double[2][2 * nn * (mm / 2 + 1)];
                // keep the frequencies 0 .. mm/2 of each row
                for (int j = 0; j < 2 * nn; j++) {
                    for (int i = 0; i <= mm / 2; i++) {
                        coefABS[0][i + j * ((mm / 2) + 1)] = dtmp[0][i + j * mm];
                        coefABS[1][i + j * ((mm / 2) + 1)] = dtmp[1][i + j * mm];
                    }
                }
                double[][] hilfsCs = new double[2][];
                // The polar grid of mm / 2 + 1 radii by 2 * nn angles is resampled onto an mm by
                // mm Cartesian grid, with real and imaginary parts handled separately.
                hilfsCs[0] = xTransform2D.pol2cart(mm / 2 + 1, 2 * nn, mm, mm, coefABS[0], .5);
                hilfsCs[1] = xTransform2D.pol2cart(mm / 2 + 1, 2 * nn, mm, mm, coefABS[1], .5);

                // Cyclic shift by mm / 2 along both axes before the inverse transform. For mm = 8,
                // target index 0 reads source 4 and target 5 reads source 1; for even mm a second
                // shift undoes the first.
                double hilfsC[][] = new double[2][mm * mm];
                for (int j = 0; j < mm; j++) {
                    for (int i = 0; i < mm; i++) {
                        int i1cs = (i + (mm / 2)) % mm;
                        int j1cs = (j + (mm / 2)) % mm;
                        hilfsC[0][i + j * mm] = hilfsCs[0][i1cs + j1cs * mm];
                        hilfsC[1][i + j * mm] = hilfsCs[1][i1cs + j1cs * mm];
                    }
                }

                // hilfsD is the same array as hilfsC, so the in-place inverse transform overwrites
                // hilfsC.
                double[][] hilfsD = hilfsC;
                xFFT.ifft_2d_in(hilfsD, mm, mm);

                // The same cyclic shift again, moving the image centre back to the middle of the
                // grid.
                double hilfsE[][] = new double[2][mm * mm];
                for (int j = 0; j < mm; j++) {
                    for (int i = 0; i < mm; i++) {
                        int i1cs = (i + (mm / 2)) % mm;
                        int j1cs = (j + (mm / 2)) % mm;
                        hilfsE[0][i + j * mm] = hilfsD[0][i1cs + j1cs * mm];
                        hilfsE[1][i + j * mm] = hilfsD[1][i1cs + j1cs * mm];
                    }
                }

                // Keeps only the real part, scales it by a constant 40 and turns the image a
                // quarter turn. Element (row i, column j) of hilfsE goes to hilfsF[j][mm - 1 - i];
                // with mm = 4, element (0, 1) lands at [1][3].
                int ungl = 0;
                double[][] hilfsF = new double[mm][mm];
                for (int i = 0; i < mm; i++) {
                    for (int j = 0; j < mm; j++) {
                        hilfsF[j][mm - 1 - i] = 40. * hilfsE[0][ungl++];
                    }
                }
                bild = hilfsF;
                break;
            default:
                break;
        }


        // Scaling by mm / (2 * nn) is skipped only where the factor would be 1; e.g. mm = 512 with
        // nn = 128 doubles every pixel, and nn = 512 halves it.
        if (2 * nn != mm) { // scale to the number of projections
            for (int i = 0; i < bild.length; i++)
                for (int j = 0; j < bild[i].length; j++)
                    bild[i][j] *= (float) mm / (2. * nn);
        }
        return bild;
    }


    /**
     * Delegates with logging switched off; values holds one centre per projection ID.
     */
    public double[][] ntotreko(double[] values) {
        return ntotreko(values, false);
    }

    /**
     * As {@link #ntotreko(boolean)}, with one rotation centre per projection.
     *
     * @param values rotation centre per projection
     * @param log    If to log parameters on System.out
     * @return image
     */
    public double[][] ntotreko(double[] values, boolean log) {

        // Same projection count and ID clamping as ntotreko(boolean), so protab is changed in
        // place here as well.
        int nn = this.nn;
        if (phitab != null && phitab.length < nn) nn = phitab.length;
        if (protab != null && protab.length < nn) nn = protab.length;

        if (protab != null)
            for (int i = 0; i < protab.length; i++) {
                if (protab[i] < 0) protab[i] = 0;
                if (protab[i] >= proj.length) protab[i] = proj.length - 1;
            }
        int[] protokoll = null;
        if (protab != null)
            protokoll = protab;
        else {
            protokoll = new int[nn];
            for (int i = 0; i < nn; i++) protokoll[i] = i;
        }

        switch (strategy) {
            case 0:  // conventional backprojection
                if (log) ps.println("reconstruction: conventional IBT");
                // Strategies 0 and 6 use no centre per projection and reconstruct as
                // ntotreko(boolean).
                return ntotreko(log);
            case 1:    // simple backprojection over the whole image
                if (log)
                    ps.println("reconstruction: most simple but not fastest algorighm");
                bild = new double[mm][mm]; // restart as double image
                for (int i = 0; i < nn; i++) { // all profiles
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    // values is indexed by projection ID, so it needs an entry for every row ID in
                    // protokoll, not just nn entries.
                    simpleBackPro(phi, pixVal(convol(proj[protokoll[i]])), values[protokoll[i]]);
                }
                break;
            case 2:  // backprojection restricted to the valid range of each row
                if (log) ps.println("reconstruction: fast algorithm");
                bild = new double[mm][mm]; // restart
                for (int i = 0; i < nn; i++) {
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    fastBackPro(phi, pixVal(convol(proj[protokoll[i]])), values[protokoll[i]]);
                }
                break;
            case 3: // backprojection restricted to the reconstruction circle
                if (log) ps.println("reconstruction: faster algorithm");
                bild = new double[mm][mm]; // restart
                for (int i = 0; i < nn; i++) {
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    fasterBackPro(phi, pixVal(convol(proj[protokoll[i]])), values[protokoll[i]]);
                }
                break;
            case 4: // linear interpolation between profile values
                if (log)
                    ps.println("reconstruction: linear interpolation between pixel contributions");
                bild = new double[mm][mm]; // restart
                for (int i = 0; i < nn; i++) {
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    linInterBackPro(phi, pixVal(convol(proj[protokoll[i]])), values[protokoll[i]]);
                }
                break;
            case 5:     // with calculated pixel contributions
                if (log)
                    ps.println("reconstruction: exactely calculated pixel contributions");
                bild = new double[mm][mm]; // restart
                for (int i = 0; i < nn; i++) {
                    double phi;
                    if (phitab != null) phi = phitab[protokoll[i]];
                    else phi = Math.PI * i / nn + Math.PI / 2.;
                    // The per-projection centre replaces the field centre inside the
                    // backprojection call; the field keeps its value.
                    preciseBackPro(phi, convol(proj[protokoll[i]]), values[protokoll[i]]);
                }
                break;
            case 6:     // FFT
                if (log) ps.println("reconstruction: FFT");
                // Returns the Fourier reconstruction, which needs no centres, including its own
                // scaling.
                return ntotreko(log);
            default:
                break;
        }


        if (2 * nn != mm) { // scale to the number of projections
            for (int i = 0; i < bild.length; i++)
                for (int j = 0; j < bild[i].length; j++)
                    bild[i][j] *= (float) mm / (2. * nn);
        }
        return bild;
    }


    /**
     * Reconstructs the image projection by projection.
     *
     * @return image
     */
    public double[][] totreko() {
        // Same count limit, clamping and ID mapping as ntotreko, but every projection runs through
        // backProject, so strategy 6 and unknown strategies leave the zeroed bild unchanged.
        int nn = this.nn;
        if (phitab != null && phitab.length < nn) nn = phitab.length;
        if (protab != null && protab.length < nn) nn = protab.length;

        if (protab != null)
            for (int i = 0; i < protab.length; i++) {
                if (protab[i] < 0) protab[i] = 0;
                if (protab[i] >= proj.length) protab[i] = proj.length - 1;
            }
        int[] protokoll = null;
        if (protab != null)
            protokoll = protab;
        else {
            protokoll = new int[nn];
            for (int i = 0; i < nn; i++) protokoll[i] = i;
        }

        bild = new double[mm][mm]; // restart as double image
        for (int i = 0; i < nn; i++) {
            double phi;
            if (phitab != null) phi = phitab[protokoll[i]];
            else phi = Math.PI * i / nn + Math.PI / 2.;
            // backProject filters the raw row itself, so proj is passed unconvolved.
            backProject(phi, proj[protokoll[i]]);
        }

        // Same scaling as ntotreko, applied once after all projections.
        if (2 * nn != mm) { // scale to the number of projections
            for (int i = 0; i < bild.length; i++)
                for (int j = 0; j < bild[i].length; j++)
                    bild[i][j] *= (float) mm / (2. * nn);
        }
        return bild;
    }

    /**
     * Filters a single profile and adds its backprojection to {@code bild}.
     *
     * @param phi     rotation angle of single profile
     * @param profile profile array
     */
    public void nreko(double phi, double[] profile) {
        // Computes the same projection count as the other reconstruction methods; the scaling
        // below uses that count.
        int nn = this.nn;
        if (phitab != null && phitab.length < nn) nn = phitab.length;
        if (protab != null && protab.length < nn) nn = protab.length;
        if (protab != null)
            for (int i = 0; i < protab.length; i++) {
                if (protab[i] < 0) protab[i] = 0;
                if (protab[i] >= proj.length) protab[i] = proj.length - 1;
            }
        int[] protokoll = null;
        if (protab != null)
            protokoll = protab;
        else {
            protokoll = new int[nn];
            for (int i = 0; i < nn; i++) protokoll[i] = i;
        }
        // Adds the given profile to the existing bild, which must already be an mm by mm array.
        backProject(phi, profile);

        // The factor multiplies all of bild, including contributions added by earlier calls.
        if (2 * nn != mm) { // scale to the number of projections
            for (int i = 0; i < bild.length; i++)
                for (int j = 0; j < bild[i].length; j++)
                    bild[i][j] *= (float) mm / (2. * nn);
        }
    }

    /** Filters a single profile and adds its backprojection to {@code bild}, without scaling. */
    private void backProject(double phi, double[] profile) {
        // Filtering happens here, so callers pass raw profiles; strategy 6 and unknown values only
        // run the convolution.
        double[] selZeile = convol(profile);
        switch (strategy) {
            case 0:
                backPro(phi, pixVal(selZeile));
                break;
            case 1:
                simpleBackPro(phi, pixVal(selZeile));
                break;
            case 2:
                fastBackPro(phi, pixVal(selZeile));
                break;
            case 3:
                fasterBackPro(phi, pixVal(selZeile));
                break;
            case 4:
                linInterBackPro(phi, pixVal(selZeile));
                break;
            case 5:
                preciseBackPro(phi, selZeile);
                break;
            default:
                break;
        }
    }

    /**
     * Convolution of a profile with the backprojection filter.
     *
     * @param profile profile array
     * @return convolved profile
     */
    public double[] convol(double[] profile) {

        // The kernel is built once from mm, filterTyp and cutOffFrequency; changing the type or
        // frequency later has no effect until filter is set back to null. Each output is a direct
        // sum over all mm samples, so one call costs mm * mm multiplications, and samples beyond
        // the ends count as zero.
        if (filter == null) filter = filter(mm, filterTyp, cutOffFrequency);

        double[] hilfsA = new double[mm];
        int i, j, k;

        switch (filterTyp) {
            case 'd':    // derivation, antisymmetric filter
                for (i = 0; i < mm; i++) {
                    hilfsA[i] = 0;
                    for (j = 0; j < mm; j++) {
                        // For 'd' the kernel is odd: with lag k = i - j, samples up to i add
                        // profile[j] * filter[k] and samples beyond i subtract profile[j] *
                        // filter[-k].
                        k = i - j;
                        if (k >= 0)
                            hilfsA[i] += profile[j] * filter[k];
                        else
                            hilfsA[i] -= profile[j] * filter[ -k];
                    }
                }
                break;
            case 'p':    // Parzen filter
            case 'm':    // Hamming filter
            case 'h':    // Hann filter
            case 'l':    // Shepp&Logan
            case 'r':    // rectangular filter
            default:
                // Symmetric kernels store only non-negative lags, and filter[|j - i|] mirrors
                // them; for mm = 4 and i = 1 the lags used are 1, 0, 1 and 2.
                for (i = 0; i < mm; i++) {
                    hilfsA[i] = 0;
                    for (j = 0; j < mm; j++) {
                        hilfsA[i] += profile[j] * filter[ Math.abs(j - i)];
                    }
                }
                break;
        }
        return hilfsA;
    }

    /**
     * @param mm              filter length
     * @param filterTyp       type of filter, available are
     *                        {@code 'd' derivation, 'p' Parzen, 'm' Hamming, 'h' Hann, 'l' Shepp&Logan, 'r' rectangular}
     * @param cutOffFrequency cut off frequency, where used
     * @return chosen filter
     */
    public static double[] filter(int mm, char filterTyp, double cutOffFrequency) {
        // Any letter other than the six listed falls back to Shepp-Logan.
        double[] filter;
        switch (filterTyp) {
            case 'd':   // derivation
                filter = dpcFilter(mm);
                break;
            case 'p':   // Parzen filter
                filter = parzenFilter(mm, cutOffFrequency);
                break;
            case 'm':   // Hamming filter
                filter = hammingFilter(mm, cutOffFrequency);
                break;
            case 'h':   // Hann filter
                filter = hanFilter(mm, cutOffFrequency);
                break;
            case 'l':   // Shepp&Logan filter
                filter = sheppLoganFilter(mm);
                break;
            case 'r':   // rectangular filter
                filter = rectFilter(mm, cutOffFrequency);
                break;
            default:
                filter = sheppLoganFilter(mm);
                break;
        }

        return filter;
    }

    //  Filters reconstruction
    // -------------------------------------------------------------------------

    static public double[] sheppLoganFilter(int mm) {
        // Kernel -1 / (4 i^2 - 1) over lags 0 .. mm - 1 gives 1, -1/3, -1/15, -1/35 and so on: a
        // positive centre with negative side lobes.
        double[] filter = new double[mm];

        for (int i = 0; i < mm; i++) {
            filter[i] = -1. / (4. * i * i - 1.);
        }
        return filter;
    }

    /**
     * Lag 0 is set separately because the general expression divides by zwis and by i, both zero
     * at i = 0; tau scales zwis = pi * tau * i.
     */
    static public double[] parzenFilter(int mm, double tau) {
        double[] filter = new double[mm];

        filter[0] = .175 * tau * tau;
        for (int i = 1; i < mm; i++) {
            double zwis = Math.PI * tau * i;

            filter[i] = 1. * ((48. * zwis * Math.cos(2. * zwis) - 96. *
                    Math.sin(2. * zwis) - 96. * zwis * Math.cos(zwis) + 384. * Math.sin(zwis)
                    - 16. * zwis * zwis * zwis - 144 * zwis) / (32.0 * zwis * zwis * zwis * Math.PI * Math.PI * i * i));
        }
        return filter;
    }

    static public double[] hammingFilter(int mm, double tau) {
        double[] filter = new double[mm];

        filter[0] = tau * tau;
        for (int i = 0; i < mm; i++) {
            // zwise and zwiss are 2 pi tau i plus and minus pi. The branches catch the exact zeros
            // of zwis (i = 0) and of zwiss (2 tau i = 1, e.g. tau = 0.5 and i = 1), where a
            // quotient sin(x) / x would divide by zero.
            double zwise = tau * (2 * Math.PI * i + Math.PI / tau);
            double zwiss = tau * (2 * Math.PI * i - Math.PI / tau);
            double zwis = Math.PI * tau * i;
            // At zwis = 0 the terms in zwis are replaced by their limit, 1.08 - 0.54 = 0.54 times
            // tau squared.
            if (zwis == 0.) {
                filter[i] = .46 * tau * tau *
                        Math.sin(zwise) / zwise - .23 * tau * tau *
                        (Math.pow(Math.sin(zwise / 2.) / (zwise / 2.), 2)) + .54 * tau * tau + .46 * tau * tau *
                        Math.sin(zwiss) / zwiss - .23 * tau * tau *
                        (Math.pow(Math.sin(zwiss / 2.) / (zwiss / 2.), 2));
            } else if (zwiss == 0.) {
                // At zwiss = 0 the terms in zwiss are replaced by their limit, 0.46 - 0.23 = 0.23
                // times tau squared.
                filter[i] = .46 * tau * tau *
                        Math.sin(zwise) / zwise - .23 * tau * tau *
                        (Math.pow(Math.sin(zwise / 2.) / (zwise / 2.), 2)) + 1.08 * tau * tau *
                        Math.sin(2. * zwis) / (2. * zwis) - .54 * tau * tau *
                        (Math.pow(Math.sin(zwis) / zwis, 2)) + .23 * tau * tau;
            } else {
                filter[i] = .46 * tau * tau *
                        Math.sin(zwise) / zwise - .23 * tau * tau *
                        (Math.pow(Math.sin(zwise / 2.) / (zwise / 2.), 2)) + 1.08 * tau * tau *
                        Math.sin(2. * zwis) / (2. * zwis) - .54 * tau * tau *
                        (Math.pow(Math.sin(zwis) / zwis, 2)) + .46 * tau * tau *
                        Math.sin(zwiss) / zwiss - .23 * tau * tau *
                        (Math.pow(Math.sin(zwiss / 2.) / (zwiss / 2.), 2));
            }
        }
        return filter;
    }

    static public double[] hanFilter(int mm, double tau) {
        double[] filter = new double[mm];

        for (int i = 0; i < mm; i++) {
            double zwise = tau * (2 * Math.PI * i + Math.PI / tau);
            double zwiss = tau * (2 * Math.PI * i - Math.PI / tau);
            double zwis = Math.PI * tau * i;
            // Same case split as the Hamming kernel; at zwis = 0 the middle terms reach their
            // limit tau^2 - tau^2 / 2 = tau^2 / 2.
            if (zwis == 0.) {
                filter[i] = tau * tau / 2 * Math.sin(zwise) / zwise - tau
                        * tau / 4 * (Math.pow(Math.sin(zwise / 2.) / (zwise / 2.), 2)) + tau * tau / 2
                        + tau * tau / 2 * Math.sin(zwiss) / zwiss - tau
                        * tau / 4 * (Math.pow(Math.sin(zwiss / 2.) / (zwiss / 2.), 2));
            } else if (zwiss == 0) {
                // At zwiss = 0 its terms reach the limit tau^2 / 2 - tau^2 / 4 = tau^2 / 4.
                filter[i] = tau * tau / 2 * Math.sin(zwise) / zwise - tau
                        * tau / 4 * (Math.pow(Math.sin(zwise / 2.) / (zwise / 2.), 2)) + tau * tau
                        * Math.sin(2. * zwis) / (2. * zwis) - tau * tau / 2
                        * (Math.pow(Math.sin(zwis) / zwis, 2)) + tau * tau / 4;
            } else {
                filter[i] = tau * tau / 2 * Math.sin(zwise) / zwise - tau
                        * tau / 4 * (Math.pow(Math.sin(zwise / 2.) / (zwise / 2.), 2)) + tau
                        * tau * Math.sin(2. * zwis) / (2. * zwis) - tau * tau
                        / 2 * (Math.pow(Math.sin(zwis) / zwis, 2)) + tau * tau / 2
                        * Math.sin(zwiss) / zwiss - tau * tau / 4
                        * (Math.pow(Math.sin(zwiss / 2.) / (zwiss / 2.), 2));
            }
        }
        return filter;
    }

    static public double[] rectFilter(int mm, double size) {
        double[] filter = new double[mm];

        // size^2 is the limit of the lag expression at zwis = 0: 2 size^2 - size^2.
        filter[0] = size * size;
        // With size 0.5 and lag 1, zwis = pi / 2, so the first term is about 0, the second is (1 /
        // pi)^2, and filter[1] is about -0.101.
        for (int i = 1; i < mm; i++) {
            double zwis = Math.PI * size * i;
            filter[i] = 2. * size * size * (Math.sin(2. * zwis) / (2. * zwis)) - size
                    * Math.sin(zwis) / zwis * (size * Math.sin(zwis) / zwis);
        }
        return filter;
    }

    static public double[] dpcFilter(int mm) {
        // Builds an odd step of 2 * mm values, +c on the first half and -c on the second, with c =
        // 1 / (2 pi sqrt(mm)), about 0.0796 for mm = 4. The step goes into the imaginary part, is
        // transformed, and the real parts of the first mm coefficients form the kernel.
        int length = 2 * mm;
        int median = mm;
        double[] dpc = new double[length];
        for (int i = -median; i < median; i++) {
            if (i < 0) {
                dpc[i + median] = 1 / (2 * Math.PI * Math.sqrt(mm));
            } else {
                dpc[i + median] = -1 / (2 * Math.PI * Math.sqrt(mm));
            }
        }

        // The real part is zero and the imaginary part holds the step; the transform works in
        // place on the pair.
        double[][] dpcft = new double[2][length];
        for (int i = 0; i < dpcft[0].length; i++) {
            dpcft[0][i] = 0.;
            dpcft[1][i] = dpc[i];
        }
        // Discrete Fourier transform: 0 real part, 1 imag part
        xFFT.fft_1d_in(dpcft, dpcft[0].length, 0, 1);

        double[] filterFreq = new double[mm]; // real part of fft
        System.arraycopy(dpcft[0], 0, filterFreq, 0, mm);

        return filterFreq;
    }

    /**
     * Sub-samples a profile by {@code anzstu} steps per sample using the weights {@code cc}.
     *
     * @param profile profile array
     * @return sub-sampled profile of length {@code mm * anzstu}
     */
    public double[] pixVal(double[] profile) {
        // Each profile sample p expands to anzstu sub-values at s + p * anzstu, mixing samples p -
        // 1 .. p + 2 with row s of cc.
        double m[] = new double[mm * anzstu];
        double mWert;

        // Only p = 1 .. mm - 3 have all four neighbours, so the first anzstu and last 2 * anzstu
        // entries stay zero; for mm = 512 and anzstu = 8, the 4096 entries hold values at 8 ..
        // 4079.
        for (int p = 1; p < mm - 2; p++) { // sinogram column inside the borders
            for (int s = 0; s < anzstu; s++) {
                // Row 0 of cc is symmetric about p and row 4 weights p and p + 1 almost equally,
                // so the sub-steps move from p towards p + 1.
                mWert = cc[s][0] * profile[ (p - 1)] + cc[s][1] * profile[ p] + cc[s][2] * profile[ (p + 1)] + cc[s][3] * profile[ (p + 2)];
                m[s + p * anzstu] = mWert;
            }
        }

        return m;
    }

    /**
     * Conventional backprojection of a sub-sampled profile along the image rows.
     */
    public void backPro(double phi, double[] profile) {
        // For each first index x of bild, the second index walks along the chord of the
        // reconstruction circle; h1 is the sub-sample position of the chord's first pixel and h2
        // the step per pixel, anzstu * cos(phi).
        double fx;
        double fy;
        double h1;
        double h2;
        int sih1, sih2;
        for (int x = 0; x < mm; x++) {
            // fx is the offset of the pixel centre from the image centre, e.g. -mm/2 + 0.5 for x =
            // 0. For even mm, fy is the half chord at that offset rounded down, minus 0.5; for mm
            // = 8 and x = 3 this gives 2.5.
            fx = .5 + x - mm / 2.;
            fy = (double) mm / 2. + Math.floor(Math.sqrt(mm * mm / 4. - fx * fx) - mm / 2.) - .5;
            // h1 projects the chord's first pixel onto the profile, with the profile centre at mm
            // * anzstu / 2 - anzstu / 2.
            h1 = anzstu * (-fy * Math.cos(phi) + fx * Math.sin(phi)) + mm * anzstu / 2. - anzstu / 2.;
            h2 = anzstu * Math.cos(phi);

            // First and last second indices covered by the chord; for mm = 8 and x = 3 (fy = 2.5)
            // they are 2 and 7.
            sih1 = (int) (-fy + (double) mm / 2. + 1);
            sih2 = (int) (fy + (double) mm / 2. + 1);
            int i = sih1;
            // Moves along the chord past pixels whose position lies before the profile start,
            // counting them in i.
            for (; h1 < 0; h1 += h2) {  // skip positions before the profile start
                ++i;
            }

            // Rounds each position to the nearest sub-sample and stops at the chord end or when
            // the position becomes negative.
            for (int k = (int) Math.rint(h1); i <= sih2 && k >= 0; k = (int) Math.rint(h1)) {
                bild[x][i] += profile[k];
                ++i;
                h1 += h2;
            }
        }
    }

    /**
     * Take from 1D profile all corresponding values and lay over the complete image.
     * Without weighting of corner pixels
     */
    public void simpleBackPro(double phi, double[] profile) {

        // The sub-sampling factor follows from the profile itself and is written back to the
        // field, so later pixVal calls use it too.
        anzstu = profile.length / mm; // sub-sampling factor of the profile

        int x;
        int y;
        double h3 = 0;
        double h5 = 0;
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);

        // Pixel (i, j) reads position mm/2 + (j - mm/2) cos + (i - mm/2) sin + centre, in samples.
        // With phi = pi / 2 this is i + centre across the whole row, so row 10 with centre -0.5
        // and anzstu 8 reads sub-sample rint(9.5 * 8) = 76.
        h5 = (double) mm / 2. * (1. - sinPhi - cosPhi) + centre;
        for (int i = 0; i < mm; i++) {
            h3 = h5;

            for (int j = 0; j < mm; j++) {
                // Positions from 0 up to below mm - 1 keep rint(h3 * anzstu) at most (mm - 1) *
                // anzstu, inside the profile; pixels outside that range are left unchanged.
                if (0. <= h3 && h3 < mm - 1) {

                    x = j;
                    y = i;

                    bild[y][x] += profile[ (int) Math.rint(h3 * anzstu)];
                }

                // Incremental stepping: h3 moves by cos(phi) per column and h5 by sin(phi) per
                // row.
                h3 += cosPhi;
            }
            h5 += sinPhi;
        }
    }

    /**
     * Take from 1D profile all corresponding values and lay over the image,
     * only over the range of each row that lies inside the profile.
     */
    public void fastBackPro(double phi, double[] profile) {
        // Same geometry as simpleBackPro, but the valid columns of each row are solved for once
        // instead of testing every pixel.
        int x, y;
        double h3, h5, sinPhi, cosPhi;

        anzstu = profile.length / mm; // sub-sampling factor of the profile

        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);
        // h5 is the profile position of column 0 in row i, in samples.
        h5 = (double) mm / 2. * (1. - sinPhi - cosPhi) + centre;

        for (int i = 0; i < mm; ++i) {
            // range of the row lying inside the profile
            int links, rechts;

            // Solves 0 <= h5 + j cos(phi) <= mm - 1 for j. With a positive cosine, j runs from -h5
            // / cos to (mm - 1 - h5) / cos; with a negative cosine the bounds swap, because
            // dividing flips the inequalities.
            if (cosPhi > 0) {
                links = (int) Math.ceil( -h5 / cosPhi);
                rechts = (int) Math.floor((mm - 1 - h5) / cosPhi);

            } else {
                links = (int) Math.ceil((mm - 1 - h5) / cosPhi);
                rechts = (int) Math.floor( -h5 / cosPhi);
            }

            // The range is cut to the image, 0 .. mm, and the loop excludes rechts itself.
            if (links <= 0) links = 0;
            if (rechts > mm) rechts = mm;

            // Position of the first valid pixel, from which the loop steps by cos(phi).
            h3 = h5 + cosPhi * links;
            for (int j = links; j < rechts; ++j) {
                x = j;
                y = i;
                bild[y][x] += profile[ (int) Math.rint(h3 * anzstu)];

                h3 += cosPhi;
            }
            h5 += sinPhi;
        }
    }

    /**
     * Backprojection restricted to the pixels inside the reconstruction circle,
     * taking the nearest sub-sampled profile value.
     */
    public void fasterBackPro(double phi, double[] profile) {
        // Row i covers only the chord of the circle of radius mm / 2 about the image centre.
        int links;
        int rechts;
        int circle;
        double h3;
        double h4;
        int radius;
        double sinPhi;
        double cosPhi;

        anzstu = profile.length / mm; // sub-sampling factor of the profile

        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        // Step per column in sub-samples.
        h4 = cosPhi * anzstu;
        radius = mm / 2;

        for (int i = 0; i < mm; i++) {
            // Half chord at row i: sqrt((mm/2)^2 - (i - mm/2)^2) = sqrt(i * mm - i * i), rounded
            // down. For mm = 8 and i = 2 this gives 3, so columns 1 .. 6; row 0 is empty.
            circle = (int) Math.floor(Math.sqrt(i * mm - i * i));
            // shrink the row until its start lies inside the profile
            do {
                // The body runs at least once. When the loop ends, links, rechts and h3 belong to
                // the last tested half chord, and circle is one smaller than that.
                links = radius - circle;
                rechts = radius + circle;
                h3 = (radius - circle * cosPhi + (i - radius) * sinPhi + centre) * anzstu;
                circle--;
            } while (h3 >= (mm + centre) * anzstu);

            // The shrinking loop checks only the upper end; pixels whose position falls outside
            // the profile at either end are skipped here.
            for (int j = links; j < rechts; j++) {
                int k = (int) Math.rint(h3 += h4);
                if (k >= 0 && k < profile.length) {
                    bild[i][j] += profile[k];
                }
            }
        }
    }

    /**
     * As {@link #fastBackPro(double, double[])} without centre shift,
     * with linear interpolation between the sub-sampled profile values.
     */
    public void linInterBackProOLD(double phi, double[] profile) {
        // Uses the column range of fastBackPro without centre and interpolates linearly between
        // the two sub-samples around each position.
        int x;
        int y;
        double h3;
        double h5;
        double sinPhi;
        double cosPhi;

        anzstu = profile.length / mm; // sub-sampling factor of the profile

        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        h5 = (double) mm / 2. * (1. - sinPhi - cosPhi);

        for (int i = 0; i < mm; ++i) {
            // range of the row lying inside the profile
            int links;
            int rechts;
            if (cosPhi > 0) {
                links = (int) Math.ceil( -h5 / cosPhi);
                rechts = (int) Math.floor((mm - 1 - h5) / cosPhi);
            } else {
                links = (int) Math.ceil((mm - 1 - h5) / cosPhi);
                rechts = (int) Math.floor( -h5 / cosPhi);
            }

            if (links <= 0) links = 0;
            if (rechts > mm) rechts = mm;

            h3 = h5 + cosPhi * links;
            for (int j = links; j < rechts; ++j) {
                x = j;
                y = i;

                // A scaled position of 10.25 takes a quarter of the way from profile[10] to
                // profile[11]; at a whole position both indices coincide and that value is taken
                // as is.
                int iLinks = (int) Math.floor(h3 * anzstu);
                int iRechts = (int) Math.ceil(h3 * anzstu);
                double value0 = profile[iLinks];
                double value1 = profile[iRechts];
                bild[y][x] += value0 + (h3 * anzstu - iLinks) * (value1 - value0);
                h3 += cosPhi;
            }
            h5 += sinPhi;
        }
    }

    /**
     * Backprojection restricted to the pixels inside the reconstruction circle,
     * with linear interpolation between the sub-sampled profile values.
     */
    public void linInterBackPro(double phi, double[] profile) {
        // Same circle and start position as fasterBackPro, with linear interpolation instead of
        // rounding.
        int links;
        int rechts;
        int circle;
        double h3;
        double h4;
        int radius;
        double sinPhi;
        double cosPhi;

        anzstu = profile.length / mm; // sub-sampling factor of the profile

        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        h4 = cosPhi * anzstu;
        radius = mm / 2;

        for (int i = 0; i < mm; i++) {
            circle = (int) Math.floor(Math.sqrt(i * mm - i * i));
            // shrink the row until its start lies inside the profile
            do {
                links = radius - circle;
                rechts = radius + circle;
                h3 = (radius - circle * cosPhi + (i - radius) * sinPhi + centre) * anzstu;
                circle--;
            } while (h3 >= (mm + centre) * anzstu);

            for (int j = links; j < rechts; j++) {
                // h3 is already in sub-sample units here, so its floor and ceiling are the
                // neighbouring profile indices.
                int iLinks = (int) Math.floor(h3);
                int iRechts = (int) Math.ceil(h3);

                double wert1 = 0;
                double wert2 = 0;
                // A neighbour outside the profile counts as zero, so values fade towards zero at
                // the edges instead of failing.
                if (iLinks >= 0 &&
                        iLinks < profile.length)
                    wert1 = profile[ iLinks];
                if (iRechts >= 0 &&
                        iRechts < profile.length)
                    wert2 = profile[ iRechts];
                // h3 = 37.6 adds profile[37] + 0.6 * (profile[38] - profile[37]); the position is
                // advanced after use.
                bild[i][j] += wert1 + (h3 - iLinks) * (wert2 - wert1);
                h3 += h4;
            }
        }
    }

    /**
     * Include contribution of 1D profile value with calculated distribution
     * properties into image.
     */
    public void preciseBackPro(double phi, double[] profile) {
        // Works on the unsampled profile, one value per sample, and spreads each pixel over three
        // neighbouring samples with weights from pixbeitr.
        int x;
        int y;
        double h3;
        double sinPhi;
        double cosPhi;
        double circle;
        int links; // index of left and right circle pixel
        int rechts;
        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        for (int i = 0; i < mm; ++i) {
            // Same half chord as fasterBackPro, without the shrinking step; h3 is in samples.
            circle = Math.floor(Math.sqrt(mm * i - i * i));

            // mm / 2 is integer division, so for odd mm the circle is centred on the lower half
            // index.
            links = (int) (mm / 2 - circle);
            rechts = (int) (mm / 2 + circle);
            // Profile position of the chord's first pixel, stepped by cos(phi) per column.
            h3 = mm / 2 - circle * cosPhi + (i - mm / 2) * sinPhi + centre;

            for (int j = links; j < rechts; ++j) {
                x = j;
                y = i; // point (x/y)

                // Only the fractional part of h3 affects the weights.
                double[] h4 = pixbeitr(h3);
                double wert2 = 0.;

                // The centre index is the integer part of h3 held to 1 .. mm - 2, so is2 - 1 and
                // is2 + 1 stay inside the profile; h3 = 0.4 gives 1, and h3 = 600 with mm = 512
                // gives 510.
                if (h3 > 1) wert2 = h3;
                else wert2 = 1;

                int is2 = (int) (wert2);
                if (is2 > mm - 2) is2 = mm - 2;

                bild[y][x] += profile[ is2 - 1] * h4[0] + profile[ is2] * h4[1] + profile[ is2 + 1] * h4[2];
                h3 += cosPhi;
            }
        }
    }

    /**
     * Take from 1D profile all corresponding values and lay over the complete image.
     * Without weighting of corner pixels
     */
    public void simpleBackPro(double phi, double[] profile, double centre) {

        // As simpleBackPro(phi, profile), with the argument centre in place of the field, which
        // keeps its value.
        anzstu = profile.length / mm; // sub-sampling factor of the profile

        int x;
        int y;
        double h3 = 0;
        double h5 = 0;
        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);

        h5 = (double) mm / 2. * (1. - sinPhi - cosPhi) + centre;
        for (int i = 0; i < mm; i++) {
            h3 = h5;

            for (int j = 0; j < mm; j++) {
                if (0. <= h3 && h3 < mm - 1) {

                    x = j;
                    y = i;

                    bild[y][x] += profile[ (int) Math.rint(h3 * anzstu)];
                }

                h3 += cosPhi;
            }
            h5 += sinPhi;
        }
    }

    /**
     * Take from 1D profile all corresponding values and lay over the image,
     * only over the range of each row that lies inside the profile.
     */
    public void fastBackPro(double phi, double[] profile, double centre) {
        // As fastBackPro(phi, profile), with the argument centre in place of the field.
        int x, y;
        double h3, h5, sinPhi, cosPhi;

        anzstu = profile.length / mm; // sub-sampling factor of the profile

        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);
        h5 = (double) mm / 2. * (1. - sinPhi - cosPhi) + centre;

        for (int i = 0; i < mm; ++i) {
            // range of the row lying inside the profile
            int links, rechts;

            if (cosPhi > 0) {
                links = (int) Math.ceil( -h5 / cosPhi);
                rechts = (int) Math.floor((mm - 1 - h5) / cosPhi);

            } else {
                links = (int) Math.ceil((mm - 1 - h5) / cosPhi);
                rechts = (int) Math.floor( -h5 / cosPhi);
            }

            if (links <= 0) links = 0;
            if (rechts > mm) rechts = mm;

            h3 = h5 + cosPhi * links;
            for (int j = links; j < rechts; ++j) {
                x = j;
                y = i;
                bild[y][x] += profile[ (int) Math.rint(h3 * anzstu)];

                h3 += cosPhi;
            }
            h5 += sinPhi;
        }
    }

    /**
     * Backprojection restricted to the pixels inside the reconstruction circle,
     * taking the nearest sub-sampled profile value.
     */
    public void fasterBackPro(double phi, double[] profile, double centre) {
        // As fasterBackPro(phi, profile), with the argument centre in place of the field.
        int links;
        int rechts;
        int circle;
        double h3;
        double h4;
        int radius;
        double sinPhi;
        double cosPhi;

        anzstu = profile.length / mm; // sub-sampling factor of the profile

        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        h4 = cosPhi * anzstu;
        radius = mm / 2;

        for (int i = 0; i < mm; i++) {
            circle = (int) Math.floor(Math.sqrt(i * mm - i * i));
            // shrink the row until its start lies inside the profile
            do {
                links = radius - circle;
                rechts = radius + circle;
                h3 = (radius - circle * cosPhi + (i - radius) * sinPhi + centre) * anzstu;
                circle--;
            } while (h3 >= (mm + centre) * anzstu);

            for (int j = links; j < rechts; j++) {
                int k = (int) Math.rint(h3 += h4);
                if (k >= 0 && k < profile.length) {
                    bild[i][j] += profile[k];
                }
            }
        }
    }

    /**
     * Backprojection restricted to the pixels inside the reconstruction circle,
     * with linear interpolation between the sub-sampled profile values.
     */
    public void linInterBackPro(double phi, double[] profile, double centre) {
        // As linInterBackPro(phi, profile), with the argument centre in place of the field.
        int links;
        int rechts;
        int circle;
        double h3;
        double h4;
        int radius;
        double sinPhi;
        double cosPhi;

        anzstu = profile.length / mm; // sub-sampling factor of the profile

        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        h4 = cosPhi * anzstu;
        radius = mm / 2;

        for (int i = 0; i < mm; i++) {
            circle = (int) Math.floor(Math.sqrt(i * mm - i * i));
            // shrink the row until its start lies inside the profile
            do {
                links = radius - circle;
                rechts = radius + circle;
                h3 = (radius - circle * cosPhi + (i - radius) * sinPhi + centre) * anzstu;
                circle--;
            } while (h3 >= (mm + centre) * anzstu);

            for (int j = links; j < rechts; j++) {
                int iLinks = (int) Math.floor(h3);
                int iRechts = (int) Math.ceil(h3);

                double wert1 = 0;
                double wert2 = 0;

                if (iLinks >= 0 &&
                        iLinks < profile.length)
                    wert1 = profile[ iLinks];
                if (iRechts >= 0 &&
                        iRechts < profile.length)
                    wert2 = profile[ iRechts];

                bild[i][j] += wert1 + (h3 - iLinks) * (wert2 - wert1);

                h3 += h4;
            }
        }
    }

    /**
     * As {@link #fastBackPro(double, double[])} without centre shift,
     * with calculated pixel contributions.
     */
    public void preciseBackProOLD(double phi, double[] profile) {
        // Uses the column range of fastBackPro without centre, with the three-sample weighting of
        // preciseBackPro.
        int x;
        int y;
        double h3;
        double h5;
        double sinPhi;
        double cosPhi;
        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        h5 = (double) mm / 2. * (1. - sinPhi - cosPhi);
        for (int i = 0; i < mm; ++i) {
            // range of the row lying inside the profile
            int links, rechts;

            if (cosPhi > 0) {
                links = (int) Math.ceil( -h5 / cosPhi);
                rechts = (int) Math.floor((mm - 1 - h5) / cosPhi);
            } else {
                links = (int) Math.ceil((mm - 1 - h5) / cosPhi);
                rechts = (int) Math.floor( -h5 / cosPhi);
            }

            if (links <= 0) links = 0;
            if (rechts > mm) rechts = mm;

            h3 = h5 + cosPhi * links;
            for (int j = links; j < rechts; ++j) {
                x = j;
                y = i; // point (x/y)

                double[] h4 = pixbeitr(h3);
                double wert2 = 0.;

                if (h3 > 1) wert2 = h3;
                else wert2 = 1;

                int is2 = (int) (wert2);
                if (is2 > mm - 2) is2 = mm - 2;

                bild[y][x] += profile[ is2 - 1] * h4[0] + profile[ is2] * h4[1] + profile[ is2 + 1] * h4[2];
                h3 += cosPhi;
            }
            h5 += sinPhi;
        }
    }

    /**
     * Include contribution of 1D profile value with calculated distribution
     * properties into image.
     */
    public void preciseBackPro(double phi, double[] profile, double centre) {
        // As preciseBackPro(phi, profile), with the argument centre in place of the field.
        int x;
        int y;
        double h3;
        double sinPhi;
        double cosPhi;
        double circle;
        int links; // index of left and right circle pixel
        int rechts;
        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        for (int i = 0; i < mm; ++i) {
            circle = Math.floor(Math.sqrt(mm * i - i * i));

            links = (int) (mm / 2 - circle);
            rechts = (int) (mm / 2 + circle);
            h3 = mm / 2 - circle * cosPhi + (i - mm / 2) * sinPhi + centre;

            for (int j = links; j < rechts; ++j) {
                x = j;
                y = i; // point (x/y)

                double[] h4 = pixbeitr(h3);
                double wert2 = 0.;

                if (h3 > 1) wert2 = h3;
                else wert2 = 1;

                int is2 = (int) (wert2);
                if (is2 > mm - 2) is2 = mm - 2;

                bild[y][x] += profile[ is2 - 1] * h4[0] + profile[ is2] * h4[1] + profile[ is2 + 1] * h4[2];
                h3 += cosPhi;
            }
        }
    }

    /**
     * Contributions of a profile position to the left, middle and right pixel,
     * derived from a circular pixel of unit area.
     *
     * @param tau profile position
     * @return contributions of left, middle and right pixel
     */
    public double[] pixbeitr(double tau) {
        // value[0], value[1] and value[2] multiply the samples before, at and after the centre
        // index in preciseBackPro; in every branch they add up to 1.
        double[] value = new double[3];
        // For negative tau the floor still keeps frac in 0 .. 1; tau = -0.3 gives 0.7.
        double frac = tau - Math.floor(tau); // fractional part of the position

        // The threshold exceeds one half. A frac below it gives a left share, and a 1 - frac below
        // it gives a right share, so for frac between 1 minus the threshold and the threshold all
        // three weights are non-zero.
        if (frac < 0.5641895835) {
            value[0] = .5 + (-frac) * Math.sqrt(0.3183098861 - frac * frac)
                    + 0.3183098861 * Math.asin(1.772453851 * (-frac));
            // At frac = 0.5 the left and right weights are equal, because the expressions are odd
            // in their argument.
            if (1. - frac < 0.5641895835) {
                value[1] = (1. - frac) * Math.sqrt(0.3183098861 - (1. - frac) * (1. - frac))
                        + 0.3183098861 * Math.asin(1.772453851 * (1. - frac))
                        - (-frac) * Math.sqrt(0.3183098861 - frac * frac)
                        - 0.3183098861 * Math.asin(1.772453851 * (-frac));
                value[2] = .5 - (1. - frac) * Math.sqrt(0.3183098861 - (1. - frac) * (1. - frac))
                        - 0.3183098861 * Math.asin(1.772453851 * (1. - frac));
            } else {
                // Only a left share here: the middle weight is what remains of 1 after value[0].
                value[1] = .5 - (-frac) * Math.sqrt(0.3183098861 - frac * frac)
                        - 0.3183098861 * Math.asin(1.772453851 * (-frac));
                value[2] = 0.;
            }
        } else {
            // A frac at or above the threshold leaves no left share, and value[1] and value[2]
            // again add up to 1.
            value[0] = 0.;
            value[1] = .5 + (1. - frac) * Math.sqrt(0.3183098861 - (1. - frac) * (1. - frac))
                    + 0.3183098861 * Math.asin(1.772453851 * (1. - frac));
            value[2] = .5 - (1. - frac) * Math.sqrt(0.3183098861 - (1. - frac) * (1. - frac))
                    - 0.3183098861 * Math.asin(1.772453851 * (1. - frac));
        }

        return value;
    }


    /**
     * Reads a sinogram image; each image row is one projection.
     *
     * @param fileName filepath and name of image to be read
     * @return projections, one less than image rows if {@code last180} is set
     */
    public double[][] readnProj(String fileName) {

        // retVal holds the pixels as double[] at index 0, width and height at index 1, and bits
        // and slices at index 2.
        Object[] retVal = xImageVolIO.readImaD(fileName);

        mm = ((int[]) retVal[1])[0]; // width
        nn = ((int[]) retVal[1])[1]; // height

        int bits = ((int[]) retVal[2])[0]; // bits
        int numslices = ((int[]) retVal[2])[1]; // slices

        // Applies only when no bit depth was chosen before; 8, 16 and 32 are taken over, and any
        // other depth gives 16.
        if (numbitsBid <= 0) {
            switch (bits) {
                case 8:
                    numbitsBid = 8;
                    break;
                case 16:
                    numbitsBid = 16;
                    break;
                case 32:
                    numbitsBid = 32;
                    break;
                default:
                    numbitsBid = 16;
                    break;
            }
        }

        // The loops below read only the first nn rows, so the last stored row is left out.
        if (last180) { // last projection repeats the first one turned by pi
            nn = nn - 1;
        }

        // A single scan covering all rows.
        scandist = 1;
        numscans = nn;

        double[] retValD = (double[]) retVal[0];

        // Fill sinogram for reconstruction
        proj = new double[nn][mm];
        int k = 0;
        // With down2top, image row j becomes proj[j]; otherwise the order is reversed, so with nn
        // = 180 image row 0 becomes proj[179].
        if (down2top) {
            for (int j = 0; j < nn; j++) {
                for (int i = 0; i < mm; i++) {
                    // Offset 1000 and factor 10 turn a stored 3000 into 200.
                    proj[j][i] = (retValD[k++] - upsclOff) / upsclFkt;
                }
            }
        } else {
            for (int j = 0; j < nn; j++) {
                for (int i = 0; i < mm; i++) {
                    proj[nn - 1 - j][i] = (retValD[k++] - upsclOff) / upsclFkt;
                }
            }
        }
        return proj;
    }


    /**
     * Reads projections from a raw file of 16 bit little endian values.
     * The dimensions are taken from a trailing header block, or from the file size if there is none.
     *
     * @param fileName filepath and name of image to be read
     * @return projections, or {@code null} on read error
     */
    public double[][] readProj(String fileName) {
        byte[] image;
        int scancounter;
        int zeile;
        int spalte;

        try {
            if (numbitsBid <= 0) numbitsBid = 16;

            // Buffer sized by the file length; fileSize below is the number of bytes the single
            // read delivered.
            image = new byte[ (int) (new File(fileName).length())];

            FileInputStream fis = new FileInputStream(fileName);
            long fileSize = fis.read(image);
            fis.close();

            // An even number of whole 512-byte blocks is taken as raw data without header: mm is
            // then the square root of the byte count and nn half of mm, so 1048576 bytes (2048
            // blocks) give mm = 1024, nn = 512 and numscans = 32. Otherwise width, scan count,
            // scan distance and height come from fixed offsets in the trailing header block, the
            // same offsets writeProj writes.
            if (fileSize / 512l % 2l == 0) { // no header block
                mm = (int) ( (Math.sqrt(fileSize)));
                nn = (int) (fileSize / (2 * mm));
                scandist = 1;
                numscans = nn / 16;

            } else {
                // dimensions from the header block
                mm = byte2short(image, (int) fileSize - 514 + 2);
                nn = byte2short(image, (int) fileSize - 514 + 30);
                scandist = byte2int(image, (int) fileSize - 514 + 10);
                numscans = byte2short(image, (int) fileSize - 514 + 4);
            }

            if (last180) { // last projection repeats the first one turned by pi
                nn = nn - 1;
            }

            proj = new double[nn][mm];

            int k = 0;
            // Rows come in numscans blocks of nn / numscans rows, each stored last row first. With
            // nn = 64 and numscans = 4, the first 16 stored rows fill proj[15] down to proj[0] and
            // the next 16 fill proj[31] down to proj[16]. numscans must be positive, and rows
            // beyond numscans * (nn / numscans) stay zero.
            for (scancounter = 0; scancounter < numscans; scancounter++) {
                for (zeile = nn / numscans - 1; zeile >= 0; zeile--) {
                    for (spalte = 0; spalte < mm; spalte++) {
                        // Values are signed little-endian 16-bit, so 0xFFFF reads as -1.
                        proj[zeile + scancounter * (nn / numscans)][spalte] =
                                byte2short(image, k);
                        k += 2;
                    }
                }
            }

        } catch (IOException e) {
            // Only read errors are caught; the method then returns null.
            ps.println(e.toString());
            return null;
        }

        return proj;
    }

    /** Little endian 16 bit value at {@code offset}. */
    public static short byte2short(byte[] bytes, int offset) {
        // The two bytes are combined as unsigned and the cast makes the result signed: bytes 0x34,
        // 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give -1.
        return (short) ((bytes[offset] & 0xff) + ((bytes[offset + 1] & 0xff) << 8));
    }

    /** Little endian 32 bit value at {@code offset}. */
    public static int byte2int(byte[] bytes, int offset) {
        // Bytes 1, 0, 0, 0 give 1; a top byte from 0x80 on yields a negative int.
        return (bytes[offset] & 0xff)
                + ((bytes[offset + 1] & 0xff) << 8)
                + ((bytes[offset + 2] & 0xff) << 16)
                + ((bytes[offset + 3] & 0xff) << 24);
    }

    /**
     * Writes projections as raw file of 16 bit little endian values with trailing header block.
     *
     * @param fileName filepath and name of file to be written
     * @param proj     projections
     * @param numScans number of scans
     * @param scandist distance between scans
     */
    public static void writeProj(String fileName, double[][] proj,
                                 int numScans, int scandist) {

        try {
            int width = proj[0].length;
            int height = proj.length;
            // Two bytes per sample for the pixel data, followed by a 512-byte block; the offsets
            // length - 514 + 2, + 4, + 10 and + 30 put width, numScans, scandist and height at
            // bytes 0, 2, 8 and 28 of that block, right after the pixels.
            byte[] comp = new byte[2 * (height * width + 256)];

            short2byte((short) width, comp, comp.length - 514 + 2);
            short2byte((short) height, comp, comp.length - 514 + 30);
            short2byte((short) numScans, comp, comp.length - 514 + 4);
            int2byte(scandist, comp, comp.length - 514 + 10);

            int k = 0;
            // Same block order as readProj, each block of height / numScans rows written last row
            // first, so reading the file back through the header branch of readProj restores the
            // row order; numScans must be positive.
            for (int scancounter = 0; scancounter < numScans; scancounter++) {
                for (int zeile = height / numScans - 1; zeile >= 0; zeile--) {
                    for (int spalte = 0; spalte < width; spalte++) {
                        int a = (zeile + scancounter * (height / numScans));
                        int b = spalte;
                        // The cast truncates toward zero, and values outside the 16-bit range wrap
                        // around, e.g. 40000.0 is stored as -25536.
                        short2byte((short) proj[a][b], comp, k);
                        k += 2;
                    }
                }
            }

            FileOutputStream out = new FileOutputStream(fileName);
            out.write(comp);
            out.close();
        } catch (IOException e) {
            ps.println(e.toString());
        }
    }

    /** Stores a 16 bit value little endian at {@code offset}. */
    public static void short2byte(short value, byte[] bytes, int offset) {
        // Low byte first, then high byte, so 4660 becomes 0x34, 0x12.
        bytes[offset + 0] = (byte) (value & 0xff);
        // value is promoted to int with sign extension before masking, and the mask 0xff00 removes
        // the extended bits.
        bytes[offset + 1] = (byte) ((value & 0xff00) >> 8);
    }

    /** Stores a 32 bit value little endian at {@code offset}. */
    public static void int2byte(int value, byte[] bytes, int offset) {
        bytes[offset + 0] = (byte) (value & 0xff);
        bytes[offset + 1] = (byte) ((value & 0xff00) >> 8);
        bytes[offset + 2] = (byte) ((value & 0xff0000) >> 16);
        // For a negative value the mask and >> keep ones in the upper bits, but the byte cast
        // keeps only the low eight, so the top byte is still correct.
        bytes[offset + 3] = (byte) ((value & 0xff000000) >> 24);
    }

    // <--------------------------------------------------------------------------
    public static xDisplay disp(String box, boolean exitOnWindow, float[][] d) {
        // Maps the data linearly to 0 .. 255 between its own minimum and maximum, so min -2 and
        // max 6 turn 2 into 127. If all values are equal, 0 / 0 gives NaN, which the int cast
        // turns into 0 for every pixel.
        int px, py;
        float max, min;
        float greydisp;

        xDisplay disp;

        px = d[0].length;
        py = d.length;
        int[] data = new int[px * py];

        min = Float.POSITIVE_INFINITY;
        max = Float.NEGATIVE_INFINITY;
        for (int j = 0; j < py; j++)
            for (int i = 0; i < px; i++) {
                if (d[j][i] < min) min = d[j][i];
                if (d[j][i] > max) max = d[j][i];
            }
        int k = 0;
        for (int j = 0; j < py; j++)
            for (int i = 0; i < px; i++) {
                greydisp = 255.0f * (d[j][i] - min) / (max - min);
                data[k++] = (int) (greydisp);
            }

        disp = new xDisplay(box);
        if (exitOnWindow)
            disp.exitOnWindow = true;
        else
            disp.exitOnWindow = false;
        disp.xdisp(px, py, data);
        disp.keepRel = true;
        disp.setDim(600, 600);
        return disp;
    }

    /**
     * Double variant of the display above, with the same min-max mapping and the same result for a
     * constant image.
     */
    public static xDisplay disp(String box, boolean exitOnWindow, double[][] d) {
        int px, py;
        double max, min;
        double greydisp;

        xDisplay disp;

        px = d[0].length;
        py = d.length;
        int[] data = new int[px * py];


        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        for (int j = 0; j < py; j++)
            for (int i = 0; i < px; i++) {
                if (d[j][i] < min) min = d[j][i];
                if (d[j][i] > max) max = d[j][i];
            }
        int k = 0;
        for (int j = 0; j < py; j++)
            for (int i = 0; i < px; i++) {
                greydisp = 255.0 * (d[j][i] - min) / (max - min);
                data[k++] = (int) (greydisp);
            }


        disp = new xDisplay(box);
        if (exitOnWindow)
            disp.exitOnWindow = true;
        else
            disp.exitOnWindow = false;
        disp.xdisp(px, py, data);
        disp.keepRel = true;
        disp.setDim(600, 600);
        return disp;
    }


    /**
     * The grey value is the data divided by maxPix and truncated, and values of 0 or below show as
     * 0; 1000 with maxPix 4 gives 250, and no upper limit is applied.
     */
    public static xDisplay disp(String box, boolean exitOnWindow,
                                float maxPix, float[][] d) {
        int px, py;
        float greydisp;

        xDisplay disp;

        px = d[0].length;
        py = d.length;
        int[] data = new int[px * py];

        int k = 0;
        for (int j = 0; j < py; j++)
            for (int i = 0; i < px; i++) {
                greydisp = 0;
                if (d[j][i] > 0) greydisp = d[j][i] / maxPix;

                data[k++] = (int) (greydisp);
            }

        disp = new xDisplay(box);
        if (exitOnWindow)
            disp.exitOnWindow = true;
        else
            disp.exitOnWindow = false;
        disp.xdisp(px, py, data);
        disp.keepRel = true;
        disp.setDim(600, 600);
        return disp;
    }


    /**
     * Double variant of the display above.
     */
    public static xDisplay disp(String box, boolean exitOnWindow,
                                double maxPix, double[][] d) {
        int px, py;
        double greydisp;

        xDisplay disp;

        px = d[0].length;
        py = d.length;
        int[] data = new int[px * py];

        int k = 0;
        for (int j = 0; j < py; j++)
            for (int i = 0; i < px; i++) {
                greydisp = 0;
                if (d[j][i] > 0) greydisp = d[j][i] / maxPix;
                data[k++] = (int) (greydisp);
            }

        disp = new xDisplay(box);
        if (exitOnWindow)
            disp.exitOnWindow = true;
        else
            disp.exitOnWindow = false;
        disp.xdisp(px, py, data);
        disp.keepRel = true;
        disp.setDim(600, 600);
        return disp;
    }
    // ------------------------------------------------------------------------
    // read tiff images, 16 bit values are taken as signed

    public static double[][] readTiff(String fileName) {
        // Reads raw pixels through xImageGrabber into bild[row][column], with height rows of width
        // values.
        int[] imgIntData;
        xImageGrabber tif = new xImageGrabber(fileName);
        int mm = tif.getWidth();
        int nn = tif.getHeight();
        imgIntData = tif.getRawInpPixels();
        double[][] bild = new double[nn][mm];
        int i, j;
        for (i = 0; i < nn; i++) {
            for (j = 0; j < mm; j++) {
                // Raw values from 32768 on are read as negative 16-bit numbers, so 65535 becomes
                // -1 and 40000 becomes -25536.
                if (imgIntData[j + i * mm] < 32768)
                    bild[i][j] = (double) imgIntData[j + i * mm];
                else
                    bild[i][j] = (double) (imgIntData[j + i * mm] - 65536);
            }
        }
        return bild;
    }

    // ------------------------------------------------------------------------
    // write tiff images from image as double

    public void writeTiff() {
        // The output goes next to the input file with preamble in front of the name: "data/s1.pro"
        // with preamble "x" becomes "data/xs1.pro", which the writer below turns into
        // "data/xs1.tif".
        String str = profil.replace('\\', '/');
        int position;

        position = str.lastIndexOf('/') + 1;
        if (position > 0) str = str.substring(0, position) + preamble + str.substring(position);
        else str = preamble + str;
        writeTiff(str, bild, upsclOffBid, upsclFktBid, numbitsBid);
    }

    public void writeTiff(String path) {
        String str = profil.replace('\\', '/');
        int position;

        position = str.lastIndexOf('/') + 1;
        // profil "in/s1.tif", path "out" and preamble "x" give "out/xs1.tif"; without a slash in
        // profil, the whole name is used.
        if (position > 0) str = path + "/" + preamble + str.substring(position);
        else str = path + "/" + preamble + str;
        writeTiff(str, bild, upsclOffBid, upsclFktBid, numbitsBid);
    }

    /**
     * 16-bit output with no offset or factor.
     */
    public static void writeTiff(String str, double[][] bild) {
        writeTiff(str, bild, 16);
    }

    public static void writeTiff(String str, double[][] bild, int numbits) {
        // Below 32 bits the values are truncated to int and written as a 16-bit image, whether 8
        // or 16 is asked for; from 32 bits on they are written as floats. Offset and factor are
        // not applied here, and the path is passed on unchanged.
        int i, j;
        int nx = bild[0].length;
        int ny = bild.length;
        int[] imgpix;
        if (numbits < 32) {
            imgpix = new int[nx * ny];

            if (numbits == 8) {
                for (i = 0; i < ny; i++) {
                    for (j = 0; j < nx; j++) {
                        imgpix[j + i * nx] = (int) (bild[i][j]);
                    }
                }
            } else { // 16 bit
                for (i = 0; i < ny; i++) {
                    for (j = 0; j < nx; j++) {
                        imgpix[j + i * nx] = (int) (bild[i][j]);
                    }
                }
            }
            xImageVolIO.writeIma16(str, imgpix, nx, ny);
        } else { // 32 bit
            float[] imgpixd = new float[nx * ny];
            for (i = 0; i < ny; i++) {
                for (j = 0; j < nx; j++) {
                    imgpixd[j + i * nx] = (float) (bild[i][j]);
                }
            }
            xImageVolIO.writeIma32(str, imgpixd, nx, ny);
        }
    }


    /**
     * Integer output with offset and factor, at 16 bits.
     */
    public static void writeTiff(String filepath, double[][] bild, int off, double fkt) {
        writeTiff(filepath, bild, off, fkt, 16);
    }

    /**
     * write integer or float tiff images from image as double
     * Out pixel = {@code {(int) (imgDouble[][] * fkt + off)}}, negative values set to 0
     *
     * @param imgDouble Image to be written
     * @param off       Tiff pixel value at Image pixel value = 0
     * @param fkt       Factor, Tiff pixel = raw pixel * factor + offset
     * @param numbits   below 32: 16 bit integer image, else 32 bit float image (unscaled)
     */
    public static void writeTiff(String filepath, double[][] imgDouble, int off, double fkt, int numbits) {
        int i, j;
        int imgpix[];

        if (numbits < 32) {
            int nx = imgDouble[0].length;
            int ny = imgDouble.length;
            imgpix = new int[ny * nx];
            for (i = 0; i < ny; i++) {
                for (j = 0; j < nx; j++) {
                    // Rounded after scaling: 12.3 with factor 100 and offset 1000 gives 2230,
                    // while -20 gives -1000, which is clamped to 0.
                    imgpix[j + i * nx] = (int) Math.round(imgDouble[i][j] * fkt + off); // 16 Bit
                    if (imgpix[j + i * nx] < 0) imgpix[j + i * nx] = 0;
                }
            }

            // The image is described to xImageGrabber as one slice of nx by ny, with two bytes per
            // pixel.
            xImageGrabber nb = new xImageGrabber();
            nb.setColorType(6);
            nb.setSize(nx, ny, 1);
            nb.setImgType("tiff");
            nb.setOutPixels(imgpix, 2); // Bytes per Pixel

            // A name with no dot after the last slash gets ".tif" added; any other ending is cut
            // at the last dot and replaced, so "out/xs1.raw" and "out/xs1.tiff" both become
            // "out/xs1.tif".
            if (filepath.lastIndexOf('.') <= filepath.lastIndexOf('/')) filepath = filepath + ".tif";
            // Any other extension is replaced by .tif, cutting at the last dot of the file name.
            if (!filepath.endsWith(".tif")) filepath = filepath.substring(0, filepath.lastIndexOf('.')) + ".tif";
            nb.writeOutImage(filepath);
        } else {
            // Float output of the raw values: offset and factor do not apply, but the path gets
            // the same ".tif" handling.
            int nx = imgDouble[0].length;
            int ny = imgDouble.length;
            float imgpixd[];
            imgpixd = new float[ny * nx];
            for (i = 0; i < ny; i++) {
                for (j = 0; j < nx; j++) {
                    imgpixd[j + i * nx] = (float) imgDouble[i][j]; // 32 Bit
                }
            }
            if (filepath.lastIndexOf('.') <= filepath.lastIndexOf('/')) filepath = filepath + ".tif";
            if (!filepath.endsWith(".tif")) filepath = filepath.substring(0, filepath.lastIndexOf('.')) + ".tif";
            xImageVolIO.writeIma32(filepath, imgpixd, nx, ny);
        }
    }

    // ------------------------------------------------------------------------
    // distance of rotation center

    /**
     * Searches the centre shift with the lowest entropy of the reconstructed image,
     * halving the step width until it is below 1e-5.
     *
     * @param log If to log the search steps
     * @return rotation centre
     */
    public double getCentreOfRotation(boolean log) {
        // Starts from centre 0 rather than the current field, with step 1, and reconstructs with
        // ntotreko(), so the field centres is not used and bild is overwritten on every trial.
        double centreContainer = 0.;
        centre = centreContainer;
        double dc = 1.;
        double eMinus, eCurrect, ePlus;
        // Entropy at the start position; each pass below costs two more reconstructions.
        eCurrect = getEntropy(xArr2D.c2Dto1D(ntotreko()));
        // Each pass probes current - dc and current + dc and moves or halves dc. The loop ends
        // after at least 17 halvings, since 2^-16 is still above 1e-5 and 2^-17 is not. With
        // strategies 0 and 6, which do not read centre, all three entropies are equal and the
        // search only halves.
        while (dc > 0.00001) {
            centre = centreContainer - dc;
            eMinus = getEntropy(xArr2D.c2Dto1D(ntotreko()));

            centre = centreContainer + dc;
            ePlus = getEntropy(xArr2D.c2Dto1D(ntotreko()));

            // Moves only on a strict improvement, trying the minus side first; when neither side
            // is strictly lower, the step is halved.
            if (eCurrect < eMinus && eCurrect < ePlus) dc /= 2;
            else if (eMinus < eCurrect) {
                centreContainer -= dc;
                eCurrect = eMinus;
            } else if (ePlus < eCurrect) {
                centreContainer += dc;
                eCurrect = ePlus;
            } else dc /= 2;
            if (log) {
                String line = xFormat.sprintf("%8f <--> %8f <--> %8f at %8f, dc = %8f\n",
                        new xParam().put(eMinus).put(eCurrect).put(ePlus).put(centreContainer).put(dc));
                ps.print(line);
            }
        }
        // The returned field centre holds the last probe, which after the final halving is the
        // best position plus 2^-16, about 1.5e-5.
        return centre;
    }


    /**
     * Rotation centre from the cross match of the second profile with the flipped first profile.
     *
     * @param proj1 profile 1
     * @param proj2 profile 2
     * @return half of the matched displacement
     */
    static public double getCentreOfRotMatch(double[] proj1, double[] proj2) {
        // Two profiles taken half a turn apart mirror each other about the axis, so after the
        // first is flipped the remaining displacement is twice the axis offset from the profile
        // centre; this is why the match result is halved.
        double[] proj1rev = new double[proj1.length];
        for (int i = 0; i < proj1.length; i++)
            proj1rev[i] = proj1[proj1.length - 1 - i]; // flip first projection

        xPolyfit1D xPoly = new xPolyfit1D(29, 19);
        return xMatch2D.crossMatch(proj2, proj1rev, proj1.length, xPoly) / 2.;
    }


    /**
     * Calculates the entropy (log2) of the gray value histogram,
     * using as many histogram bins as there are values.
     *
     * @param proj array to calculate entropy from
     * @return entropy
     */
    static public double getEntropy(double[] proj) {
        // Uses as many bins as values, e.g. 262144 bins for a 512 by 512 image.
        int steps = proj.length;

        int[] histo = new int[steps];
        double[] stepMin = new double[steps];
        double[] stepMax = new double[steps];

        // borders of the histogram bins
        double[] hilf = xMinMax.minmax(proj);
        for (int i = 0; i < steps; i++) {
            stepMin[i] = hilf[0] + (double) i / (double) steps * (hilf[1] - hilf[0]);
            stepMax[i] = hilf[0] + (double) (i + 1) / (double) steps * (hilf[1] - hilf[0]);
        }

        // fill histogram
        for (int i = 0; i < proj.length; i++) {
            // Rounding puts the minimum in bin 0 and the maximum in bin steps - 1; values 0, 0, 1,
            // 1 fall into bins 0, 0, 3, 3 and give an entropy of 1 bit. If all values are equal, 0
            // / 0 gives NaN, which rounds to bin 0, and the entropy is 0.
            int index = (int) Math.round((steps - 1) * (proj[i] - hilf[0]) / (hilf[1] - hilf[0]));
            histo[index]++;
        }

        // calculate Entropy
        double entropy = 0f;
        double prob;
        for (int i = 0; i < steps; i++) {
            prob = (double) histo[i] / (double) proj.length;
            // Empty bins are skipped, as p * log p tends to 0; dividing by log 2 gives the result
            // in bits.
            if (prob > 0) entropy -= prob * Math.log(prob) / Math.log(2.);
        }
        return entropy;
    }

}
