/*
 * Converts crack-distribution evaluation output through a chain of text forms and fits a Weibull
 * model to each value table. The input name's ending picks the mode: a .lis report is condensed
 * into a tab-separated combined .txt plus two-column A and B tables, an *Eval.txt combined file is
 * split again into A and B tables, and an *EvalA.txt or *EvalB.txt table is only fitted. Report
 * files are walked by a line-driven state counter that waits for fixed marker lines in a fixed
 * order. Each table's rows, minus the first, go to xWeibullFit, whose error and three parameters
 * are written or printed, and with -m a MATLAB session draws the table and saves .fig and .eps
 * figures.
 */
package xjava.xDiverse.TextEdit;

import java.io.File;

import matlabcontrol.MatlabProxy;
import matlabcontrol.MatlabProxyFactory;

import xjava.file.xFile;
import xjava.file.xTextFileReader;
import xjava.polyfit.xWeibullFit;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;

/**
 * Edit for "xCrackDistributionTomcatEval.lis" files
 */
public class xTextEdit  {
  /**
  *  @param argv command line arguments.
  */
  public static void main( String[] argv) {
    // command line arguments
    // ----------------------
    String fileName = null;
    // Used only when -i is absent; an -i value replaces it, and the name's ending below decides
    // what is done.
    fileName = "E:/Data/jdoe/xjava/xDiverse/TextEdit"
               + "/xCrackDistributionTomcatEval.lis";
    // create Matlab figures?
    boolean doMatlab = false;
    // list variable selection only?
    boolean doListOnly = false;
    // verbose?
    boolean doLog = false;

    // name of output files
    String  nfilnam  = null;
    String  nfilnamA = null;
    String  nfilnamB = null;
    // The values 'a' to 'e' select the processing branch and are set from the input name's ending
    // below.
    char    doWhat   = 'a';


    // parse program command line arguments
    // ------------------------------------
    if ( argv.length == 0 ) argv = new String[] {"-u"};

    // Results come back as one slot per put option, in put order, null when the option was not
    // given; argID walks them in that same order, so a new option needs its read at the matching
    // position.
    Object retArgV[] = xArgs.getArgs( argv, 
                                      "xjava.xDiverse.TextEdit.xTextEdit",
                                      "Edit for \"xCrackDistributionTomcatEval.lis"
                                      + "\" files.",
                                      new xArgs()
    .put( "-i  <filnam>", 's',"File name"
          + "(Default: " + fileName + ")")
    .put( "-m", 'b', "Create Matlab figures?  "
          + "(Default: " + doMatlab + ")")
    .put( "-l", 'b', "List variable selection only?  "
          + "This option is useful for checking the selected variable."
          + "(Default: '" + doListOnly + "')")
    .put( "-v", 'b', "Verbose?  (Default: " + doLog + ")")
                                    );
    int argID = 0;
    if ( retArgV[argID++] != null) fileName = (String) retArgV[argID-1];
    // Boolean flags are toggled from their false defaults, so giving -m, -l or -v switches each
    // one on.
    if ( retArgV[argID++] != null) doMatlab = ! doMatlab;
    if ( retArgV[argID++] != null) doListOnly = ! doListOnly;
    if ( retArgV[argID++] != null) doLog = ! doLog;


    // choose file names and action
    // ----------------------------
    if ( fileName.toLowerCase().endsWith( ".lis")) {
      // input *.lis, output *A.txt and *B.txt files
      String nfil = fileName.substring( 0,fileName.toLowerCase().indexOf( ".lis"));
      nfilnamA = nfil + "A.txt";
      nfilnamB = nfil + "B.txt";
      nfilnam = nfil + ".txt";
      doWhat = 'a';
    } else if ( fileName.toLowerCase().endsWith( "eval.txt")) {
      // input *Eval.txt, output *EvalA.txt and *EvalB.txt files
      nfilnam = fileName.substring( 0, fileName.toLowerCase().indexOf( ".txt"));
      // Example: runEval.txt gives nfilnam runEval and the tables runEvalA.txt and runEvalB.txt;
      // the combined input itself is not rewritten.
      nfilnamA = nfilnam + "A.txt";
      nfilnamB = nfilnam + "B.txt";
      doWhat = 'b';
    } else if ( fileName.toLowerCase().endsWith( "evala.txt")) {
      // input *EvalA.txt
      nfilnamA = fileName;
      // The unused table name stays null; the 'c'/'d' branch takes whichever one is set as the
      // figure source.
      nfilnamB = null;
      doWhat = 'c';
    } else if ( fileName.toLowerCase().endsWith( "evalb.txt")) {
      // input *EvalB.txt
      nfilnamA = null;
      nfilnamB = fileName;
      doWhat = 'd';
    } else {
      // default
      nfilnam = fileName + ".txt";
      // Any other name gets only the derived nfilnam and mode 'e', so the run ends after the
      // optional listing.
      doWhat = 'e';
    }
    // -l prints the derived names and stops before any file is opened, which shows the mode chosen
    // for a given name; -v prints the same list and goes on.
    if( doListOnly || doLog ) {
      System.out.println();
      System.out.println( "Variable names:");
      System.out.println( "---------------");
      System.out.println( "filnam:   " + fileName);
      System.out.println( "nfilnam:  " + nfilnam);
      System.out.println( "nfilnamA: " + nfilnamA);
      System.out.println( "nfilnamB: " + nfilnamB);
      System.out.println( "doWhat:   " + doWhat);
      System.out.println();
      if( doListOnly) return;
    }



    // process
    // -------
    String line = null;

    // process files with *.lis as input and *.txt as output file
    // ----------------------------------------------------------
    if( doWhat == 'a') {

      // open *.lis file
      xFile inputFile = new xFile( "R", fileName);

      // open output files
      xFile outputFileAll = new xFile( "W", nfilnam);
      // All three outputs are created before reading starts, so they exist even if the markers
      // never appear.
      xFile outputFileA = new xFile( "W", nfilnamA);
      xFile outputFileB = new xFile( "W", nfilnamB);

      String[] data = null;
      Object[] values = null;
      MatlabProxy proxy = null;

      // State counter: states 0 to 7 each wait for one marker line, skip everything else and
      // advance once the marker is handled. The markers must therefore come in this order, and
      // after state 7 the remaining lines are ignored.
      int state = 0;
      while( ( line = inputFile.read()) != null ) {
        switch( state) {
        case 0:
          // The prefix is 20 characters long, so substring(20) keeps what follows it; the next
          // line is written with its first 20 characters cut as well.
          if( line.startsWith( "start evaluation of ")) {
            outputFileAll.write( line.substring(20));
            outputFileAll.write( inputFile.read().substring(20));
            outputFileAll.write( "");
            state++;
          }
          break;

        case 1:
          if( line.startsWith( "count crack voxels")) {
            outputFileAll.write( line);
            state++;
          }
          break;

        case 2:
          if( line.startsWith( "Total number of sample voxels")) {
            // Splits at the last space into label and value joined by a tab, e.g. "Total number of
            // sample voxels 1234" becomes the label, a tab and 1234; the following line is read
            // directly and split the same way.
            outputFileAll.write( line.substring( 0, line.lastIndexOf( " ")) + "\t"
                                 + line.substring( line.lastIndexOf( " ") + 1));
            line = inputFile.read();
            outputFileAll.write( line.substring( 0, line.lastIndexOf( " ")) + "\t"
                                 + line.substring( line.lastIndexOf( " ") + 1));
            outputFileAll.write( "");
            state++;
          }
          break;

        case 3:
          if( line.startsWith( "count voxels of crack ridges")) {
            outputFileAll.write( line);
            state++;
          }
          break;

        case 4:
          // Same two-line split as state 2, for the crack-ridge count section.
          if( line.startsWith( "Total number of sample voxels")) {
            outputFileAll.write( line.substring( 0, line.lastIndexOf( " ")) + "\t"
                                 + line.substring( line.lastIndexOf( " ") + 1));
            line = inputFile.read();
            outputFileAll.write( line.substring( 0, line.lastIndexOf( " ")) + "\t"
                                 + line.substring( line.lastIndexOf( " ") + 1));
            outputFileAll.write( "");
            state++;
          }
          break;

        case 5:
          if( line.startsWith( "crack voxels skin depth")) {
            outputFileAll.write( line);
            // The two lines after the marker are skipped and the next two are copied unchanged
            // before the value rows start.
            line = inputFile.read();
            line = inputFile.read();
            outputFileAll.write( inputFile.read());
            outputFileAll.write( inputFile.read());

            // Growing buffer: it starts with 4 slots and doubles once full, so the 4th row grows
            // it to 8 and the 8th to 16; data then gets exactly count entries.
            String[] dataList = new String[4];
            int count = 0;
            // Collects consecutive Value: lines; the first line that is not one ends the loop and
            // is consumed, so the state machine never checks it as a marker.
            while(   ( ( ( line = inputFile.read()) != null &&
                         ( line.startsWith( "Value:"))))) {
              dataList[count++] = line.trim();
              if ( count >= dataList.length) {
                String[] temp = new String[2 * dataList.length];
                System.arraycopy( dataList, 0, temp, 0, dataList.length);
                dataList = temp;
              }
            }
            data = new String[count];
            System.arraycopy(dataList, 0, data, 0, count);
            // values[0] and values[1] are then used as double arrays holding the first and second
            // number of each row, in row order.
            values = xTextFileReader.readData(
                       data, "Value: %e (%e");
            for ( int i = 0; i < ((double[]) values[0]).length; i++) {
              // The combined file keeps the Value: label with tab separators, the layout mode 'b'
              // parses later with "Value:\t%f\t(%f"; the A table gets just the two numbers.
              outputFileAll.write( xFormat.sprintf("Value:\t%12f\t(%12f %%)",
                                                   new xParam()
                                                   .put( ((double[]) values[0])[i])
                                                   .put( ((double[]) values[1])[i])).trim());
              outputFileA.write( xFormat.sprintf( "%12f\t%12f",
                                                 new xParam()
                                                 .put( ((double[]) values[0])[i])
                                                 .put( ((double[]) values[1])[i])).trim());
            }
            // Closed before the figure step below, which is handed this file's path.
            outputFileA.close();

            // calculate Weibul fit : calculateFit Measure
            xWeibullFit wf = new xWeibullFit();
            // The first row is left out of the fit: with count 5, rows 1 to 4 become four x/y
            // points. count must be at least 1 here.
            double[] xValues = new double[count - 1];
            double[] yValues = new double[count - 1];
            System.arraycopy(values[0], 1, xValues, 0, xValues.length);
            System.arraycopy(values[1], 1, yValues, 0, yValues.length);

            // Information about the Weibull fit.
            double[] wfm = wf.calculateFit( xValues, yValues, null);
            // wfm[0] is reported as the minimum square error and wfm[1] to wfm[3] as cc, alfa and
            // beta.
            double cc = wfm[1];
            double alfa = wfm[2];
            double beta = wfm[3];

            outputFileAll.write( "Minimum square error: " + wfm[0]);
            outputFileAll.write( "cc: " + cc);
            outputFileAll.write( "alfa: " + alfa);
            outputFileAll.write( "beta: " + beta);
            outputFileAll.write( "");

            // Create Matlab figure and save figures to file
            if( doMatlab) {
              // Made absolute so the path handed to the MATLAB session does not depend on that
              // session's working directory.
              nfilnamA = new File(nfilnamA).getAbsolutePath();
              try {
                MatlabProxyFactory factory = new MatlabProxyFactory();
                // The proxy opened here stays open and is reused by state 6, which also closes it;
                // with -m, state 6 therefore relies on state 5 having run first.
                proxy = factory.getProxy();
                // xWeibullFitFigure is a MATLAB function called with the table path; saveas then
                // stores the current figure (gcf) once as .fig and once as colour EPS (epsc2).
                proxy.eval( "xWeibullFitFigure('" + nfilnamA + "',0,0,' ',0,100,2)");
                String sFig;
                // Example: .../runEvalA.txt gives .../runEvalA.fig; the cut is at the first ".txt"
                // found in the lowercased path.
                sFig = nfilnamA.substring(0,nfilnamA.toLowerCase().indexOf(".txt")) + ".fig";
                proxy.eval( "saveas(gcf,'" + sFig + "','fig')");
                String sEps;
                sEps = nfilnamA.substring(0,nfilnamA.toLowerCase().indexOf(".txt")) + ".eps";
                proxy.eval( "saveas(gcf,'" + sEps + "','epsc2')");
              } catch(Exception e) {
                // Any failure prints the exception and ends the JVM with status 0, so the later
                // states and the file closes below do not run.
                System.out.println(e);
                System.exit(0);
              }
            }
            state++;
          }
          break;
        case 6:
          // Mirror of state 5 for the ridge section, writing the B table instead of the A table.
          if( line.startsWith( "ridges voxels skin depth")) {
            outputFileAll.write( line);
            line = inputFile.read();
            line = inputFile.read();
            outputFileAll.write( inputFile.read());
            outputFileAll.write( inputFile.read());

            String[] dataList = new String[4];
            int count = 0;
            while(   ( ( ( line = inputFile.read()) != null &&
                         ( line.startsWith( "Value:"))))) {
              dataList[count++] = line.trim();
              if ( count >= dataList.length) {
                String[] temp = new String[2 * dataList.length];
                System.arraycopy( dataList, 0, temp, 0, dataList.length);
                dataList = temp;
              }
            }
            data = new String[count];
            System.arraycopy(dataList, 0, data, 0, count);
            values = xTextFileReader.readData(
                       data, "Value: %e (%e");
            for ( int i = 0; i < ((double[]) values[0]).length; i++) {
              outputFileAll.write( xFormat.sprintf("Value:\t%12f\t(%12f %%)",
                                                   new xParam()
                                                   .put( ((double[]) values[0])[i])
                                                   .put( ((double[]) values[1])[i])).trim());
              outputFileB.write( xFormat.sprintf( "%12f\t%12f",
                                                 new xParam()
                                                 .put( ((double[]) values[0])[i])
                                                 .put( ((double[]) values[1])[i])).trim());
            }
            outputFileB.close();

            // calculate Weibul fit : calculateFit Measure
            xWeibullFit wf = new xWeibullFit();
            double[] xValues = new double[count - 1];
            double[] yValues = new double[count - 1];
            System.arraycopy(values[0], 1, xValues, 0, xValues.length);
            System.arraycopy(values[1], 1, yValues, 0, yValues.length);

            // Information about the Weibull fit.
            double[] wfm = wf.calculateFit( xValues, yValues, null);
            double cc = wfm[1];
            double alfa = wfm[2];
            double beta = wfm[3];

            outputFileAll.write( "Minimum square error: " + wfm[0]);
            outputFileAll.write( "cc: " + cc);
            outputFileAll.write( "alfa: " + alfa);
            outputFileAll.write( "beta: " + beta);
            outputFileAll.write( "");

            // Create Matlab figure and save figures to file
            if( doMatlab) {
              nfilnamB = new File(nfilnamB).getAbsolutePath();
              try {
                // Uses the proxy opened in state 5 and ends the session after the B figures are
                // saved.
                proxy.eval( "xWeibullFitFigure('" + nfilnamB + "',0,0,' ',0,100,2)");
                String sFig = nfilnamB.substring(0,nfilnamB.toLowerCase().indexOf(".txt")) + ".fig";
                proxy.eval( "saveas(gcf,'" + sFig + "','fig')");
                String sEps = nfilnamB.substring(0,nfilnamB.toLowerCase().indexOf(".txt")) + ".eps";
                proxy.eval( "saveas(gcf,'" + sEps + "','epsc2')");
                proxy.exit();
              } catch(Exception e) {
                System.out.println(e);
                System.exit(0);
              }
            }
            state++;
          }
          break;

        case 7:
          // Last marker; the elapsed-time line is copied as is.
          if( line.startsWith( "Total evaluation time")) {
            outputFileAll.write( line);
            state++;
          }
          break;

        }
      }
      // Only the input and the combined file are closed here; the A and B tables were closed
      // inside states 5 and 6.
      inputFile.close();
      outputFileAll.close();

    // process files with *Eval.txt as input, and
    // *EvalA.txt and *EvalB.txt as output files
    // ------------------------------------------
    } else if( doWhat == 'b') {

      // open *Eval.txt file
      xFile inputFile = new xFile( "R", fileName);

      // open output files
      xFile outputFileA = new xFile( "W", nfilnamA);
      xFile outputFileB = new xFile( "W", nfilnamB);

      String[] data = null;
      Object[] values = null;
      MatlabProxy proxy = null;

      // Same two-section walk as mode 'a', without header copying: fit results go to the console
      // and only the A and B tables are written.
      int state = 0;
      while( ( line = inputFile.read()) != null ) {
        switch( state) {
        case 0:
          if( line.startsWith( "crack voxels skin depth")) {
            // The two lines after the marker are skipped; in a combined file written by mode 'a'
            // these are the two copied lines, so the value rows follow directly.
            line = inputFile.read();
            line = inputFile.read();
            String[] dataList = new String[4];
            int count = 0;
            while(   ( ( ( line = inputFile.read()) != null &&
                         ( line.startsWith( "Value:"))))) {
              dataList[count++] = line.trim();
              if ( count >= dataList.length) {
                String[] temp = new String[2 * dataList.length];
                System.arraycopy( dataList, 0, temp, 0, dataList.length);
                dataList = temp;
              }
            }
            data = new String[count];
            System.arraycopy(dataList, 0, data, 0, count);
            // The pattern matches the tab-separated rows mode 'a' writes to its combined file.
            values = xTextFileReader.readData(
                       data, "Value:\t%f\t(%f");
            for ( int i = 0; i < ((double[]) values[0]).length; i++) {
              outputFileA.write( xFormat.sprintf( "%12f\t%12f",
                                                new xParam()
                                                .put( ((double[]) values[0])[i])
                                                .put( ((double[]) values[1])[i])).trim());
            }
            outputFileA.close();

            // calculate Weibul fit : calculateFit Measure
            xWeibullFit wf = new xWeibullFit();
            double[] xValues = new double[count - 1];
            double[] yValues = new double[count - 1];
            System.arraycopy(values[0], 1, xValues, 0, xValues.length);
            System.arraycopy(values[1], 1, yValues, 0, yValues.length);

            // Information about the Weibull fit.
            double[] wfm = wf.calculateFit( xValues, yValues, null);
            double cc = wfm[1];
            double alfa = wfm[2];
            double beta = wfm[3];

            System.out.println( "Minimum square error: " + wfm[0]);
            System.out.println( "cc: " + cc);
            System.out.println( "alfa: " + alfa);
            System.out.println( "beta: " + beta);
            System.out.println( "");

            // Create Matlab figure and save figures to file
            if( doMatlab) {
              nfilnamA = new File(nfilnamA).getAbsolutePath();
              try {
                MatlabProxyFactory factory = new MatlabProxyFactory();
                // As in mode 'a', this proxy is reused for the B figures in state 1 and closed
                // there.
                proxy = factory.getProxy();
                proxy.eval( "xWeibullFitFigure('" + nfilnamA + "',0,0,' ',0,100,2)");
                String sFig;
                sFig = nfilnamA.substring(0,nfilnamA.toLowerCase().indexOf(".txt")) + ".fig";
                proxy.eval( "saveas(gcf,'" + sFig + "','fig')");
                String sEps;
                sEps = nfilnamA.substring(0,nfilnamA.toLowerCase().indexOf(".txt")) + ".eps";
                proxy.eval( "saveas(gcf,'" + sEps + "','epsc2')");
              } catch(Exception e) {
                System.out.println(e);
                System.exit(0);
              }
            }
            state++;
          }
          break;
        case 1:
          if( line.startsWith( "ridges voxels skin depth")) {
            line = inputFile.read();
            line = inputFile.read();
            String[] dataList = new String[4];
            int count = 0;
            while(   ( ( ( line = inputFile.read()) != null &&
                         ( line.startsWith( "Value:"))))) {
              dataList[count++] = line.trim();
              if ( count >= dataList.length) {
                String[] temp = new String[2 * dataList.length];
                System.arraycopy( dataList, 0, temp, 0, dataList.length);
                dataList = temp;
              }
            }
            data = new String[count];
            System.arraycopy(dataList, 0, data, 0, count);
            values = xTextFileReader.readData(
                       data, "Value:\t%f\t(%f");
            for ( int i = 0; i < ((double[]) values[0]).length; i++) {
              outputFileB.write( xFormat.sprintf( "%12f\t%12f",
                                                new xParam()
                                                .put( ((double[]) values[0])[i])
                                                .put( ((double[]) values[1])[i])).trim());
            }
            outputFileB.close();

            // calculate Weibul fit : calculateFit Measure
            xWeibullFit wf = new xWeibullFit();
            double[] xValues = new double[count - 1];
            double[] yValues = new double[count - 1];
            System.arraycopy(values[0], 1, xValues, 0, xValues.length);
            System.arraycopy(values[1], 1, yValues, 0, yValues.length);

            // Information about the Weibull fit.
            double[] wfm = wf.calculateFit( xValues, yValues, null);
            double cc = wfm[1];
            double alfa = wfm[2];
            double beta = wfm[3];

            System.out.println( "Minimum square error: " + wfm[0]);
            System.out.println( "cc: " + cc);
            System.out.println( "alfa: " + alfa);
            System.out.println( "beta: " + beta);
            System.out.println( "");

            // Create Matlab figure and save figures to file
            if( doMatlab) {
              nfilnamB = new File(nfilnamB).getAbsolutePath();
              try {
                proxy.eval( "xWeibullFitFigure('" + nfilnamB + "',0,0,' ',0,100,2)");
                String sFig = nfilnamB.substring(0,nfilnamB.toLowerCase().indexOf(".txt")) + ".fig";
                proxy.eval( "saveas(gcf,'" + sFig + "','fig')");
                String sEps = nfilnamB.substring(0,nfilnamB.toLowerCase().indexOf(".txt")) + ".eps";
                proxy.eval( "saveas(gcf,'" + sEps + "','epsc2')");
                proxy.exit();
              } catch(Exception e) {
                System.out.println(e);
                System.exit(0);
              }
            }
            state++;
          }
          break;
        }
      }
      inputFile.close();

    // process files with *EvalA.txt or *EvalB.txt as input file,
    // calculate Weibull fit
    // ----------------------------------------------------------
    } else if( ( doWhat == 'c') || ( doWhat == 'd')) {
      // The figure source is the table named on the command line: nfilnamA for 'c', nfilnamB for
      // 'd', each equal to fileName.
      String filn = nfilnamA;
      if( doWhat == 'd') filn = nfilnamB;

      xFile inputFile = new xFile( "R", fileName);

      String[] data = null;
      Object[] values = null;
      MatlabProxy proxy = null;

      String[] dataList = new String[4];
      int count = 0;
      // Every line is kept, with no marker or prefix filter, so the file is expected to hold only
      // the two-number rows; a blank line would count as a row.
      while( ( ( line = inputFile.read()) != null)) {
        dataList[count++] = line.trim();
        if ( count >= dataList.length) {
          String[] temp = new String[2 * dataList.length];
          System.arraycopy( dataList, 0, temp, 0, dataList.length);
          dataList = temp;
        }
      }
      data = new String[count];
      System.arraycopy(dataList, 0, data, 0, count);
      // The pattern matches the trimmed "%12f\t%12f" rows that modes 'a' and 'b' write to the A
      // and B tables.
      values = xTextFileReader.readData( data, "%f\t%f");

      // calculate Weibul fit : calculateFit Measure
      xWeibullFit wf = new xWeibullFit();
      // As in the other modes, row 0 is dropped and rows 1 to count-1 form the fit points.
      double[] xValues = new double[count - 1];
      double[] yValues = new double[count - 1];
      System.arraycopy(values[0], 1, xValues, 0, xValues.length);
      System.arraycopy(values[1], 1, yValues, 0, yValues.length);

      // Information about the Weibull fit.
      double[] wfm = wf.calculateFit( xValues, yValues, null);
      double cc = wfm[1];
      double alfa = wfm[2];
      double beta = wfm[3];

      System.out.println( "Minimum square error: " + wfm[0]);
      System.out.println( "cc: " + cc);
      System.out.println( "alfa: " + alfa);
      System.out.println( "beta: " + beta);
      System.out.println( "");

      // Create Matlab figure and save figures to file
      if( doMatlab) {
        filn = new File(filn).getAbsolutePath();
        try {
          MatlabProxyFactory factory = new MatlabProxyFactory();
          proxy = factory.getProxy();
          proxy.eval( "xWeibullFitFigure('" + filn + "',0,0,' ',0,100,2)");
          String sFig;
          sFig = filn.substring(0,filn.toLowerCase().indexOf(".txt")) + ".fig";
          proxy.eval( "saveas(gcf,'" + sFig + "','fig')");
          String sEps;
          sEps = filn.substring(0,filn.toLowerCase().indexOf(".txt")) + ".eps";
          proxy.eval( "saveas(gcf,'" + sEps + "','epsc2')");
          // Here the session is opened and closed within the same block.
          proxy.exit();
        } catch(Exception e) {
          System.out.println(e);
          System.exit(0);
        }
      }
      inputFile.close();
    }
  }
}
