/*
 * Reads a measurement text file of key=value lines, in which the long scale and data entries
 * continue on indented lines below their key, then prints the header values and plots two
 * channels. read looks up each requested key with xTextFileReader and gathers the indented
 * continuation values. When signal0 or signal1 is requested, read derives it from the scale pair
 * as offset plus gain times raw data. print writes the name/value pairs that read returns. plot
 * reads every known key, converts both channels, picks a time unit from the record length and
 * shows them in an xPlot window. main runs read, then print, then plot on one fixed file.
 */
package xjava.xDiverse.Hilti;

import java.awt.Color;

import xjava.display.xPlot;
import xjava.file.xTextFileReader;

public class xrTxt {
  public static void main(
    String args[]
  ) {
    // Fixed input file; args is not consulted.
    String fileName = "C:/Data/Measure/22_05_2017/Surface2_Pos1_1/txt/Chirp/brst1/nTest_Chirp_B1_F10k_001.txt";
  // keys to read from the file
   String[] keyName = {
  "signal0",
  "signal1",
  "label",
  "nTimePoints",
  "samplingRate",
  "timeAxisUnits",
  "minTimeAxis",
  "maxTimeAxis",
  "signalAxisUnits0",
  "minSignalAxis0",
  "maxSignalAxis0",
  "signalAxisUnits1",
  "minSignalAxis1",
  "maxSignalAxis1",
  "flagImplicitTimeAxis",
  "enable0",
  "enable1",
  "vertRange0",
  "vertRange1",
  "trigSource",
  "trigLevel",
  "name",
  "notes",
  "technician",
  "project",
  "scale0",
   "scale1",
  "data0",
  "data1"
    };
   // Positions of the long columns within keyName, or -1 if absent. They are reused as positions
   // in the value array from read, which holds because every name here is one read accepts, so
   // read returns the same names in the same order.
   int data0Index    = -1;
   int data1Index    = -1;
   int signal0Index  = -1;
   int signal1Index  = -1;
   if (keyName != null) {
     for (int k=0; k<keyName.length; k++){
       if       (keyName[k].equals("data0"))   { data0Index = k;
       } else if(keyName[k].equals("data1"))   { data1Index = k;
       } else if(keyName[k].equals("signal0")) { signal0Index = k;
       } else if(keyName[k].equals("signal1")) { signal1Index = k;
       } 
     }
   }
   // objs[0] is the String[] of returned names and objs[1] the Object[] of their values, in the
   // same order.
   Object objs[] = xrTxt.read(fileName,keyName);
   // print only if no long data column was read
   if (
       !(((data0Index>=0)   &&(((double[])((Object[])objs[1])[data0Index]).length>=20)  )
       ||((data1Index>=0)   &&(((double[])((Object[])objs[1])[data1Index]).length>=20)  )
       ||((signal0Index>=0) &&(((double[])((Object[])objs[1])[signal0Index]).length>=20))
       ||((signal1Index>=0) &&(((double[])((Object[])objs[1])[signal1Index]).length>=20))
       ||
       (keyName ==null      &&(((double[])((Object[])objs[1])[((Object[])objs[1]).length-1]).length>=20)))
     ) {
     // Any of the listed columns reaching 20 or more values suppresses this printout; for example
     // a 10000-sample data0 skips printing while plot below still runs.
     xrTxt.print((String[])objs[0],(Object[])objs[1]);
   }
   // plot reads the file again on its own with every known key instead of reusing objs.
   xrTxt.plot(fileName);
  }
  
  /**
   * Returns a two-element array: the accepted requested names, or all known keys when keyNameIn is
   * null, and an Object[] of their values in the same order. Unknown names are dropped. Scale and
   * data keys become a double[] made of the key's own value plus the indented lines that follow
   * it, and signal names become computed double[]. When the reader's result has fewer than two
   * elements, the value stays null.
   */
  public static Object[] read(String fileName,String[] keyNameIn){
    String[] keyNameName={
    "label",
    "nTimePoints",
    "samplingRate",
    "timeAxisUnits",
    "minTimeAxis",
    "maxTimeAxis",
    "signalAxisUnits0",
    "minSignalAxis0",
    "maxSignalAxis0",
    "signalAxisUnits1",
    "minSignalAxis1",
    "maxSignalAxis1",
    "flagImplicitTimeAxis",
    "enable0",
    "enable1",
    "vertRange0",
    "vertRange1",
    "trigSource",
    "trigLevel",
    "name",
    "notes",
    "technician",
    "project",
    "scale0",
    "scale1",
    "data0",
    "data1"
    };
    // Format suffix per key, matched by position with keyNameName: %s text, %d integer, %e
    // floating point. Both arrays must keep the same length and order.
    String[] keyType = {
    "=%s",
    "=%d",
    "=%e",
    "=%s",
    "=%e",
    "=%e",
    "=%s",
    "=%e",
    "=%e",
    "=%s",
    "=%e",
    "=%e",
    "=%d",
    "=%d",
    "=%d",
    "=%e",
    "=%e",
    "=%d",
    "=%e",
    "=%s",  
    "=%s",  
    "=%s",  
    "=%s",  
    "=%e",
    "=%e",
    "=%e",
    "=%e"
    };
   // keyName and keyType start as the full tables and are narrowed to the request below. inName
   // keeps the names as the caller gave them, signals included, and is what the result reports.
   String[] keyName =keyNameName;  
   boolean isSignal0  = false;
   boolean isSignal1  = false;
   boolean isScale0   = false;
   boolean isScale1   = false;
   boolean isData0    = false;
   boolean isData1    = false;
   String[] inName = keyName;
   if (keyNameIn != null) { 
     // keep requested names that are known keys or signals
     String[] keyName1 =new String[keyNameIn.length];
     int count = 0;
     for (int k=0; k<keyNameIn.length; k++){
       // signal0 and signal1 have no table entry but are accepted because they are computed later;
       // a name listed twice is kept twice.
       if (keyNameIn[k].equals("signal0") || keyNameIn[k].equals("signal1" )) {
          keyName1[count++] = keyNameIn[k];
       } else {
         for (int j=0; j<keyName.length; j++){
           if (keyNameIn[k].equals(keyName[j])) {
             keyName1[count++] = keyNameIn[k];
           }
         }
       }
      }
     inName =new String[count];
     for (int k=0; k<count; k++)inName[k] =keyName1[k];
     //check signal0 and signal1 and correct the requested names
     for (int k=0; k<keyNameIn.length; k++){
       if (keyNameIn[k].equals("signal0")) {
          isSignal0 = true;
          for (int j=0; j<keyNameIn.length; j++){
            if (keyNameIn[k].equals("scale0")) isScale0 = true;
            if (keyNameIn[k].equals("data0"))  isData0  = true;
          }
       }
       if (keyNameIn[k].equals("signal1")) {
          isSignal1 = true;
          for (int j=0; j<keyNameIn.length; j++){
            if (keyNameIn[k].equals("scale1")) isScale1 = true;
            if (keyNameIn[k].equals("data1"))  isData1  = true;
          }
       }
     }
     // A signal needs both its scale and data entries, so the request is rewritten. The signal
     // name is removed if both are present, replaced by the missing one if only one is present, or
     // replaced by data with scale appended if neither is.
     if ( isSignal0 ) {
       if (isScale0 && isData0) {
         keyName1 =new String[keyNameIn.length-1]; 
         count = 0;
         for (int k=0; k<keyNameIn.length; k++){
           if (!keyNameIn[k].equals("signal0")) keyName1[count++] = keyNameIn[k];
         } 
         keyNameIn = keyName1;
       } else if (isScale0 && (!isData0)) {
         for (int k = 0; k < keyNameIn.length; k++) {
           if (keyNameIn[k].equals("signal0")) keyNameIn[k] = "data0";
         }
       } else if ((!isScale0) && (isData0)) {
         for (int k = 0; k < keyNameIn.length; k++) {
           if (keyNameIn[k].equals("signal0")) keyNameIn[k] = "scale0";
         }
       } else if ((!isScale0) && (!isData0)) {
         // For a request {signal0, label} this yields {data0, label, scale0}.
         keyName1 =new String[keyNameIn.length+1];
         count = 0;
         for (int k = 0; k < keyNameIn.length; k++) {
           if (keyNameIn[k].equals("signal0")) {
              keyName1[count++] = "data0";
           } else {
             keyName1[count++] = keyNameIn[k];
           }
         }
         keyName1[count++] = "scale0";
         keyNameIn = keyName1;
       }
     }
     // Same rewrite for channel 1, applied to the request already rewritten for channel 0.
     if ( isSignal1 ) {
       if (isScale1 && isData1) {
         keyName1 =new String[keyNameIn.length-1]; 
         count = 0;
         for (int k=0; k<keyNameIn.length; k++){
           if (!keyNameIn[k].equals("signal1")) keyName1[count++] = keyNameIn[k];
         } 
         keyNameIn = keyName1;
       } else if (isScale1 && (!isData1)) {
         for (int k = 0; k < keyNameIn.length; k++) {
           if (keyNameIn[k].equals("signal1")) keyNameIn[k] = "data1";
         }
       } else if ((!isScale1) && (isData1)) {
         for (int k = 0; k < keyNameIn.length; k++) {
           if (keyNameIn[k].equals("signal1")) keyNameIn[k] = "scale1";
         }
       } else if ((!isScale1) && (!isData1)) {
         keyName1 =new String[keyNameIn.length+1];
         count = 0;
         for (int k = 0; k < keyNameIn.length; k++) {
           if (keyNameIn[k].equals("signal1")) {
              keyName1[count++] = "data1";
           } else {
             keyName1[count++] = keyNameIn[k];
           }
         }
         keyName1[count++] = "scale1";
         keyNameIn = keyName1;
       }
     }
     // check keyNameIn vs keyName and find corresponding keyType
     keyName1 =new String[keyNameIn.length];
     String[] keyType1 =new String[keyNameIn.length];
     count = 0;
     // Walks the request in its own order, so keyName ends up in request order. Signal names drop
     // out here, while a key present twice, such as data0 given directly and added for signal0, is
     // kept and read twice.
     for (int k = 0; k < keyNameIn.length; k++) {
       for (int j=0; j<keyType.length; j++){
         if (keyNameIn[k].equals(keyName[j])) {
            keyName1[count]  = keyName[j];
            keyType1[count++]= keyType[j];
         }
       } 
     }
     keyName =new String[count];
     keyType =new String[count];
     for (int k = 0; k < count; k++) {
       keyName[k] = keyName1[k];
       keyType[k] = keyType1[k];
     }
   } 
   // objs follows keyName order, not inName order, until the signal step below rebuilds it.
   Object objs[] =new Object[keyName.length];
   for (int k = 0; k < keyName.length; k++) {
     // The pattern is the key plus its suffix, for example samplingRate=%e.
     Object obj[] = xTextFileReader.readDataPlus(fileName,keyName[k]+keyType[k],null);
     // The code treats obj[0] as the matched values and, for scale and data keys, obj[1] as an
     // int[] of their positions in the file's line sequence.
     if ( obj.length >1) {
       objs[k] = obj[0];
       if (keyName[k].equals("scale0") || keyName[k].equals("scale1") ||    // read following value lines
           keyName[k].equals("data0")  || keyName[k].equals("data1")) {
         double[] scaleValue =  new double[1];
         scaleValue[0] = ((double[])obj[0])[0];
         int countTemp = 1;
         int dataIndex = 0;
         // Continuation lines are matched by an indent one wider than the key, the width of the
         // key plus '=', so for scale0 that is 7 spaces. data0 and scale0 share that width, so
         // both blocks are read together and the adjacency test below selects the right one.
         int nSymbols = keyName[k].length();   
         int scaleValueIndex  = ((int[])obj[1])[dataIndex];
         String keyTemp = " ";
         for (int ks=0; ks<nSymbols; ks++)keyTemp += " ";
         Object objTemp[] = xTextFileReader.readDataPlus(fileName,keyTemp+"%e",null);
         int kdata = 0;
         // This stops at the last index, so kdata is a valid index whenever the file has an
         // indented line.
         while(kdata < ((double[])objTemp[0]).length-1){
           // Stops at the first indented value whose position is at or after the key's line.
           if (scaleValueIndex <= ((int[])objTemp[1])[kdata] ) {
             break;
           }
           kdata++;
         }
         // The block is taken only if it starts on the line right after the key. Example: key at
         // position 10 and indented values at 11, 12 and 30 give kdata 0, kend 1 and a 3-element
         // result; the value at 30 is left out because it is not contiguous.
         if (((double[])objTemp[0]).length > 0 && scaleValueIndex == ((int[])objTemp[1])[kdata]-1) {
           int kend = kdata;
           while(kend < ((double[])objTemp[0]).length-1){
             // Extends the block while each next indented value sits on the immediately following
             // position.
             if (((int[])objTemp[1])[kend] != ((int[])objTemp[1])[kend+1]-1) {
               break;
             }
             kend++;
           }
           double[]objTemp0 =new double[scaleValue.length+kend-kdata+1]; 
           for (int ks=0; ks<scaleValue.length; ks++){objTemp0[ks] = scaleValue[ks];}
           for (int ks=scaleValue.length; ks<objTemp0.length; ks++){
             objTemp0[ks] = ((double[])objTemp[0])[kdata++];
           } 
           objs[k] = objTemp0;
         }
       }
     }
   }
   // objs is rebuilt in inName order so the values line up with the returned names.
   if (isSignal0 || isSignal1) { // compute signals from scale and data
     int scale0Index = -1;
     int scale1Index = -1;
     int data0Index  = -1;
     int data1Index  = -1;
     // If a key occurs twice in keyName the later position wins; both copies were read with the
     // same pattern.
     for (int k = 0; k < keyName.length; k++){
       if      (keyName[k].equals("scale0")) {scale0Index = k;
       } else if (keyName[k].equals("scale1")) {scale1Index = k;
       } else if (keyName[k].equals("data0")) {data0Index = k;
       } else if (keyName[k].equals("data1")) {data1Index = k;
       }
     }
     double[] data0 = null;
     if (data0Index >= 0 ) data0= (double[])objs[data0Index];
     double[] data1 = null;
     if (data1Index >= 0 ) data1= (double[])objs[data1Index];
     double[] scale0= null;
     if (scale0Index >= 0 ) scale0 = (double[])objs[scale0Index];
     double[] scale1= null;
     if (scale1Index >= 0 ) scale1 = (double[])objs[scale1Index];
     Object objs1[] =new Object[inName.length];
     int count = 0;
     for (int k = 0; k < inName.length; k++) {
       if (inName[k].equals("signal0")){
         double[] signal0 = new double[data0.length];
         for (int j=0; j< data0.length; j++){
           // Offset plus gain, so scale0 must hold at least two values; for example scale {0.5,
           // 0.01} and raw 200 give 0.5 + 0.01*200 = 2.5.
           signal0[j] = scale0[0] + scale0[1] * data0[j];
         }
         objs1[k] = signal0;
       } else if (inName[k].equals("signal1")) {
         double[] signal1 = new double[data1.length];
         for (int j=0; j< data1.length; j++){
           signal1[j] = scale1[0] + scale1[1] * data1[j];
         }
         objs1[k] = signal1;
       } else {
         for (int j = 0; j < keyName.length; j++) { // copy values of the other keys
           // With duplicate keys the last match is the one copied.
           if (inName[k].equals(keyName[j])) objs1[k]=objs[j];
         }
       }
     }
     objs = objs1;
   }
   return new Object[] {inName,objs};
  }
  
  /**
   * Prints each entry as 'index - name=' followed by its first value, then any further values one
   * per line, indented by spaces as wide as that prefix so they line up. Empty arrays and values
   * of any other type, null included, print just a line break.
   */
  public static void print(String[] keyName,Object[] objs){
    for (int k=0; k<keyName.length; k++) {
      String keyTemp = ""+k+" - "+keyName[k]+"=";
      System.out.print(keyTemp);
      String keyTemp1 = "";
      for (int ks=0; ks<keyTemp.length(); ks++)keyTemp1 += " ";
      if ((objs[k] instanceof String[]) && (((String[])objs[k]).length > 0)) {
        System.out.println(((String[])objs[k])[0]);
        for (int kk=1; kk<((String[])objs[k]).length; kk++) {
          System.out.println(keyTemp1+((String[])objs[k])[kk]);
        }
      } else if ((objs[k] instanceof int[]) && (((int[])objs[k]).length>0)){
        System.out.println( ((int[])objs[k])[0] );
        for (int kk=1; kk<((int[])objs[k]).length; kk++) {
          System.out.println(keyTemp1+((int[])objs[k])[kk]);
        }
      } else if ((objs[k] instanceof double[]) && (((double[])objs[k]).length>0)){
        System.out.println( ((double[])objs[k])[0] );
        for (int kk=1; kk<((double[])objs[k]).length; kk++) {
          System.out.println(keyTemp1+((double[])objs[k])[kk]);
        }        
      } else {
        System.out.println();
      }
    }
  }
  
  /**
   * Requires the file to hold every key looked up below; a missing key leaves its index at -1, and
   * indexing valueObj with it throws.
   */
  public static void plot(String fileName){
   Object[] obj = xrTxt.read(fileName ,null);
   String[] keyName = (String[])obj[0];
   Object[] valueObj = (Object[])obj[1];
    
    int samplingRateIndex = -1;
    int timeAxisUnitsIndex= -1;
    int signalAxisUnits0Index= -1;
    int vertRange0Index   = -1;
    int vertRange1Index   = -1;
    int scale0Index       = -1;
    int scale1Index       = -1;
    int data0Index        = -1;
    int data1Index        = -1;
    for (int k=0; k<keyName.length; k++) {
      if       ( keyName[k].equals("samplingRate")) {
        samplingRateIndex = k;
      } else if( keyName[k].equals("timeAxisUnits")) {
        timeAxisUnitsIndex= k; 
      } else if( keyName[k].equals("signalAxisUnits0")) {
        signalAxisUnits0Index= k;  
      } else if( keyName[k].equals("vertRange0")) {
         vertRange0Index = k;  
      } else if( keyName[k].equals("vertRange1")) {
         vertRange1Index = k;      
      } else if( keyName[k].equals("scale0")) {    
         scale0Index = k;
      } else if( keyName[k].equals("scale1")) {
         scale1Index = k;
      } else if( keyName[k].equals("data0")) {
         data0Index = k;
      } else if( keyName[k].equals("data1")) { 
         data1Index = k;
      }
    }
    double[] data0 = (double[])valueObj[data0Index];
    double[] data1 = (double[])valueObj[data1Index];
    double[] scale0= (double[])valueObj[scale0Index];
    double[] scale1= (double[])valueObj[scale1Index];
    // samplingRate, vertRange0 and vertRange1 are %e keys, so their values are double[] and only
    // the first element is used.
    double samplingRate =((double []) valueObj[samplingRateIndex])[0]; 
    // Record length in time-axis units; for example 10000 samples at rate 1e5 give 0.1, which
    // selects the millisecond branch with timeScl 1e3.
    double titlDuration = data0.length/samplingRate;
    double range0 = ((double []) valueObj[vertRange0Index])[0];
    double range1 = ((double []) valueObj[vertRange1Index])[0];
    // choose time units depending on duration
    String signalUnit = "";
    double unitScl    = 1;
    String timeUnit = ""; 
    double timeScl  = 1;
    // The unit label is the first string of timeAxisUnits, prefixed with m or u in the smaller
    // branches.
    if        (titlDuration>10) {   // seconds
      timeScl = 1;
      timeUnit = "time [" + ((String[]) valueObj[timeAxisUnitsIndex])[0]+"]";
    } else if (titlDuration>1e-3) { // miliseconds
      timeScl = 1e3;
      timeUnit = "time [m"+((String[]) valueObj[timeAxisUnitsIndex])[0]+"]";
    } else {                        // microseconds 
      timeScl = 1e6;
      timeUnit = "time [u"+((String[]) valueObj[timeAxisUnitsIndex])[0]+"]";
    }
    // correct data 
    for (int k=0; k< data0.length; k++){
      data0[k] = scale0[0] + scale0[1]*data0[k];
    }
    // Example: range0 2 and range1 10 multiply every channel 1 value by 0.2 after its own offset
    // and gain.
    for (int k=0; k< data1.length; k++){
      data1[k] = scale1[0] + scale1[1]*data1[k];
      data1[k] = data1[k]*range0/range1;              // brings data1 to range of data0
    }

    // One time value per data0 sample, and data1 is plotted against the same axis.
    double[] time = new double[data0.length];
    for (int k=0; k<time.length; k++){
      // Multiplying by timeScl before dividing gives time in the chosen unit; for example sample
      // 50 at rate 1e5 in milliseconds gives 0.5.
      time[k] = timeScl*k/samplingRate;
    }
    
    xPlot plot = new xPlot("Data of "+fileName);
    plot.cols= new Color[] { 
      Color.blue,Color.red
    };
    plot.unitX =timeUnit;
    // Both channels use channel 0's unit because channel 1 was rescaled to its range.
    plot.unitY =((String[]) valueObj[signalAxisUnits0Index])[0];
    plot.labels = new String[]{
      "signal 0",
      "signal 1"
    };  
    plot.labPos=2;
    plot.doGrid=true; 
    plot.plotVals2(time,new double[][]{data0,data1});
    plot.frame.setSize(700,700);
    plot.frame.exitOnClose = true;
    for (int k=0;k<1000; k++){
      plot.frame.setLocation(20,20); 
    }
  }
}
