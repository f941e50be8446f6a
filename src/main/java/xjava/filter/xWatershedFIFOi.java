package xjava.filter;

import java.util.ArrayDeque;

/**
 * The first-in first-out queue of the watershed flooding in xWatershedAlgorithmI; the fictitious
 * pixel marks where one distance layer ends.
 */
public class xWatershedFIFOi {

    /**
     * One shared marker instance; fifo_remove returns it like any pixel, so callers detect it with
     * isFICTITIOUS().
     */
    private static final xWatershedPixelI FICTITIOUS = new xWatershedPixelI();

    private ArrayDeque queue = new ArrayDeque();

    public void fifo_add(xWatershedPixelI p) { queue.addLast(p); }

    public void fifo_add_FICTITIOUS() { queue.addLast(FICTITIOUS); }

    /** takes the oldest pixel out; null when the queue is empty */
    public xWatershedPixelI fifo_remove() { return (xWatershedPixelI) queue.pollFirst(); }

    public boolean fifo_empty() { return queue.isEmpty(); }
}
