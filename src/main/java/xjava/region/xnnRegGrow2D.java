package xjava.region;

/**
 * 2D region growing on a row-major mask, x + y*mx; the same grower as xRegGrow2D under the name
 * the benchmark xnn2RegGrow2Dtest compares against. Pixels reached by one call stay tested for
 * the later calls of the same object.
 */
public class xnnRegGrow2D extends xRegGrow2D {

  /** neighbours: 4 or 8 */
  public xnnRegGrow2D(int mx, int my, int neighbours) {
    // All the growing is done by xRegGrow2D; this class only adds the name.
    super(mx, my, neighbours);
  }
}
