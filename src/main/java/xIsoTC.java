/*
 * Builds a CHull3D from a gamut file's points, scaled by FKT and truncated to integers. It then
 * reads a point file, tests each point with InPoly, and writes the points reported as 'o' to a
 * copy of that file whose name starts with "x". readGamut fills either the hull (buildTri true) or
 * the shared indi, pnts and totAnzPnts fields (false). checkPoints therefore needs ConstructHull
 * to have run first, and it reloads those fields on each call. main builds the hull, prints the
 * InPoly result for one fixed point and exits.
 */
import java.io.File;
import java.io.IOException;

import javax.vecmath.Point3i;

import xjava.file.xFile;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

/**
 * <p>Title: xIsoTC</p>
 * <p>Description: writes the points lying outside the convex hull of a gamut</p>
 */

public class xIsoTC {
	private final static boolean DEBUG = true;
	
	/**
	 * Scale applied to each coordinate before truncation to int, so 54.685 becomes 54685;
	 * checkPoints divides by it again for output.
	 */
	private final static double FKT = 1000.0; 
	
	private CHull3D ch;
	private int totAnzPnts = 0;
	/**
	 * First column of each point line, written back out unchanged as the point's label.
	 */
	private int[] indi;
	private Point3i[] pnts;

	/**
	* Main method
	* 
	* @param args	not used
	* @throws IOException
	*/
	public static void main(String[] args) throws IOException {
	// HULL
		xIsoTC ch=new xIsoTC();
		ch.readGamut("nPolyederIdealGamutLab.txt",true,FKT);
		ch.ch.ConstructHull();
		System.out.println(ch.ch.InPoly(54685, 194, -586));
		System.exit(0);
	
	String hull	= "nPolyederIdealGamutLab.txt";
	String mats	= "nKodakI12deal16.txt";
	
	ch.readGamut(hull,true,FKT);
	
	ch.ch.ConstructHull();
	
	System.out.println("test points...");
	if (!new File(mats).isFile()) {
		String[] s = xUtil.listFiles(mats, new xMatfileFilter());
		for (int i=0; i<s.length; i++) {
			System.out.println(s[i]);
			ch.checkPoints(s[i]);
		}
	} else {
		ch.checkPoints(mats);
	}
	System.out.println("...finished");
	}

    /**
     * checkPoints
     * 
     * @param mats	name of file containing points to check
     */
    public void checkPoints(String mats) {
		// Receives the integer coordinates of one point at a time.
		int[] mm = new int[3];
		xFile fs = new xFile();
	
		readGamut(mats,false,FKT);
	
	String eingabe = mats;
	int posi = eingabe.lastIndexOf('/');
	int posi2 = eingabe.lastIndexOf('\\');
	posi = Math.max(posi,posi2);
	String ausgabe;
	// Inserts "x" after the last slash or backslash: "dir/a.txt" gives "dir/xa.txt", and "a.txt"
	// gives "xa.txt".
	if (posi>=0) ausgabe = eingabe.substring(0,posi+1)+"x"+eingabe.substring(posi+1);
	else ausgabe = "x"+eingabe;
	if (!fs.open("W",ausgabe))
		{ System.out.println("can't create file "+ausgabe); return; }
	
    for (int i=0; i<totAnzPnts; i++) {
			pnts[i].get(mm);
			char c = ch.InPoly(mm[0], mm[1], mm[2]);
			// Dividing by FKT undoes the scaling, but digits lost in truncation stay lost: 12.3456
			// is stored as 12345 and printed as 12.345.
			String str = xFormat.sprintf("%3d,\t%7.3f,\t%7.3f,\t%7.3f",
                               new xParam().put(indi[i]).put(mm[0]/FKT).put(mm[1]/FKT).put(mm[2]/FKT) );         
			if (c=='o') fs.write(str);
		}
	fs.close();
    }

	public xIsoTC() {
		// Any failure to create the hull ends the program.
		try { ch=new CHull3D(); }
		catch (Exception e) {
			System.out.println(e);
			System.exit(0); }
		}

   /**
	* readGamut
	*
	*  @param name		of file containing the points
	*  @param buildTri	true, if the points are added to the hull
	*  @param fact		scaling factor of the coordinates
	*/
	private void readGamut(String name, boolean buildTri, double fact) {
		double[] nums = new double[16];
		int pos,anz=0;
	
		xFile fs = new xFile();
		if (!fs.open("R",name)) {
			System.out.println("file "+name+" not found");
			return;
			}
		if (!buildTri){
			// Arrays are sized by fs.length(); totAnzPnts is reset at the end to the number of
			// lines that actually parsed.
			totAnzPnts = fs.length();
			indi=new int[totAnzPnts];
			pnts=new Point3i[totAnzPnts];
		}
		String s;
		while ((s=fs.read())!=null) {
			s=s.trim();
			double pos2;
			int pos3;
			int anznum=0;
			// Splits at the earliest tab, space or comma found after the first character; a token
			// that fails to parse is dropped by stepping anznum back. Example: "3, 50.1\t-2 7"
			// gives 3, 50.1 and -2 here, and 7 as the last number.
			while(((pos=s.indexOf('\t'))>0)||((pos2=s.indexOf(' '))>0)||((pos3=s.indexOf(','))>0)) {
				if (((pos2=s.indexOf(' '))>0)&&((pos<0)||(pos2<pos))) pos=(int)pos2;
				if (((pos3=s.indexOf(','))>0)&&((pos<0)||(pos3<pos))) pos=pos3;
				String tmp=s.substring(0,pos);
				s=s.substring(pos+1).trim();
				try { nums[anznum++]=Double.parseDouble(tmp); }
				catch (NumberFormatException e) {anznum--; }
				}
			// If the remaining token is not a number, the whole line is skipped and anz is not
			// advanced. Column 0 is the label and columns 1 to 3 are the coordinates.
			try { // last number
				nums[anznum]=Double.parseDouble(s);
				if (buildTri) {
					
					System.out.println(nums[1]+", "+nums[2]+", "+nums[3]);
					
					ch.AddVertex((int)(fact*nums[1]),(int)(fact*nums[2]),(int)(fact*nums[3]));
					}
				else {
					indi[anz]=(int)nums[0];
					pnts[anz]=new Point3i((int)(fact*nums[1]),(int)(fact*nums[2]),(int)(fact*nums[3]));
					}
				anz++;
				}
			catch ( NumberFormatException e ) {}
			}
		fs.close();
		if (!buildTri) totAnzPnts=anz;
	}
}
