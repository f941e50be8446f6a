package xjava.xDiverse.Knochen;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import xjava.display.xGeomView;
import xjava.file.xFile;
import xjava.file.xProps;
import xjava.geometry.xShape;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;

// Knochen -- A program for the visualization of data generated from the DK38
// and recorded with the program WinWedge.

public class xKnochen
{
    // simple units
    public static final String [ ] UNITNAMS = { "???", "mV/V", "kN", "digits" };
    public int                     doConvert = 0;

    // units[][]:   records for each (string) data element a simple unit (e.g. an int from UNITNAMS.
    //              The resulting numbers are then used as indices for UNITNAMS
    // initSized:   initialize size of displayed plot?
    // normStart:   calibrate to starting offsets?
    // offsets:     offsets in mV/V to each channel
    // converted:   are the data already converted to units (e.g. kN)?
    // offC:        offset for each channel
    // facC:        factor for each channel
    // xlowhigh:    lower and upper limit for x data in plot ([0] and [1] are entered as
    //              percentages of the full range)
    //              note: both entries must be supplied (or null if neither is desired)
    // ylowhigh:    lower and upper limit for y data in plot (both entries must be
    //              supplied or null if neither is desired)
    // thick:       thickness of plotted curves
    // legend:      legend for WinWedge data entries
    // doXnull:     set x axis to zero position?
    // sampNum:     number of samples used for the display of the graph
    // skipNum:     only every "skipNum"-th entry of the log file is read
    public          boolean     converted  =  false;
    public          boolean     initSized  =  false;
    public          boolean     normStart    = false; // calibrate to starting offsets?
    public          double [ ]  offsets      = new double[] { 0 };
    public          int [ ]     channel      = null;
    public          int         xoffA        = 0;
    public          int         xoffE        = 0;
    public          double [ ]  offC         = null;
    public          double [ ]  facC         = null;
    public          double [ ]  xlowhigh     = null;
    public          double [ ]  ylowhigh     = null;
    public          int         thick        = 1;
    public          String [ ]  legend       = null;
    public          boolean     doXnull      = false;
    public          int         sampNum      = 0;
    public          int         skipNum      = 0;
    public          String      filnamLog; // String name of the WinWedge log listing
    public          String      filnamProps  = "xProps.txt"; // properties file name
    public          Date        startDate; // starting date of measurement

    public          Date []     dates; // parsed times with start date added
    public          double [][] values; // values[i][j] -> j-th entry for i-th time
    public          double [][] nvalues; // normalized values (depending on doConvert)
    public          int    [][] units; // units[i][j] -> j-th unit for i-th time

    private         xGeomView   frame        = null; // display frame
    // Export 
    public           String     plotfilnam   = null; // for output in png or eps file type
    public           int        sizx         = 700; // x size of frame
    public           int        sizy         = 700; // y size of frame

    public static void main(String [ ] argv)
    {    
        int             doConvert    = 0;
        boolean         normStart    = false; // calibrate to starting offsets?
        double []       offsets      = new double[] { 0 };
        int []          channel      = null; // all channels
        int             xoffA        = 0;
        int             xoffE        = 0;
        double []       offC         = null;
        double []       facC         = null;
        double []       xlowhigh     = null;
        double []       ylowhigh     = null;
        int             thick        = 1;
        String []       legend       = null;
        boolean         doXnull      = false;
        int             sampNum      = 0;
        int             skipNum      = 0;
        boolean         display      = false;
        boolean         verbose      = false; // verbose?
        int             print        = 0; // no print?
        int             interval     = 0; // no interval?
        String          filnamLog    = null; // log filename
        String          filnamProps  = "xProps.txt"; // Properties file name
        String          startDateStr = new SimpleDateFormat("yyyy.MM.dd").format(new Date()); // date string of today's date.
        String          filnam       = null;
        // Export 
        String          plotfilnam   = null; // for plot output in GEOM
        int[]           sizes        = {700,700}; // x size and y size of frame
        if(argv.length == 0) {argv = new String[] { "-u" }; } // Default argument: usage information
        // Define properties and process input
        Object[] obj = xArgs.getArgs(argv,"xjava.xDiverse.Knochen.xKnochen", 
           "This program provides a program for the visualization of data generated from the DK38 and "+
           "recorded with the program WinWedge.",
                new  xArgs()
                .put("-i  <path>",    's', "Path to WinWedge log file.  (Default: '"+filnamLog+"')")
                .put("-o  <path>",    's', "Output path for formated text list.  (Default: '"+filnam+"')")
                .put("-f  <path>",    's', "Property text file with calibration numbers.  (Default: '"+filnamProps+"')")
                .put("-s  <date>",    's', "Start date of measurement ('year.month.day').  (Default: '"+startDateStr+"')")
                .put("-k",            'i', "Convert from mV/V to kN (1) or to digits (2)  (Default: '"+doConvert+"')", 0)
                .put("-r  <interval>",'i', "Time interval in seconds.  (Default: '"+interval+"')")
                .put("-c",            'b', "Calibrate to starting offsets?  (Default: '"+normStart+"')")
                .put("-t  <off0 off1 ...>", 'd', "Offsets in mV/V to each channel.  (Default: '"+offsets[0]+"')",0)
                .put("-h  <chan0 chan1 ...>",'i',"Channel numbers which are supposed to be dispayed (zero based).  (Default: '"+channel+"')",0)
                .put("-a  <number>",  'i', "Offset for starting point of x values.  (Default: '"+xoffA+"')")
                .put("-e  <number>",  'i', "Offset for ending point of x values.  (Default: '"+xoffE+"')")
                .put("-b  <off0 off1 off2...>",'d', "Optional offsets for the values of all channels.  (Default: '"+offC+"')",0)
                .put("-g  <fac0 fac1 fac2...>",'d', "Optional factors for the values of all channels.  (Default: '"+facC+"')",0)
                .put("-x  <lowPerc highPerc>",'d', "Upper and lower bounds, given in percentage of the full range, given in values, "+
                  "for displayed x value range.  (Default: '"+xlowhigh+"')",2)
                .put("-y  <low high>",'d', "Upper and lower bounds for displayed y value range.  (Default: '"+ylowhigh+"')",2)
                .put("-j  <thick>",   'i', "Thickness of data curves.  (Default: '"+thick+"')")
                .put("-l  <legend0 legend1...>",'s', "Legend for WinWedge data entries.  (Default: '"+legend+"')",0)
                .put("-z",            'b', "Set x-axis to zero position?  (Default: '"+doXnull+"')")
                .put("-n  <number>",  'i', "Number of samples used for the display of the graph.  (Default: '"+sampNum+"')")
                .put("-m  <skip>",    'i', "In the text file, take n-th measuring entry only (instead of all).  (Default: '"+skipNum+"')")
                .put("-p",            'i', "Print log file entries switch.  0: none, 1: text file format, 2: excel format, 3: WinWedge format.  (Default: '"+print+"')")
                .put("-d",            'b', "Display data?  (Default: '"+display+"')")
                .put("-q  <plotfilnam>",'s', "Plot display to this file instead of displaying it.  The file name must have either the extension \".png\" (for portable network graphics format) or \".eps\" (for postscript file)."+
                                             "(Default: "+plotfilnam+")")
                .put("-w  <widx [widy]>",'i', "Plot size in x and y.  (Default: "+sizes[0] + ", "+sizes[1]+")",2)
                .put("-v",            'b', "Verbose?  (Default: '"+verbose+"')" )
                );
        int i=0;
        // obj holds the parsed options in the exact order they were registered in xArgs. Each test
        // below must stay in the same order as the put calls.
        if(obj[i++]!=null) { filnamLog    = (String) obj[i-1]; }
        if(obj[i++]!=null) { filnam       = (String) obj[i-1]; }
        if(obj[i++]!=null) { filnamProps  = (String) obj[i-1]; }
        if(obj[i++]!=null) { startDateStr = (String) obj[i-1]; }
        // -k without a number means conversion to kN (1); a given number selects 1 or 2.
        if(obj[i++]!=null) { doConvert    = 1; //
                             int [] itemp = (int[]) obj[i-1];
                             if(itemp.length>0) { doConvert = itemp[0]; }
                           }
        if(obj[i++]!=null) { interval     = ((Integer) obj[i-1]).intValue(); } // time interval
        // Boolean options toggle their default, so these flags only turn a false default on.
        if(obj[i++]!=null) { normStart    = !normStart; } // calibrate to starting offsets?
        if(obj[i++]!=null) { offsets      = (double []) obj[i-1]; } // calibration offsets
        if(obj[i++]!=null) { channel      = (int [])   obj[i-1]; } // selected channels
        if(obj[i++]!=null) { xoffA        = ((Integer) obj[i-1]).intValue(); } // x start offset
        if(obj[i++]!=null) { xoffE        = ((Integer) obj[i-1]).intValue(); } // x end offset
        if(obj[i++]!=null) { offC         = (double []) obj[i-1]; } // offsets
        if(obj[i++]!=null) { facC         = (double []) obj[i-1]; } // factors
        if(obj[i++]!=null) { xlowhigh     = (double []) obj[i-1]; }// x range
        if(obj[i++]!=null) { ylowhigh     = (double []) obj[i-1]; }// y range
        if(obj[i++]!=null) { thick        = ((Integer) obj[i-1]).intValue(); }  // thickness
        if(obj[i++]!=null) { legend       = (String []) obj[i-1]; }//legend
        if(obj[i++]!=null) { doXnull      = !doXnull;    } // x zero align
        if(obj[i++]!=null) { sampNum      = ((Integer) obj[i-1]).intValue(); } // sampling number
        if(obj[i++]!=null) { skipNum      = ((Integer) obj[i-1]).intValue(); } // skip number
        if(obj[i++]!=null) { print        = ((Integer) obj[i-1]).intValue(); } // print
        if(obj[i++]!=null) { display      = !display;    } // display
        // Export/Plot
        if(obj[i++]!=null) { plotfilnam   = ((String) obj[i-1]).replace('\\','/'); }
        if(obj[i++]!=null){ int[] itemp   = (int[]) obj[i-1]; // x-size and y-size of frame
                            // A single -w value sets both width and height.
                            if (itemp.length >= 2) {sizes = itemp;}
                            else if (itemp.length >= 1) {sizes[0] = itemp[0];sizes[1] = itemp[0];}
                          }          
        if(obj[i++]!=null) {verbose = !verbose;} // verbose?
        // Test whether filnamLog is set
        if (filnamLog == null || !new File(filnamLog).exists()) {
            System.out.println("Please provide a valid path to a WinWedge log file!");
            System.exit(0);
        } // end if
        // Test whether filnamProps is set
        if(!new File(filnamProps).exists()) {
            System.out.println("Please provide a valid path to a Properties text file!");
            System.exit(0);
        } // end if
        // Test whether startDate is set
        Date startDate = convStartDate(startDateStr);
        if (startDateStr == null || startDate == null) {
            System.out.println("Please provide a valid measurement starting date!");
            System.exit(0);
        } // end if
        // Instance with start data
        xKnochen knochen = new xKnochen(filnamLog, filnamProps, startDate, doConvert, normStart, offsets, channel,
            xoffA, xoffE, offC, facC, xlowhigh, ylowhigh, thick, legend, doXnull,
            sampNum, skipNum );
        // Set plot file name and plot size
        knochen.plotfilnam = plotfilnam;
        knochen.sizx       = sizes[0]; // frame x size
        knochen.sizy       = sizes[1]; // frame y size
        // Start (the periodic display parses by itself, but a print needs the data now)
        if (interval == 0 || print > 0) { knochen.parseNow(); }
        // Print
        if (print > 0) {
            String[] strList = null;
            switch (print) {
                case 1:
                    strList = knochen.print();
                    break;
                case 2:
                    strList = knochen.printExcel();
                    break;
                case 3:
                    strList = knochen.printWinWedge();
                    break;
                default: // other: 1
                    strList = knochen.print();
                    break;
            } // end switch
            if (filnam == null) {
                for (int j = 0; j < strList.length; j++) { System.out.println(strList[j]); } // display
            } // end if
            else { // otherwise
                xFile file = new xFile();
                file.open("W", filnam);
                for (int j = 0; j < strList.length; j++) { file.write(strList[j]); } // write
                file.close();
            } // end else
        } // end if
        // Display
        if (display) { 
            knochen.parseNow();
            if (knochen.doConvert == 1 && knochen.converted == false) { knochen.convert2kN(); }
            else if (knochen.doConvert == 2 && knochen.converted == false) { knochen.convert2digits(); }
            else { knochen.nvalues = knochen.values; }
            // Extract only the requested part of the measurement sets
            knochen.extractSection(null);
            // Display
            knochen.plotDatVals(null); 
        } // end if
        // Start periodic display
        if (interval > 0) { knochen.run(interval); }
    } // end method main
    
    public xKnochen() { ; }

    /* Constructor 
     * @param filnamLog    String name of the WinWedge log listing
     * @param filnamProps  properties file name
     * @param startDate    starting date of measurement.
     */   
    public xKnochen(String filnamLog, String filnamProps, Date startDate ) {
        this.filnamLog    = filnamLog;
        this.filnamProps  = filnamProps;
        this.startDate    = startDate; 
    } // end constructor   
  
    /* Constructor 
    * @param filnamLog    String name of the WinWedge log listing
    * @param filnamProps    properties file name
    * @param startDate              starting date of measurement,
    * @param doConvert    0: no conversion in terms of real units, 1: conversion to kN, 
    *     2: conversion to digits resolution.
    * @param normStart    calibrate to starting offsets?
    * @param offsets      offsets in mV/V to each channel
    * @param channel      selected channels (null: all channels)
    * @param xoffA        offset in plot for x starting point
    * @param xoffE        offset in plot for x ending point
    * @param offC         add offset values
    * @param facC         multiply values with selected factor
    * @param xlowhigh     lower and upper limit for x data in plot ([0] and [1] are entered as
    *     percentages of the full range)
    *     note: both entries must be supplied (or null if neither is desired)
    * @param ylowhigh     lower and upper display value limit
    * @param thick        thickness of data curves
    * @param legend       String array for the values in WinWedge
    * @param doXnull      set x axis to zero position?
    * @param sampNum      number of samples used for the display
    * @param skipNum      only every skipNum-th entry of the text file is read
    */   
    public xKnochen(String filnamLog, String filnamProps, Date startDate,
         int doConvert, boolean normStart, double []offsets, int [ ] channel,
         int xoffA, int xoffE, double [ ] offC, double [ ] facC, double [ ] xlowhigh, double [ ] ylowhigh,
         int thick, String [ ] legend, boolean doXnull, int sampNum, int skipNum ) {
        this.filnamLog   = filnamLog;
        this.filnamProps = filnamProps;
        this.startDate   = startDate;
        this.doConvert   = doConvert;
        this.normStart   = normStart;
        this.offsets     = offsets;
        this.channel     = channel;
        this.xoffA  = xoffA;
        this.xoffE  = xoffE;
        this.offC  = offC;
        this.facC  = facC;
        this.xlowhigh  = xlowhigh;
        this.ylowhigh  = ylowhigh;
        this.thick  = thick;
        this.legend  = legend;
        this.doXnull  = doXnull;
        this.sampNum  = sampNum;
        this.skipNum  = skipNum;   
    } // end constructor   
  
    /**
     * Set starting date from String
     * @params  text  date in yyyy.MM.dd
     */  
    public void setStartDate(String text) {
        this.startDate = convStartDate(text);
    } // end setStartDate
  
    /**
     * Extract a portion of values from an input set
     * @param ylowhigh       lower and upper limit for y data (or null)
     */  
    public void extractSection(double [ ] ylowhigh) {
        // This instance wrapper passes ylowhigh from the argument rather than the field; callers
        // pass null, so the y clipping step is skipped here.
        Object[] obj = extractSection(this.dates,this.values,this.nvalues,this.units,
                 this.xoffA, this.xoffE,
                 this.offC, this.facC,
                 this.xlowhigh,
                 ylowhigh);
        this.dates = (Date[]) obj[0];
        this.values = (double[][]) obj[1];
        this.nvalues = (double[][]) obj[2];
        this.units = (int[][]) obj[3];
    } // end method extractSection
    
    /**
     * Extract a portion of values from an input set
     * @param dates          date vector
     * @param values         number matrix
     * @param nvalues        converted number matrix (may be the same as values)
     * @param units          unit matrix (represented as integer)
     * @param xoffA          offset in plot for x starting point
     * @param xoffE          offset in plot for x ending point
     * @param offC           add offset values
     * @param facC           multiply values with selected factor
     * @param xlowhigh       lower and upperlimit for x data in plot ([0] and [1] are entered as
     *                          percentages of the full range)
     *                          note: both entries must be supplied (or null if neither is desired)
     * @param ylowhigh       lower and upper limit for y data in plot (both entries must be
     *                          supplied or null if neither is desired)
     * Returns: date, number, converted number, and unit arrays
     */  
    public static Object[ ] extractSection(Date[ ] dates, double[ ][ ] values, double [ ][ ] nvalues, int [ ][ ] units,
                     int xoffA, int xoffE, double [ ] offC, double[ ] facC, double [ ] xlowhigh,
                     double [ ] ylowhigh) {
        // When a step does not apply, the input arrays are returned as they are. The offset and
        // factor steps then modify the caller's arrays in place.
        Date []   dat  = dates;
        double [ ][ ] num  = values;
        double [ ][ ] nnum  = nvalues;
        int    [ ][ ] unt  = units;
        // Skip first entries?
         if (xoffA > 0 && dates.length > 0) {
            // xoffA is at most the number of entries, so anz is never negative. Example: 100
            // entries and xoffA 10 keep entries 10..99.
            if (xoffA > dates.length) { xoffA = dates.length; }
            else if (xoffA < 0 ) { xoffA = 0; }
            int anz = dates.length - xoffA ;
            if (anz < 0) { anz = 0; }
            dat  = new Date[anz];
            num  = new double[anz][values [0].length  ];
            nnum = new double[anz][values [0].length  ];
            unt  = new int[anz][values [0].length  ];
            int ii2 = 0;
            for (int ii=xoffA; ii<dates.length; ii++) {
                dat[ii2] = dates[ii];
                for (int jj=0; jj<values [0].length; jj++) {
                    num[ii2][jj] = values[ii][jj];
                    nnum[ii2][jj] = nvalues[ii][jj];
                    unt[ii2][jj] = units[ii][jj];
                } // end for jj
                ii2++;
            } // end for i
            dates = dat;
            values = num;
            nvalues = nnum;
            units = unt;
        } // end if
        // Skip last entries?
        if (xoffE > 0 && dates.length > 0) {
            // xoffE is an absolute end index in the original entry numbering; subtracting xoffA
            // converts it to the already shortened array. Example: 100 entries, xoffA 10 and xoffE
            // 60 keep original entries 10..59 (50 rows).
            int anz = xoffE - xoffA ;
            if (anz > dates.length) { anz = dates.length; }
            else if (anz < 0 ) { anz = 0; }
            if (anz < 0) { anz = 0; }
            dat  = new Date[anz];
            num  = new double[anz][values [0].length  ];
            nnum = new double[anz][values [0].length  ];
            unt  = new int[anz][values [0].length  ];
            for (int ii=0; ii<anz; ii++) {
                dat[ii] = dates[ii];
                for (int jj=0; jj<values [0].length; jj++) {
                    num[ii][jj] = values[ii][jj];
                    nnum[ii][jj] = nvalues[ii][jj];
                    unt[ii][jj] = units[ii][jj];
                } // end for jj
            } // end for i
            dates  = dat;
            values = num;
            nvalues = nnum;
            units  = unt;
        } // end if
        // Offsets
        if (offC != null) {
            // Offsets and factors act on values and nvalues, but not on the dat/num copies made
            // earlier. After a skip step, num and values are the same array, so the result is
            // still affected.
            for (int ii=0; ii<dates.length; ii++) {
               for (int jj=0; jj<values [0].length; jj++) {
                  if (jj < offC.length && ii < values.length && jj < values[ii].length) {
                      values [ii][jj] += offC[jj];
                      // The identity check stops a second offset from being applied when nvalues
                      // is the same array as values.
                      if (values != nvalues) { nvalues [ii][jj] += offC[jj]; } 
                  } // end if
               } // end for jj
            } // end for ii
        } // end if
        // Factors
        if (facC != null) {
             for (int ii=0; ii<dates.length; ii++) {
                for (int jj=0; jj<values [0].length; jj++) {
                    if (jj < facC.length && ii < values.length && jj < values[ii].length) {
                        values [ii][jj] *= facC[jj];
                        if (values != nvalues) { nvalues [ii][jj] *= facC[jj]; }
                    } // end if
                } // end for jj
             } // end for ii
        } // end if
        // Squeeze in x range? (percentages -> indices)
        if (xlowhigh != null) {
              int n_dates = dates.length;
              // Percentages become indices by truncation. Example: 200 entries and {10, 50} give
              // indices 20..100, i.e. 81 rows. i_high is capped at the last index, but a negative
              // i_low is not clamped.
              int i_low   = (int) ((xlowhigh[0]/100.)*n_dates);
              int i_high  = (int) ((xlowhigh[1]/100.)*n_dates);
              if (i_high>=n_dates) { i_high = n_dates-1; }
              int anz = i_high - i_low + 1;
              dat  = new Date[anz];
              num  = new double[anz][values [0].length  ];
              nnum = new double[anz][values [0].length  ];
              unt  = new int[anz][values [0].length  ];
              int ii2 = 0;
              for (int i=i_low; i<=i_high; i++) {
                 dat[ii2] = dates[i];
                 for (int jj=0; jj<values [0].length; jj++) {
                     num[ii2][jj] = values[i][jj];
                     nnum[ii2][jj] = nvalues[i][jj];
                     unt[ii2][jj] = units[i][jj];
                 } // end for jj
                 ii2++;
              } // end for i
        } // end if 
        // Determine y range of values
        if (ylowhigh != null) {
           double yl     = Double.MAX_VALUE;
           double yu     = -Double.MAX_VALUE;
           for (int i=0; i<num.length; i++) {
             for (int j=0; j<num[i].length; j++) {
                 if (num[i][j] < yl) { yl = num[i][j]; }
                 if (num[i][j] > yu) { yu = num[i][j]; }
             } // end for j
           } // end for i
           // The data range is widened to at least 2 so that a constant series still gives a
           // nonzero yrange.
           if (yu-yl < 1e-100) { yu = yl + 1.; yl = yl - 1.; } // avoid later division by 0
           // Inside this block ylowhigh is never null, so the given limits always replace the data
           // range computed above.
           if (ylowhigh != null) { yl = ylowhigh[0]; yu = ylowhigh[1]; } 
           // Remove all values which are more than 10% of the range below yl or above yu
           double yrange = yu - yl;
           for (int j=0; j<num[0].length; j++) {
               for (int i=0; i<num.length; i++) {
                  // Only num is blanked with NaN. nnum, which is the array plotted after
                  // extractSection, keeps the out-of-range values.
                  if (num[i][j] < yl - yrange/10.) {
                      num[i][j] = Double.NaN;
                  } // end if
                  else if (num[i][j] > yu + yrange/10.) {
                      num[i][j] = Double.NaN;
                  } // end else if
               }
            }
        } // end if
        // The result order {dates, values, normalized values, units} is relied on by the instance
        // method extractSection.
        Object [ ] obj = new Object[] { dat, num, nnum, unt };
        return obj;
    } // end method extractSection

    /**
     * Plot data values into the frame of this instance (created on the first call).<br>
     * Output is to a file if plotfilnam is supplied.
     * @param xlowhigh    lower and upper limit for x data in percentages of the full range (or null)
     */
    public void plotDatVals(double [ ] xlowhigh) {
        // frame is new if it is null
        boolean newGeom = (this.frame==null);
        // Open new frame?
        if (newGeom) {
          // Select units for display
          if (doConvert == 1 && this.converted == false) {
              // Conversion happens only when the frame is first created. Later calls reuse the
              // frame and plot whatever nvalues currently holds.
              convert2kN();
          } // end if
          else if (doConvert == 2 && this.converted == false) {
              convert2digits();
          } // end if
          else { nvalues = values; } // use the normal values
          // No associated frame has been selected
          frame   = null; // 
          // An empty or blank plotfilnam means on-screen display. Otherwise the frame renders to
          // that file, whose extension must be .png or .eps.
          if (plotfilnam == null || plotfilnam.trim().length() == 0) {
            if (sizx > 0 && sizy > 0) { frame   = new xGeomView(filnamLog, sizx, sizy); } // window with given size
            else                      { frame   = new xGeomView(filnamLog); }  // display
          } // end if
          else {
            frame   = new xGeomView(sizx, sizy, plotfilnam); // to file
          } // end else
          frame.setLocation(0, 0);
        } // end if
        // Actual display
        plotDatVals(dates, nvalues, units, xlowhigh, ylowhigh, thick, legend, doXnull, frame);
        if (!initSized) {
            initSized = true;
        } // end if
    } // end method plotDatVals
    
    /**
     * Plot data values into the given geometry viewer.
     * @param dates           date vector
     * @param values          number matrix
     * @param units           unit matrix
     * @param x_lowhigh       lower and upperlimit for x data in plot ([0] and [1] are entered as
     *                              percentages of the full time range)...
     *                              note: both entries must be supplied (or null if neither is desired)
     * @param y_lowhigh       lower and upper value for y data in plot; values further than 10% of
     *                              the range outside are left out; null: range of the data
     * @param thick           thickness of curves
     * @param legend         String array for the values in WinWedge
     * @param doXnull        set x axis to zero position?
     * @param fr              geometry viewer.
     */
    public static void plotDatVals(Date [ ] dates, double [ ][ ] values, int [ ][ ] units,
         double [ ] x_lowhigh, double [ ] y_lowhigh, int thick,
         String [ ] legend, boolean doXnull, xGeomView fr) {
        // Test for matrix
        if (dates == null || values == null || dates.length < 2 || values.length < 2) { return; }
        // Set up drawing actions (e.g. encode border sizes)
        fr.setBorder(0., 0.);
        fr.setPaintOrder("pgls");
        fr.setRel(false);
        fr.setNumXY(1,1);   // proportion for initial positioning of the frame
        fr.setPosXY(0,0);   // location for initial positioning of the frame
        fr.setMouseAct(true,true);
        fr.clearAll();
    
        // Determine minimal time interval
        int anz  = dates.length;
        if (values.length < anz) { anz = values.length; }
        long i_min = dates[1].getTime() - dates[0].getTime();
        for(int i=0; i<anz-1; i++) {
            if (dates[i+1].getTime() - dates[i].getTime() < i_min) {
                i_min = dates[i+1].getTime() - dates[i].getTime();
            } // end if
        }
        // Determine t and y range of values
        long t_min = Long.MAX_VALUE;
        long t_max = Long.MIN_VALUE;
        double y_min = Double.MAX_VALUE;
        double y_max = -Double.MAX_VALUE;
        for (int i=0; i<anz;i++) {
             if (dates[i].getTime() < t_min) { t_min = dates[i].getTime(); }
             if (dates[i].getTime() > t_max) { t_max = dates[i].getTime(); }
             for (int j=0; j<values[i].length; j++) {
                 if (values[i][j] < y_min) { y_min = values[i][j]; }
                 if (values[i][j] > y_max) { y_max = values[i][j]; }
             }
        }
        // A constant series would make y_scal zero; widening to ±1 keeps all later divisions
        // finite.
        if (y_max - y_min < 1e-100) { y_max = y_min + 1.; y_min = y_min - 1.; } // avoid later division by 0
        if (y_lowhigh != null) { y_min = y_lowhigh[0]; y_max = y_lowhigh[1]; } 
        // doXnull lowers the y origin to zero after any ylowhigh limits have been applied, so it
        // overrides a given lower limit.
        if (doXnull) { y_min = 0; } // set to plot reference if desired

        // Transform t_min and t_max if desired
        if (x_lowhigh != null) {
            // x_lowhigh is in percent of the full time span. Example: span 0..10000 ms with {20,
            // 80} gives a window of 2000..8000 ms. Times outside the window become NaN below.
            long t_low  = (long) (t_min + (x_lowhigh[0]/100.)*(t_max - t_min));
            long t_high = (long) (t_min + (x_lowhigh[1]/100.)*(t_max - t_min));
            t_min = t_low;
            t_max = t_high;
        } // end if
        
        // Convert to displayed values
        Color col_arr[] = new Color[]{Color.red, Color.green, Color.blue,
            Color.cyan, Color.magenta, Color.yellow, Color.orange, Color.pink};
        double [ ]   t = new double[anz];
        double [ ][ ] y = new double[values [0].length][anz];
        double t_scal = t_max - t_min;
        double y_scal = (y_max - y_min);
        // Clipping uses a band 10% of the y range wider on each side. Example: y 0..10 keeps
        // values in -1..11 as they are.
        double y_low  = y_min - y_scal/10.;
        double y_high = y_max + y_scal/10.;
        for (int i=0; i<anz; i++) { // for all entries
          // Time information
          t[i] = (double) dates[i].getTime();
          // Scale times (given in milliseconds) into the displayed range
          if (t[i] < t_min) { t[i] = Double.NaN; }
          else if (t[i] > t_max) { t[i] = Double.NaN; }
          else { t[i] = (t[i] - t_min)/t_scal; }
        
          // y information: values more than 10% outside the range are drawn at the border
          // at both ends or next to an in-range neighbour, otherwise left out (NaN)
          for (int j=0; j<values [0].length; j++) {
              if (values[i][j] < y_low || values[i][j] > y_high) {
                  // An out-of-range point is clamped to the border when it is the first or last
                  // entry, or when a neighbour is in range. This lets a curve run to the edge
                  // instead of stopping short; isolated outliers become NaN gaps.
                  boolean prevIn = i > 0 && y_low <= values[i-1][j] && values[i-1][j] <= y_high;
                  boolean nextIn = i < anz-1 && y_low <= values[i+1][j] && values[i+1][j] <= y_high;
                  if (i != 0 && i != anz-1 && !prevIn && !nextIn) { y[j][i] = Double.NaN; }
                  else if (values[i][j] < y_low) { y[j][i] = (y_low - y_min)/y_scal; }
                  else { y[j][i] = (y_high - y_min)/y_scal; }
              }
              else { y[j][i] = (values[i][j] - y_min)/y_scal; }
          } // end for j
        } // end for i
           
        // Ticks for t-axis
        // first
        long t_scale = 60000; // min scale below one hour
        long t_max_scal = (t_max - t_min)/t_scale;
        String t_units = "[min]";
        if (t_max_scal > 60) {
          t_scale    = t_scale*60; // hour scale above one hour 
          t_max_scal = t_max_scal/60L;
          t_units    = "[hours]";
          if (t_max_scal > 24) {
            t_scale    = t_scale*24; // day scale above one day 
            t_max_scal = t_max_scal/24;
            t_units    = "[days]";
          } // end if
        } // end if
        int 		t_anz = 5;
        // Ticks for the time axis are computed in the chosen unit from 0 up to the span length, so
        // tick positions are relative to t_min.
        Object[] obj  = calcTicks(t_anz, 0, (double) (t_max-t_min)/(double) t_scale); 
        double 		t_first   = ((Double) obj[0]).doubleValue(); //
        double 		t_last    = ((Double) obj[1]).doubleValue(); //
    	double 		t_delta   = ((Double) obj[2]).doubleValue(); //
        int 			p   = ((Integer) obj[3]).intValue();  // number of ticks
        int 			n   = ((Integer) obj[4]).intValue();  // p-places before
        int 			digs  = ((Integer) obj[5]).intValue();  // n-places after
        String     	formt = (String) obj[6];               // formatted format
    
        // Y-ticks
        int 		y_anz = 5;
        obj = calcTicks(y_anz, y_min, y_max); 
        double 		y_first   = ((Double) obj[0]).doubleValue(); //
        double 		y_last    = ((Double) obj[1]).doubleValue(); //
    	double 		y_delta   = ((Double) obj[2]).doubleValue(); //
        int 			y_p       = ((Integer) obj[3]).intValue();  // number of ticks
        int 			y_n       = ((Integer) obj[4]).intValue();  // p-places before
        int 			y_digs    = ((Integer) obj[5]).intValue();  // n-places after
        String     	y_formt   = (String) obj[6]; // formatted format
    
        // Find true value for X axis
        double y_value = ((y_first - y_min)/y_scal);
        double y_axis_start = ((y_first - y_min)/y_scal); // lower end of the y axis
    	// Take new value?
        if (y_lowhigh != null) {
            if (y_lowhigh[0] > 0.) { 
                y_value =  ((y_lowhigh[0] - y_min)/y_scal);
            } else if (y_lowhigh[1] < 0.) { 
                y_value =  ((y_lowhigh[1] - y_min)/y_scal);
            } // end if
        } // end if
    
        // Define plot box
        fr.setThick(0); // no lines, only contours
        fr.addPoint(new double[] {     -0.12,   -0.05});
        fr.addPoint(new double[] {     1.12,   1.19});
        // Mark t = 0 axis
        fr.setThick(2); // lines, only contours
        fr.addLines(new double[]{ 1.12, 0.0}, new double[]{ y_value, y_value });
        fr.addLines(new double[]{ 0.0, 0.0}, new double[]{ y_axis_start - 0.01, 1.12 });
        // plot arrow heads given by polygons
        int[] ntri = new int[]{0,1,2}; // 1 basic shape (with 3 nodes)
        Color [] colors = new Color[] {Color.black, Color.black, Color.black};

        // add shapes -> arrow head at the top of the y axis
        fr.addShape(new xShape (new double[][] { { -0.004 , 1.12  },
                                 {  0.006 , 1.12  },
                                 {  0.   , 1.14  }}, ntri, colors ));
        // add shapes -> arrow head at the right end of the t axis
        fr.addShape(new xShape (new double[][] { { 1.12 , y_value - 0.006 } ,
                                 { 1.12 , y_value + 0.004 } ,
                                 { 1.14 , y_value  }}, ntri, colors ));					  
    
        // Display coordinate system (xticks, yticks, function)
        Font displ_Font = new Font("Times New Roman", Font.PLAIN, 16);
        fr.setFont(displ_Font);
        // X-Axis ticks and numbers
        for  (double act = t_delta; act <= t_last-t_first; act += t_delta ) { // for all decades
            // Tick positions convert back from time units to the 0..1 frame fraction. Example:
            // t_scale 60000, act 10 and a 20-minute span give 0.5.
            double x_pos = (t_scale*act)/(t_max-t_min);
            double y_pos = (y_last-y_min)/y_scal;
            if (x_pos > 1.1) ; // dont plot beyond 10% of the frame range
            else  {
                // draw small vertical tick on the t axis
                fr.addLine( new double[] { x_pos , y_value - 0.01 },
                        new double[] { x_pos , y_value + 0.01 } );
                // draw vertical grey grid lines (till the end of the y range)
    
                fr.setColor(new Color(192,192,192));
                fr.setThick(1);
                fr.addLine( new double[] { x_pos , y_value + 0.01 },
                        new double[] { x_pos , y_pos } );
                fr.setColor(new Color(240,240,240));
                for (int p_=1; p_<y_anz; p_++) {
                  // Between two major ticks, y_anz - 1 light grid lines are drawn at equal
                  // fractions of t_delta.
                  double x_sub = (t_scale*(act - p_*t_delta/y_anz))/(t_max-t_min);
                  fr.addLine( new double[] { x_sub , y_value + 0.01 },
                              new double[] { x_sub , y_pos } );
                } // end for p_
    
                // draw number
                fr.setColor(Color.black);
                fr.setThick(2);
                String str;		
                // Tick labels are integers when the step exceeds 5, otherwise they get one decimal
                // place.
                if (t_delta > 5.) { str = xFormat.sprintf("%d",new xParam().put(act)); } // int
                else 	       	  { str = xFormat.sprintf("%.1f",new xParam().put(act)); }	// double	
                fr.addText(str,
                        new double[] { x_pos , y_value },
                        new double[][] { {  5., -0.5 },
                                {  25., 0. } } );
            } // end else
        } // end for act
       fr.addText( "t " + t_units ,
                    new double[] { 1.1 , y_value },
                    new double[][] { { 0., - 1. },  // 0 -1
                            { -10., 0. } } );
    
        // Y-Axis ticks and numbers
        for  (double act = y_first; act <= y_last ; act += y_delta ) { // for all decades
            double x_pos = (act-y_min)/y_scal;
            double y_pos = (t_scale*t_last)/(t_max-t_min); // right end of the t range
            if (x_pos > 1.1) ; // dont plot beyond 10% of the frame range
            else  {
                // draw small horizontal tick on the y axis
                fr.addLine( new double[] { - 0.01 , x_pos  },
                            new double[] { + 0.01 , x_pos  } );
                // draw horizontal grey grid lines (till the end of the t range)
    
                fr.setColor(new Color(192,192,192));
                fr.setThick(1);
                fr.addLine( new double[] { 0.01, x_pos },
                        new double[] { y_pos , x_pos } );
                fr.setColor(new Color(240,240,240));
                for (int p_=1; p_<y_anz; p_++) {
                  double x_sub = (act - y_min - p_*y_delta/y_anz)/y_scal;
                  fr.addLine( new double[] { 0.01 , x_sub },
                              new double[] { y_pos , x_sub } );
                } // end for p_
    					  
                // draw number
                fr.setColor(Color.black);
                fr.setThick(2);					 
                fr.addText(xFormat.sprintf(y_formt,new xParam().put(act)),
                            new double[] {  0., x_pos },
                            new double[][] { { 20. , - 1. },
                                { 0. , -0.4 } } );
            } // end else
        } // end for act
        // draw unit of the y axis
        fr.addText( UNITNAMS[units[0][0]], // vertical
                    new double[] {  0., 1.13 },
                    new double[][] { {  15., - 1. },  { 0., 0. } } );
        
        // Define plot box
        fr.setThick(0); // no lines, only contours
        // The plot box and axes are added a second time, after the grid lines, so they are painted
        // over the grid.
        fr.addPoint(new double[] {     -0.12,   -0.05});
        fr.addPoint(new double[] {     1.12,   1.19});
    
         // Mark line y = 0
        fr.setThick(2); // lines, only contours
        fr.addLines(new double[]{ 1.12, 0.0}, new double[]{ y_value, y_value });
        fr.addLines(new double[]{ 0.0, 0.0}, new double[]{ y_axis_start - 0.01, 1.12 });
    
        // Display Text information
        fr.setFont(new Font("Times New Roman", Font.PLAIN, 20));
        // Legend entries are placed at the height of each channel's last value. When legend is
        // given, it needs at least as many entries as there are channels.
        for (int j=0; j<values [values.length-1].length; j++) {
            fr.setColor(col_arr[j % col_arr.length]);
            if (legend == null) { 
                fr.addText(j +"",
	     			 new double[]{1.01, (values [values.length-1][j]-y_min)/y_scal  - 0.015});
            } // end if
            else {
                fr.addText(legend[j],
	     			 new double[]{1.01, (values [values.length-1][j]-y_min)/y_scal  - 0.015});
            } // end else
        } // end for j
    
        // Graph: t,x | t,y | t,z
        fr.setThick(thick);
        for (int j=0; j<y.length; j++) {
            fr.setColor(col_arr[j % col_arr.length]);
            fr.addLines(t, y[j]);
        }
        fr.setColor(Color.black);
    
        // Derived values: Value[] entry
        fr.setColor(Color.black);
        fr.setFont(displ_Font);
        String displ    = "last value";
        String format1  = "%8.5f %s";
        // Unit index 3 (digits) selects an integer format for the last values.
        if (units[values.length-1][0] == 3) { format1  = "%8d %s"; } // digits
        String displayStr = "";
        if (values [0].length == 1) {
            displayStr = displ +": " + 
                       xFormat.sprintf(format1,new xParam().put(values[values.length-1][0]).put(UNITNAMS[units[values.length-1][0]]));
        } // end if
        else {
            displayStr = displ +"s: ";
            for (int j=0; j<values [values.length-1].length; j++) {
                displayStr += xFormat.sprintf(format1,new xParam().put(values[values.length-1][j]).
                                   put(UNITNAMS[units[values.length-1][j]]));
                if (j< values[values.length-1].length-1) { displayStr += ", "; }
            } // end for j
        } // end else
        fr.addText(displayStr,
                new double[] { 0.04 , 1.1 });
    
        // Display graph: always necessary action
        fr.plotNow();
            
    } // end method plotDatVals
    
    /* Return all printed Strings from the current entry set.
     */
    public String [ ] print()
    {
        // Each print variant converts only when not yet converted; otherwise it reuses nvalues as
        // values. Since the instance conversion methods modify values in place, values and nvalues
        // end up holding the same converted numbers.
        if (this.doConvert == 1 && this.converted == false) { this.convert2kN(); }
        else if (this.doConvert == 2 && this.converted == false) { this.convert2digits(); }
        else { this.nvalues = this.values; } // use the normal values
        return print(this.dates, this.nvalues, this.units);
    } // end method print

    /* Return all printed Strings from the current entry set.
     * @param dates           dates
     * @param values          values
     * @param units           units
     */
    public static String [ ] print(Date [ ] dates, double [ ][ ] values, int [ ][ ] units)
    {
        if (dates == null || values == null || units == null || 
            dates.length == 0 || values.length == 0 || units.length == 0) { return null; }
        // Returns null for missing or empty input. main does not check for this and would fail
        // when printing.
        String [ ] text = new String[values.length];
        for (int i=0; i<values.length; i++) {
            // Each line is the Date's default toString, then tab-separated values with a unit
            // suffix chosen by unit index (1 mV/V, 2 kN, other none).
            text[i] = dates[i] + "" + "\t";
            for (int ii=0; ii<values[i].length; ii++) {
               switch(units[i][ii]) {
                 case 1 :  text[i] +=  xFormat.sprintf("%8.6f mV/V"+"\t", // simple units printout 
                                                        new xParam().put(values[i][ii])); 
                           break;
                 case 2 :  text[i] +=  xFormat.sprintf("%8.3f kN  "+"\t", // simple units printout 
                                                        new xParam().put(values[i][ii])); 
                           break;
                 default : text[i] +=  xFormat.sprintf("%8.3f     "+"\t", // simple units printout 
                                                        new xParam().put(values[i][ii])); 
                           break;
               } // end switch
            } // end for ii
            text[i] = text[i].trim();
        } // end for i
        return text;
    } // end method print

    /* Return all printed Strings from the current entry set.
     */
    public String [ ] printWinWedge()
    {
        if      (this.doConvert == 1 && this.converted == false) { this.convert2kN(); }
        else if (this.doConvert == 2 && this.converted == false) { this.convert2digits(); }
        else { this.nvalues = this.values; } // use the normal values
        return printWinWedge(this.dates, this.nvalues, this.units);
    } // end method printWinWedge

    /* Return all printed Strings from the current entry set.
     * @param dates           dates
     * @param values          values
     * @param units           units
     */
    public static String [ ] printWinWedge(Date [ ] dates, double [ ][ ] values, int [ ][ ] units)
    {
        if (dates == null || values == null || units == null || 
            dates.length == 0 || values.length == 0 || units.length == 0) { return null; }
        String [ ] text = new String[values.length];
        for (int i=0; i<values.length; i++) {
            // The WinWedge-style output rebuilds the log layout: a "TIME:" line followed by one
            // line per channel with a two-digit channel number. Written back, it matches the
            // format parseWinWedgeLog reads.
            SimpleDateFormat df = new SimpleDateFormat("HH.mm.ss");
            text[i] = "TIME: " + df.format(dates[i]) + "      " +"\r\n";
            for (int ii=0; ii<values[i].length; ii++) {
               switch(units[i][ii]) {
                 case 1 :  text[i] +=  xFormat.sprintf("%02d %8.5f mV/V    "+"\r\n", 
                                new xParam().put(ii).put(values[i][ii])); // simple units printout 
                           break;
                 case 2 :  text[i] +=  xFormat.sprintf("%02d %8.3f kN      "+"\r\n", // simple units printout 
                                new xParam().put(ii).put(values[i][ii])); 
                           break;
                 default : text[i] +=  xFormat.sprintf("%02d %8.3f         "+"\r\n", // simple units printout 
                                new xParam().put(ii).put(values[i][ii])); 
                           break;
               } // end switch
            } // end for ii
            text[i] = text[i].trim();
        } // end for i
        return text;
    } // end method printWinWedge

    /* Return all strings for excel printout
     */
    public String [ ] printExcel()
    {
        if (this.doConvert == 1 && this.converted == false) { this.convert2kN(); }
        else if (this.doConvert == 2 && this.converted == false) { this.convert2digits(); }
        else { this.nvalues = this.values; } // use the normal values

        return printExcel(this.dates, this.nvalues, this.units);
    } // end method printExcel

    /* Return all strings for excel printout
     */
    public static String [ ] printExcel(Date [ ] dates, double [ ][ ] values , int [ ][ ] units)
    {
        if (dates == null || values == null || units == null || 
            dates.length == 0 || values.length == 0 || units.length == 0) { return null; }
        String [ ] text = new String[values.length];
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        for (int i=0; i<values.length; i++) {    
            text[i] = df.format(dates[i]) + "\t"; 
            for (int ii=0; ii<values[i].length; ii++) {
                switch(units[i][ii]) {
                  case 1 :  text[i] +=  xFormat.sprintf("%8.6f"+ "\t"+"mV/V"+"\t",  // simple units printout 
                                                        new xParam().put(values[i][ii])); 
                            break;
                  case 2 :  text[i] +=  xFormat.sprintf("%8.3f"  + "\t"+ "kN" + "\t",  // simple units printout 
                                                        new xParam().put(values[i][ii])); 
                            break;
                  default : text[i] +=  xFormat.sprintf("%8.3f"  + "\t"   + "\t",  // simple units printout 
                                                        new xParam().put(values[i][ii])); 
                            break;
                } // end switch
            } // end for ii
            text[i] = text[i].trim();
        } // end for i
        return text;
    } // end method printExcel

    /* Parse the WinWedge log file of this instance, select the channels, apply the
     * calibration offsets and reduce the entries to sampNum samples if requested.
     * See parseWinWedgeLog for the format of the log file.
     */ 
    public void parseNow() { 
      Object[ ] obj;
      // Each call re-reads the whole log and sets converted back to false, so conversion must be
      // redone after every parse (main and run do this).
      obj = parseWinWedgeLog(filnamLog, startDate, skipNum);
      this.dates   = (Date[     ]) obj[0];
      this.values  = (double[][]) obj[1];
      this.units   = (int   [][]) obj[2];
      this.converted = false;

      // Select channels for display
      if (values != null && channel != null) {
         // channel holds zero-based column indices into the parsed matrix. Any index at or above
         // the parsed channel count throws ArrayIndexOutOfBounds.
         double    [ ][ ] values1 = new double[values.length][channel.length]  ;
         int       [ ][ ] units1  = new int   [units.length][channel.length]  ;
         for (int i=0; i<values.length; i++) {
             for (int j=0; j<channel.length; j++) {
                 values1[i][j] = values[i][channel[j]];
                 units1[i][j]  = units[i][channel[j]];
             } // end for j
         } // end for i
         values = values1;
         units  = units1;
      } // end if
 
      // Already existing?
      if (values != null) {
        if (normStart || offsets != null) { // calibration to initial values
            if (normStart) { // subtract initial entry
               // Rows are walked from last to first because row 0 is the reference. Row 0 must be
               // zeroed last; otherwise every later row would subtract an already zeroed row 0.
               for (int i=values.length-1; i>=0; i--) {
                   for (int ii=0; ii<values[i].length; ii++) {
                       values[i][ii] = values[i][ii] - values[0][ii];
                   } // end for ii
               } // end for i
            } // end if
            if (offsets != null) { // change offsets (e.g. not zero at the beginning?)
               for (int i=0; i<values.length; i++) {
                   for (int ii=0; ii<values[i].length; ii++) {
                      double offs;
                      // When offsets has fewer entries than there are channels, its last entry is
                      // reused for the remaining channels. Example: offsets {0.1} shifts every
                      // channel by 0.1.
                      if (offsets.length > ii) {
                          offs = offsets[ii];
                       } // end if
                       else {
                          offs = offsets[offsets.length-1];
                       } // end else
                       values[i][ii] = values[i][ii] + offs;
                   } // end for ii
               } // end for i
            } // end if
            if (doConvert == 1) {  // mV -> kN
               // For doConvert 1 the first coefficient of each channel's "kN" property row is
               // added as an extra offset. The row index is the selected-channel position ii, so
               // the properties file needs at least as many rows as there are channels.
               double [ ][ ] coffs = new xProps(filnamProps).getDouArr2Prop("kN");
               for (int i=0; i<values.length; i++) {
                   for (int ii=0; ii<values[i].length; ii++) {
                       values[i][ii] = values[i][ii] + coffs[ii][0];
                   } // end for ii
               } // end for i
            } // end if
        }
      } //  end if
       // Down-sampling takes every sF-th entry, where sF is the ceiling of length/sampNum, and
       // the sample count is then recomputed so the arrays fit exactly. Example: 1000 dates and sampNum 300
       // give sF 4 and 250 samples (indices 0, 4, ..., 996). sampNum itself stays as requested,
       // so later calls on a grown log start again from it.
       if (sampNum > 0 && dates.length > sampNum) {
           int sF = (int) Math.ceil(((double) dates.length)/sampNum);
           // Recomputing here is required: with sF rounded up, the loop below yields
           // ceil(length/sF) entries, which can be fewer than the requested sampNum.
           int sampAct = (int) Math.ceil(((double) dates.length)/sF);
           Date     [] d_points = new Date      [sampAct];
           double[][] s_points  = new double[sampAct][values[0].length];
           int i_act = 0;
           for (int i=0; i<dates.length; i+=sF) {
               d_points[i_act] = dates[i];
               for (int ii=0; ii<values[0].length; ii++) {
                   s_points[i_act][ii] = values[i][ii];
               } // end for ii
               i_act++;
           } // end for i
           dates   = d_points;
           values  = s_points;
        } // end if
    } // end method parseNow

    /* Parse a WinWedge log file consisting of log entries which contain 
     * String representation of dates (time) and number information.<br>
     * There is a line starting with "TIME:" followed by the time (H.m.s) and
     * a record list of different values for each channel: a two-digit channel number,
     * the value, and its unit.
     * @param filnamLog           log file name
     * @param ini_date            initial date
     * @param skipNum             only every skipNum-th entry of the text file is read
     * @return {dates, values, units}  dates is an array of Date entries, values is a matrix
     *                           with values (as double), and units is a matrix with unit
     *                           indices into UNITNAMS
     */ 
    public static Object[ ] parseWinWedgeLog(String filnamLog, Date ini_date, int skipNum) {
        // Returns {dates, values, units}. values and units are null when no channel record was
        // found, while dates may still hold entries.
        xFile        file         = new xFile("R",filnamLog);
        String       line         = null;
        Vector       t_list       = new Vector();
        Vector[ ]    v_list       = new Vector[0];
        Vector[ ]    u_list       = new Vector[0];
        int          count        = 0;
        int          state        = 't';
        while ((line = file.read()  ) != null) {
            String indic = "TIME:";
            // Decide whether to read a line or not
            if (skipNum > 0) {
                if (line.indexOf(indic) == 0) { 
                    // count is incremented before the test below, so the first TIME block has
                    // count 1.
                    state = 't'; count++; 
                } // end if
            } // end if
          // With skipNum > 0 a TIME block is read only when its running count is a multiple of
          // skipNum; value lines are read while state is 'v'. Example: skipNum 3 keeps the 3rd,
          // 6th, 9th ... block. The very first lines are always read until a channel has appeared.
          if (skipNum <= 0 || v_list.length == 0 || state == 'v' || (line.indexOf(indic)>=0 && count%skipNum==0) ) {
            String bu_str = line.trim();
            boolean scanned = true; // go on as long as something was taken from the line
            while (scanned && bu_str.length() > 0) {
                if (Character.isDigit(bu_str.charAt(0)) && Character.isDigit(bu_str.charAt(1)) ) {
                }
                else if (bu_str.indexOf(indic) >= 0) { 
                    state = 't'; 
                } // end if
                scanned = false;
                if (state == 't') {
                  // Before a new time entry starts, every channel and unit list is padded with
                  // null up to the longest list. This keeps row i of every channel aligned with
                  // time entry i even when a block lacks some channels.
                  if (v_list.length > 0) {  // sync last time entries to other matrices (add while size > mat.size)
                      int max_rheight = v_list[0].size();
                      for (int i=0; i<v_list.length; i++) {
                          max_rheight = v_list[i].size() > max_rheight ? v_list[i].size() : max_rheight;
                      } // end for i
                      for (int i=0; i<v_list.length; i++) {
                          for (int ii=v_list[i].size(); ii<max_rheight; ii++) {
                              v_list[i].add(null);
                          } // end for ii
                      } // end for i
                      for (int i=0; i<u_list.length; i++) {
                          for (int ii=u_list[i].size(); ii<max_rheight; ii++) {
                              u_list[i].add(null);
                          } // end for ii
                      } // end for i
                  } // end if
                  if (bu_str.indexOf(indic) >= 0) { 
                    String e_str = bu_str.substring(bu_str.indexOf(indic)+indic.length()).trim();
                    String e_str1 = e_str;
                    // Only the first word after "TIME:" is taken as the time. Whatever follows on
                    // the same line is scanned again as value records.
                    if (e_str1.indexOf(" ") > 0) { e_str1 = e_str1.substring(0,e_str1.indexOf(" ")); }
                    if (e_str.indexOf(" ") > 0) { bu_str = e_str.substring(e_str.indexOf(" ")).trim(); }
                    else                        { bu_str = ""; }
                    t_list.add(e_str1.trim());
                    scanned = true;
                    state = 'v';
                  } // end if
                } // end if
                else if (state == 'v' && Character.isDigit(bu_str.charAt(0)) && Character.isDigit(bu_str.charAt(1)) && bu_str.charAt(2) == ' ') {
                  // Add matrix if necessary
                  int mat_index = Integer.parseInt(bu_str.substring(0,2));
                  // A new channel list is created when a channel number exceeds the current count.
                  // The array grows by one, so channel numbers are expected to appear in ascending
                  // order starting at 00. A gap (e.g. 00 then 02) makes v_list[mat_index] fall
                  // outside the enlarged array.
                  if (mat_index >= v_list.length) {
                      Vector[ ] dat = v_list;
                      v_list = new Vector[1 + v_list.length]; 
                      for (int jj=0; jj<dat.length; jj++) { 
                        v_list[jj] = dat[jj]; 
                      } // end for jj
                      // new Vector(n) sets only the capacity, so size() is 0 here and the padding
                      // loop below adds nothing. Back-filling of earlier rows happens only through
                      // the later sync.
                      v_list[mat_index] = new Vector(t_list.size());
                       for (int ii=0; ii<v_list[mat_index].size(); ii++) {
                            v_list[mat_index].add(null);
                       } // end for ii
                      dat = u_list;
                      u_list = new Vector[1 + dat.length]; 
                      for (int jj=0; jj<dat.length; jj++) { 
                        u_list[jj] = dat[jj]; 
                      } // end for jj
                      u_list[mat_index] = new Vector(t_list.size());
                       for (int ii=0; ii<v_list[mat_index].size(); ii++) {
                            u_list[mat_index].add(null);
                       } // end for ii                
                  } // end if
                  int index1 = 0; // position with first nonnumber
                  // The value is the run of digits, spaces, '.', '-' and '+' after the two-digit
                  // channel number. The first other character starts the unit word.
                  bu_str = bu_str.substring(2).trim(); // start very left
                  // next step: scan for first non-number character after the initial numbering
                  while ( index1 < bu_str.length() && (Character.isDigit (bu_str.charAt(index1)) ||      
                               bu_str.charAt(index1) == ' ' ||
                               bu_str.charAt(index1) == '.' ||
                               bu_str.charAt(index1) == '-' ||
                               bu_str.charAt(index1) == '+' )                      ) { index1++; }; // determine value
                  String e_str = bu_str.substring(0,index1);
                  String e_str1 = bu_str.substring(index1).trim(); // unit:
                  // Interior blanks are removed so that a value like "- 0.123" parses as one
                  // number.
                  while (e_str.indexOf(" ") > 0) {
                     e_str = e_str.substring(0,e_str.indexOf(" ")) + e_str.substring(e_str.indexOf(" ")+1);
                  } // end while
                  // sync last time entries to other matrices (add while size > mat.size)
                  if (v_list[mat_index].size() < t_list.size()) {  
                      v_list[mat_index].add(e_str.trim());
                  } // end if
                  index1 = 0; // position with first nonnumber
                  while ( index1 < e_str1.length() &&  !(e_str1.charAt(index1) == ' ') ) {
                      index1++;  // determine unit
                  } // end while
                  e_str = e_str1.substring(0,index1); // unit info
                  if (u_list[mat_index].size() < t_list.size()) {
                      u_list[mat_index].add(e_str.trim());
                  } // end if
                  bu_str = e_str1.substring(index1).trim(); // remaining substring
                  scanned = true;
                } // end else if
            } // end while
          } // end if
          } // end while
          file.close();
          
          // Final sync (in case of size < size)
          if (v_list.length > 0) {  // sync last time entries to other matrices (add while size > mat.size)
                  int max_rheight = v_list[0].size();
                  for (int i=0; i<v_list.length; i++) {
                      max_rheight = v_list[i].size() > max_rheight ? v_list[i].size() : max_rheight;
                  } // end for i
                  for (int i=0; i<v_list.length; i++) {
                      for (int ii=v_list[i].size(); ii<max_rheight; ii++) {
                          v_list[i].add(null);
                      } // end for ii
                  } // end for i
                  for (int i=0; i<u_list.length; i++) {
                      for (int ii=u_list[i].size(); ii<max_rheight; ii++) {
                          u_list[i].add(null);
                      } // end for ii
                  } // end for i
          } // end if

          // Convert time strings into dates
          java.util.Date [ ] dates  = new java.util.Date[t_list.size()];
          // Times come without a date, so they parse relative to the epoch day. Midnight is
          // detected when the hour drops by exactly 23 (23 -> 0); each such drop adds one more day
          // to all following entries. A drop by a different amount (e.g. 22 -> 0) is not counted.
          SimpleDateFormat   df     = new SimpleDateFormat("H.m.s");
          long h_mill               = 60L*60L*1000L;
          long t_add                = 0L;
          long t_lastH              = 0L;
          int t_hour                = 0;
          for (int i=0; i<t_list.size(); i++) {
                   // The hour is read from the first two characters, so times are expected with a
                   // two-digit hour (e.g. "07.15.30").
                   t_hour = Integer.parseInt( ((String) t_list.elementAt(i)).substring(0,2));
                   dates[i] = df.parse((String) t_list.elementAt(i),
                                          new ParsePosition(0));
                   // Increase date by 1 day when passing midnight (23 -> 0 hours)
                   if (t_lastH - t_hour == 23)  { t_add += 24L*h_mill;  }
                   // Remember hour of last measurement
                   t_lastH = t_hour;
                   dates[i].setTime( dates[i].getTime()+t_add);
           } // end for i
           // Add initial date
           if (ini_date != null) { 
              long t_i = ini_date.getTime();
              for (int i=0; i<t_list.size(); i++) {
                  // Each time is shifted by the start date plus one hour. This one-hour shift is
                  // applied unconditionally to every entry.
                  dates[i].setTime( t_i + dates[i].getTime() + h_mill);
              } // end for i 
           } // end for if
                
          // Extract values
          double[ ][ ] values  = (double [ ][ ]) null;
          // The row count comes from channel 0; all lists have equal length after the final sync.
          // Rows with a null (missing) value stay 0.0.
          if (v_list.length > 0) { values  = new double[v_list[0].size()][];
              for (int i=0; i<values.length; i++) { values[i] = new double[v_list.length]; }
          } // end if
          if (values != null) {
              for (int i=0; i<values.length;i++) {
                 for (int j=0; j<values[i].length;j++) {
                     String value_str_i = (String)  v_list[j].get(i);
                     if (value_str_i != null) {
                        values[i][j] =  new Double(value_str_i).doubleValue();
                     } // end if
                 } // end for j
              } // end for i
          } // end if
          
          // Extract units
          int[ ][ ] units  = (int [ ][ ]) null;
          if (u_list.length > 0) { units  = new int[u_list[0].size()][];
               for (int i=0; i<units.length; i++) { units[i] = new int[u_list.length]; }
          } // end if
          if (units != null) {
              for (int i=0; i<units.length;i++) {
                 for (int ii=0; ii<units[i].length;ii++) {
                      String value_str_i = (String)  u_list[ii].get(i);
                      if (value_str_i != null) {
                         boolean found = false;
                         // The unit text is matched case-insensitively against UNITNAMS and stored
                         // as its index. found is set on every loop pass, so the "Unknown data
                         // format" message is never printed, and unknown units keep index 0.
                         for (int k=0; k<UNITNAMS.length; k++) {
                             if ( value_str_i.toLowerCase().equals( UNITNAMS[k].toLowerCase() ) ) {
                                 units[i][ii] = k;
                             }
                             found = true;
                         }
                         if (found == false) {
                            System.out.println("Unknown data format " + value_str_i + "!!!");
                         }
                     } // end if
                 } // end for ii
              } // end for i
          } // end if
          Object[ ] obj = new Object[] { dates, values, units };
          return obj;
    } // end method parseWinWedgeLog

    /**
     * Convert the values in mV/V into values given in kN.
     */
    public void convert2kN() { 
        Object [ ] result = convert2kN(this.values, this.units, filnamProps);
        if (result != null) {
           this.nvalues = (double [ ][ ]) result[0];
           this.units  = (int [ ][ ]) result[1];
           this.converted = true;
        } // end if
    } // end method convert2kN

    /**
     * Convert the values in mV/V into values given in kN.
     * @param values         values
     * @param units          units (either mV/V or kN)
     * @param filnamProps    filnamProps to calibration data
     */
    public static Object[ ] convert2kN( double [ ][ ] values, int [ ][ ] units, String filnamProps) {
        if (values == null || units == null) { return null; }
        double pows;  // power
        double value;
        double [ ][ ] mv_list = new xProps(filnamProps).getDouArr2Prop("mV");
        double [ ][ ] kN_list = new xProps(filnamProps).getDouArr2Prop("kN");
        // Conversion direction depends only on the unit of the first cell. Each value is replaced
        // by the polynomial sum of c[k]*x^k with the channel's coefficient row. Example: row {0.5,
        // 2} maps x=3 to 0.5 + 2*3 = 6.5. The arrays are modified in place and also returned.
        if (units[0][0] == 1) { // original in mV/V
            for (int i=0; i<values.length; i++) {
                for (int ii=0; ii<values[i].length; ii++) {
                    // The message is only a warning; the next line still indexes mv_list[ii] and
                    // throws if the row is missing.
                    if (ii >= mv_list.length) {
                        System.out.println("******** Error xKnochen: properties file " + filnamProps+ 
                             "has an insufficient number " + "of entries ********");
                    } // end if
                    pows = 1;
                    value = 0.;
                    for (int jj=0; jj<mv_list[ii].length; jj++) {
                        value += pows*mv_list[ii][jj];
                        pows *= values[i][ii]; // 
                    } // end for jj
                    values[i][ii] = value;
                    units[i][ii] = 2;
                } // end for ii
            } // end for i
        } // end if
        else if (units[0][0] == 2) { // original in kN
            for (int i=0; i<values.length; i++) {
                for (int ii=0; ii<values[i].length; ii++) {
                    if (ii >= kN_list.length) {
                        System.out.println("******** Error xKnochen: properties file " + filnamProps+ 
                             "has an insufficient number " + "of entries ********");
                    } // end if
                    pows = 1;
                    value = 0.;
                    for (int jj=0; jj<kN_list[ii].length; jj++) {
                        value += pows*kN_list[ii][jj];
                        pows *= values[i][ii]; // 
                    } // end for jj
                    values[i][ii] = value;
                    units[i][ii] = 1;
                } // end for ii
            } // end for i
        } // end if
        Object [ ] obj = new Object[] { values, units };
        return obj;
    } // end method convert2kN
    
    /**
     * Convert values into values of digits.
     */
    public void convert2digits() { 
        Object [ ] result = convert2digits(this.values, this.units);
        if (result != null) {
           this.nvalues = (double [ ][ ]) result[0];
           this.units  = (int [ ][ ]) result[1];
           this.converted = true;
        } // end if
    } // end method convert2digits

    /**
     * Convert values into values of digits.
     * @param values         values
     * @param units          informations in units
     */
    public static Object[ ] convert2digits( double [ ][ ] values, int [ ][ ] units) {
        if (values == null) { return null; }
        int maxDigs = 0;
        // Find out number of digits for highest resolution
        for (int i=0; i<values.length; i++) {
            for (int ii=0; ii<values[i].length; ii++) {
                // The largest power-of-ten multiplier over all values is applied to every value,
                // so all become whole numbers. Example: values 3.14 and 2.5 give multiplier 100,
                // producing 314 and 250.
                int digs = anzDigits(values[i][ii], true);
                maxDigs = digs > maxDigs ? digs : maxDigs;
            } // end for ii
        } // end for i
        // Set all values to maxDigs digits resolution
        for (int i=0; i<values.length; i++) {
            for (int ii=0; ii<values[i].length; ii++) {
                values[i][ii]  = values[i][ii]*(double) maxDigs;
            } // end for ii
        } // end for i
        for (int i=0; i<units.length; i++) {
            for (int ii=0; ii<units[i].length; ii++) {
                units[i][ii]  = 3;
            } // end for ii
        } // end for i
        Object [ ] obj = new Object[] { values, units };
        return obj;
    } // end method convert2digits

    /**
     * Determine number of decimal digits. (For example, 3.14 has 2 digits resolution.)
     * @oaram  exact  if true, the multiplier (power of 10) is returned, otherwise the number of digits
     * @return multiplier for value scaling or number of digits
     */
    public static int anzDigits(double value, boolean exact) {
        int n = 1;
        int sF = 0;
        // n grows by a factor of 10 until value*n is whole within 1e-10. Example: 3.14 gives n=100
        // (2 digits). Int overflow of n is not guarded, so values with many decimals may never
        // terminate cleanly.
        while (Math.abs(Math.round( value*n ) - value*n) > 1e-10) { n = n*10; sF++; }
        if (exact) return n; else return sF;
    } // end anzDigits

    /** Calculate tick entries for values, return array with fred (first tick),  <br>
     *  fla (last tick), and f_delta (interval between two bars). <br>
     *  fred is the largest tick <= value_first, fla the smallest tick >= value_max. <br>
     *  Returned are the values first, last, and delta, then<br>
     *  number of ticks<br>
     *  p-before<br>
     *  n-after<br>
     *  formt-for printing<br>
     * @param f_sep   number of requested separations along the axis
     * @param value_first  first value to be included
     * @param value_max    maximum value to be included
     */
    public static Object[ ] calcTicks(int f_sep, double value_first, double value_max) {
      double x_tics = (value_max - value_first)/((double) f_sep);
      // The raw step (span / f_sep) is normalised to its leading digit and snapped to the nearest
      // of 1, 2, 5 or 10. Example: span 0..73 with 5 separations gives a raw step of 14.6; fpre is
      // 10, the rounded leading value is 1, so the step is 10.
      double fpre   = Math.pow(10.,Math.floor(Math.log(x_tics) / Math.log(10.)));
      x_tics /= fpre;
      x_tics  = Math.round(x_tics);
      int[] multis = new int[] {1,2,5,10}; // possible multiples
      // Find the nearest multiple
      int multip_ = 0;  
      for (int p=0; p<multis.length; p++) {
        if (Math.abs(((double) multis[p]) - x_tics) < Math.abs(((double) multis[multip_]) - x_tics)) { // True?
          multip_ = p;
        } // end if
      } // end for p
      double f_delta = fpre * multis[multip_];
      double  fred = 0;;
      double  fla  = 0.;
      // fred ends at the largest multiple of f_delta that is at most value_first, and fla at the
      // smallest multiple that is at least value_max. Both start from 0, so the loops take longer
      // for values far from 0. Example: 3..73 with step 10 gives 0 and 80.
      while (fred < value_first) {fred += f_delta;}  // to be reduced
      while (fred > value_first) {fred -= f_delta;}          // to be increased
      while (fla  > value_max  ) {fla  -= f_delta;}  // to be reduced
      while (fla  < value_max  ) {fla  += f_delta;}          // to be increased
      int    anz  = (int) ((fla-fred)/f_delta + 1.0);
      // Format strings (digits before "p" and after point "n"
      // Create print format for entry
      int p, n;
      // p and n are digits before and after the decimal point; with n > 0 a float format of width
      // p+n+2 is used, otherwise an integer format. A non-positive fla makes the logarithm NaN or
      // infinite.
      if (fla >= 1) { p = (int) Math.max(Math.ceil(Math.log(fla) / Math.log(10.) ) + 1.,1.); }
      else          { p = (int) Math.max(Math.floor(Math.log(fla) / Math.log(10.) ) + 1.,1.); }
      if (f_delta >= 1) { n = (int) Math.max(-Math.ceil(Math.log(f_delta) / Math.log(10.)),0.);  }
      else              { n = (int) Math.max(-Math.floor(Math.log(f_delta) / Math.log(10.)),0.);  }
      int digs = p + n;
      String formt;
      if (n > 0) { formt = "%" + (digs+2) + "." + n + "f"; }
      else       { formt = "%" + p + "d"; }
      Object[ ] obj = new Object[] { new Double(fred), new Double(fla), new Double(f_delta),
                  new Integer(anz), new Integer(p), new Integer(n),new String(formt)};
      return obj;
    } // end method calcTicks
    
    /* Convert Strings (yyyy.MM.dd) into dates
     * @return date
     */
    public static Date convStartDate(String str1) {
        Date date1 = new Date();
        String name = str1;
        // Convert name to start date
        SimpleDateFormat df   = new SimpleDateFormat("y.M.d");
        // The pattern accepts unpadded fields such as "2020.1.5". The result is null when the text
        // does not parse, and main checks for that. The ParsePosition is not checked for trailing
        // text.
        Date   date = df.parse(name, new ParsePosition(0));
        return date;
    } // end convStartDate
    
    /** Run the analysis for the log entries repeatedly with a time interval given in seconds.
     * @param interval       update of display
     */
    public void run(int interval) { 
        try {
            while (true) {
               this.parseNow();
               if (doConvert == 1 && this.converted == false) { this.convert2kN(); }
               else if (doConvert == 2 && this.converted == false) { this.convert2digits(); }
               else { this.nvalues = this.values; } // use the normal values
               this.extractSection(null);
               this.plotDatVals(null); 
               // The display is refreshed every interval seconds. The loop ends only through
               // thread interruption or program exit.
               Thread.sleep(interval*1000); // wait for the next update
            } // end while
         }
         catch (InterruptedException e) { }    
    } // end method run

    /* Write the values of entry p into a String
     */
    public String toString(int p) {
        String strList = "";
        for (int i=0; i < values[p].length ; i++) { // for all channels of entry p
            strList +=  xFormat.sprintf("%8.5f  ",new xParam().put(values[p][i]));
        } // end for i
        return strList;
    } // end toString

    /* Write all values into a String, one line per entry
     */
    public String toString() {
        StringBuffer strList = new StringBuffer();
        strList = strList.append("");
        for (int p=0; p < values.length ; p++) { // for all entries
          for (int i=0; i < values[p].length ; i++) { // for all channels of entry p
              strList.append(xFormat.sprintf("%8.5f  ",new xParam().put(values[p][i])));
          } // end for i
          strList.append("\n");
        } // end for p
        return strList.toString();
    } // end toString
    

    
} // end class xKnochen
