/*
 * Writes Encapsulated PostScript files line by line through an xFile, wrapping plain operators
 * (paths, colour, fonts, transforms) and adding higher-level shapes, axes and images. A document
 * is started with newPS, filled by drawing calls, and finished with closePS, which writes showpage
 * and closes the file; any drawing call needs a document opened first. The box, triangle,
 * drawsquare, lineli and xyzimage shapes call PostScript procedures copied in from .eps files
 * under a directory taken from XDATA, and per-document flags copy each file once, just before its
 * first use. Translation, scale and white values live on the instance and are read only by
 * printXYZimage.
 */
package xjava.postscript;

import java.awt.Color;

import xjava.environment.xEnv;
import xjava.file.xFile;

public class xPostScript {

    private static final String XDATA="XDATA";
    
    private static final String POSTSCRIPTSOURCE="/postscript/";

    /**
     * Root directory for the procedure files, set by postscriptInit; when it is empty, paths
     * become "/postscript/<name>.eps".
     */
    private static String baseDir = "";
    
    static {
        // Runs once at class load, so baseDir is set before any instance copies in a procedure
        // file.
        postscriptInit();
    }

    /**
     * Writes three EPS files: two colour images with different placement and scale, and one with a
     * bounding box, a stroked path, two lines, a circle and an arc.
     */
    public static void main(String[] args) {

        byte[] image1 = {-1,0,0,
                              0,-1,0,
                              0,0,-1,
                             -1,-1,0,
                             -1,0,-1,
                              0,-1,-1,
                             -1,-1,-1,
                              0,0,0};

        byte[] image2 = {74,77,64,  3, 3, 2, 18, 19, 16, 74, 77, 64, 3, 3, 2, 18, 19, 16,
                         74, 77, 64,  3, 3, 2, 18, 19, 16, 74, 77, 64, 3, 3, 2, 18, 19, 16,
                         18, 19, 16, 9, 6, 3, 7, 6, 3, 19, 19, 11, 10, 11, 6, 5, 6,
                         3, 4, 6, 3, 4, 6, 5, 5, 6, 6, 4, 4, 7, 7, 6, 5, 74, 77,
                         64, 3, 3, 2, 22, 12, 5, 13, 11, 5, 12, 11, 4, 16, 19, 7,
                         8, 11, 5, 7, 11, 5, 7, 11, 9, 5, 6, 9, 5, 6, 12, 8, 6,
                         6, 3, 3, 2, 74, 77, 64, 23, 12, 3, 15, 12, 4, 19, 19, 4,
                         15, 19, 4, 22, 30, 8, 6, 11, 6, 11, 19, 16, 5, 6, 12, 5, 5,
                         14, 9, 6, 7, 18, 19, 16, 18, 19, 16, 35, 20, 6, 28, 20,
                         3, 20, 19, 4, 16, 19, 4, 34, 43, 17, 11, 19, 11, 6, 11,
                         14, 7, 11, 19, 9, 11, 27, 17, 11, 13, 74, 77, 64, 3, 3,
                         2, 48, 30, 11, 16, 10, 3, 31, 29, 8, 14, 18, 6, 38, 43, 9, 10,
                         19, 8, 7, 11, 16, 8, 11, 17, 10, 11, 27, 21, 12, 9, 3, 3,
                         2, 74, 77, 64, 44, 29, 15, 24, 19, 8, 25, 19, 4, 13, 19, 4,
                         36, 43, 5, 19, 29, 14, 19, 28, 37, 14, 18, 25, 10, 11, 23,
                         31, 19, 17, 18, 19, 16, 18, 19, 16, 33, 20, 9, 34, 28, 13,
                         16, 12, 2, 21, 30, 6, 52, 58, 19, 22, 29, 10, 21, 29, 34,
                         13, 18, 33, 17, 18, 39, 29, 19, 17, 74, 77, 64, 3, 3, 2,
                         22, 19, 15, 31, 28, 15, 42, 29, 6, 82, 85, 69, 30, 32, 26,
                         16, 17, 14, 7, 7, 6, 24, 29, 38, 29, 29, 45, 41, 29,
                         26, 3, 3, 2, 74, 77, 64, 26, 19, 14, 34, 29, 11, 58, 42, 8,
                         64, 66, 54, 87, 90, 72, 86, 90, 72, 4, 4, 3, 24, 28, 45, 41,
                         42, 57, 53, 42, 36, 18, 19, 16, 18, 19, 16, 36, 29, 19, 36,
                         30, 8, 53, 43, 10, 51, 53, 44, 86, 90, 72, 86, 90, 72,
                         3, 3, 3, 21, 28, 46, 21, 19, 36, 32, 29, 24, 74, 77, 64,
                         3, 3, 2, 53, 42, 29, 58, 42, 21, 40, 30, 3, 40, 42, 35, 23, 24,
                         20, 11, 11, 9, 3, 3, 2, 31, 41, 53, 7, 6, 10, 62, 57, 47, 3,
                         3, 2, 74, 77, 64, 68, 58, 45, 54, 42, 26, 68, 58, 13, 76,
                         80, 14, 15, 19, 18, 16, 29, 11, 52, 57, 51, 32, 42, 46, 7, 6, 8, 78,
                         78, 67, 18, 19, 16, 18, 19, 16, 65, 60, 42, 50, 42, 28, 63,
                         59, 15, 62, 58, 7, 21, 29, 29, 17, 29, 17, 54, 58, 61, 49, 57,
                         58, 16, 12, 19, 41, 29, 32, 74, 77, 64, 3, 3, 2, 47, 42, 31,
                         51, 42, 15, 77, 77, 50, 45, 42, 4, 23, 29, 29, 26, 42, 19,
                         27, 29, 28, 50, 57, 48, 23, 19, 23, 32, 29, 34, 3, 3, 2, 74,
                         77, 64, 44, 42, 33, 71, 59, 23, 79, 78, 38, 31, 29, 5, 20,
                         28, 23, 31, 42, 27, 17, 18, 23, 37, 42, 38, 19, 19, 17, 44,
                         43, 45, 18, 19, 16, 18, 19, 16, 59, 58, 41, 67, 58, 30, 82,
                         79, 48, 33, 29, 5, 18, 29, 27, 44, 58, 39, 37, 41, 26, 40,
                         42, 17, 24, 28, 22, 9, 11, 9, 74, 77, 64, 3, 3, 2, 31, 30,
                         20, 56, 56, 36, 79, 78, 56, 42, 42, 8, 28, 41, 31, 48, 58,
                         33, 26, 28, 16, 39, 43, 12, 11, 11, 5, 17, 19, 16, 3, 3, 2,
                         74, 77, 64, 40, 42, 26, 65, 68, 41,3,3,15,3,11,2,17,8,0,
                         89,92,74,0,0,0,72,74,4,17,7,3,6,11,24,18,19,16,18,19,
                         16,3,3,2,74,77,64,18,19,16,3,3,2,74,76,63,18,19,16,3,3,2,
                         74,77,64,18,19,16,3,3,2,74,77,64};

        // One instance serves all three files; each newPS clears the flags, so every file gets its
        // own copy of the procedures it uses.
        xPostScript ps=new xPostScript();

        ps.newPS("gaga1.eps");
        ps.setTrans(100,100);
        ps.setScale(400,600);
        // 8 by 1 pixels at 8 bits gives 8*1*3*8/192 = 1 full hex line of 24 bytes and no
        // remainder, so a lone '>' follows.
        ps.printXYZimage(8,1,8,image1);
        ps.closePS();

        ps.newPS("gaga2.eps");
        ps.setTrans(60,20);
        ps.setScale(480,800);
        ps.printXYZimage(12,20,8,image2);
        ps.closePS();

        ps.newPS("gaga3.eps");
        ps.setBoundingBox(0,0,592,840);
        ps.newPathFrom(0.0,0.0);
        ps.lineto(200.0,500.0);
        ps.lineto(400.0,200.0);
        ps.stroke();
        ps.line1(0,0,500,600);
        ps.line1(0,700,500,700);
        ps.circle(300,300,100);
        ps.arc(200,500,100,0,90);
        ps.closePS();

    }

    /**
     * Placement, size and white values passed as bracketed arrays in the xyzimage header; nothing
     * else reads them.
     */
    private double[] trans=new double[2];
    private double[] scale=new double[2];
    private double[] white=new double[3];

    private String psfilnam;
    private xFile psfile;

    /**
     * Track, per document, whether the font was set and which procedure files have already been
     * copied into the output.
     */
    private boolean textAdded         =false;
    private boolean boxAdded          =false;
    private boolean triangleAdded     =false;
    private boolean drawsquareAdded   =false;
    private boolean lineliAdded       =false;
    private boolean xyzimageAdded     =false;

    /**
     * Defaults: offset 10,10, size 100 by 100 and white 1,1,1; no file is opened until newPS.
     */
    public xPostScript() {
        trans[0]=10.0;
        trans[1]=10.0;
        scale[0]=100.0;
        scale[1]=100.0;
        white[0]=1.0;
        white[1]=1.0;
        white[2]=1.0;
    }

    /**
     * Same defaults as the no-argument constructor, then opens psfn at once; the result of newPS
     * is not kept.
     */
    public xPostScript(String psfn) {
        trans[0]=10.0;
        trans[1]=10.0;
        scale[0]=100.0;
        scale[1]=100.0;
        white[0]=1.0;
        white[1]=1.0;
        white[2]=1.0;
        newPS(psfn);
    }

    public void setTrans(double trax,double tray) {
        trans[0]=trax;
        trans[1]=tray;
    }

    public void setScale(double scax,double scay) {
        scale[0]=scax;
        scale[1]=scay;
    }

    public void setWhite(double whitex,double whitey,double whitez) {
        white[0]=whitex;
        white[1]=whitey;
        white[2]=whitez;
    }

    public double getTransx() {
        return trans[0];
    }

    public double getTransy() {
        return trans[1];
    }

    public double getScalex() {
        return scale[0];
    }

    public double getScaley() {
        return scale[1];
    }

    public double getWhitex() {
        return white[0];
    }

    public double getWhitey() {
        return white[1];
    }

    public double getWhitez() {
        return white[2];
    }

    /**
     * Flags are cleared before the open, so even a failed open leaves them in a fresh state.
     * Returns false if opening or writing the EPSF header line fails.
     */
    public boolean newPS(String psfn) {
        psfilnam=psfn;
        textAdded=false;
        boxAdded=false;
        triangleAdded=false;
        drawsquareAdded=false;
        lineliAdded=false;
        xyzimageAdded=false;
        psfile=new xFile();
        if (!psfile.open("W",psfilnam)) return false;
        if (!psfile.write("%!PS-Adobe-3.0 EPSF-3.0")) return false;
        return true;
    }

    /**
     * Emits a %%BoundingBox comment at the current position; main calls it straight after newPS,
     * while the header is still the only line.
     */
    public boolean setBoundingBox(int llx,int lly,int urx,int ury) {
        return psfile.write("%%BoundingBox: "+llx+" "+lly+" "+urx+" "+ury);
    }

    public boolean setLineWidth(double lw) {
        return psfile.write(lw+" setlinewidth");
    }

    public boolean newPath() {
        return psfile.write("newpath");
    }

    public boolean newPathFrom(double atx, double aty) {
        return psfile.write(atx+" "+aty+" newpath moveto");
    }

    public boolean coord(double axlen, int xmarks, int tklen) {
        return coord(axlen, xmarks, tklen, 0, 0, false, false, 12);
    }

    /**
     * Draws tick marks with labels along the x axis from 0 to axlen, then the axis line; each tick
     * is drawn through lineli, so the first tick copies in xLineli.eps and sets the font. The
     * result is true only if every checked write succeeded.
     */
    public boolean coord(double axlen, int xmarks, int tklen, int sxmarks, int stklen, boolean mirrored, boolean noxaxisline, int fontsize) {
        boolean rc=true;

        if ((xmarks>0) || (sxmarks>0)) {

            if (xmarks>0) {

                // The loop includes both ends: xmarks=4 and axlen=400 put ticks at 0, 100, 200,
                // 300, 400, labelled "0.0", "0.25", "0.5", "0.75", "1.0".
                for (int i=0; i<=xmarks; i++) {
                    String matext=""+(double)i/xmarks;
                    double[] pos={i*axlen/xmarks,0.0};
                    double[] dxys={0.0,-tklen};
                    double[] dxye;
                    double textang;
                    if (mirrored) {
                        // The mirrored form flips the label by 180 degrees and moves the offset to
                        // the other side; at fontsize 12 the horizontal offset is +7.5 instead of
                        // -7.5.
                        dxye=new double[]{fontsize*7.5/12.0,tklen-12};
                        textang=180.;
                    } else {
                        dxye=new double[]{-fontsize*7.5/12.0,tklen-24};
                        textang=0.;
                    }
                    rc&=lineli(pos,dxys,dxye,textang,matext,fontsize);
                }
            }

            if (sxmarks>0) {

                for (int i=0; i<=sxmarks; i++) {
                    // skip minor marks that coincide with a major mark
                    boolean doit=true;
                    // Compares fractions rather than positions: with xmarks=4 and sxmarks=8, minor
                    // i=2 gives 0.25, which equals major j=1, so only odd minor marks are drawn.
                    for (int j=0; j<=xmarks; j++) {
                        double major=(double)j/xmarks;
                        double minor=(double)i/sxmarks;
                        if (Math.abs(major-minor)<0.00001) doit=false;
                    }
                    if (doit) {
                        String matext=""+(double)i/sxmarks;
                        double[] pos={i*axlen/sxmarks,0.0};
                        double[] dxys={0.0,-stklen};
                        double[] dxye;
                        double textang;
                        if (mirrored) {
                            dxye=new double[]{fontsize*7.5/12.0,stklen-12};
                            textang=180.;
                        } else {
                            dxye=new double[]{-fontsize*7.5/12.0,stklen-24};
                            textang=0.;
                        }
                        rc&=lineli(pos,dxys,dxye,textang,matext,fontsize);
                    }
                }
            }
        }
        // Written after the ticks with its own newpath and stroke, so it does not join the tick
        // paths.
        if (!noxaxisline) {
            newPath();
            moveto(0.0,0.0);
            rc&=lineto(axlen,0.0);
            stroke();
        }
        return rc;
    }

    /**
     * drawSquareRel leaves the origin moved to pos; translating back by the negated position
     * restores it, so each call here is placed in the caller's coordinates.
     */
    public boolean drawSquare(int[] pos, Color col, int size) {
	boolean rc=drawSquareRel(pos, col, size);
	rc&=psfile.write(pos[0]+" neg "+pos[1]+" neg translate");
	return rc;
    }    

    /**
     * Leaves the coordinate system translated by pos, so repeated calls are placed relative to
     * each other. Colour channels 0..255 become 0..1, e.g. red 255 gives 1.0.
     */
    public boolean drawSquareRel(int[] pos, Color col, int size) {
        boolean rc=true;
        if (!drawsquareAdded) {
            psfile.write("");
            psfile.addfilecontent(baseDir+"/postscript/"+"xDrawSquare.eps");
            rc=psfile.write("");
        }
        // Only the blank line written after the copied file decides success; once it is true, the
        // flag stops further copies of the file.
        if (!rc) return false;
        drawsquareAdded=true;

        rc&=psfile.write(pos[0]+" "+pos[1]+" translate");

        double red=(double)col.getRed()/255.;
        double green=(double)col.getGreen()/255.;
        double blue=(double)col.getBlue()/255.;
        rc&=psfile.write(red+" "+green+" "+blue+" "+size+" drawsquare");
        return rc;
    }

    /**
     * Writes x, y, width and height, followed by the box procedure that xBox.eps defines.
     */
    public boolean box(double[] pos, double[] wh) {
        boolean rc=true;
        if (!boxAdded) {
            psfile.write("");
            psfile.addfilecontent(baseDir+"/postscript/"+"xBox.eps");
            rc=psfile.write("");
        }
        if (!rc) return false;
        boxAdded=true;

        rc&=psfile.write(pos[0]+" "+pos[1]+" "+wh[0]+" "+wh[1]+" box");
        return rc;
    }

    /**
     * Writes x, y and size, followed by the triangle procedure that xTriangle.eps defines.
     */
    public boolean triangle(double[] pos, double size) {
        boolean rc=true;
        if (!triangleAdded) {
            psfile.write("");
            psfile.addfilecontent(baseDir+"/postscript/"+"xTriangle.eps");
            rc=psfile.write("");
        }
        if (!rc) return false;
        triangleAdded=true;

        rc&=psfile.write(pos[0]+" "+pos[1]+" "+size+" triangle");
        return rc;
    }

    public boolean lineli(double[] pos, double[] dxys, double[] dxye, double textang, String text) {
        return lineli(pos, dxys, dxye, textang, text, 12);
    }

    /**
     * Values are written in reverse of the argument order (text, angle, label offset, tick offset,
     * position) because the lineli procedure in xLineli.eps takes them from the operand stack.
     */
    public boolean lineli(double[] pos, double[] dxys, double[] dxye, double textang, String text, int fontsize) {
        boolean rc=true;
        if (!lineliAdded) {
            psfile.write("");
            psfile.addfilecontent(baseDir+"/postscript/"+"xLineli.eps");
            rc=psfile.write("");
        }
        if (!rc) return false;
        lineliAdded=true;

        // The font is chosen only once until grestore or newPS clears the flag, so later fontsize
        // values have no effect until then.
        if (!textAdded) {
            findfont("Times-Roman");
            scalefont(fontsize);
            setfont();
            textAdded=true;
        }

        rc&=psfile.write("("+text+") "+textang+" "+dxye[0]+" "+dxye[1]+" "+dxys[0]+" "+dxys[1]+" "+pos[0]+" "+pos[1]+" lineli");
        return rc;
    }

    public boolean moveto(double x,double y){
        return psfile.write(x+" "+y+" moveto");
    }

    public boolean lineto(double x,double y){
        return psfile.write(x+" "+y+" lineto");
    }

    public boolean translate(double x,double y){
        return psfile.write(x+" "+y+" translate");
    }

    public boolean rotate(double angle){
        return psfile.write(angle+" rotate");
    }

    public boolean gsave(){
        return psfile.write("gsave");
    }

    /**
     * A font set inside a gsave block is undone by grestore, so clearing the flag makes the next
     * lineli set the font again.
     */
    public boolean grestore(){
        textAdded         =false;
        return psfile.write("grestore");
    }

    public boolean closepath(){
        return psfile.write("closepath");
    }

    public boolean clip(){
        return psfile.write("clip");
    }

    public boolean findfont(String string){
        return psfile.write("/"+string+" findfont");
    }

    public boolean scale(double sx,double sy){
        return psfile.write(sx+" "+sy+" scale");
    }

    public boolean scalefont(int fontsize){
        return psfile.write(fontsize+" scalefont");
    }

    public boolean setfont(){
        return psfile.write("setfont");
    }

    public boolean show(String str){
        return psfile.write("("+str+") show");
    }

    public boolean setgray(int gray){
        return psfile.write(gray+" setgray");
    }

    public boolean setgray(double gray){
        return psfile.write(gray+" setgray");
    }

    /**
     * Channels 0..255 are scaled to 0..1, e.g. green 128 becomes 0.50196...
     */
    public boolean setrgbcolor(Color col){
        double red=(double)col.getRed()/255.;
        double green=(double)col.getGreen()/255.;
        double blue=(double)col.getBlue()/255.;
        return psfile.write(red+" "+green+" "+blue+" "+" setrgbcolor");
    }

    public boolean setrgbcolor(double red, double green, double blue){
        return psfile.write(red+" "+green+" "+blue+" "+" setrgbcolor");
    }

    public boolean stroke(){
        return psfile.write("stroke");
    }

    public boolean command(String cmd){
        return psfile.write(cmd);
    }

    /**
     * Starts with newpath, so an unfinished current path is discarded; the segment is stroked at
     * once.
     */
    public boolean line1(double[] coord1,double[] coord2){
        boolean rc=false;
        rc|=psfile.write("newpath");
        rc|=psfile.write(coord1[0]+" "+coord1[1]+" moveto");
        rc|=psfile.write(coord2[0]+" "+coord2[1]+" lineto");
        rc|=psfile.write("stroke");
        return rc;
    }

    public boolean line1(double x1,double y1,double x2,double y2){
        boolean rc=false;
        rc|=psfile.write("newpath");
        rc|=psfile.write(x1+" "+y1+" moveto");
        rc|=psfile.write(x2+" "+y2+" lineto");
        rc|=psfile.write("stroke");
        return rc;
    }

    /**
     * No newpath is written, so if a current point exists, PostScript joins it to the start of the
     * arc with a straight line before stroking.
     */
    public boolean arc(double x1,double y1, double r, double a1, double a2){
        boolean rc=true;
        rc&=psfile.write(x1+" "+y1+" "+r+" "+a1+" "+a2+" arc stroke");
        return rc;
    }

    public boolean circle(double x1,double y1, double r){
        boolean rc=true;
        rc&=psfile.write(x1+" "+y1+" "+r+" 0 360 arc stroke");
        return rc;
    }

    /**
     * Writes the xyzimage call with the size, bit depth, placement, scale and white arrays, then
     * the image bytes as two-digit hex, 24 per line. Returns false on the first failed write.
     */
    public boolean printXYZimage (int x,int y,int bits,byte[] image) {

        boolean rc=true;
        if (!xyzimageAdded) {
            psfile.write("");
            psfile.addfilecontent(baseDir+"/postscript/"+"xFarben.eps");
            rc=psfile.write("");
        }
        if (!rc) return false;
        xyzimageAdded=true;

        if (!psfile.write(x+" "+y+" "+bits+" ["+
                                     trans[0]+" "+trans[1]+"] "+
                                     " ["+scale[0]+" "+scale[1]+"] "+
                                     " ["+white[0]+" "+white[1]+" "+white[2]+"] xyzimage"))
            return false;
        // full lines of 24 hex bytes
        int i=0;
        // 192 is 24 bytes times 8 bits: 12 by 20 pixels at 8 bits gives 12*20*3*8/192 = 30 full
        // lines.
        for (i=0; i<x*y*3*bits/192; i++) {
            String tostring="";
            for (int j=0; j<24; j++) {
                // Bytes are signed, so -1 widens to "ffffffff" and keeps its last two digits "ff";
                // a short result such as "3" is padded to "003" and cut to "03".
                String tt=Integer.toHexString(image[j+24*i]);
                if (tt.length()>2) tt=tt.substring(tt.length()-2, tt.length());
                else {
                    tt="00"+tt;
                    tt=tt.substring(tt.length()-2, tt.length());
                }
                tostring+=tt+" ";
            }
            tostring=tostring.substring(0, tostring.length()-1);
            if (!psfile.write(tostring)) return false;
        }
        // remaining bytes, terminated by '>'
        String tostring="";
        // Starts where the full lines stopped and ends at x*y*3*bits/8 bytes; an empty remainder
        // still writes the closing '>'.
        for (int j=24*i; j<x*y*3*bits/8; j++) {
            String tt=Integer.toHexString(image[j]);
            if (tt.length()>2) tt=tt.substring(tt.length()-2, tt.length());
            else {
                tt="00"+tt;
                tt=tt.substring(tt.length()-2, tt.length());
            }
            tostring+=tt+" ";
        }
        if (tostring.length()>0) tostring=tostring.substring(0, tostring.length()-1)+">";
        else tostring=">";
        if (!psfile.write(tostring)) return false;
        return true;
    }

    /**
     * Writes an RGB colorimage header whose matrix [sx 0 0 -sy 0 sy] puts the first data row at
     * the top, then one six-digit hex value per pixel, read by readhexstring in runs of 3*sx
     * bytes.
     */
    public void colorimage(int sx, int sy, int bits, int[] image) {
        psfile.write(sx+" "+sy+" "+bits+" ["+sx+" 0 0 "+(-sy)+" 0 "+sy+"]");
        psfile.write("{currentfile 3 "+sx+" mul string readhexstring pop} bind");
        psfile.write("false 3 colorimage");

        String s="";
        for (int i=0; i<sx*sy; i++) {
            // new Color(int) ignores alpha and getRGB sets it to ff, so the last six digits are
            // plain RRGGBB: 0x0000ff gives "ff0000ff", padded and cut to "0000ff".
            String st="0000"+Integer.toHexString(new Color(image[i]).getRGB());
            st=st.substring(st.length()-6, st.length());
            s+=st+" ";
            // Each pixel adds 7 characters, so a line is flushed after 11 pixels (77 characters).
            if (s.length()>=72) {
                psfile.write(s);
                s="";
            }
        }
        if (s.length()>0) psfile.write(s);
    }

    /**
     * Same output as the int-array form, taking each pixel's colour from getRGB; the last six hex
     * digits drop the alpha.
     */
    public void colorimage(int sx, int sy, int bits, Color[] image) {
        psfile.write(sx+" "+sy+" "+bits+" ["+sx+" 0 0 "+(-sy)+" 0 "+sy+"]");
        psfile.write("{currentfile 3 "+sx+" mul string readhexstring pop} bind");
        psfile.write("false 3 colorimage");

        String s="";
        for (int i=0; i<sx*sy; i++) {
            String st="0000"+Integer.toHexString(image[i].getRGB());
            st=st.substring(st.length()-6, st.length());
            s+=st+" ";
            if (s.length()>=72) {
                psfile.write(s);
                s="";
            }
        }
        if (s.length()>0) psfile.write(s);
    }

    /**
     * Must be the last call for a document: it ends the page and closes the file; a new document
     * needs newPS.
     */
    public void closePS() {
        psfile.write("showpage");
        psfile.close();
    }

    /**
     * Asks xEnv for XDATA and falls back to an empty string, so baseDir is never null when
     * procedure paths are built.
     */
    public static void postscriptInit() {

        baseDir=xEnv.getEnv("XDATA");
        if (baseDir==null) baseDir="";

    }

}
