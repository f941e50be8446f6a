package xjava.filter;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The pixels of a rectangle of an image for xWatershedAlgorithmI, each linked to its
 * 8-connected neighbours inside the rectangle and sorted by rising height (pixels of equal
 * height keep their row order).
 */
public class xWatershedStructureI {

    private xWatershedPixelI[] pixels;

    /**
     * @param data      the image, row stride width
     * @param rectangle the part of the image to take; pixel coordinates are relative to it
     * @param width     the image width
     */
    public xWatershedStructureI(int[] data, Rectangle rectangle, int width) {
	int w = rectangle.width, h = rectangle.height;
	xWatershedPixelI[] grid = new xWatershedPixelI[w * h];
	for (int y = 0; y < h; y++)
	    for (int x = 0; x < w; x++)
		grid[x + y * w] = new xWatershedPixelI(x, y, data[rectangle.x + x + (rectangle.y + y) * width]);
	for (int y = 0; y < h; y++)
	    for (int x = 0; x < w; x++)
		for (int dy = -1; dy <= 1; dy++)
		    for (int dx = -1; dx <= 1; dx++) {
			int nx = x + dx, ny = y + dy;
			// This skips the pixel itself and positions outside the rectangle, so edge pixels get
			// five neighbours and corners three.
			if ((dx != 0 || dy != 0) && 0 <= nx && nx < w && 0 <= ny && ny < h)
			    grid[x + y * w].addNeighbour(grid[nx + ny * w]);
		    }
	pixels = grid.clone();
	// Arrays.sort on objects is stable, so pixels of equal height keep the row order of grid.
	Arrays.sort(pixels, new Comparator() {
	    public int compare(Object a, Object b) {
		return Integer.compare(((xWatershedPixelI) a).getIntHeight(), ((xWatershedPixelI) b).getIntHeight());
	    }
	});
    }

    /** number of pixels */
    public int size() { return pixels.length; }

    /** the i-th pixel in order of rising height */
    public Object get(int i) { return pixels[i]; }
}
