import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

/** 
 * This class is able to sort and print image perceptibility
 * evaluation runs done with xTestA.
 *<p>
 * It can be used stand-alone with the form
 *<pre><code>
 *    > java xTestResultsA Image1-xImaPerm.txt
 *</code></pre>
 * <p>
 * to print one test set results or with the form
 *<pre><code>
 *    > java xTestResultsA C:/AppData/xImaPerm/printOut
 *</code></pre>
 * <p>
 * to read and print all the test set files in a directory
 * specified with the first argument (here <code>C:/AppData/xImaPerm/printOut</code>).
 * By default (form 3), only the number of tests and of correctly
 * recognized test set instances are printed. If the individual test set
 * instances are to be listed line by line, the form
 *<pre><code>
 *    > java xTestResultsA C:/AppData/xImaPerm/printOut 1
 *</code></pre>
 * <p>
 * can be used. If the individual test set instances are to be printed in
 * extended form, the form
 *<pre><code>
 *    > java xTestResultsA C:/AppData/xImaPerm/printOut 2
 *</code></pre>
 * <p>
 * can be used. Finally, to print only the percentages for the saved test
 * set results, the form
 *<pre><code>
 *    > java xTestResultsA C:/AppData/xImaPerm/printOut 0
 *</code></pre>
 * <p>
 * can be used.
 * <p>
 * Explanations of the xImaPerm test files can be found in xTestA.
 * 
 * @see xTestA,xTest,xTestResult,xCrypt
 */

public class xTestResultsA  {
   /////////////////////////////////////////////////////////////////////////
   //
   // Test routine
   //
   /////////////////////////////////////////////////////////////////////////
   /** main program for test and presentation of results. */
   public static void main(String[] args) {
      int format=3;
      // Without a path there is nothing to read, so the program exits quietly.
      if(args.length==0) return;
      if(args.length>1) 
         format=Integer.parseInt(args[1]);
      printResults(args[0], format); // 0: f names, 1: list test, 2: detailed, 3: short form 
   }   

   /** prints the test results in different formats
     * @param path input file or directory
     * @param format 0: f names, 1: list test, 2: detailed, 3: short form */
   public static void printResults(String path, int format) {
      File file=new File(path);
      if(!file.exists()) {
         System.out.println("Error: file "+path+" does not exist!");
         return;
      }
      
      if(!file.isFile()) {
         String[] list=xUtil.listFiles(path, new xTxtFileFilter());
         // Files that fail to read or parse leave a null slot here, which is dropped below; anz
         // counts only the successful ones.
         xTestResultsA[] tests=new xTestResultsA[list.length];
         int ii,anz=0;
         for(ii=0; ii<list.length; ii++)
            try {
               tests[ii]=new xTestResultsA();
               tests[ii].readResults(list[ii]);
               tests[ii].setFormat(format);
               tests[ii].sortAfter("rate1");
               anz++;
            } catch(Exception ex) {
               tests[ii]=null;
            }
         xTestResultsA[] t=new xTestResultsA[anz];
         for(ii=0,anz=0; ii<list.length; ii++)
            if(tests[ii]!=null) t[anz++]=tests[ii];

         // The first sort orders the test sets by percentage. The second sort, by first image
         // name, is not guaranteed to keep the percentage order among equal names, because
         // Arrays.sort on objects is stable.
         xSort[] sort=new xSort[anz];
         for(ii=0; ii<anz; ii++)
            sort[ii]=new xSort(t[ii].percent, ii);
         Arrays.sort(sort);
         
         xTestResultsA[] s=new xTestResultsA[anz];           
         for(ii=0; ii<anz; ii++)
            s[ii]=t[sort[ii].index];

         for(ii=0; ii<anz; ii++)
            sort[ii]=new xSort(s[ii].imafile1,ii);
         Arrays.sort(sort);
         
         System.out.println("Total number of test sets: "+anz);
         // Walks backwards, so sets are printed in descending order of image name.
         for(ii=anz-1; ii>=0; ii--) {
            System.out.println(s[sort[ii].index]);
            if(s[sort[ii].index].printForm==1 || s[sort[ii].index].printForm==2)
               System.out.println();
         }
         return;
      }
      
      xTestResultsA test=new xTestResultsA();
      try {
         test.readResults(path);
         test.setFormat(format);
         test.sortAfter("rate1");
         System.out.println(test);
      } catch(Exception ex) {
      }
   }
   
   ///////////////////////////////////////////////////////
   //
   // member variables
   //
   ///////////////////////////////////////////////////////
   /** major results */
   public boolean threeDisplays;
   public int    printForm=0,
                  anztests;
   public double percent;
   public String imafile1,
                  imafile2,
                  firstName,
                  familyName,
                  dat;

   /** individual results */
   public boolean[]  correct;
   public int [] testNum, 
                  loopNum,
                  totNum,
                  altered, 
                  tip;
   public double[] quali1,
                  quali2,
                  rate1,
                  rate2;
   public String[] type1,
                  type2;
   
   ///////////////////////////////////////////////////////
   //
   // constructors
   //
   ///////////////////////////////////////////////////////
   
   public xTestResultsA() {
   } // end constructor
   
   public xTestResultsA(String fileName) throws IOException, FileNotFoundException {
      readResults(fileName);
   }
   ///////////////////////////////////////////////////////
   //
   // Methods
   //
   ///////////////////////////////////////////////////////
   /** set print format for method toString. 
    * Formats:<br>
    * -- 0: names are cut to a fixed width, followed by the percentage,<br>
    * -- 1: list test results line by line, order by correct/wrong<br>
    * -- 2: print test results in detail<br>
    * -- 3: print the results counts<br>
    *
    *@param format range 0-3
    */
   public void setFormat(int format) {
      this.printForm=format;
   }


   /** sorts the results after the increasing value of the given kind
    *@param kind "rate1", "rate2", "quali1", "quali2" or "correct"
    */
   public void sortAfter(String kind) {
      int ii;
      // The sort keys are built from only one array. The order found is then applied to every
      // parallel array, which keeps each test's fields together.
      xSort[] sort=new xSort[anztests];
      
      // sorting after compression rates
      if(kind.equals("rate1")) {
         // An unrecognised kind leaves the sort entries null, and Arrays.sort then throws a
         // NullPointerException.
         for(ii=0; ii<anztests; ii++)
            sort[ii]=new xSort(rate1[ii],ii);
      } else
      if(kind.equals("rate2")) {
         for(ii=0; ii<anztests; ii++)
            sort[ii]=new xSort(rate2[ii],ii);
      } else
      // sorting after quality
      if(kind.equals("quali1")) {
         for(ii=0; ii<anztests; ii++)
            sort[ii]=new xSort(quali1[ii],ii);
      } else
      if(kind.equals("quali2")) {
         for(ii=0; ii<anztests; ii++)
            sort[ii]=new xSort(quali2[ii],ii);
      } else
      // sorting after correctness
      if(kind.equals("correct")) {
         for(ii=0; ii<anztests; ii++)
            sort[ii]=new xSort(this.correct[ii],ii);
      }
      Arrays.sort(sort);   
      
      boolean[]  c          =new boolean [anztests];
      int []     _testNum,    
                 _loopNum,
                 _totNum,
                 _altered, 
                 _tip;
      double []  _quali1,
                 _quali2,
                 _rate1,
                 _rate2;
      String[]   _type1,
                 _type2;

      _testNum =new int[anztests];
      _loopNum =new int[anztests];
      _totNum  =new int[anztests];
      _altered =new int[anztests];
      _tip     =new int[anztests];
      _quali1  =new double[anztests];
      _quali2  =new double[anztests];
      _rate1   =new double[anztests];
      _rate2   =new double[anztests];
      _type1   =new String[anztests];
      _type2   =new String[anztests];
      // New arrays are filled from the old ones through the sorted index. Writing into the old
      // arrays in place would overwrite entries that are still needed.
      for(ii=0; ii<anztests; ii++) {
          c[ii]       =this.correct [sort[ii].index];
         _testNum[ii] =this.testNum [sort[ii].index];
         _loopNum[ii] =this.loopNum [sort[ii].index];
         _totNum [ii] =this.totNum  [sort[ii].index];
         _altered[ii] =this.altered [sort[ii].index];
         _tip    [ii] =this.tip     [sort[ii].index];
         _quali1 [ii] =this.quali1  [sort[ii].index];
         _quali2 [ii] =this.quali2  [sort[ii].index];
         _rate1  [ii] =this.rate1   [sort[ii].index];
         _rate2  [ii] =this.rate2   [sort[ii].index];
         _type1  [ii] =this.type1   [sort[ii].index];
         _type2  [ii] =this.type2   [sort[ii].index];
      }

      this.correct =c;
      this.testNum =_testNum;
      this.loopNum =_loopNum;
      this.totNum  =_totNum;
      this.altered =_altered;
      this.tip     =_tip;
      this.quali1  =_quali1;
      this.quali2  =_quali2;
      this.rate1   =_rate1;
      this.rate2   =_rate2;
      this.type1   =_type1;
      this.type2   =_type2;      
   }


   /////////////////////////////////////////////////////////////////////////
   //
   // read back test results
   //
   /////////////////////////////////////////////////////////////////////////

   /**   Reads the test results from a xImaPerm evaluation text file. 
    * @param fileName name of input file
    */
   public void readResults(String fileName) throws IOException, FileNotFoundException {
      int ii;
      // Only the first 21 bytes are read, enough to check for the 20-character header "#xImaPerm
      // evaluation". A shorter file leaves zero bytes at the end of the buffer and fails the
      // check.
      byte[] buff=new byte[21];
      InputStream in=new FileInputStream(new File(fileName));
      in.read(buff);
      in.close();
      String str="";
      try {
         str=new String(buff,"US-ASCII");
      }  catch(UnsupportedEncodingException ex) {
      }
      if(!str.startsWith("#xImaPerm evaluation")) throw 
            new IllegalArgumentException(fileName+" is not a xImaPerm evaluation text file");
      
      Properties param=readParameterFile(fileName);
      if(param==null) throw new IllegalArgumentException("file "+fileName+" not found");
      Enumeration enumerate=param.keys();
      anztests=0;
      String s;
      // Every key that is not one of the five header keys counts as a test. A key that is neither
      // a header key nor a "Test_" key would leave a slot that is never filled.
      while(enumerate.hasMoreElements()) {
         s=(String)enumerate.nextElement();
         if(s.equals("FirstName"))
            firstName=(String)param.get(s);
         else
         if(s.equals("FamilyName"))
            familyName=(String)param.get(s);
         else
         if(s.equals("Date"))
            dat=(String)param.get(s);
         else
         if(s.equals("Image1"))
            imafile1=(String)param.get(s);
         else
         if(s.equals("Image2"))
            imafile2=(String)param.get(s);
         else
            anztests++;
      }
         
      correct=new boolean[anztests];
      testNum =new int    [anztests];
      loopNum =new int    [anztests];
      totNum  =new int    [anztests];
      altered =new int    [anztests];
      tip     =new int    [anztests];
      quali1  =new double [anztests];
      quali2  =new double [anztests];
      rate1   =new double [anztests];
      rate2   =new double [anztests];
      type1   =new String [anztests];
      type2   =new String [anztests];
      enumerate=param.keys();
      ii=0;
      while(enumerate.hasMoreElements()) {
         s=(String)enumerate.nextElement();
         // Keys have the form Test_<test>_<loop>_<total>, e.g. Test_3_1_12 gives 3, 1 and 12.
         if(!s.startsWith("Test_")) continue;
         String st     =s.substring(s.indexOf('_')+1);
         String sNum   =st.substring(0,st.indexOf('_'));
         testNum[ii]   =Integer.parseInt(sNum);
         st            =st.substring(st.indexOf('_')+1);
         sNum          =st.substring(0,st.indexOf('_'));
         loopNum[ii]   =Integer.parseInt(sNum);
         st            =st.substring(st.indexOf('_')+1);
         sNum          =st;
         totNum[ii]    =Integer.parseInt(sNum);
          // Values are slash-separated: type1/type2/quali1/quali2/rate1/rate2/tip, or with
          // altered/tip at the end when three displays were shown.
          String st1   =(String)param.get(s);
         type1[ii]     =st1.substring(0,st1.indexOf("/"));
         st1           =st1.substring(st1.indexOf("/")+1);
         type2[ii]     =st1.substring(0,st1.indexOf("/"));
         st1           =st1.substring(st1.indexOf("/")+1);
         sNum          =st1.substring(0,st1.indexOf("/"));
         st1           =st1.substring(st1.indexOf("/")+1);
         quali1[ii]    =Double.parseDouble(sNum);
         sNum          =st1.substring(0,st1.indexOf("/"));
         st1           =st1.substring(st1.indexOf("/")+1);
         quali2[ii]    =Double.parseDouble(sNum);
         sNum          =st1.substring(0,st1.indexOf("/"));
         st1           =st1.substring(st1.indexOf("/")+1);
         rate1[ii]     =Double.parseDouble(sNum);
         sNum          =st1.substring(0,st1.indexOf("/"));
         st1           =st1.substring(st1.indexOf("/")+1);
         rate2[ii]     =Double.parseDouble(sNum);
         // threeDisplays is taken from the test read last, so the whole file is assumed to share
         // one layout.
         if(st1.indexOf("/")>=0) { //three representations are displayed
            sNum       =st1.substring(0,st1.indexOf("/"));
            st1        =st1.substring(st1.indexOf("/")+1);
            altered[ii]=Integer.parseInt(sNum);
            tip[ii]    =Integer.parseInt(st1);
            correct[ii]=(altered[ii]==tip[ii]);
            threeDisplays=true;
         } else { // only one altered representation is displayed
            tip[ii]    =Integer.parseInt(st1);
            // correct stays false in this layout, so printForm 1 and 2 list every test in the
            // "wrong" group.
            threeDisplays=false;
         }
         ii++;
      }      
      if(threeDisplays) {
         int anz=0;
         for(ii=0; ii<anztests; ii++)
            if(correct[ii]) anz++;
         // With no tests, this divides 0 by 0 and percent becomes NaN.
         percent=100.*anz/anztests;
         
      } else {
         int anz=0;
         for(ii=0; ii<anztests; ii++)
            if(tip[ii]==1) anz++;
         // Here percent is the share of tests whose decision was 1.
         percent=100.*anz/anztests;
      }
   } 

   /** Builds a string out of the results.  */
   public String toString() {
      // Backslashes are turned into slashes first, so both Windows and Unix paths lose their
      // directory part.
      String tx=imafile1.substring(imafile1.replace('\\','/').lastIndexOf("/")+1);
      int anzPref;
      if(threeDisplays) anzPref=40;
      else {
         tx+=" - "+imafile2.substring(imafile2.replace('\\','/').lastIndexOf("/")+1);
         anzPref=56;
      }
      
      tx+=", "+firstName+" "+familyName;
      if(printForm==3) {
         if(threeDisplays) {
            tx+=", "+dat+", ";
            // Pads with blanks and cuts to 72 columns so the counts line up. The text must be
            // shorter than 72 characters plus the padding, or substring throws.
            tx=(tx+"                                                ").substring(0,72);
            // The correct count is rebuilt from the percentage, e.g. 20 tests at 85% gives 17.
            tx+=xFormat.sprintf("%4d,  %4d", new xParam().put(anztests).put(anztests*percent/100));
         }

      } else if(printForm==2) {
         tx+="\nNumber of Tests: "+anztests;
         int ii;
         // Correct tests are listed first, then wrong ones, both in the current sort order.
         for(ii=0; ii<anztests; ii++)
            if(correct[ii]) tx+="\n\n"+toString(ii);
         for(ii=0; ii<anztests; ii++)
            if(!correct[ii]) tx+="\n\n"+toString(ii);
         tx+="\n";
      } else if(printForm==1) {
         tx+="\nNumber of Tests: "+anztests;
         int ii;
         for(ii=0; ii<anztests; ii++)
            if(correct[ii]) tx+="\n"+toString(ii);
         for(ii=0; ii<anztests; ii++)
            if(!correct[ii]) tx+="\n"+toString(ii);
         tx+="\n";
      } else {
         
         tx+=", ";
         // Pads to 40 or 56 columns, wider when the second image name is part of the text.
         tx=(tx+"                                                ").substring(0,anzPref);
         tx=xFormat.sprintf("%sNumber of Tests: %3d", new xParam().put(tx).put(anztests));
         tx+=",  ";
      }
      
      if(printForm!=3) {
         if(threeDisplays) 
            tx+=xFormat.sprintf("Correct: %3d%%", new xParam().put(percent));
         else 
            tx+=xFormat.sprintf("One selected: %3d%%", new xParam().put(percent));
      }

      return tx;
   }
   /** Builds a string out of the individual results. 
    *  In form 1, the compression rates are printed with two decimal digits. 
    *@param ii test index
    */
   public String toString(int ii) {
      String tx="";
      if(printForm==2) {
         tx="Test index: "+testNum[ii]+", Loop index: "+loopNum[ii]+", Total index: "+totNum[ii];
         if(threeDisplays) {
            tx+="\nImage types:"+type1[ii]+", "+type2[ii]+", Quality factors: "+quali1[ii]+", "+quali2[ii]+", ";
            tx+="\nCompression rates: "+rate1[ii]+", "+rate2[ii]+", ";
            tx+="\nAltered image: "+altered[ii]+", Recognized: "+tip[ii]+", Correctly recognized: "+correct[ii];
         } else {
            tx+="\nImage types:"+type1[ii]+", "+type2[ii]+", Quality factors: "+quali1[ii]+", "+quali2[ii]+", ";
            tx+="\nCompression rates: "+rate1[ii]+", "+rate2[ii]+", ";
            tx+="\nDecision: "+tip[ii];   
         }
         
      } else if(printForm==1) {
         if(threeDisplays) {
            tx=xFormat.sprintf("Image types: %s, %s,    Compression rates: %8.2f, %8.2f,    Recognized: ", 
                        new xParam().put(type1[ii]).put(type2[ii]).put(rate1[ii]).put(rate2[ii]));
            tx+=correct[ii];
         } else {
            tx=xFormat.sprintf("Image types: %s, %s,    Compression rates: %8.2f, %8.2f,    Decision: %d", 
                  new xParam().put(type1[ii]).put(type2[ii]).put(rate1[ii]).put(rate2[ii]).put(tip[ii]));
         }
      }
      return tx;
   }

   /**  Reads the information stored in a property file
    * @param fileName name of property file
    * @return a java Properties object with the information or null if the file is not found
    */
   private Properties readParameterFile(String fileName) {
      Properties prop=new Properties();
      InputStream uiFileStream;
      try {
         uiFileStream=new BufferedInputStream(new FileInputStream(fileName));
         prop.load(uiFileStream);
      } catch(FileNotFoundException ex) {
         System.err.println("Could not load the argument file "+fileName);
         return null;
      } catch(IOException ioex) {
         System.err.println("An error ocurred while reading from "+fileName);
         // A read error returns whatever was loaded so far and leaves the stream open.
         return prop;
      }
      try {
         uiFileStream.close();
      } catch(IOException ioex) {
         System.out.println("[WARNING] Could not close the argument file"+fileName+" after reading");
      }
      return prop;      
   }
   
   ////////////////////////////////////////////////////////
   //
   // helper classes
   //
   ////////////////////////////////////////////////////////
   private static class xSort implements Comparable {
      private double value;
      private int    index;
      private String text;
      
      public xSort(double val, int i) {
         value=val;
         index=i;
      }
      
      public xSort(boolean val, int i) {
         value=(val?1:0);
         index=i;
      }

      public xSort(String text, int i) {
         this.text=text;
         index=i;
      }

      public String toString() {
         if(text==null)
            return ""+value+",\t"+index;
         else
            return  text+",\t"+index;
      }
 
      /**
       * Number keys compare by value and text keys by String order. Mixing the two kinds in one
       * array would cause a NullPointerException.
       */
      public int compareTo(Object obj) {
         final xSort mine=this;
         final xSort other=(xSort)obj;
         if(mine.text==null) {
            if(mine.value>other.value) 
               return 1;
            else if(mine.value<other.value) 
               return -1;
            else 
               return 0;
         } else {
            return mine.text.compareTo(other.text);
         }
      }   
   }
   
   private static class xTxtFileFilter implements FileFilter {
      public boolean accept(File pathname) {
         String filename=pathname.getAbsolutePath();
         // Only a backslash is treated as the separator here. Directories are accepted as well as
         // .txt files.
         filename=filename.substring(filename.lastIndexOf("\\")+1);
         return pathname.isDirectory() || filename.toLowerCase().endsWith(".txt");
      }
   }
} // xTestResultsA
