/*
 * Performs hierarchical clustering by centroid merging. agglomerate turns each input vector into a
 * leaf node, then repeatedly joins the two nodes whose centroids are closest in Euclidean
 * distance, until one root remains in agg. Each join gets a new id that increases with merge
 * order. getClusters undoes the latest merges through stepBack to get n subtrees, and trackBack
 * lists each subtree's leaf ids, which are the row indexes of the input. agglomerate must run
 * before getClusters(int), which reads agg. main shows this by clustering block-averaged image
 * colors and redrawing the image for several cluster counts.
 */
package xjava.cluster;

import java.awt.Color;
import java.io.PrintStream;

import xjava.display.xDisplay;
import xjava.file.xImageVolIO;

public class xAgglomerativeClustering { 
  /**
   * Output for the merge log and for main's messages; it is static, so all instances share it.
   */
  public static PrintStream ps = System.out;
  
  public class Tree {
  	
  }
  
  public class Member {
  	
  }	
  
  public Agglomeration agg;
  
  /**
   * When true, agglomerate prints one line per merge: the current node count, the two merged
   * positions, the new id and their distance.
   */
  public boolean doLog = false;
  
  /**
   * Needs a prior agglomerate call, and n must be at least 1 and no more than the number of input
   * vectors. Each returned row lists the input indexes of one cluster.
   */
  public int[][] getClusters(int n) {
  	Agglomeration[] agg_arr = agg.stepBack(n);
  	int[][] cls = new int[n][];
  	
  	for (int i = 0; i < n; i++) {
  		cls[i] = agg_arr[i].trackBack();
  	}
  	return cls;	 	  		
  }
  
  /**
   * Same as getClusters(int), but splits the given root instead of the stored one.
   */
  public int[][] getClusters(int n, Agglomeration agg_) {
  	Agglomeration[] agg_arr = agg_.stepBack(n);
  	int[][] cls = new int[n][];
  	
  	for (int i = 0; i < n; i++) {
  		cls[i] = agg_arr[i].trackBack();
  	}
  	return cls;	 	  		
  }
  
  /**
   * Tree node. A leaf has no members and an id equal to its input row. A merged node holds two
   * members, anz counts the leaves below it, and vec is the centroid of those leaves.
   */
  private class Agglomeration {
  	public int id, anz;
  	public Agglomeration mem1, mem2;
  	public double[] vec;
  	
  	  public Agglomeration(int id_, double[] vec_) {
  	  	 id = id_; anz = 1; mem1 = null; mem2 = null;
  	  	 vec = new double[vec_.length];
  	  	 for (int i = 0; i < vec_.length; i++) vec[i] = vec_[i];
  	  }	
  	  
  	  /**
  	   * Averages the rows of vec_ into one centroid. Java arrays start at zero, so each column is
  	   * summed and then divided by the row count.
  	   */
  	  public Agglomeration(int id_, double[][] vec_) {
  	  	 id = id_; anz = 1; mem1 = null; mem2 = null;
  	  	 vec = new double[vec_[0].length];
  	  	 
  	  	 for (int i = 0; i < vec_[0].length; i++) {
  	  	 	  for (int j = 0; j < vec_.length; j++) vec[i] += vec_[j][i];
  	  	 	  vec[i] /= (double)vec_.length;
  	  	 }   	  	 
  	  }	  
  	  
  	  public Agglomeration(int id_, Agglomeration mem1_, Agglomeration mem2_) {
  	  	id = id_;
  	  	anz = mem1_.anz + mem2_.anz;	
  	  	 mem1 = mem1_; mem2 = mem2_;
  	  	 // weighted mean of the two member centroids
  	  	 vec = new double[mem1_.vec.length];
  	  	 // Weighting by anz gives the true mean of all leaves below. For example, members with anz
  	  	 // 2, vec 1.0 and anz 1, vec 4.0 give (2*1.0+1*4.0)/3 = 2.0.
  	  	 for (int i = 0; i < vec.length; i++) vec[i] = (mem1_.anz * mem1_.vec[i] + mem2_.anz * mem2_.vec[i]) / (mem1_.anz + mem2_.anz);  	  	 
  	  }
  	  
  	  /**
  	   * Euclidean distance between the two centroids; both vectors must have the same length.
  	   */
  	  public double dist(Agglomeration a) {
  	  	double s = 0.0;
  	  	  for (int i = 0; i < vec.length; i++) {
  	  	  	  s += (vec[i] - a.vec[i]) * (vec[i] - a.vec[i]);
  	  	  }
  	  	
  	  	return Math.sqrt(s); 
  	  }
  	  
  	  // repeatedly splits the most recently merged node until anz1 nodes remain
  	  public Agglomeration[] stepBack(int anz1) {
  	  	Agglomeration[] agg = new Agglomeration[anz1];
  	  	int akt_anz = 0;
  	  	int iMax = 0, idMax = 0;
  	  	agg[akt_anz++] = this;
  	  	
  	  	// Merged ids grow with merge order, so the largest id among splittable entries is the
  	  	// latest merge still intact. That entry is replaced in place by its mem1, and its mem2 is
  	  	// appended. Example: leaves 0-3 merged as 4=(0,1), 5=(4,2), 6=(5,3); stepBack(3) goes [6]
  	  	// to [5,3] to [4,3,2].
  	  	while (akt_anz < anz1) {
  	  		iMax = 0; idMax = 0;
  	  		for (int i = 0; i < akt_anz; i++) {
  	  			if ((agg[i].id > idMax) && (agg[i].mem1 != null) && (agg[i].mem2 != null)) {
  	  				iMax = i;
  	  				idMax = agg[i].id;  				
  	  			}  			
  	  		}
  	  		
  	  		agg[akt_anz++] = agg[iMax].mem2;
  	  		agg[iMax] = agg[iMax].mem1; iMax++;
  	  		if (iMax >= akt_anz) iMax = 0;    	  		    	  			
  	  	}
  	  	
  	  	return agg;
  	  }
  	  
  	  /**
  	   * Collects leaf ids depth-first, mem1's leaves before mem2's; a leaf returns only its own
  	   * id.
  	   */
  	  public int[] trackBack() {
  	  	if ((mem1 == null) && (mem2 == null)) return new int[] {id};
  	  	else {
  	  		int[] anz1 = mem1.trackBack();
  	  		int[] anz2 = mem2.trackBack();
  	  		int[] ret = new int[anz1.length + anz2.length];
  	  		int k = 0;

  	  		for (int i = 0; i < anz1.length; i++) ret[k++] = anz1[i];
  	  		for (int i = 0; i < anz2.length; i++) ret[k++] = anz2[i];
  	  		
  	  		return ret;  	  		
  	  	}  	  	
  	  }
  }
  
  /**
   * Variant node that keeps raw member vectors in leaves only. Merged nodes store no vector, and
   * their distances come from their children.
   */
  private class Agglomeration1 {
  	public int id, anz;
  	public Agglomeration1 mem1, mem2;
  	public double[][] vec;
  	
  	  public Agglomeration1(int id_, double[] vec_) {
  	  	 id = id_; anz = 1; mem1 = null; mem2 = null;
  	  	 vec = new double[1][vec_.length];
  	  	 for (int i = 0; i < vec_.length; i++) vec[0][i] = vec_[i];
  	  }	
  	  
  	  public Agglomeration1(int id_, double[][] vec_) {
  	  	 id = id_; anz = 1; mem1 = null; mem2 = null;
  	  	 vec = new double[vec_.length][vec_[0].length];
  	  	 
  	  	 for (int i = 0; i < vec_.length; i++) 
  	  	   for (int j = 0; j < vec_[i].length; j++) vec[i][j] = vec_[i][j];
  	  }
  	  
  	  public Agglomeration1(int id_, Agglomeration1 mem1_, Agglomeration1 mem2_) {
  	  	id = id_;
  	  	anz = mem1_.anz + mem2_.anz;	
  	  	 mem1 = mem1_; mem2 = mem2_;
  	  	 vec = null;
  	  }
  	  
  	  /**
  	   * A merged node on either side recurses into its two children and keeps the smaller result,
  	   * so the distance is decided at leaf level.
  	   */
  	  public double dist(Agglomeration1 a) { 	  	  	    	  	
  	  	if ((mem1 == null) && (mem2 == null)) {
  	  		if ((a.mem1 == null) && (a.mem2 == null)) {
  	  			double d = 0.0;
  	  			  for (int i = 0; i < vec.length; i++) for (int j = 0; j < vec[i].length; j++) for (int k = 0; k < a.vec.length; k++) {
  	  			  	   double s = 0.0;
  	  			  	 	 for (int l = 0; l < a.vec[k].length; l++) {
  	  			  	 	 	  s += (vec[i][j] - a.vec[k][l]) * (vec[i][j] - a.vec[k][l]);
  	  			  	 	 }
  	  			  	 	 
  	  			  	 	 if (s < d) d = s;
  	  			  }
  	  			
  	  			return Math.sqrt(d);  				
  	  		} else {
  	  			double d1 = a.mem1.dist(this);
  	  			double d2 = a.mem2.dist(this);
  	  			if (d1 < d2) return d1; else return d2;
  	  		}  	  		
  	  	} else {
  	  		double d1 = mem1.dist(a);
  	  		double d2 = mem2.dist(a);
  	  		if (d1 < d2) return d1; else return d2;
  	  	}  	    	  	
  	  }
  	  
  	  /**
  	   * Splits the tree the same way as Agglomeration.stepBack, by taking the highest merged id
  	   * first.
  	   */
  	  public Agglomeration1[] stepBack(int anz1) {
  	  	Agglomeration1[] agg = new Agglomeration1[anz1];
  	  	int akt_anz = 0;
  	  	int iMax = 0, idMax = 0;
  	  	agg[akt_anz++] = this;
  	  	
  	  	while (akt_anz < anz1) {
  	  		iMax = 0; idMax = 0;
  	  		for (int i = 0; i < akt_anz; i++) {
  	  			if ((agg[i].id > idMax) && (agg[i].mem1 != null) && (agg[i].mem2 != null)) {
  	  				iMax = i;
  	  				idMax = agg[i].id;  				
  	  			}  			
  	  		}
  	  		
  	  		agg[akt_anz++] = agg[iMax].mem2;
  	  		agg[iMax] = agg[iMax].mem1; iMax++;
  	  		if (iMax >= akt_anz) iMax = 0;    	  		    	  			
  	  	}
  	  	
  	  	return agg;
  	  }
  	  
  	  public int[] trackBack() {
  	  	if ((mem1 == null) && (mem2 == null)) return new int[] {id};
  	  	else {
  	  		int[] anz1 = mem1.trackBack();
  	  		int[] anz2 = mem2.trackBack();
  	  		int[] ret = new int[anz1.length + anz2.length];
  	  		int k = 0;

  	  		for (int i = 0; i < anz1.length; i++) ret[k++] = anz1[i];
  	  		for (int i = 0; i < anz2.length; i++) ret[k++] = anz2[i];
  	  		
  	  		return ret;  	  		
  	  	}  	  	
  	  }
  }
    
  // merges the two closest clusters (upper triangle of the distance matrix) until a single root remains
  public Agglomeration agglomerate(double[][] vec) {
  	// vec must have at least one row. Each row becomes a leaf whose id is its row index, and
  	// merged nodes are numbered from anz upward.
  	int anz = vec.length;
  	int anz_pat = vec[0].length;
  	Agglomeration[] agg = new Agglomeration[anz];
  	int ag_id = anz;
  	
  	for (int i = 0; i < anz; i++) agg[i] = new Agglomeration(i, vec[i]);

  	// Flat anz-by-anz matrix; only the cells whose column j is greater than row i, at dist[j + i *
  	// anz], are filled and read.
  	double[] dist = new double[anz * anz];
  	  
  	for (int i = 0; i < anz; i++) for (int j = i + 1; j < anz; j++) dist[j + i * anz] = agg[i].dist(agg[j]);

  	while (anz > 1) {
  		double mindist = Double.MAX_VALUE;
  		int pos1 = 0, pos2 = 0;
  		
  		// Strict less-than keeps the first closest pair in row-major order when distances tie, and
  		// pos1 is always less than pos2. Each pass scans every pair and rebuilds the matrix, so
  		// total time grows with the cube of the input count.
  		for (int i = 0; i < anz; i++) for (int j = i + 1; j < anz; j++) if (dist[j + i * anz] < mindist) {
  			mindist = dist[j + i * anz];
  			pos1 = i; pos2 = j;
  		}
  		
  		if (doLog) ps.println("No.:" + anz + ", " + pos1 + "<-->" + pos2 + ", ID:" + ag_id + ", mindist:" + mindist);
  		int anz_neu = anz - 1;
  		Agglomeration[] agg_neu = new Agglomeration[anz_neu];
  		int k = 0;
  		
  		// Drops position pos2 and shifts later nodes down by one. Since pos1 < pos2, pos1 keeps
  		// its index and then takes the merged node; e.g. with anz 4, pos1 1 and pos2 3, the result
  		// is [a0, new, a2].
  		for (int i = 0; i < pos2; i++) agg_neu[k++] = agg[i];
  		for (int i = pos2 + 1; i < anz; i++) agg_neu[k++] = agg[i];
  		  		  		
  		agg_neu[pos1] = new Agglomeration(ag_id++, agg[pos1], agg[pos2]);
  		
  		double[] dist_neu = new double[anz_neu * anz_neu];
  		
  		// Rows before pos2 keep their index; columns at or after pos2 read from one column further
  		// right in the old matrix.
  		for (int i = 0; i < pos2; i++) {
  			for (int j = 0; j < pos2; j++) dist_neu[j + i * anz_neu] = dist[j + i * anz]; 
  			for (int j = pos2; j < anz_neu; j++) dist_neu[j + i * anz_neu] = dist[j + 1 + i * anz];  			
  		}
  		
  		// Row and column pos1 are recomputed from the new centroid after the copies above,
  		// overwriting the copied distances to the old pos1 node.
  		for (int j = 0; j < pos1; j++) dist_neu[pos1 + j * anz_neu] = agg_neu[pos1].dist(agg_neu[j]);
  		for (int j = pos1 + 1; j < anz_neu; j++) dist_neu[j + pos1 * anz_neu] = agg_neu[pos1].dist(agg_neu[j]);

  		// Rows from pos2 on come from the next row down in the old matrix; only their cells right
  		// of the diagonal are read later.
  		for (int i = pos2; i < anz_neu; i++) {
  			for (int j = 0; j < pos2; j++) dist_neu[j + i * anz_neu] = dist[j + (i + 1) * anz];
  			for (int j = pos2 + 1; j < anz_neu; j++) dist_neu[j + i * anz_neu] = dist[j + 1 + (i + 1) * anz];
  		}  		
  		  		
  		agg = agg_neu;
  		dist = dist_neu;
  		
  		anz = anz_neu;
  	}
  	
  	// Keeps the root for getClusters(int) and also returns it.
  	this.agg = agg[0];	
  	return agg[0];  	  	
  }

  public static void main(String[] arguments) {
  	int pixelN = 16;
  	
  	// An optional single argument sets the block size; if it fails to parse, 16 is kept.
  	if (arguments.length == 1) {
  		try {
  			pixelN = Integer.parseInt(arguments[0]);
  			
  		} catch (Exception ex) {;}  		
  	}
  	  	 
    int[][] dat = xImageVolIO.readIma("E:/Data/Images/Test/flowers_RGB.tif");
    int[] pix_nods = dat[0];
    int mx = dat[1][0];
    int my = dat[1][1];
    // Integer division drops partial blocks at the right and bottom edges. For example, a
    // 100-pixel width with pixelN 16 gives 6 blocks covering 96 pixels.
    int bmx = mx / pixelN, bmy = my / pixelN;
    int[] pix_nods_block = new int[bmx * bmy];
    
    // downsample by averaging pixelN x pixelN blocks
    for (int j = 0; j < bmy; j++) for (int i = 0; i < bmx; i++) {
      double red = 0.0, green = 0.0, blue = 0.0;
      
      for (int k = 0; k < pixelN; k++) for (int l = 0; l < pixelN; l++) {
        // Pixels are stored row by row, so pixel (x, y) is at x + y * mx.
        Color c = new Color(pix_nods[i * pixelN + l + (j * pixelN + k) * mx]);
        red += c.getRed(); green += c.getGreen(); blue += c.getBlue();
      }
      
      red = Math.round(red / (pixelN * pixelN));
      green = Math.round(green / (pixelN * pixelN));
      blue = Math.round(blue / (pixelN * pixelN));
      Color cn = new Color((int)red, (int)green, (int)blue);
      pix_nods_block[i + j * bmx] = cn.getRGB();    	
    }
  	  	
  	int[] image = pix_nods_block; 
  	int mx1 = bmx, my1 = bmy;
  	ps.println("mx=" + mx1 + ", my=" + my1);
  	xDisplay.DispRgbIma(mx1, my1, image, "original image", true);
  	int n = mx1 * my1;
  	// Each block becomes one RGB feature vector in block-image order, so cluster indexes map
  	// straight to block pixels.
  	double[][] vec = new double[n][3]; 
  	
  	for (int i = 0; i < n; i++) {
  	  Color c = new Color(image[i]);
  	  vec[i][0] = c.getRed(); vec[i][1] = c.getGreen(); vec[i][2] = c.getBlue();  
  	}
  	
  	xAgglomerativeClustering clust = new xAgglomerativeClustering();
  	clust.doLog = true;
  	clust.agglomerate(vec);
  	    
  	// Shows results for 2, 4, ..., 14 clusters; each count needs at least that many blocks.
  	for (int i = 2; i < 16; i+=2) {
  		int[][] cl = clust.getClusters(i);

  		int[] image1 = new int[mx1 * my1];

  		for (int l = 0; l < cl.length; l++) {
  			double red = 0.0, green = 0.0, blue = 0.0;

  			for (int k = 0; k < cl[l].length; k++) {
  				Color c = new Color(image[cl[l][k]]);
  				red += c.getRed(); green += c.getGreen(); blue += c.getBlue();  				
  			}

  			// Each cluster is redrawn in its mean color, rounded to whole channel values.
  			red = Math.round(red / cl[l].length);
  			green = Math.round(green / cl[l].length);
  			blue = Math.round(blue / cl[l].length);
  			Color cn = new Color((int)red, (int)green, (int)blue);  				  				      			      			  			

  			for (int k = 0; k < cl[l].length; k++) image1[cl[l][k]] = cn.getRGB();  				
  		}

  		xDisplay.DispRgbIma(mx1, my1, image1, "clustered image", true);
  	}
  }
}
