/*
 * Grows a connected region of set pixels from a seed in a boolean image stored row by row (index
 * x+y*mx), marking taken pixels in bw and returning the region's indices sorted. All variants
 * share the neighbour step tables sx, sy and sxy built by createNeighbours. reggro2D, reggro2Dd
 * and reggro2De are breadth-first fills over pixels, reggro2Da and reggro2Db queue {pixel,
 * direction} pairs, and reggro2Dc marks whole boxes at once. The nthr variant spreads the fill
 * over Reg2DThread workers through the shared fields, and reggro1D only scans along the seed's
 * row.
 */
package xjava.region;

import java.util.Arrays;
import java.util.Vector;

import xjava.display.xDisplay;
import xjava.morph.xCheDistTransDxyzF32;

public class xnn2RegGrow2Dtest2{
    /**
     * When true the constructor widens mx and my by two, and reggro2Da and reggro2Dc copy the
     * caller's image into the interior of a bordered image and move the seed into it.
     */
    private boolean do2;
    private int nthr;
    /**
     * Width and height used in all index arithmetic; with do2 these are the bordered sizes.
     */
    private int mx, my;

    private boolean ima[];

    /**
     * Marks pixels already taken into the region; every fill tests it before adding a pixel.
     */
    private boolean bw[];
    /**
     * Collects region indices as Integer objects in the order they are found, for the variants
     * that grow through helper methods or threads.
     */
    private Vector  vbuf;
    /**
     * One work list per worker; entries are taken from the front, so each list is used first-in
     * first-out.
     */
    private Vector  stacks[];

    private int  neighbours;
    /**
     * Per direction: column step sx, row step sy and the combined index step sxy = sx + sy*mx.
     */
    private int  sx[];
    private int  sy[];
    private int  sxy[];
    private int  anz[];

    private Reg2DThread r2dt[];

    /**
     * Sets x=10..20 of row 40 in a 64x64 image and scans from x=11; region 0 becomes {2570, 2580,
     * 40}, so the line prints "10, 20, 40".
     */
    public static void main(String[] args){
	int mx = 64, my = 64;
	int neighbours = 4;

	boolean ima[] = new boolean[mx*my];
	boolean bw[]  = new boolean[mx*my];

	int x0 = 10, x1 = 20, y = 40;

	for(int x = x0; x <= x1; x++) ima[x+y*mx] = true;

	xnn2RegGrow2Dtest2 reg2DTest = new xnn2RegGrow2Dtest2(mx, my, neighbours, false);
	// reggro1D reads ima and bw from the fields, so they are assigned directly before the call.
	reg2DTest.ima = ima;
	reg2DTest.bw = bw;

	int seeds[][] = {{x0+1+y*mx}};
	int regions[][] = new int[mx][];
	reg2DTest.reggro1D(seeds, regions, 0);

	System.out.println(regions[0][0]-regions[0][2]*mx+", "+
			   (regions[0][1]-regions[0][2]*mx)+", "+
			   regions[0][2]);

    }

    /**
     * The neighbour tables are built after the do2 widening, so sxy steps use the bordered width;
     * neighbours other than 1, 4 or 8 throw IllegalArgumentException.
     */
    public xnn2RegGrow2Dtest2(int mx, int my, int neighbours, boolean do2){
	this.do2 = do2;

	this.mx = mx;
	this.my = my;

	// do2: image gets a one pixel border on each side
	if(do2){
	    this.mx += 2;
	    this.my += 2;
	}
	this.neighbours = neighbours;
	createNeighbours(this.neighbours);
    }

    public static int[] vec2arr(Vector vbuf){
	int len = vbuf.size();

	int out[] = new int[len];

	for(int i = 0; i < len; i++)
	    out[i] = ((Integer)vbuf.get(i)).intValue();

	Arrays.sort(out);
	return out;
    }


    // converts indices of the bordered image (width mx) back to indices of the unbordered image
    public static int[] vec2arr(Vector vbuf, int mx){
	int len = vbuf.size();

	int out[] = new int[len];

	for(int i = 0; i < len; i++) {
	    int val = ((Integer)vbuf.get(i)).intValue();
	    // Unbordered width 64 gives mx 66; index 134 is column 2, row 2, which maps to 1 + 1*64 =
	    // 65, column 1, row 1 of the unbordered image.
	    out[i] = val % mx - 1 + (val/mx - 1) * (mx - 2);
	}

	Arrays.sort(out);
	return out;
    }

    /**
     * Breadth-first fill: v1 is used as a queue, and a neighbour joins when it is set in ima and
     * not yet marked. An unset seed gives an empty array.
     */
    public int[] reggro2D(int seed, boolean ima[], boolean bw[]){

	this.ima = ima;
	this.bw  = bw;

	if(this.bw == null)
	    this.bw = new boolean[mx*my];

	// Marks go to the parameter bw; when it is null a new array is made here, separate from the
	// one stored in this.bw above.
	if(bw == null)
	    bw = new boolean[mx*my];

	int dst, nx, ny, pos;

	Vector vbuf = new Vector();

	if(sxy == null) createNeighbours(this.neighbours);

	Vector v1 = new Vector();
	int anz = 0;

	if(ima[seed]){
	    vbuf.add(new Integer(seed));
	    bw[seed] = true;
	    v1.add(new Integer(seed));


	    while(v1.size() > 0){
		anz++;
		pos = ((Integer)v1.get(0)).intValue();
		v1.remove(0);

		// Column and row are tested after adding sx and sy, so a step across a side edge, which
		// sxy alone would wrap onto the adjacent row, is rejected.
		int x = pos%mx;
		int y = pos/mx;
		for(int i = 0; i < sxy.length; i++){
		    nx = x+sx[i];
		    ny = y+sy[i];

		    dst = pos+sxy[i];

		    if((0 <= nx) && (nx < mx) && (0 <= ny) && (ny < my)){
			if(ima[dst] && !bw[dst]){
			    bw[dst] = true;
			    v1.add(new Integer(dst));
			    vbuf.add(new Integer(dst));
			}
		    }
		}
	    }

	}




	// Each queued pixel is dequeued once, so anz ends equal to the region size.
	System.out.println("===================================================================> number of checks: "+anz);
	return vec2arr(vbuf);
    }

    /**
     * Only seed[0][0] is read. Nothing is stored when that pixel is unset.
     */
    public void reggro1D(final int seed[][], final int regions[][], final int a){

	if(ima[seed[0][0]] == false) return;

	// x1 and x2 start one pixel either side of the seed and stop on the first unset pixel or one
	// past the edge, hence the +1 and -1 below.
	int x1 = seed[0][0]%mx - 1, x2 = x1 + 2;

	final int yOff = seed[0][0]/mx;
	final int yOffMx = yOff*mx;

	while((x1 >= 0) && (ima[x1+yOffMx])){
	    bw[x1--+yOffMx] = true;
	}
	while((x2 < mx) && (ima[x2+yOffMx])){
	    bw[x2++ +yOffMx] = true;
	}
	int region[] = new int[3];
	region[0] = (x1+1)+yOffMx;
	region[1] = (x2-1)+yOffMx;
	region[2] = yOff;
	regions[a] = region;
    }

    /**
     * Builds a pyramid of halved images and shows each level, then runs the same fill as reggro2Dd
     * on ima. For each dequeued pixel it prints how many consecutive levels from level 0 cover it
     * with a set pixel.
     */
    public int[] reggro2De(int seeds, boolean ima[], boolean bw[]){
	int scales[] = new int[mx < my?mx:my];
	int widths[] = new int[mx < my?mx:my];
	int heights[] = new int[mx < my?mx:my];
	boolean images[][] = new boolean[scales.length][];

	widths[0] = mx;
	heights[0] = my;

	int xDiff;
	int yDiff;

	int smMx;
	int smMy;

	int step = 1;
	boolean quit = false;

	boolean image[];

	// build a pyramid of half-resolution images until no 2x2 block is completely set
	images[0] = ima;
	scales[0] = 1;
	while((!quit) && (step < mx)){
	    quit = true;

	    scales[step] = 2*scales[step-1];
	    image = images[step-1];

	    // xDiff and yDiff count complete 2x2 blocks, while smMx and smMy round up; width 5 gives 2
	    // blocks and a third column filled only by the padding below.
	    xDiff = widths[step-1]/2;
	    yDiff  = heights[step-1]/2;

	    smMx = (int)Math.ceil(widths[step-1]/2.);
	    smMy = (int)Math.ceil(heights[step-1]/2.);

	    widths[step] = smMx;
	    heights[step] = smMy;

	    images[step] = new boolean[smMx*smMy];

	    // The last row and column start true, so a half block at an odd edge counts as set; for an
	    // even size the block loop overwrites them. The corner of two odd sides stays false.
	    for(int x = 0; x < xDiff; x++)
		images[step][x+(heights[step]-1)*widths[step]] = true;

	    for(int y = 0; y < yDiff; y++)
		images[step][(widths[step]-1)+y*widths[step]] = true;

	    boolean bit;

	    for(int y = 0; y < yDiff; y++){
		for(int x = 0; x < xDiff; x++){
		    // A coarse pixel is set only when all four pixels of its block are set.
		    bit = image[2*x+2*y*widths[step-1]]&&
			image[1+2*x+2*y*widths[step-1]]&&
			image[2*x+(2*y+1)*widths[step-1]]&&
			image[1+2*x+(2*y+1)*widths[step-1]];

		    if(bit) quit = false;

		    images[step][x+y*widths[step]] = bit;
		}
	    }

	    // A level with no set pixel ends the loop and is dropped, because step is not advanced and
	    // only the first step levels are copied below.
	    if(!quit) step++;
	}

	int scales2[] = new int[step];
	int widths2[] = new int[step];
	int heights2[] = new int[step];
	boolean images2[][] = new boolean[step][];

	System.arraycopy(scales, 0, scales2, 0, step);
	System.arraycopy(widths, 0, widths2, 0, step);
	System.arraycopy(heights, 0, heights2, 0, step);
	System.arraycopy(images, 0, images2, 0, step);

	for(int i = 0; i < scales2.length; i++){
	    System.out.println(+widths2[i]+", "+heights2[i]);
	    xDisplay.DispIma(widths2[i], heights2[i],
			     images2[i], "mx "+widths2[i],
			     true);
	}

	int stepBW = step;

	if(bw == null)
	    bw = new boolean[mx*my];

	int dst, nx, ny, pos;

	Vector vbuf = new Vector();

	if(sxy == null) createNeighbours(this.neighbours);

	Vector v1 = new Vector();
	int anz = 0;

	int startPos = seeds;

	if(ima[startPos]){

	    int x = startPos%mx;
	    int y = startPos/mx;

	    vbuf.add(new Integer(startPos));

	    bw[startPos] = true;

	    v1.add(new Integer(startPos));


	    while(v1.size() > 0){
		anz++;

		pos = ((Integer)v1.get(0)).intValue();
		v1.remove(0);

		x = pos%mx;
		y = pos/mx;


		stepBW = 0;
		// Level k is looked up at (x/scale, y/scale); with scales 1, 2, 4 the pixel (5,3) is
		// checked at (5,3), (2,1) and (1,0). Level 0 is ima, so a dequeued pixel gives at least 1.
		while((stepBW < step) && (images2[stepBW][x/scales2[stepBW]+
							  y/scales2[stepBW]*
							  widths2[stepBW]])){
		    stepBW++;
		}
		System.out.println("step: "+stepBW);

		for(int i = 0; i < sxy.length; i++){
		    nx = x+sx[i];
		    ny = y+sy[i];

		    dst = pos+sxy[i];

		    if((0 <= nx) && (nx < mx) && (0 <= ny) && (ny < my)){
			// dst is a full-resolution index, so it is looked up in the full-resolution image.
			if(ima[dst] && !bw[dst]){
			    bw[dst] = true;
			    v1.add(new Integer(dst));
			    vbuf.add(new Integer(dst));
			}
		    }
		}
	    }
	}




	return vec2arr(vbuf);
    }

    /**
     * Same fill as reggro2D(seed, ima, bw), but it leaves the ima and bw fields untouched.
     */
    public int[] reggro2Dd(int seed, boolean ima[], boolean bw[]){

	if(bw == null)
	    bw = new boolean[mx*my];

	int dst, nx, ny, pos;

	Vector vbuf = new Vector();

	if(sxy == null) createNeighbours(this.neighbours);

	Vector v1 = new Vector();
	int anz = 0;

	if(ima[seed]){
	    vbuf.add(new Integer(seed));
	    bw[seed] = true;
	    v1.add(new Integer(seed));


	    while(v1.size() > 0){
		anz++;
		pos = ((Integer)v1.get(0)).intValue();
		v1.remove(0);

		int x = pos%mx;
		int y = pos/mx;
		for(int i = 0; i < sxy.length; i++){
		    nx = x+sx[i];
		    ny = y+sy[i];

		    dst = pos+sxy[i];

		    if((0 <= nx) && (nx < mx) && (0 <= ny) && (ny < my)){
			if(ima[dst] && !bw[dst]){
			    bw[dst] = true;
			    v1.add(new Integer(dst));
			    vbuf.add(new Integer(dst));
			}
		    }
		}
	    }

	}




	System.out.println("===================================================================> number of checks: "+anz);
	return vec2arr(vbuf);
    }

    /**
     * Each newly reached pixel marks a square sized by its value in dtdf.result and queues only
     * the square's border pixels, each with the direction pointing out of the box. A queued target
     * pixel+sxy[direction] is expanded when it is set and unmarked.
     */
    public int[] reggro2Dc(int seed, boolean ima[], boolean bw[]){

	this.ima = ima;
	this.bw  = bw;

	nthr = 1;
	anz  = new int[nthr];

	boolean ima2[] = ima;

	if(do2){
	    // Unbordered width 64 (mx 66): seed 65, at column 1, row 1, becomes 2 + 2*66 = 134.
	    seed = seed%(mx-2)+1+(seed/(mx-2)+1)*mx;

	    // The border of the copy stays false, so steps from the outermost image pixels land on
	    // unset pixels; the queue loop below does no bounds test.
	    ima2 = new boolean[mx*my];

	    int x1 = 1, x2 = mx-1;
	    int y1 = 1, y2 = my-1;
	    int pos = 0;
	    for(int y = y1; y < y2; y++)
		for(int x = x1; x < x2; x++)
		    ima2[x+y*mx] = ima[pos++];
	}

	if(sxy == null) createNeighbours(this.neighbours);

	float distBorder = 1f;

	xCheDistTransDxyzF32 dtdf = new xCheDistTransDxyzF32(mx, my, 1, distBorder,
							     distBorder, distBorder,
							     ima2);
	dtdf.calcDist(2);
	float dist[] = dtdf.result;

	if(this.bw == null)
	    this.bw = new boolean[mx*my];

	Vector v1 = new Vector();
	vbuf = new Vector();
	int anz = 0;
	int out[] = null;

	if(ima2[seed]){
	    addBoxBorderElements(seed, (int)dist[seed], v1, ima2);

	    int pos;

	    while(v1.size() > 0){

		pos = ((int[])v1.get(0))[0]+sxy[((int[])v1.get(0))[1]];

		anz++;

		// A pixel can be queued from several sides, and the bw test drops the repeats.
		if(ima2[pos] && !this.bw[pos])
		    addBoxBorderElements(pos, (int)dist[pos], v1, ima2);

		v1.remove(0);
	    }

	    out = vec2arr(vbuf, mx);
	}

	System.out.println("===================================================================> number of checks: "+anz);
	return out;
    }

    // marks the box of size di around center and queues its border pixels with their outward direction
    public void addBoxBorderElements(int center, int di, Vector v1, boolean ima2[]){

	int di2, s, pos;

	if(di == 1){
	    bw[center] = true;
	    for(int j = 0; j < sxy.length; j++){
		s = center+sxy[j];
		if(ima2[s] && !bw[s])
		    v1.add(new int[]{center, j});
	    }
	    vbuf.add(new Integer(center));
	    return;
	}

	di2 = di/2;

	// Top row, left column, bottom row and right column are queued with directions 0 to 3, the up,
	// left, down and right order from createNeighbours. A border pixel is queued only if it is
	// unmarked and the pixel just outside is set and unmarked.
	for(int r = -di2; r <= di2; r++){
	    s = center+r-di2*mx;
	    if(ima2[s+sxy[0]] && !bw[s+sxy[0]] && !bw[s])
		v1.add(new int[]{s, 0});

	    s = center-di2-r*mx;
	    if(ima2[s+sxy[1]] && !bw[s+sxy[1]] && !bw[s])
		v1.add(new int[]{s, 1});

	    s = center+r+di2*mx;
	    if(ima2[s+sxy[2]] && !bw[s+sxy[2]] && !bw[s])
		v1.add(new int[]{s, 2});

	    s = center+di2+r*mx;
	    if(ima2[s+sxy[3]] && !bw[s+sxy[3]] && !bw[s])
		v1.add(new int[]{s, 3});
	}
	// With 8 neighbours each corner is also queued with the diagonal pointing out of it.
	for(int j = 4; j < sxy.length; j++){
	    s = center+sxy[j]*di2;
	    if(ima2[s+sxy[j]] && !bw[s+sxy[j]] && !bw[s])
		v1.add(new int[]{s, j});
	}

	// Marking comes after the queueing, so the tests above still see the box's own border pixels
	// as unmarked.
	for(int i = -di2; i <= di2; i++)
	    for(int j = -di2; j <= di2; j++){
		pos = center+j+i*mx;
		if(!bw[pos]){
		    bw[pos] = true;
		    vbuf.add(new Integer(pos));
		}
	    }
    }

    /**
     * Works on ima as given, with no border. Each reached pixel is marked and its set, unmarked
     * in-array neighbours are queued as {pixel, direction}.
     */
    public int[] reggro2Db(int seed, boolean ima[], boolean bw[]){
	this.ima = ima;
	this.bw  = bw;

	nthr = 1;
	anz  = new int[nthr];

	if(sxy == null) createNeighbours(this.neighbours);

	float distBorder = 1f;

	xCheDistTransDxyzF32 dtdf = new xCheDistTransDxyzF32(mx, my, 1, distBorder,
							     distBorder, distBorder,
							     ima);
	dtdf.calcDist(2);
	float dist[] = dtdf.result;

	if(this.bw == null)
	    this.bw = new boolean[mx*my];

	Vector v1 = new Vector();
	vbuf = new Vector();
	int anz = 0;
	int out[] = null;

	if(ima[seed]){
	    addBoxBorderElements(seed, v1, ima);

	    int x, y, pos, i2;

	    while(v1.size() > 0){
		i2 = ((int[])v1.get(0))[0];

		// The target's column and row are rebuilt from the entry, so a step wrapping across a side
		// edge is rejected before ima is read.
		x = i2%mx+sx[((int[])v1.get(0))[1]];
		y = i2/mx+sy[((int[])v1.get(0))[1]];
		pos = i2+sxy[((int[])v1.get(0))[1]];

		anz++;

		if((0 <= x) && (x < mx) && (0 <= y) && (y < my) &&
		   ima[pos] && !this.bw[pos])
		    addBoxBorderElements(pos, v1, ima);

		v1.remove(0);
	    }

	    out = vec2arr(vbuf);
	}

	System.out.println("===================================================================> number of checks: "+anz);
	return out;
    }

    /**
     * Marks center and queues every direction from it without looking at the targets.
     */
    public void addBoxBorderElements(int center, Vector v1){

	bw[center] = true;

	for(int j = 0; j < sxy.length; j++){
	    v1.add(new int[]{center, j});
	}
	vbuf.add(new Integer(center));
    }

    public void addBoxBorderElements(int center, Vector v1, boolean ima2[]){

	bw[center] = true;

	// A step off the top or bottom row leaves the array and is not queued. A step off a side
	// wraps onto a neighbouring row and is dropped by the bounds test in reggro2Db.
	for(int j = 0; j < sxy.length; j++){
	    if((0 <= center+sxy[j]) && (center+sxy[j] < ima2.length) &&
	       ima2[center+sxy[j]] && !bw[center+sxy[j]])
		v1.add(new int[]{center, j});
	}
	vbuf.add(new Integer(center));
    }

    /**
     * Like reggro2Db, but with do2 the false border replaces the bounds test, and a new pixel's
     * neighbours are queued inline.
     */
    public int[] reggro2Da(int seed, boolean ima[], boolean bw[]){
	this.ima = ima;
	this.bw  = bw;

	nthr = 1;
	anz  = new int[nthr];

	boolean ima2[] = ima;

	if(do2){
	    seed = seed%(mx-2)+1+(seed/(mx-2)+1)*mx;

	    ima2 = new boolean[mx*my];

	    int x1 = 1, x2 = mx-1;
	    int y1 = 1, y2 = my-1;
	    int pos = 0;
	    for(int y = y1; y < y2; y++)
		for(int x = x1; x < x2; x++)
		    ima2[x+y*mx] = ima[pos++];
	}

	if(sxy == null) createNeighbours(this.neighbours);

	if(this.bw == null)
	    this.bw = new boolean[mx*my];

	Vector v1 = new Vector();
	vbuf = new Vector();
	int anz = 0;
	int out[] = null;

	if(ima2[seed]){
	    int pos;

	    this.bw[seed] = true;

	    for(int j = 0; j < sxy.length; j++){
		v1.add(new int[]{seed, j});
	    }
	    vbuf.add(new Integer(seed));

	    while(v1.size() > 0){
		pos = ((int[])v1.get(0))[0]+sxy[((int[])v1.get(0))[1]];

		anz++;

		if(ima2[pos] && !this.bw[pos]){
		    this.bw[pos] = true;
		    for(int j = 0; j < sxy.length; j++){
			// Only directions to set, unmarked pixels are queued; the test on dequeue is still
			// needed, since a pixel can be queued twice before it is marked.
			if(ima2[pos+sxy[j]] && !this.bw[pos+sxy[j]])
			    v1.add(new int[]{pos, j});
		    }
		    vbuf.add(new Integer(pos));
		}

		v1.remove(0);
	    }

	    out = vec2arr(vbuf, mx);
	}

	System.out.println("===================================================================> number of checks: "+anz);
	return out;
    }

    /**
     * The seed goes to stacks[0], each worker drains its own list and hands new pixels to list dst
     * % nthr, and the result is built after all workers have joined. anz[i] counts entries worker
     * i processed.
     */
    public int[] reggro2D(int seed, boolean ima[], boolean bw[], final int nthr){
	this.ima = ima;
	this.bw  = bw;

	this.nthr = nthr;
	anz  = new int[nthr];

	if(sxy == null) createNeighbours(this.neighbours);

	if(this.bw == null)
	    this.bw = new boolean[mx*my];

	stacks = new Vector[nthr];
	for(int i = 0; i < nthr; i++) stacks[i] = new Vector();
	vbuf = new Vector();
	int out[] = null;

	r2dt = new Reg2DThread[nthr];

	// With an unset seed no worker starts and null is returned.
	if(this.ima[seed]){
	    this.bw[seed] = true;
	    vbuf.add(new Integer(seed));
	    stacks[0].add(new Integer(seed));

	    for(int i = 0; i < nthr; i++) r2dt[i] = new Reg2DThread(this, i);
	    for(int i = 0; i < nthr; i++) r2dt[i].start();

	    try{
		for(int i = 0; i < nthr; i++)
		    if(r2dt[i] != null) r2dt[i].join();
	    }catch(InterruptedException e){}


	    out = vec2arr(vbuf);
	}

	return out;
    }

    private static class Reg2DThread extends Thread{
	private int id;
	private final xnn2RegGrow2Dtest2 owner;

	public Reg2DThread(xnn2RegGrow2Dtest2 owner, int id){
	    this.owner = owner;
	    this.id = id;
	}

	public void run(){ reggro2D(); }

	public void reggro2D(){

	    boolean stop = false;

	    while(stop == false){

		while(owner.stacks[id].size() > 0){

		    if(owner.anz != null) owner.anz[id]++;

		    int pos = ((Integer)owner.stacks[id].get(0)).intValue();

		    for(int j = 0; j < owner.sxy.length; j++){
			int nx = pos%owner.mx + owner.sx[j];
			int ny = pos/owner.mx + owner.sy[j];
			int dst = pos + owner.sxy[j];

			if((0 <= nx) && (nx < owner.mx) &&
			   (0 <= ny) && (ny < owner.my)  ){
			    // Testing and setting bw under one lock means two workers reaching the same pixel
			    // add it only once; with nthr 4, pixel 130 goes to list 2.
			    synchronized(owner){
				if(owner.ima[dst] && !owner.bw[dst]){
				    owner.bw[dst] = true;
				    // distribute new pixels over the threads' stacks
				    owner.stacks[dst%owner.nthr].add(new Integer(dst));
				    owner.vbuf.add(new Integer(dst));
				}
			    }
			}
		    }

		    // The head is removed only after its neighbours are queued, so the list stays
		    // non-empty meanwhile and no worker's stop check sees every list empty while pixels
		    // may still come.
		    synchronized(owner){
			owner.stacks[id].remove(0);
		    }
		}

		try{
		    sleep(1);
		}catch(InterruptedException e){}

		// A worker whose list ran dry keeps looping until every list is empty, since others may
		// still hand it pixels.
		synchronized(owner){
		    stop = true;
		    for(int i = 0; i < owner.stacks.length; i++)
			if(owner.stacks[i].size() > 0)
			    stop = false;
		}
	    }
	}
    }

    private class BoundaryElement{
	    BoundaryElement parnt, child;
	    int dir;
    }

    /**
     * Drains stacks[0] on the calling thread with the workers' neighbour test; stacks, vbuf, ima,
     * bw and sxy must already be set, as reggro2D(seed, ima, bw, nthr) does.
     */
    public void reggro2D(){
	int pos, dst, nx, ny;

	while(stacks[0].size() > 0){

	    pos = ((Integer)stacks[0].get(0)).intValue();

	    for(int j = 0; j < sxy.length; j++){
		nx = pos%mx + sx[j];
		ny = pos/mx + sy[j];
		dst = pos + sxy[j];
		if((0 <= nx) && (nx < mx) &&
		   (0 <= ny) && (ny < my)  ){
		    if(ima[dst] && !bw[dst]){
			bw[dst] = true;
			stacks[0].add(new Integer(dst));
			vbuf.add(new Integer(dst));
		    }
		}
	    }
	    stacks[0].remove(0);
	}
    }

    /**
     * With 1 neighbour the only step is (0,0) and sxy[0] is 0, so the breadth-first fills return
     * just the seed.
     */
    private void createNeighbours(int neighbours) throws IllegalArgumentException{

	if((neighbours != 1) && (neighbours != 4) &&
	   (neighbours != 8)  ){
	    throw new IllegalArgumentException("Wrong value for 'neighbours' = "+
					       neighbours);
	}

	this.sx  = new int[neighbours];
	this.sy  = new int[neighbours];
	this.sxy = new int[neighbours];

	if(neighbours == 1) return;

	// The steps along the axes (betrag 1) are collected first and the diagonals (betrag 2) after
	// them, so that directions 0..3 are the axis steps with 4 and with 8 neighbours.
	int anz = 0;
	for(int betrag = 1; betrag <= 2; betrag++)
	for(int ny = -1; ny <= 1; ny++)
	    for(int nx = -1; nx <= 1; nx++){

		int winkelBetrag = Math.abs(nx)+Math.abs(ny);

		if((winkelBetrag == betrag) &&
		   ((winkelBetrag == 1) || (neighbours >= 8))){

		    sx[anz] = nx;
		    sy[anz] = ny;

		    anz++;
		}
	    }
	// directions 2 and 3 are the opposites of directions 0 and 1
	for(int i = 0; i < 2; i++){
	    // The scan finds the axis steps as (0,-1), (-1,0), (1,0), (0,1), and this loop turns their
	    // order into up, left, down, right, as addBoxBorderElements expects. With 8 neighbours
	    // directions 4..7 are the diagonals (-1,-1), (1,-1), (-1,1), (1,1).
	    sx[2+i] = -sx[i];
	    sy[2+i] = -sy[i];
	}

	// sxy uses mx at the time of the call; with mx 64, up is -64 and the diagonal (1,1) is 65.
	for(int i = 0; i < sxy.length; i++) sxy[i] = sx[i]+sy[i]*mx;
    }
}
