package xjava.display;

import java.awt.Color;
import java.awt.Font;

import xjava.geometry.xShape;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.xDiverse.Knochen.xKnochen;

/**
 * Plot of curves y(x) with axes, ticks, units and legend, drawn into the xGeomView frame.
 * <br>
 * The curves are drawn in plot coordinates: x and y ranges are mapped to 0..1, so texts and
 * lines added to frame afterwards can be placed by fractions of the plot area.
 * <br>
 * Settings (fields, set before plotVals): unitX, unitY axis texts; labels legend texts of the
 * curves of the next plotVals call; labPos legend position (negative: none, 1: upper left,
 * 2: upper right, else at the end of each curve); doGrid grey grid lines at the ticks;
 * plotBullets draw the values as points instead of lines (so are curves of at most maxlen
 * values); doConstrain draw values beyond 10% outside the y range at that border; doAxisZero
 * let the y range start at 0; cols colours of the curves; ylowhigh fixed y range.
 * <br>
 * 2D arrays hold [value][curve]; plotVals2 takes one x array and y as [curve][value].
 */
public class xPlot {

	public String unitX = "";
	public String unitY = "";
	public String[] labels = null;
	public int labPos = 0;
	public boolean doGrid = false;
	public boolean plotBullets = false;
	public boolean doConstrain = true;
	public boolean doAxisZero = false;
	public Color[] cols = null;
	public double[] ylowhigh = null;
	public int maxlen = 0;
	public xGeomView frame;

	private static final Color[] COLS = {Color.red, Color.green, Color.blue,
		Color.cyan, Color.magenta, Color.yellow, Color.orange, Color.pink};

	private double xmin, xmax, ymin, ymax;
	private boolean scaled = false;
	private int numLegend = 0;
	private boolean logY = false;

	/** Plot on the screen. */
	public xPlot(String title) {
		this(new xGeomView(title));
	}

	/**
	 * Plot into the file plotFile (.png or .eps, written by frame.plotNow()) of the given size, or
	 * on the screen with that size if plotFile is null or empty.
	 */
	public xPlot(String title, String plotFile, int width, int height) {
		// A null, empty or blank file name plots on the screen; any other name goes to the file.
		this(plotFile == null || plotFile.trim().length() == 0 ?
			new xGeomView(title, width, height) : new xGeomView(width, height, plotFile));
	}

	private xPlot(xGeomView frame) {
		this.frame = frame;
		frame.setBorder(0., 0.);
		frame.setPaintOrder("pgls");
		frame.setMouseAct(true, true);
	}

	public void plotVals(double[] x, double[] y) {
		plotVals(x, y, true);
	}

	/**
	 * @param newScale take the ranges from these values and draw the axes; false draws into the
	 *                 ranges of the previous call
	 */
	public void plotVals(double[] x, double[] y, boolean newScale) {
		plotVals(column(x), column(y), newScale);
	}

	public void plotVals(double[][] x, double[][] y) {
		plotVals(x, y, true);
	}

	/** y as [value][curve], all curves over the same x. */
	public void plotVals(double[] x, double[][] y) {
		plotVals(column(x), y, true);
	}

	/** y as [curve][value], all curves over the same x. */
	public void plotVals2(double[] x, double[][] y) {
		// Transposes [curve][value] into [value][curve]. Curves shorter than x are padded with
		// NaN. For example, 3 x values with curves of 3 and 2 values give yy[2][1] = NaN.
		double[][] yy = new double[x.length][y.length];
		for (int i = 0; i < x.length; i++)
			for (int c = 0; c < y.length; c++)
				yy[i][c] = i < y[c].length ? y[c][i] : Double.NaN;
		plotVals(x, yy);
	}

	private void plotVals(double[][] x, double[][] y, boolean newScale) {
		plotVals(x, y, newScale, Integer.MAX_VALUE, null);
	}

	/**
	 * Plots the curves (columns) of x and y into the given frame.
	 * @param xLabel    unit text of the x axis
	 * @param yLabel    unit text of the y axis
	 * @param legend    texts of the curves (or null)
	 * @param linePlots the first linePlots curves are lines, the others points (unless lines)
	 * @param dash      dash pattern of the lines (or null for solid)
	 * @param yRange    fixed y range (or null)
	 * @param lines     all curves as lines
	 * @param log       logarithmic y axis (ticks and yRange in decades, values &lt;= 0 left out)
	 * @param plotter   the frame to draw into
	 */
	public static void plotVals(double[] x, double[] y, String xLabel, String yLabel, String[] legend,
			int linePlots, double[] dash, double[] yRange, boolean lines, boolean log, xGeomView plotter) {
		plotVals(column(x), column(y), xLabel, yLabel, legend, linePlots, dash, yRange, lines, log, plotter);
	}

	public static void plotVals(double[][] x, double[][] y, String xLabel, String yLabel, String[] legend,
			int linePlots, double[] dash, double[] yRange, boolean lines, boolean log, xGeomView plotter) {
		xPlot p = new xPlot(plotter);
		p.unitX = xLabel;
		p.unitY = yLabel;
		p.labels = legend;
		p.labPos = 2;
		p.doGrid = true;
		p.logY = log;
		p.ylowhigh = yRange;
		float[] pattern = null;
		if (dash != null) {
			pattern = new float[dash.length];
			for (int i = 0; i < dash.length; i++) pattern[i] = (float)dash[i];
		}
		// With lines set, every curve is a line. Otherwise only curves with index below linePlots
		// are lines.
		p.plotVals(x, y, true, lines ? Integer.MAX_VALUE : linePlots, pattern);
	}

	/**
	 * Ticks for n separations of min..max: {Double first tick, Double last tick, Double tick
	 * distance, Integer number of ticks, Integer digits before the point, Integer digits after the
	 * point, String format of the tick texts}.
	 */
	public static Object[] calcTicks(int n, double min, double max) {
		return xKnochen.calcTicks(n, min, max);
	}

	private static double[][] column(double[] v) {
		double[][] c = new double[v.length][1];
		for (int i = 0; i < v.length; i++) c[i][0] = v[i];
		return c;
	}

	private double toY(double v) {
		if (!logY) return v;
		return v > 0 ? Math.log10(v) : Double.NaN;
	}

	/** Curves with index of at least numLines are drawn as points. */
	private void plotVals(double[][] x, double[][] y, boolean newScale, int numLines, float[] pattern) {
		int numCurves = 0;
		// Rows may be ragged: the number of curves is the longest row, and curve c only takes
		// values from rows that have a column c.
		for (int i = 0; i < y.length; i++)
			if (y[i].length > numCurves) numCurves = y[i].length;
		// Colour, thickness and stroke are read first so that drawing the axes (black, fixed
		// thickness, solid) does not carry over into the curves.
		Color col = frame.getColor();
		int thick = frame.getThick();
		float[] stroke = frame.getStrokePattern();
		// The first call always sets the ranges and draws the axes, even with newScale false.
		if (newScale || !scaled) {
			setRanges(x, y);
			frame.setStrokePattern(null);
			drawAxes();
		}
		// drawAxes leaves the thickness at 2, so the saved value is set again before the curves.
		frame.setThick(thick);
		frame.setStrokePattern(pattern != null ? pattern : stroke);
		for (int c = 0; c < numCurves; c++) {
			int n = 0;
			for (int i = 0; i < y.length; i++) if (c < y[i].length) n++;
			double[] xs = new double[n];
			double[] ys = new double[n];
			n = 0;
			for (int i = 0; i < y.length; i++) {
				if (c >= y[i].length) continue;
				// Column c of x is used if the row has it, else column 0, so one x column can
				// serve all curves. This maps x onto 0..1, e.g. xmin 2, xmax 6, x 3 gives 0.25.
				xs[n] = (x[i][c < x[i].length ? c : 0]-xmin)/(xmax-xmin);
				// In log mode non-positive values become NaN here. The clamp below keeps NaN,
				// because every comparison with NaN is false.
				ys[n] = (toY(y[i][c])-ymin)/(ymax-ymin);
				// Values more than 10% of the range outside are drawn at that border.
				if (doConstrain) ys[n] = ys[n] < -0.1 ? -0.1 : (ys[n] > 1.1 ? 1.1 : ys[n]);
				n++;
			}
			// Colours cycle: with the 8 default colours, curve 8 is red again.
			frame.setColor(cols != null && cols.length > 0 ? cols[c % cols.length] : COLS[c % COLS.length]);
			// Since maxlen starts at 0, this branch otherwise only takes curves with index of at
			// least numLines. A curve with no values takes it too and draws nothing.
			if (plotBullets || n <= maxlen || c >= numLines) {
				// points of at least 3 pixels, so that they show with thin lines set
				frame.setThick(Math.max(thick, 3));
				for (int i = 0; i < n; i++)
					if (!Double.isNaN(xs[i]) && !Double.isNaN(ys[i])) frame.addPoint(new double[] {xs[i], ys[i]});
			} else {
				frame.setThick(thick);
				frame.addLines(xs, ys);
			}
			// A negative labPos turns legends off; null or missing labels leave that curve without
			// one.
			if (labels != null && c < labels.length && labels[c] != null && labPos >= 0) addLegend(labels[c], xs, ys);
		}
		frame.setColor(col);
	}

	private void addLegend(String text, double[] xs, double[] ys) {
		double[] pos;
		// Legend rows stack downward by 0.05 per text. numLegend counts over the whole life of
		// this xPlot, so the third text lands at y = 1.08-0.10 = 0.98.
		if (labPos == 1) pos = new double[] {0.05, 1.08-0.05*numLegend};
		else if (labPos == 2) pos = new double[] {0.7, 1.08-0.05*numLegend};
		else {
			// at the last drawn value of the curve
			int i = ys.length-1;
			while (i > 0 && (Double.isNaN(ys[i]) || Double.isNaN(xs[i]))) i--;
			// The walk stops at index 0, so only an empty curve (i = -1) or a NaN first value
			// gives no legend.
			if (i < 0 || Double.isNaN(ys[i])) return;
			pos = new double[] {xs[i]+0.01, ys[i]};
		}
		frame.setFont(new Font("Times New Roman", Font.PLAIN, 16));
		frame.addText(text, pos);
		numLegend++;
	}

	private void setRanges(double[][] x, double[][] y) {
		// NaN values never change the extremes, because their comparisons are false. In log mode
		// this also leaves out values <= 0.
		xmin = ymin = Double.MAX_VALUE;
		xmax = ymax = -Double.MAX_VALUE;
		for (int i = 0; i < x.length; i++)
			for (int c = 0; c < x[i].length; c++) {
				if (x[i][c] < xmin) xmin = x[i][c];
				if (x[i][c] > xmax) xmax = x[i][c];
			}
		for (int i = 0; i < y.length; i++)
			for (int c = 0; c < y[i].length; c++) {
				double v = toY(y[i][c]);
				if (v < ymin) ymin = v;
				if (v > ymax) ymax = v;
			}
		// ylowhigh needs two entries, compared in toY units (decades when logY). A NaN entry keeps
		// the bound found in the data.
		if (ylowhigh != null) {
			double lo = ylowhigh[0], hi = ylowhigh[1];
			if (!Double.isNaN(lo)) ymin = lo;
			if (!Double.isNaN(hi)) ymax = hi;
		}
		// doAxisZero wins over a lower bound from ylowhigh.
		if (doAxisZero) ymin = 0;
		// A constant or empty series is widened, so that the ranges are never 0.
		if (!(xmax-xmin > 1e-100)) {
			// Without values min > max, so the range becomes -1..1; a constant 5 becomes 4..6. The
			// negated test also catches a NaN difference.
			if (xmin > xmax) xmin = xmax = 0;
			xmin -= 1; xmax += 1;
		}
		if (!(ymax-ymin > 1e-100)) {
			if (ymin > ymax) ymin = ymax = 0;
			ymin -= 1; ymax += 1;
		}
		scaled = true;
	}

	private void drawAxes() {
		// plot box, which sets the view range around 0..1
		frame.setThick(0);
		// These two corners, 0.12 and more beyond 0..1, leave room for the tick texts, the unit
		// texts and the arrowheads up to 1.14.
		frame.addPoint(new double[] {-0.12, -0.05});
		frame.addPoint(new double[] {1.12, 1.19});
		// The x axis runs at y = 0 if that lies in the range, else at the bottom.
		double y0 = ymin < 0 && ymax > 0 ? -ymin/(ymax-ymin) : 0;
		frame.setColor(Color.black);
		frame.setThick(2);
		// The x axis lies at y0, e.g. ymin -2, ymax 6 gives y0 = 0.25. It runs to 1.12, where the
		// arrowhead starts.
		frame.addLine(new double[] {0, y0}, new double[] {1.12, y0});
		frame.addLine(new double[] {0, 0}, new double[] {0, 1.12});
		int[] tri = new int[] {0, 1, 2};
		Color[] black = new Color[] {Color.black, Color.black, Color.black};
		frame.addShape(new xShape(new double[][] {{-0.006, 1.12}, {0.006, 1.12}, {0, 1.14}}, tri, black));
		frame.addShape(new xShape(new double[][] {{1.12, y0-0.006}, {1.12, y0+0.006}, {1.14, y0}}, tri, black));

		Font font = new Font("Times New Roman", Font.PLAIN, 16);
		frame.setFont(font);
		// calcTicks gives [0] first tick, [1] last tick, [2] tick distance and [6] the format of
		// the texts; 5 separations are asked for.
		Object[] tx = calcTicks(5, xmin, xmax);
		double dx = ((Double)tx[2]).doubleValue();
		// The extra half step keeps the last tick despite rounding in the repeated additions.
		for (double t = ((Double)tx[0]).doubleValue(); t <= ((Double)tx[1]).doubleValue()+dx/2; t += dx) {
			double p = (t-xmin)/(xmax-xmin);
			// Ticks outside the range are skipped, with 1e-9 allowed for rounding.
			if (p < -1e-9 || p > 1+1e-9) continue;
			if (doGrid) {
				frame.setColor(Color.lightGray);
				frame.setThick(1);
				frame.addLine(new double[] {p, 0}, new double[] {p, 1});
			}
			frame.setColor(Color.black);
			frame.setThick(2);
			frame.addLine(new double[] {p, y0-0.01}, new double[] {p, y0+0.01});
			frame.addText(xFormat.sprintf((String)tx[6], new xParam().put(t)),
				new double[] {p, y0}, new double[][] {{5., -0.5}, {25., 0.}});
		}
		Object[] ty = calcTicks(5, ymin, ymax);
		double dy = ((Double)ty[2]).doubleValue();
		for (double t = ((Double)ty[0]).doubleValue(); t <= ((Double)ty[1]).doubleValue()+dy/2; t += dy) {
			double p = (t-ymin)/(ymax-ymin);
			if (p < -1e-9 || p > 1+1e-9) continue;
			if (doGrid) {
				frame.setColor(Color.lightGray);
				frame.setThick(1);
				frame.addLine(new double[] {0, p}, new double[] {1, p});
			}
			frame.setColor(Color.black);
			frame.setThick(2);
			frame.addLine(new double[] {-0.01, p}, new double[] {0.01, p});
			frame.addText(xFormat.sprintf((String)ty[6], new xParam().put(t)),
				new double[] {0, p}, new double[][] {{20., -1.}, {0., -0.4}});
		}
		if (unitX != null && unitX.length() > 0)
			frame.addText(unitX, new double[] {1.12, y0}, new double[][] {{0., -1.}, {-10., 0.}});
		if (unitY != null && unitY.length() > 0)
			frame.addText(logY ? "log10 "+unitY : unitY, new double[] {0, 1.15}, new double[][] {{-15., 0.}, {0., 0.}});
	}
}
