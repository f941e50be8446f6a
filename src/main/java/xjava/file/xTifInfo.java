package xjava.file;

import ij.IJ;
import ij.io.FileInfo;
import ij.io.ImageReader;
import ij.io.Opener;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Vector;

import xjava.utilities.xUnique;

//--> Class Information

/**
 *  This class <b>xTifInfo</b> allows for the extraction of the phase info from tiff images. Both 32 bit plans as
 * well as color labels are understood. The class returns an array of classes and a list of grav values to
 * which the calsses should get assigned at a certain thresholding operation.
 * </p>
 */


//--> Class Implementation
public class xTifInfo {

  //--> Constants
  private static final boolean DEBUG = false;


  //--> Fields
  public static PrintStream ps=System.out;

  /** Index that determines the order of the bits to set the flags with respect to the phases. */
  public static final int[] CHOICE_IND_TAB = new int[]{ 7,15,23, 6,14,22, 5,13,21, 4,12,20, 3,11,19,
                                      2,10,18, 1, 9,17, 0, 8,16,24,25,26,27,28,29,30,31};

  //--> Methods
  /** For testing purposes. */
  public static void main(String[] args){
    int choi = 0;
    if (args!=null && args.length>0) choi=Integer.parseInt(args[0]);

    String fn=null;

    if ( choi==0 ) {
      fn = "E:/Data/Images/UserC/Serie2/x/Spinaliom/0masks/PhaseImage.tif";
    } else if ( choi==1 ) {
      fn = "E:/Data/Images/Test/bbbb.tif";
    } else if ( choi==2 ) {
      fn = "E:/Data/Images/Test/gaga1.tif";
    } else if ( choi==3 ) {
      fn = "E:/Data/Images/Test/soso2.tif";
    } else if ( choi==4 ) {
      fn = "E:/Data/Images/Test/gugus.tif";
    } else if ( choi==5 ) {
      fn = "E:/Data/Images/Test/gugus2.tif";
    } else if ( choi==6 ) {
      fn = "E:/Data/Images/Test/img.tif";
    } else if ( choi==7 ) {
      fn = "E:/Data/Images/Test/m2mc08_BW_clip_gray.tif";
    } else if ( choi==8 ) {
      fn = "E:/Data/Images/Test/test.tif";
    } else if ( choi==9 ) {
      fn = "E:/Data/Images/Test/x0100_32bit.tiftry";
    }
    Object[] oos = getPhaseInfo(fn,new int[]{0xff000000},false);
    String info=(String)(oos[0]);
    String[] pn = (String[])(oos[1]);
    int[] pnu = (int[])(oos[2]);
    int[] pval = (int[])(oos[3]);

    ps.println("File name: "+fn);
    ps.println("Phase info: "+info);
    ps.println();
    for(int i=0; i<pn.length; i++){
      ps.println("Phase "+pnu[i]+" ("+pval[i]+"): "+pn[i]);
    }
    ps.println();
  }

  public static Object[] getPhaseInfo(String fn, int[] deprecated, boolean error) {
    //--> Read the tiff image
    Object[] oos=xTifInfo.readIma(fn);
    int[] pixels=null;
    if (oos[0] instanceof int[]){
      pixels=(int[])oos[0];
    } else if (oos[0] instanceof short[]){
      short[] pixelsTmp=(short[])oos[0];
      pixels = new int[pixelsTmp.length];
      for(int i=0; i<pixelsTmp.length; i++) pixels[i]=pixelsTmp[i]&0xffff;
    } else if (oos[0] instanceof byte[]){
      byte[] pixelsTmp=(byte[])oos[0];
      pixels = new int[pixelsTmp.length];
      for(int i=0; i<pixelsTmp.length; i++) pixels[i]=pixelsTmp[i]&0xff;
    } else if (oos[0] instanceof float[]){
      float[] pixelsTmp=(float[])oos[0];
      pixels = new int[pixelsTmp.length];
      for(int i=0; i<pixelsTmp.length; i++) pixels[i]=Math.round((pixelsTmp[i]));
    }
    oos=xTifInfo.getPhaseInfo(((FileInfo)(oos[1])).info,pixels,deprecated,error);
    String info=(String)(oos[0]);
    String[] pn = (String[])(oos[1]);
    int[] pnu = (int[])(oos[2]);
    int[] pval = (int[])(oos[3]);
    return new Object[]{info,pn,pnu,pval};
  }


  public static Object[] readIma(String fn){
    FileInfo fi = new Opener().openImage(fn).getOriginalFileInfo();
    ImageReader ir=new ImageReader(fi);
    File f=new File(fn);
    FileInputStream ifs = null;
    try {
      ifs=new FileInputStream(f);
    } catch (Exception e) {
    }
    Object pix = ir.readPixels(ifs);

    return new Object[]{pix,fi};
  }


  public static Object[] tiffInfo2Phases(String info) {
    //==> Parse the phase info
    String phaseInfo = info;

    Vector names = new Vector();
    Vector phases = new Vector();
    Vector values = new Vector();

    int numPh = 0;

    // "32BitPlanes" entries have the form Phase<n>="name", Bit<n>=<gray>; and the two numbers must
    // match.
    if (phaseInfo.startsWith("32BitPlanes")) {
      if (DEBUG) ps.println("32BitPlanes parser");
      while (phaseInfo.indexOf("Phase") >= 0) {
        // 5 is the length of "Phase", so the text now starts at the phase number.
        phaseInfo = phaseInfo.substring(phaseInfo.indexOf("Phase") + 5);
        int bitNumber = Integer.parseInt(phaseInfo.substring(0, phaseInfo.indexOf("=")));
        // Skips the "=" and the opening quote that follows it.
        phaseInfo = phaseInfo.substring(phaseInfo.indexOf("=") + 2);
        String name = phaseInfo.substring(0, phaseInfo.indexOf("\","));
        names.add(name);

        // Skips the closing quote and comma; trim drops the blanks before the next key.
        phaseInfo = phaseInfo.substring(phaseInfo.indexOf("\",") + 2).trim();

        //----> Same function as "Value" but here the "Bit" entry gets parsed
        phaseInfo = phaseInfo.substring(phaseInfo.indexOf("Bit") + 3);
        int chosenPhase = Integer.parseInt(phaseInfo.substring(0, phaseInfo.indexOf("=")));
        phaseInfo = phaseInfo.substring(phaseInfo.indexOf("=") + 1);
        int grayval = Integer.parseInt(phaseInfo.substring(0, phaseInfo.indexOf(";")));

        phases.add("" + bitNumber);
        values.add("" + grayval);
        phaseInfo = phaseInfo.substring(phaseInfo.indexOf(";") + 1).trim();
        if (DEBUG) ps.println("{{{ PHASE " + numPh + "   "+ name + "  " + bitNumber + "  " + grayval + "}}} ");
        // Mismatch is reported but the entry is still kept, so parsing continues.
        if (bitNumber != chosenPhase)
          IJ.error("Error", "Wrong bit entry in phase image");
        numPh++;
      }
    } else if (phaseInfo.startsWith("colorLabels")) {
      if (DEBUG) ps.println("colorLabels parser");
      while (phaseInfo.indexOf("Phase") >= 0){
        phaseInfo=phaseInfo.substring(phaseInfo.indexOf("Phase")+5);
        int phaseNumber=Integer.parseInt(phaseInfo.substring(0,phaseInfo.indexOf("=")));
        phaseInfo=phaseInfo.substring(phaseInfo.indexOf("=")+2);

        String name=phaseInfo.substring(0,phaseInfo.indexOf("\","));
        names.add(name);
        phaseInfo=phaseInfo.substring(phaseInfo.indexOf("\",")+2).trim();

        //----> Same function as "Bit" but here the "Value" entry gets parsed
        phaseInfo=phaseInfo.substring(phaseInfo.indexOf("Value")+5);
        int chosenPhase=Integer.parseInt( phaseInfo.substring(0,phaseInfo.indexOf("=")) );
        phaseInfo=phaseInfo.substring(phaseInfo.indexOf("=")+1);
        int grayval=Integer.parseInt(phaseInfo.substring(0,phaseInfo.indexOf(";")));

        phases.add(""+phaseNumber);
        values.add(""+grayval);
        phaseInfo=phaseInfo.substring(phaseInfo.indexOf(";")+1).trim();
        if (DEBUG) ps.println("{{{ PHASE "+numPh+"   "+name+"  "+phaseNumber+"  "+grayval+"}}} ");
        if (phaseNumber!=chosenPhase)IJ.error("Error","Wrong value entry in phase image");
        numPh++;
      }
    }
    //==> Convert the vectors to arrays and arrange them in a table
    String[] pha=new String[names.size()];
    for(int i=0; i<names.size(); i++){
      pha[i]=(String)names.elementAt(i);
    }

    int[] pnu=new int[phases.size()];
    for(int i=0; i<phases.size(); i++){
      // Any malformed number throws here or in the loops above; the caller catches it and treats
      // the tag as absent.
      pnu[i]=new Integer( (String)phases.elementAt(i) );
    }

    int[] pva=new int[values.size()];
    for(int i=0; i<values.size(); i++){
      pva[i]=new Integer( (String)values.elementAt(i) );
    }

    return new Object[] {pha,pnu,pva};
  }



  //--> Methods
  public static Object[] getPhaseInfo(String phaseInfo, int[] pixels, int[] deprecated, boolean error) {
    String[] pha=null;
    int[] pnu=null;
    int[] pva=null;

    // A tag is trusted only if it carries a known prefix and parses without exception.
    boolean contain=true;
    //==> If the image has not been loaded from file there is no tiff info so the image
    //    gets a new tiff tag

    //==> Check for the tiff tag
    //    If it starts with neither label -> not a phase image
    if (phaseInfo==null || !(
         phaseInfo.startsWith("32BitPlanes") ||
        phaseInfo.startsWith("colorLabels") )) contain=false;

    //----> Now extract the phase info
    try{
      Object[] oos=xTifInfo.tiffInfo2Phases(phaseInfo);
      pha=(String[])oos[0];
      pnu=(int[])oos[1];
      pva=(int[])oos[2];
    }
    catch(Exception e){
      contain=false;
    }


    //==> Create a new tiff tag if there is none
    if (!contain){
      if (error){
        // With error set, a missing tag yields an empty bit-plane description, otherwise an empty
        // color-label one.
        phaseInfo="32BitPlanes:";
        pha=new String[]{};
        pnu=new int[]{};
        pva=new int[]{};
      } else {
        phaseInfo="colorLabels:";
        pha=new String[]{};
        pnu=new int[]{};
        pva=new int[]{};
      }
    }

    //==> Add new classes if necessary. Their gray values are determined from the image itself
    int nca=0;//number correct grays
    if (phaseInfo.startsWith("32BitPlanes")){
      int[] uni=xUnique.getUnique(pixels);
      //----> Get eventually existing class values
      int[] uni2=new int[uni.length];
      nca=0; //number correct grays
      for(int i=0; i<uni.length; i++){
        int conf=1;
        // Pixel values listed in deprecated are ignored; this branch requires deprecated to be
        // non-null.
        for(int j=0; j<deprecated.length; j++) {if (uni[i]==deprecated[j]){conf=0;}}
        if (conf==1) uni2[nca++]=uni[i];
      }
      //----> Now copy only the accepted entries
      int[] uni3=new int[nca];
      System.arraycopy(uni2,0,uni3,0,nca);
      // Only 31 bits are checked, so the table's last entry, bit 31, is never tested.
      boolean[] isSet=new boolean[31];
      //----> See in which of the columns grays there are entries
      for(int i=0; i<uni3.length; i++){
        for(int j=0; j<31; j++){
          // Example: j=0 tests bit 7 (mask 128), j=1 bit 15, j=2 bit 23, so the three channels
          // fill in turn.
          int grayne=(int)(java.lang.Math.pow(2,CHOICE_IND_TAB[j]));
          if ((uni3[i] & grayne) >0) isSet[j]=true;
        }
      }
      //----> Check how many gray values there are
      int nog=0; //number of grays
      while (nog<isSet.length && isSet[nog]) nog++;
      //----> See how many new classes are needed
      nca=(nog>pva.length) ? nog-pva.length : 0;
      // At most 31 phases in total; extra ones are dropped after the error is shown.
      if (pva.length + nca > 31) { IJ.error("Error","Number exceeds 31, has been restricted"); nca=31-pva.length; }
      String[] pha2=new String[pva.length+nca];
      int[] pnu2=new int[pva.length+nca];
      int[] pva2=new int[pva.length+nca];
      System.arraycopy(pha,0,pha2,0,pha.length);
      System.arraycopy(pnu,0,pnu2,0,pnu.length);
      System.arraycopy(pva,0,pva2,0,pva.length);
      for(int i=0; i<nca; i++){
        pha2[pha.length+i]="Class "+i;
        pnu2[pha.length+i]=pha.length+i;
        // Here each new value is a plane index, continuing after the existing entries.
        pva2[pha.length+i]=pva.length+i;
      }
      pha=pha2;
      pnu=pnu2;
      pva=pva2;

    } else if (phaseInfo.startsWith("colorLabels")){
      int[] uni=xUnique.getUnique(pixels);
      //----> Get eventually existing class values
      int[] uni2=new int[uni.length];
      nca=0; //number correct grays
      for(int i=0; i<uni.length; i++){
        int confirm=1;
        //==> Don't include deprecated values
        if (deprecated!=null)
        for(int j=0; j<deprecated.length; j++) if (uni[i]==deprecated[j]) confirm=0;
        //==> Check for equality with phase value
        int k=0;
        while (confirm==1 && k<pva.length) if (uni[i]==pva[k++]) confirm=0;
        if (confirm==1) uni2[nca++]=uni[i];
      }
      if (nca<uni2.length){
        int[] uni3=new int[nca];
        System.arraycopy(uni2,0,uni3,0,nca);
        uni2=uni3;
      }

      // At most 31 phases in total; extra ones are dropped after the error is shown.
      if (pva.length + nca > 31) { IJ.error("Error","Number exceeds 31, has been restricted"); nca=31-pva.length; }
      String[] pha2=new String[pva.length+nca];
      int[] pnu2=new int[pva.length+nca];
      int[] pva2=new int[pva.length+nca];
      System.arraycopy(pha,0,pha2,0,pha.length);
      System.arraycopy(pnu,0,pnu2,0,pnu.length);
      System.arraycopy(pva,0,pva2,0,pva.length);
      // New color-label phases take the remaining distinct pixel values as their gray values, in
      // the order from getUnique.
      System.arraycopy(uni2,0,pva2,pva.length,nca);
      for(int i=0; i<nca; i++){
        pha2[pha.length+i]="Class "+i;
        // New names count from "Class 0" while their numbers continue after the existing phases.
        pnu2[pha.length+i]=pha.length+i;
      }
      pha=pha2;
      pnu=pnu2;
      pva=pva2;
    }

    return new Object[]{phaseInfo,pha,pnu,pva};
  }

}
