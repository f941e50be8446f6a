/*
 * Reads a gamut's points unscaled and splits them into the point with the smallest first
 * coordinate, the point with the largest, and the rest as a ring in file order. A point lies
 * inside when at least one tetrahedron contains it; each tetrahedron is built from those two
 * extreme points and one neighbouring pair of the ring. checkPoints reads a point file, tests each
 * point with isInPoly and writes the outside ones to an "x"-prefixed copy of the file. readGamut
 * with buildTri true must run before checkPoints, because isInPoly needs minp, maxp and hullp.
 */
import java.io.File;
import java.io.IOException;

import javax.vecmath.Point3d;

import xjava.file.xFile;
import xjava.geometry.xTetraeder;
import xjava.geometry.xVect;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

/**
 * <p>Title: xIsoTC2</p>
 * <p>Description: writes the points lying outside a gamut built from tetrahedra</p>
 */

public class xIsoTC2 {
	private final static boolean DEBUG = true;
	
	private CHull3D ch;
	/**
	 * Hull point with the smallest first coordinate; if several share that value, the last one
	 * read is kept.
	 */
	private Point3d minp;
	private Point3d maxp;
	private int totHullPnts = 0;
	/**
	 * Hull points that are neither extreme, in file order; consecutive entries and the last/first
	 * pair form the tetrahedra.
	 */
	private Point3d[] hullp;
	private int totAnzPnts = 0;
	private int[] indi;
	private Point3d[] pnts;

	/**
	* Main method
	* 
	* @param args	not used
	* @throws IOException
	*/
	public static void main(String[] args) throws IOException {
	// HULL
		xIsoTC2 ch=new xIsoTC2();
	String hull	= "nPolyederMaximalGamutLab1.txt";
	String mats	= "nKodakI12deal16.txt";
	
	ch.readGamut(hull,true);
	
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
		double[] mm = new double[3];
		xFile fs = new xFile();

		readGamut(mats,false);
	
	String input = mats;
	int posi = input.lastIndexOf('/');
	int posi2 = input.lastIndexOf('\\');
	posi = Math.max(posi,posi2);
	String output;
	// Same naming rule as for input "dir/a.txt", which is written to "dir/xa.txt".
	if (posi>=0) output = input.substring(0,posi+1)+"x"+input.substring(posi+1);
	else output = "x"+input;
	if (!fs.open("W",output)) {
		System.out.println("can't create file "+output);
		return;
	}
	for (int i=0; i<totAnzPnts; i++) {
			pnts[i].get(mm);
			char c = isInPoly(mm[0], mm[1], mm[2]);
			// Coordinates are written unscaled with two decimals, preceded by the point's label.
			String str = xFormat.sprintf("%3d,\t%7.2f,\t%7.2f,\t%7.2f",
                               new xParam().put(indi[i]).put(mm[0]).put(mm[1]).put(mm[2]) );         
			if (c=='o') fs.write(str);
		}
	fs.close();
    }

	public xIsoTC2() {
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
	*/
	private void readGamut(String name, boolean buildTri) {
		double[] nums = new double[16];
		int pos,anz=0;
		// With these starting values, minp is only set if some first coordinate is at most 100,
		// and maxp only if some first coordinate is at least 0.
		double minx=100, maxx=0.0;
		double[] hullp1 = null;
	
	
		xFile fs = new xFile();
		if (!fs.open("R",name)) {
			System.out.println("file "+name+" not found");
			return;
			}
		if (buildTri) {
			totHullPnts = fs.length();
			// Three doubles are held per line, and the extremes are only known after the whole
			// file is read.
			hullp1 = new double[3*totHullPnts];
			}
		else {
			totAnzPnts = fs.length();
			indi=new int[totAnzPnts];
			pnts=new Point3d[totAnzPnts];
			}
		String s;
		while ((s=fs.read())!=null) {
			s=s.trim();
			double pos2;
			int pos3;
			int anznum=0;
			while(((pos=s.indexOf('\t'))>0)||((pos2=s.indexOf(' '))>0)||((pos3=s.indexOf(','))>0)) {
				if (((pos2=s.indexOf(' '))>0)&&((pos<0)||(pos2<pos))) pos=(int)pos2;
				if (((pos3=s.indexOf(','))>0)&&((pos<0)||(pos3<pos))) pos=pos3;
				String tmp=s.substring(0,pos);
				s=s.substring(pos+1).trim();
				try { nums[anznum++]=Double.parseDouble(tmp); }
				catch (NumberFormatException e) {anznum--; }
				}
			try { // last number
				nums[anznum]=Double.parseDouble(s);
				if (buildTri) {
					
					System.out.println(nums[1]+", "+nums[2]+", "+nums[3]);
					
					// Vertices are truncated to int without scaling; isInPoly uses the full double
					// values instead.
					ch.AddVertex((int)nums[1],(int)nums[2],(int)nums[3]);
					minx = (nums[1]<minx)?nums[1]:minx;
					maxx = (nums[1]>maxx)?nums[1]:maxx;
					hullp1[3*anz+0] = nums[1];
					hullp1[3*anz+1] = nums[2];
					hullp1[3*anz+2] = nums[3];
					}
				else {
					indi[anz]=(int)nums[0];
					pnts[anz]=new Point3d(nums[1],nums[2],nums[3]);
					}
				anz++;
				}
			catch ( NumberFormatException e ) {}
			}
		fs.close();
		if (buildTri){ // Doppelte Randpunkte werden nicht in hullp aufgenommen.
			// Points at the minimum or maximum are set aside; the count is then set from the
			// points kept in hullp.
			totHullPnts = anz-2;
			int cnt = 0;
			hullp = new Point3d[totHullPnts];
			for (int i=0; i<anz; i++){
				// Exact equality assigns points. Example: first coordinates 0, 50, 100, 50 give
				// minx 0 and maxx 100, and hullp receives the two points at 50. A point equal to
				// both extremes goes to minp.
				if (hullp1[3*i+0]==minx){
					minp = new Point3d(hullp1[3*i+0],hullp1[3*i+1],hullp1[3*i+2]);
					}
				else if (hullp1[3*i+0]==maxx){
					maxp = new Point3d(hullp1[3*i+0],hullp1[3*i+1],hullp1[3*i+2]);
					}
				else{
					hullp[cnt] = new Point3d(hullp1[3*i+0],hullp1[3*i+1],hullp1[3*i+2]);
					cnt++;
					}
				}
			// When more than two points hit an extreme, cnt is smaller than anz-2, and only the
			// first cnt slots of hullp are used.
			totHullPnts = cnt;
			}
		else totAnzPnts=anz;
    }

	/**
	 * Returns 'i' when the point lies in any tetrahedron of minp, maxp and a neighbouring ring
	 * pair, otherwise 'o'.
	 */
	private char isInPoly(double x, double y, double z) {
		int ret = 0;
		double[] minpxy = new double[3];
		double[] maxpxy = new double[3];
		Point3d ph,pn;
		double[] pxy = new double[3];
		double[] pnxy = new double[3];
		
		minp.get(minpxy); maxp.get(maxpxy);
		for (int i=0; i<totHullPnts; i++){
			// The index wraps so that the last point pairs with the first: with 4 points the pairs
			// are (0,1), (1,2), (2,3) and (3,0).
			int t = (i+1)%totHullPnts;
			ph = hullp[i];
			pn = hullp[t];
			ph.get(pxy); pn.get(pnxy);
			xTetraeder tet = new xTetraeder(new xVect(minpxy[0],minpxy[1],minpxy[2]),new xVect(maxpxy[0],maxpxy[1],maxpxy[2]),
											  new xVect(pxy[0],pxy[1],pxy[2]),new xVect(pnxy[0],pnxy[1],pnxy[2]));
			// ret becomes 1 at the first containing tetrahedron and stays 1, yet every tetrahedron
			// is still built and tested.
			ret = (ret!=0)||(tet.xisInside(new xVect(x,y,z)))?1:0 ;
			}
		// The coordinates of every outside point are also printed to the console.
		if (ret==0) System.out.println(x+", "+y+", "+z);
		if (ret==1) return 'i'; else return 'o';
	}
}
