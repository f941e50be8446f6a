package xjava.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A pixel of the watershed flooding in xWatershedAlgorithmI: its position in the processed
 * rectangle, its integer height (grey value), its label and its distance to the flooded basins.
 * Labels: INIT before the pixel's level is reached, MASK while its level is flooded, WSHED on a
 * watershed line, and 1, 2, ... for the basins. A pixel made with the no-argument constructor is
 * the fictitious pixel that separates the distance layers in the queue.
 */
public class xWatershedPixelI {

    /** label of a pixel whose level has not been reached yet */
    static final int INIT = -1;
    /** label of a pixel of the level being flooded */
    static final int MASK = -2;
    /** label of a watershed pixel */
    static final int WSHED = 0;
    /** label of the fictitious pixel */
    static final int FICTITIOUS = -3;

    /**
     * Coordinates are relative to the processed rectangle. The fictitious pixel keeps 0, 0, height
     * 0 and a null neighbour list.
     */
    private int x, y;
    private int height;
    private int label;
    private int dist;
    private List neighbours;

    /** pixel at (x, y) of the rectangle with the given height */
    public xWatershedPixelI(int x, int y, int height) {
	this.x = x;
	this.y = y;
	this.height = height;
	label = INIT;
	dist = 0;
	// Capacity 8 because a pixel has at most eight neighbours.
	neighbours = new ArrayList(8);
    }

    /** the fictitious pixel */
    public xWatershedPixelI() {
	// Only the label is set, so neighbours stays null and the neighbour methods must not be called
	// on this pixel.
	label = FICTITIOUS;
    }

    void addNeighbour(xWatershedPixelI n) {
	neighbours.add(n);
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getIntHeight() { return height; }

    public int getLabel() { return label; }

    public void setLabel(int label) { this.label = label; }

    public void setLabelToMASK() { label = MASK; }

    public void setLabelToWSHED() { label = WSHED; }

    public boolean isLabelMASK() { return label == MASK; }

    public boolean isLabelWSHED() { return label == WSHED; }

    public boolean isFICTITIOUS() { return label == FICTITIOUS; }

    public int getDistance() { return dist; }

    public void setDistance(int dist) { this.dist = dist; }

    /** the 8-connected neighbours inside the rectangle */
    public List getNeighbours() { return neighbours; }

    /** true when every neighbour lies on a watershed line too */
    public boolean allNeighboursAreWSHED() {
	// A pixel with no neighbours, as in a 1 x 1 rectangle, counts as surrounded by watershed.
	for (int i = 0; i < neighbours.size(); i++)
	    if (!((xWatershedPixelI) neighbours.get(i)).isLabelWSHED())
		return false;
	return true;
    }
}
