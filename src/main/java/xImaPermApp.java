import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import xjava.imagegrabber.xImageConverter;

/** Module class to compare compressed/uncompressed image pairs.
 * In this class, the image pairs are converted and displayed side by side
 * (2 or 3 displays). The user then chooses one of the images with the mouse,
 * and the results are written to a result file.
 * <p>
 * The parameter file uses keys like Cmp1_03=tif, 0.70 ...
 */
public class xImaPermApp
extends xViewerApp
{   
    private static final boolean USEMOUSE = true;
    private static final int EXTRATIME = 1000; // extra time in milliseconds until a mouse click is accepted

    private boolean vertauscht; // true if image 2 was shown at the first position in the two-display mode
    private boolean threeDisplays = true; // determines the number of simultaneous displays during a test
    private boolean viewFullDisp = false; // determines whether full- or half-sized images are displayed
    private String parafil = "xImageParam.txt"; // the default parameter filename
    private String imaFilnam1; // path of the first image
    private String imaFilnam2; // path of the second image
    private String filnam1; // path of the temporary file with the first image
    private String filnam2; // path of the temporary file with the second image
    private double cmpRate1; // compression rate of image 1
    private double cmpRate2; // compression rate of image 2
    private Vector ctyp1; // vector of compression types for image 1
    private Vector ctyp2; // vector of compression types for image 2
    private Vector cval1; // vector of quality values for image 1
    private Vector cval2; // vector of quality values for image 2
    private Vector indi; // vector of index-pairs of image 1&2 (for a permutation)
    private Vector ranindi; // vector of randomized index-pairs of image 1&2 (for a permutation)
    private Properties inparams; // the properties from the input parameter file
    private String outFilnam; // output filename
    private String resultDir = ""; // the directory where to write the result file; by default the current directory
    private Properties result = new Properties(); // the properties to be written in the output parameter file
    private int toTestInd = 0; // running test index
    private int testInd  = 0; // index within 1 completed series of permutations
    private int loopInd  = 0; // number of completed permutation series
    private int loopNum  = 1; // maximum number of permutation series to be completed
    private xViewerApp viewer = this;
    private int exclus = 0; // index of excluded image if 3 displayed at the same time
    private long lastupdate; // the time of the last update
    private int mouseX; // x-coord of mouse position



    public void init()
    {   String filnam = "", 
                resultDir = "";
        String parafile = this.getParameter("parafile");
        resultDir = this.getParameter("resultdir");

        if (parafile != null && parafile.length() > 0 && resultDir != null && resultDir.length() > 0)
            this.initialize(parafile, resultDir);
        else if (parafile != null && parafile.length() > 0)
            this.initialize(parafile, "");
        else
            this.initialize("", "");

        this.runTests();
    }


    public xImaPermApp()
    {   this.initialize("", "");
    }


    public xImaPermApp(String parafile)
    {   this.initialize(parafile, "");
    }

    public xImaPermApp(String parafile, String resultdir)
    {   this.initialize(parafile, resultdir);
    }



    public void initialize (String parafil, String resultDir)
    {   
        if (parafil.length() > 0)
            this.parafil = parafil;

        if (resultDir.length() > 0 && !resultDir.endsWith("/") && !resultDir.endsWith("\\"))
            this.resultDir = resultDir + "/";
        else if (resultDir.length() > 0)
            this.resultDir = resultDir;

        this.addMouseListener(new xMouseListener(this));
    }



    public void runTests()
    {   String firstname = "",
                familyname = "";

        this.readParameters(this.parafil); // read the input parameters from the parameter file

        BufferedReader kbRd = new BufferedReader(new InputStreamReader(System.in));
        firstname = this.getParameter("firstname");
        System.out.println("first name: " + firstname);
        familyname = this.getParameter("familyname");
        System.out.println("family name: " + familyname);


        Date currDate = new Date(System.currentTimeMillis());
        result.setProperty("Date", currDate.toString());
        result.setProperty("Image1", imaFilnam1);
        result.setProperty("Image2", imaFilnam2);

        outFilnam = familyname.substring(0, Math.min(3, familyname.length())) + firstname.substring(0, Math.min(3, firstname.length())) + DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).format(currDate);
        while (outFilnam.indexOf('.') >= 0) // remove the dots of the date string
            outFilnam = outFilnam.substring(0, outFilnam.indexOf('.')) + outFilnam.substring(outFilnam.indexOf('.')+1);

        // add, whether 2 or 3 displays are used
        if (this.threeDisplays)
            outFilnam += "a";
        else
            outFilnam += "b";

        // find an output filename which is not used yet
        int ii = 0;
        while (new File(resultDir + outFilnam + (ii++) + ".txt").exists())
        {
        }
        ii--;
        outFilnam += ii + ".txt";

        this.calcPermutations();
        this.make1Test(0);
    }



    /**
     * Performs loopNum series of tests over all image pairs
     * in permuted order.
     */
    public void makeTests()
    {   for (int ll=0; ll<loopNum; ll++)
        {   this.calcPermutations();

            for (testInd=0; testInd<this.ranindi.size(); testInd++)
            {	make1Test(testInd);

                // write the parameters
                this.writeParameters(this.result, resultDir + outFilnam);
            }
            loopInd++;
        }	
    }



    public void make1Test(int testNum)
    {   
        long seed = (new Date()).getTime();
        Random rand = new Random(seed);

        BufferedReader kbRd = new BufferedReader(new InputStreamReader(System.in), 1);


        if (testNum < 0 || testNum >= this.ranindi.size())
            throw new IllegalArgumentException("test number " + testNum + " is out of range");

        // create the compressed/uncompressed image temporary files
        filnam1 = convImag(imaFilnam1, testNum, true);
        filnam2 = convImag(imaFilnam2, testNum, false);

        cmpRate1 = (new File(imaFilnam1)).length();
        File tmpFil = new File(filnam1);
        cmpRate1 /= tmpFil.length();

        cmpRate2 = (new File(imaFilnam2)).length();
        tmpFil = new File(filnam2);
        cmpRate2 /= tmpFil.length();


        // define which image is displayed in which position
        String[] imaNams = null;

        if (this.threeDisplays)
        {   imaNams = new String[3]; // 2 images equal, 1 different
            exclus = rand.nextInt(3);

            if (rand.nextBoolean())
            {   imaNams[exclus] = filnam1;

                for (int kk=0; kk<3; kk++)
                    if (kk != exclus)
                        imaNams[kk] = filnam2;
            }
            else
            {	imaNams[exclus] = filnam2;

                for (int kk=0; kk<3; kk++)
                    if (kk != exclus)
                        imaNams[kk] = filnam1;
            }

            viewer.setNumX(3);
        }
        else
        {	imaNams = new String[2];

            if (rand.nextBoolean())
            {   vertauscht = false;
                imaNams[0] = filnam1;
                imaNams[1] = filnam2;
            }
            else
            {	vertauscht = true;
                imaNams[0] = filnam2;
                imaNams[1] = filnam1;
            }
        }

        // full-size display
        if (this.viewFullDisp)
            this.viewer.setFullDisp(true);

        this.viewer.loadAndDisplay(imaNams);

        // the user's answer arrives through the mouse listener
        String answ = "";
        System.out.println("\u0007Select image with the mouse...");
    }



    public void storeStartNew()
    {   String answ = "";

        if (this.threeDisplays)
        {
            if (this.mouseX < viewer.getWidth()/3)
                answ="1";
            else if (this.mouseX < 2*viewer.getWidth()/3)
                answ="2";
            else
                answ="3";

            // value: type1/type2/quality1/quality2/rate1/rate2/excluded position/chosen position
            result.setProperty("Test_" + this.testInd + "_" + this.loopInd + "_" + this.toTestInd, ctyp1.get(((int[]) this.ranindi.get(testInd))[0]) + "/" + ctyp2.get(((int[]) this.ranindi.get(testInd))[1]) + "/"
                    + cval1.get(((int[]) this.ranindi.get(testInd))[0]) + "/" + cval2.get(((int[]) this.ranindi.get(testInd))[1]) + "/"
                    + this.cmpRate1 + "/" + this.cmpRate2 + "/" + (this.exclus+1) + "/" + answ );
        }
        else
        {	
            if (this.mouseX < viewer.getWidth()/2)
                answ="1";
            else
                answ="2";

            if (this.vertauscht)
                answ = (answ.equals("1")) ? "2" : "1";

            result.setProperty("Test_" + this.testInd + "_" + this.loopInd + "_" + this.toTestInd, ctyp1.get(((int[]) this.ranindi.get(testInd))[0]) + "/" + (ctyp2.get(((int[]) this.ranindi.get(testInd))[1])) + "/"
                    + cval1.get(((int[]) this.ranindi.get(testInd))[0]) + "/" + (cval2.get(((int[]) this.ranindi.get(testInd))[1])) + "/" 
                    + this.cmpRate1 + "/" + this.cmpRate2 + "/" + answ);

        }

        testInd++;
        if (testInd >= this.ranindi.size()) // one loop through the permutations has passed?
        {   testInd = 0;
            loopInd++;
        }
        toTestInd++;

        // write the parameters
        this.writeParameters(this.result, resultDir + outFilnam);

        // do the next test
        if (toTestInd < loopNum*this.ranindi.size()) // while there's a next test ... 
        {   if (toTestInd % this.ranindi.size() == 0) // a series is complete, then calculate the next permutation
                this.calcPermutations();

            this.make1Test(testInd);
        }
        else
            System.exit(0);
    }



    /** Converts (compresses) an image file in various formats by calling the converter.
     * @param fileIn the input image filename
     * @param toTestIndi integer with the index of the next test (consisting of 2 sub-images) 
     * @param first if true, the first image of the test pair will be converted, if false the second image
     * @return the name of the converted image file
     */
    public String convImag(String fileIn, int toTestIndi, boolean first)
    {   String fileOu = fileIn.substring(0, fileIn.lastIndexOf(".")),
                   // base name of the output file
                   ctyp = (first) ? fileOu + "1" : fileOu + "2";

        String cty = ""; // stores the type of compression

        fileOu = (first) ? this.ctyp1.get(((int[]) this.ranindi.get(toTestIndi))[0]).toString() : this.ctyp2.get(((int[]) this.ranindi.get(toTestIndi))[1]).toString();

        // establish the name of the outputfile
        if (fileOu.equals("jpg"))
        {   ctyp += ".jpg";
            cty = "jpg";
        }
        else if (fileOu.equals("jp2"))
        {   ctyp += ".jp2";
            cty = "jp2";
        }
        else if (fileOu.equals("tif"))
        {	ctyp += ".tif";
            cty = "tif";
        }
        else
            ctyp = "";

        ctyp = ctyp.replace('\\', '/');
        ctyp = ctyp.substring(ctyp.lastIndexOf("/")+1);


        Object ratObj = (first) ? this.cval1.get(((int[]) this.ranindi.get(toTestIndi))[0]) :
            this.cval2.get(((int[]) this.ranindi.get(toTestIndi))[1]);  
        String rate = ratObj.toString();
        double ratio = Double.parseDouble(rate);


        fileOu = "Viewer" + ctyp; // the temporary file goes to the working directory

        // use the converter tool
        xImageConverter conv = null;
        try 
        {   int cnt = 0;
            if (cty.equals("jp2") || cty.equals("jpg"))
                cnt = 6;
            else
                cnt = 4;

            String[] arga = new String[cnt];
            arga[0] = "-i";
            arga[1] = fileIn;
            arga[2] = "-o";
            arga[3] = fileOu;

            if (cty.equals("jp2"))
            {   arga[4] = "-rate";
                arga[5] = "" + ratio;
            }
            else if (cty.equals("jpg"))
            {   arga[4] = "-quali";
                arga[5] = "" + ratio;
            }

            System.out.println("convert:");
            for (int kk=0; kk<arga.length;kk++)
                System.out.println(arga[kk]);

            String hostname = this.getCodeBase().getHost();
            System.out.println("host: " + hostname);

            conv = new xImageConverter(arga);
            System.out.println("done");
        }
        catch (IOException exc)
        {	System.out.println("Image conversion from " + fileIn + " to " + fileOu + " failed");
        }

        return fileOu;
    }




    public void calcPermutations()
    {   int inda = 0;

        boolean[] gemacht = new boolean[this.indi.size()]; // whether an index is already stored; 'false' initially

        long seed = (new Date()).getTime();
        Random rand = new Random(seed); 
        this.ranindi = new Vector(this.indi.size());
        boolean gemach = false;

        for (int kk=0; kk<this.indi.size(); kk++)
        {   while (!gemach)
            {   inda = (int) Math.round((this.indi.size()-1) * rand.nextDouble());
                if (!gemacht[inda])
                {   gemach=true;
                    gemacht[inda]=true;
                }
            }

            this.ranindi.add(this.indi.get(inda));

            gemach = false;
        }

    }




    /** Reads the parameters (filenames of the image pair, the compression
     * types and quality values, display options, etc.) from the parameter file.
     * <p>
     * Keys Cmp1_&lt;n&gt; and Cmp2_&lt;n&gt; with values "type, value" fill
     * ctyp1, cval1 and ctyp2, cval2.
     * <p>The 2 images are stored in imaFilnam1 and imaFilnam2.
     */
    public void readParameters(String filnam)
    {   String tmpStr = "";

        cval1 = new Vector();
        ctyp1 = new Vector();
        Vector cmp1Indis = new Vector(); // stores the compression index numbers for cmp1
        cval2 = new Vector();
        ctyp2 = new Vector();
        Vector cmp2Indis = new Vector(); // stores the compression index numbers for cmp2

        if (filnam != null && filnam.trim().length () > 0)
        {           this.inparams = this.readParameterFile(filnam);
        }

        if (this.inparams != null)
        {   // extract the properties
            this.imaFilnam1 = (String) inparams.get("Image1");
            if ((String) inparams.get("Image2") != null)
                this.imaFilnam2 = (String) inparams.get("Image2");
            else
                this.imaFilnam2 = this.imaFilnam1;


            // evaluate the known keys
            Enumeration propNams = this.inparams.keys();
            while (propNams.hasMoreElements())
            {   String actKey = (String) propNams.nextElement();
                if (actKey.startsWith("ThreeDisp"))
                {   tmpStr = (String) inparams.get(actKey);
                    tmpStr = tmpStr.toLowerCase();
                    if (tmpStr.equals("true"))
                        this.threeDisplays = true;
                    else
                        this.threeDisplays = false;
                }
                if (actKey.startsWith("FullDisp"))
                {   tmpStr = (String) inparams.get(actKey);
                    tmpStr = tmpStr.toLowerCase();
                    if (tmpStr.equals("true"))
                        this.viewFullDisp = true;
                    else
                        this.viewFullDisp = false;
                }       
                if (actKey.startsWith("LoopNum"))
                {   tmpStr = (String) inparams.get(actKey);
                    this.loopNum = Integer.parseInt(tmpStr);
                }
                // retrieve the storing directory (from the properties), if specified (default is the local working directory)
                if (actKey.startsWith("ResultDir"))
                {   this.resultDir = (String) inparams.get(actKey);
                    if (this.resultDir.length() > 0 && !this.resultDir.endsWith("/") && !this.resultDir.endsWith("\\"))
                        this.resultDir = this.resultDir + "/";
                }


                if (actKey.startsWith("Cmp1_"))
                {   cmp1Indis.add(Integer.valueOf(actKey.substring((new String("Cmp1_").length())))); // the compression number of this key

                    actKey = this.inparams.get(actKey).toString();
                    // discompose the content for the compression information
                    String typ = "", val1 = "";
                    int indi = actKey.indexOf(',');
                    if (indi > 0) // specific infos are given (typ & rate)
                    {   typ = actKey.substring(0, indi).trim().toLowerCase(); // extract the compression type
                        val1 = actKey.substring(indi+1).trim().toLowerCase(); // extract the quality value
                    }
                    else
                    {   typ = "tif";
                        val1 = "1.0";
                    }
                    if (typ.equalsIgnoreCase("jpeg2000"))
                        typ = "jp2";
                    else if (typ.equalsIgnoreCase("jpeg"))
                        typ = "jpg";
                    else if (typ.equalsIgnoreCase("tiff"))
                        typ = "tif";

                    cval1.add(val1);
                    ctyp1.add(typ);               
                }
                if (actKey.startsWith("Cmp2_"))
                {   cmp2Indis.add(Integer.valueOf(actKey.substring( (new String("Cmp2_").length() ) )));

                    actKey = this.inparams.get(actKey).toString();
                    String typ = "", val1 = "";
                    int indi = actKey.indexOf(',');
                    if (indi > 0) // specific infos are given (typ & rate)
                    {   typ = actKey.substring(0, indi).trim().toLowerCase(); // extract the compression type
                        val1 = actKey.substring(indi+1).trim().toLowerCase(); // extract the quality value
                    }
                    else
                    {   typ = "tif";
                        val1 = "1.0";
                    }
                    if (typ.equalsIgnoreCase("jpeg2000"))
                        typ = "jp2";
                    else if (typ.equalsIgnoreCase("jpeg"))
                        typ = "jpg";
                    else if (typ.equalsIgnoreCase("tiff"))
                        typ = "tif";

                    cval2.add(val1);
                    ctyp2.add(typ);
                }
            }
        }

        this.initPermutations(cmp1Indis, cmp2Indis);
    }



    private void initPermutations(Vector cmp1Indis, Vector cmp2Indis)
    {	
        // add all combinations to the ArrayList
        this.indi = new Vector( cmp1Indis.size() * cmp2Indis.size() );
        for (int kk=0; kk<(cmp1Indis.size() * cmp2Indis.size()); kk++) // initialize with null entries
            this.indi.add(null);	

        int inda = 0;
        for (int kk=0; kk<cmp2Indis.size(); kk++)
            for (int jj=0; jj<cmp1Indis.size(); jj++)
            {   inda = jj + kk * cmp1Indis.size();

                // attention: beim Abspeichern der Indices wird nicht nach der ordnungszahl translatiert
                int tmp[] = new int[2];
                tmp[0] = jj;
                tmp[1] = kk;
                this.indi.set(inda, tmp);
            }

        this.ranindi = this.indi;
    }



    /** Opens a parameter- or option-file and extracts the properties.
     */
    private Properties readParameterFile(String filnam) 
    {   Properties prop = new Properties();

        InputStream is;
        try
        {   FileInputStream os = new FileInputStream(filnam);
            is = new BufferedInputStream(os);
            prop.load(is);
        }
        catch (FileNotFoundException fexc)
        {   System.err.println("Could not load the argument file " + filnam);
            return null;
        }
        catch (IOException xexc)
        {   System.err.println("An error ocurred while reading from " + filnam);
            return prop;
        }

        try
        {   is.close();
        }
        catch (IOException xexc)
        {   System.out.println("[WARNING] Could not close the argument file" + filnam + " after reading");            
        }

        return prop;
    }



    /** Stores the parameters in the Properties-object in the file "filnam".
     */
    private void writeParameters(Properties props, String filnam)
    {   OutputStream os;

        try 
        {   FileOutputStream os1 = new FileOutputStream(filnam);
            os = new BufferedOutputStream(os1);
            props.store(os, "xImaPermApp evaluation");
        }
        catch (IOException xexc)
        {   System.err.println("An error ocurred while writing to " + filnam);
            return;
        }

        try
        {   os.close();
        }
        catch (IOException xexc)
        {   System.out.println("[WARNING] Could not close the argument file" + filnam + " after writing");            
        }
    }



    protected void finalize()
    {   
        if (this.filnam1.length() > 0)		// remove the temporary file again
            (new File(this.filnam1)).delete();

        if (this.filnam2.length() > 0)		// remove the temporary file again
            (new File(this.filnam2)).delete();
    }



    // a Mouse adapter defined here
    private static class xMouseListener extends MouseAdapter
    {   
        private final xImaPermApp app;

        private xMouseListener(xImaPermApp app)
        {
            this.app = app;
        }

        public void mouseClicked(MouseEvent e)
        {   if (e.getWhen() > app.lastupdate+EXTRATIME)	
            {
                System.out.println("please wait...");

                Cursor.getDefaultCursor();
                app.viewer.setCursor ( new Cursor ( Cursor.WAIT_CURSOR ) );
                app.viewer.repaint();

                app.mouseX = e.getX();	
                app.storeStartNew();   
                app.lastupdate = System.currentTimeMillis();
            }
        }
    }

}
