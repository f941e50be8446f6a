package xjava.reko;

import xjava.file.xFile;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;

/**
* This class generates a table for reconstruction angles in binary or golden ratio decomposition schemes.<br><p>
* <i><b>Usage: java xjava.reko.xAngleTable -m  &lt;b&gt; | &lt;g&gt; -p  &lt;int&gt; -b  &lt;int&gt; -o  &lt;string&gt; -v</b><br><br>
* <b>-m</b> specifies the decomposition scheme mode, where one can either choose binary, i.e. <i>'b'</i>, or golden ratio, i.e. <i>'g'</i>.  (Default: <i>'b'</i>)<br>
* <b>-p</b> specifies the total number of projections.  (Default: <i>1024</i>)<br>
* <b>-b</b> specifies the number of projection packages.  (Default: <i>1024</i>)<br>
* <b>-o</b> specifies the path to the file name of the output text list to be generated.  (Default is to not create an output file!)<br>
* <b>-v</b> specifies verbose operation mode.  (Default: <i>true</i>)<br></i>
*/

public class xAngleTable{


  public static void main(String argv[]){

    String  mode       = "binary";
    char    mod        = 'b';
    int     npro       = 1024;
    int     nnph       = npro;
    String  outputfile = null;
    boolean verbose    = true;


    if(argv.length==0){argv=new String[]{"-u"};}
    Object[] arguments = xArgs.getArgs(argv,"xjava.reko.xAngleTable","This class generates a table for reconstruction angles in binary or golden ratio decomposition schemes.",new xArgs()
      .put("-m  <mode>"  ,'s',"Decomposition scheme mode: binary ('b') or golden ratio ('g').  (Default: '"+mode+"')")
      .put("-p"          ,'i',"Total number of projections.  (Default: '"+npro+"')")
      .put("-b"          ,'i',"Number of projection packages.  (Default: '"+nnph+"')")
      .put("-o  <filename>",'s',"Path to the file name of the output text list to be generated.  (Default: '"+outputfile+"')")
      .put("-v"          ,'b',"Verbose?  (Default: '"+verbose+"')")
    );

    int index = 0;
    if(arguments[index++]!=null){mod = ((String)arguments[index-1]).toLowerCase().charAt(0);}
    if(arguments[index++]!=null){npro = ((Integer)arguments[index-1]).intValue();}
    // Without -b the package count follows -p rather than the default, so a single package spans
    // all projections.
    if(arguments[index++]!=null){nnph = ((Integer)arguments[index-1]).intValue();} else {nnph = npro;}
    if(arguments[index++]!=null){outputfile = ((String)arguments[index-1]).replace('\\','/');}
    // A flag toggles the default, so -v switches verbose output off.
    if(arguments[index++]!=null){verbose = !verbose;}


    double[] phi = createAngleTable(mod, npro, nnph);

    if(verbose){
      // Header line: projections per package times package count, then the degree step between
      // packages; npro/nnph is integer division and is zero when nnph exceeds npro.
      xFormat.printf("%d * %d,%12.4f\n",new xParam().put(npro/nnph).put(nnph).put(180./(npro/nnph)));
      for(int i=0;i<npro;i++){
        xFormat.printf("%12.4f\n",new xParam().put(phi[i]));
      }
    }
    if(outputfile!=null){
      xFile file = new xFile();file.open("W",outputfile);file.write(xFormat.sprintf("%d * %d,%12.4f",new xParam().put(npro/nnph).put(nnph).put(180./(npro/nnph))));
      for(int i=0;i<npro;i++){
        file.write(xFormat.sprintf("%12.4f",new xParam().put(phi[i])));
      }
      file.close();
    }

  }


  /**
  * Set up golden ratio or binary decomposition scheme to create a table of reconstruction angles.
  * @param mod Specifies mode, i.e. 'b' for 'binary' or 'g' for 'golden ratio' scheme.
  * @param npro Number of projections.
  * @param nnph Number of projection image packages.
  * @return Table of reconstruction angles in degrees.
  * @exception IllegalArgumentException Thrown if modus is wrong or if number of projection packages is not power of two.
  */
  public static double[] createAngleTable(char mod, int npro, int nnph){
    double[] phi = new double[npro];

    if(mod=='b'){

      // Only a power of two gives an integral log2; e.g. nnph=1024 gives imax=10, while nnph=1000
      // throws. Rounding error in the log quotient decides borderline cases.
      double dty=Math.log(nnph)/Math.log(2.); if(dty!=Math.floor(dty)){throw new IllegalArgumentException("xAngleTable: Number of projection packages (currently "+nnph+") must be power of two!");}
      int imax=(int)dty;

      int ind=1; int idif=nnph/2;

      // Bit-reversal ordering: each pass copies the first ind entries shifted by idif, so for
      // nnph=8 the steps are 0,4,2,6,1,5,3,7.
      for(int i=0;i<imax;i++){
        for(int j=0;j<ind;j++){
          phi[ind+j] = phi[j] + idif;
        }
        idif/=2;ind*=2;
      }
      // Converts step indices to degrees with a step of 180/npro, so index 4 at npro=8 becomes 90.
      for(int i=0;i<phi.length;i++){phi[i]=phi[i]*(180./npro);}

      // Repeats the first package across all npro entries, each copy offset by 180*nnph/npro
      // degrees; a final partial copy keeps only its angles below 180 when npro is not a multiple of nnph.
      for(int j=0,n=0;n<npro;j++){
        for(int i=0;i<ind&&n<npro;i++){
          double p=phi[i]+j*180.*nnph/npro;
          if(p<180.*(1.-.5/npro)) phi[n++]=p;
        }
      }

    } else if(mod=='g'){

      int ind=npro;
      double x=0.;
      phi[0]=x;

      // step by the golden ratio fraction of pi: (sqrt(5)-1)/2*pi
      for(int i=1;i<npro;i++){
        // The constant is the golden step in radians; taking the fractional part of x/pi keeps
        // every angle in [0, 180) degrees.
        double dty=(x+1.9416110372253632)/Math.PI;
        x=(dty-Math.floor(dty))*Math.PI;
        phi[i]=x*180./Math.PI;
      }
     } else {
      throw new IllegalArgumentException("xAngleTable: illegal modus "+mod);
    }

    return phi;
  }

}
