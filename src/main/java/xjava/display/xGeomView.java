package xjava.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;

import xjava.geometry.xShape;
import xjava.matrix.xVector;
import xjava.pointxd.xPoint2D;
import xjava.pointxd.xPoint3D;

/**
 * xGeomView class
 *<br>
 * enables to draw in n x m grids, the borders of the view are set automatically
 * to the max and min values of all the elements
 *<br>
 *<br>
 * Draw settings:
 *<br>
 * setPaintOrder(String s) reads the order to paint the elements with a sequence of the
 * letters g .. shapes, l .. lines, p .. points and s .. texts
 *<br>
 * setBorder(double randx, double randy) x and y border inside the grid
 *<br>
 * setColor(Color col)
 *<br>
 * setThick(int thick)
 *<br>
 * setStrokePattern(float[] stroke) array describes the length of the dashes
 * and the length of the gaps between them, alternating with dash and space lengths,
 * starting with the dash, is used for the next lines and shapes
 *<br>
 * setMouseAct(boolean actX, boolean actY) sets mouse actions in the x direction and
 * y direction
 *<br>
 * setNumXY(int x, int y) number of grids in x and y direction
 *<br>
 * setPosXY(int x, int y) position of the next element in x and y direction of the grid
 * (starting with 0)
 *<br>
 *<br>
 * Add Elements:
 *<br>
 * <br>
 * addPoint(double[] p)
 *<br>
 * addPoints(double[][] p)
 *<br>
 * addPoints(float[][] p)
 *<br>
 * addPoints(double[] x, double[] y)
 *<br>
 * addPoint(xVector v)
 *<br>
 * addPoints(xVector[] vv)
 *<br>
 * addLine(xVector[] p)
 *<br>
 * addLine(double[] p1, double[] p2)
 *<br>
 * addLine(xPoint2D[] p)
 *<br>
 * addLine(xPoint3D[] p)
 *<br>
 * addLines(double[] x, double[] y)
 *<br>
 * addLines(double[][] p)
 *<br>
 * addLines(xPoint2D[][] p)
 *<br>
 * addLines(xPoint2D[][] p, boolean columnMajor)
 *<br>
 * addLines(xVector[][] p)
 *<br>
 * addShape(xShape shape)
 *<br>
 * addCircle(double x0, double y0, double radius)
 * <br>
 * addEllipse(double x0, double y0, double a, double b, double angle)
 * <br>
 * addText(String str, double[] pos, double[][] offset)
 * <br>
 * addText(String str, xVector pos, double[][] offset)
 * <br>
 * addText(String str, double[] pos)
 * <br>
 * offset two dimensional array with
 * offset[0] offset in x direction (pixel, part of the text width)
 * offset[1] offset in y direction (pixel, part of the text height)
 *<br>
 *<br>
 * Remove Elements:
 *<br>
 * removeLines(int anz) removes the last anz lines
 *<br>
 *<br>
 * Draw Elements:
 *<br>
 * xGeomView view = new xGeomView("title") Constructor with presets
 *<br>
 * xGeomView view = new xGeomView("title", boolean exitOnClose) Constructor with presets
 *<br>
 * xGeomView(int winX, int winY, String filepath) for creating an .eps or .png file of the view
 * entered in filepath with the resolution given by winX and winY
 * <br>
 * drawPoint(xVector v)
 *<br>
 * drawPoints(xVector[] vv)
 *<br>
 * drawLine(xVector[] p)
 *<br>
 * drawLine(double[] p1, double[] p2)
 *<br>
 * drawLine(xPoint2D[] p)
 *<br>
 * drawLine(xPoint3D[] p)
 *<br>
 * drawLines(double[][] p)
 *<br>
 * drawLines(xPoint2D[][] p)
 *<br>
 * drawLines(xVector[][] p)
 *<br>
 * drawShape(xShape shape)
 *<br>
 *<br>
 * getter:
 *<br>
 * double[] getBorder() array: [0] = minx, [1] = maxx, [2] = miny, [3] = maxy
 *<br>
 * <br>
 * getColor()
 *<br>
 * getThick()
 *<br>
 * getStrokePattern()
 *<br>
 *<br>
 * Utilities:
 *<br>
 * plotNow() plotting of the view into the plot file
 *<br>
 * shift(double x, double y) allows to move the graphic
 *<br>
 * stretch(double x, double y, double posx, double posy) allows to stretch the graphic with the
 * given amount in x and y direction at the given position in the grid
 *<br>
 * clearAll()
 *<br>
 */
public class xGeomView extends JFrame {
	public boolean exitOnClose = true;
	public static int insetLeftRight = 6;
	public static int insetTopBottom = 27;

	// sequence of painting g..shapes l..lines p..points s..texts
	private String paintOrder = "glps";
	// mouse action in x and y direction for moving and stretching the view
	boolean actX = false, actY = false;
	// 2 keeps the same scale in x and y direction
	int keepRel = 0;
	// total hight and width of all cells and border spaces
	private int winX = 300, winY = 300;
	// number of cells in x and y direction
	int anzX = 1, anzY = 1;
	// cell position in x and y direction (starting with 0)
	private int posX = 0, posY = 0;
	// numbers of points, lines, shapes and texts
	private int anzvpnt = 0, anzline = 0, anzshap = 0, anztext = 0;
	// thicknesses of the draw elements
	private int thick = 1;
	// description of the line for the lines and shapes
	// alternating dashes and gaps between them,
	// starting with a dash (descrips[0] = length of dash,
	//	descrips[1] = length of gap)
	private float[] strokePattern = null;
	// thicknesses of the draw
	private int[] vpntThick = null, lineThick = null, shapThick = null;
	// description of the line for the lines and shapes
	// alternating dashes and gaps between them,
	// starting with a dash (descrips[0] = length of dash,
	//	descrips[1] = length of gap)
	private float[][] lineStrokePattern = null, shapStrokePattern = null;

	// cell positions in x direction of the elements
	private int[] vpntPosx = null, linePosx = null, shapPosx = null, textPosx = null;
	// array of offsets [point][offset direction]
	private double[][] textOffx = null;
	// cell positions in y direction of the elements
	private int[] vpntPosy = null, linePosy = null, shapPosy = null, textPosy = null;
	// array of offsets [point][offset direction]
	private double[][] textOffy = null;
	// borders in x and y direction relative to the whole cell
	double randx = 0.1, randy = 0.1;
	// ranges of the paintable coordinates
	public double minx = 1E38, maxx = -1E38, miny = 1E38, maxy = -1E38;
	// offsets of the moving and stretching
	public double xx0 = 0, yy0 = 0, offx, offy, faktx = 1, fakty = 1;
	// stretch factors
	double fkx = 1, fky = 1;
	// color of the draw elements
	private Color col = Color.black;
	// array of colors of the vectors and lines
    private Color[] vpntCol = null, lineCol = null, shapCol = null, textCol = null;
	// array of paintable vectors
	private xVector[] vpnt = null;
	// array of paintable lines
	private xVector[][] line = null;
    private xShape[] shap = null;
	// array of paintable strings
	private String[] text = null;
	// points to be paint out a Strings
	private xVector[] textpnt = null;
	// Font to paint out with
	private Font font = new Font("Times New Roman", Font.PLAIN, 12);
	// Fonts of the out paint strings
	private Font[] textFont = null;
	private String plotFilepath = null;

	private xGeomPanel geomPanel = null;

	public static void main(final String[] args) {
		double[][] p2 = {
			{0., 0.},
			{1., 1.},
			{1., 0.},
			{0., 1.},
			{0.5, 0.9},
			{0.9, 0.9},
			{1.0, 0.5},
			{0.9, 0.5},
			{0.5, 1.0},
		};
		double[][] p3 = {
			{1., 1.},
			{2., 2.},
			{2., 1.},
			{1., 2.},
			{1.5, 1.9},
			{1.9, 1.9},
			{2.0, 1.5},
			{1.9, 1.5},
			{1.5, 2.0},
		};
		double[][] p4 = {
			{-0.4, -0.1},
			{2.1, -0.1},
			{-0.4, 2.1},
			{2.1, 2.1},
		};
		double[][] p5 = {
			{0.1, 0.05, 0},
			{1.1, 0.05, 0},
			{1.1, 1.05, 0},
			{0.1, 1.05, 0},
		};
		double[][] p6 = {
			{1., 0.5, 0.5},
			{1., 0., 0.5},
			{0.5, 0., 0.5},
			{0., 0., 0.5},
			{1., 1., 0.5},
			{0.5, 1., 0.5},
			{0., 1., 0.5},
			{0., 0.5, 0.5},
		};
	// array of points
		double[][] p7 = {
			{0, 1.6},
			{0.4, 1.6},
			{0.4, 2},
			{0., 2.},
		};
	// array of points
		double[][] p0 = {
			{0, 0, 0},
			{1, 0, 0},
			{0, 1, 0},
			{1, 1, 0},
			{0, 0, 1},
			{1, 0, 1},
			{0, 1, 1},
			{1, 1, 1},
		};
	// an array of connected points (edges)
		int[] edges = {
			0, 1, 2, 3,
		};
		int[] edges1 = {
			3, 1,
			0, 4, 5, 6
		};
		int[] edges2 = {
			0, 1, 2, 3
		};
		int[][] edges3 = {
			{0, 1, 4},
			{1, 5, 4},
			{2, 0, 4},
			{2, 4, 6},
			{3, 2, 6},
			{3, 6, 7},
			{1, 3, 5},
			{5, 3, 7},
			{0, 2, 1},
			{1, 2, 3},
			{4, 5, 6},
			{6, 5, 7},
		};
		Color[] grad = {Color.red, Color.green, Color.blue, Color.white};
	// Vectors to be paint out
		xVector[] vv = new xVector[p2.length];
		for(int l = 0; l < p2.length; l++) {
			vv[l] = new xVector(p2[l]);
		}
	// Vectors to be paint out
		xVector[] vvv = new xVector[p3.length];
		for(int l = 0; l < p3.length; l++) {
			vvv[l] = new xVector(p3[l]);
		}
	// Vectors to be paint out
		xVector[] v2 = new xVector[p4.length];
		for(int l = 0; l < p4.length; l++) {
			v2[l] = new xVector(p4[l]);
		}
		xGeomView b5 = new xGeomView("Test");
		b5.setBorder(0.01, 0.01);
		b5.setNumXY(2, 3);
		b5.setPosXY(1, 1);
		b5.setMouseAct(true, true);
        b5.setColor(Color.red);;
        b5.setThick(10);
		b5.addPoints(vv);
        b5.setColor(Color.blue);;
        b5.setThick(5);
		b5.addPoints(vvv);
        b5.setColor(Color.green);;
        b5.setThick(30);
		b5.addPoint(new xVector(new double[] {1.5,1.5}));
        b5.setColor(Color.pink);;
        b5.setThick(5);
		b5.addPoints(v2);
		Color[] color = {Color.orange};
		color[0] = new Color(color[0].getRed(), color[0].getGreen(), color[0].getBlue(), 64);
	xShape sh = new xShape(p5, edges, color);
        b5.setColor(Color.pink);;
        b5.setThick(1);
		b5.addShape(sh);
		Color[] color1 = new Color[1];
		color1[0] = new Color(0, 196, 128, 64);
	xShape sh1 = new xShape(p6, edges1, color1);
        b5.setColor(Color.cyan);;
        b5.setThick(1);
		b5.addShape(sh1);
	xShape sh2 = new xShape(p7, edges2);
        b5.setColor(Color.red);;
        b5.setThick(3);
		b5.addShape(sh2);
	sh2 = new xShape (p7, edges2, grad);
		b5.addShape(sh2.trans(0., -0.5));
        b5.setThick(-1);
		b5.addShape(sh2.trans(0.5, 0));
		// scale and rotation of an xShape around the origin
	xShape sh3 = (new xShape (p0, edges3)).scaRotTra(1,1,1,0.17453292519943295,
		0.2617993877991494, 0.3490658503988659, 0, 0, 0, 1);
        b5.setColor(Color.red);;
        b5.setThick(1);
		b5.addShape(sh3);
        b5.setColor(Color.orange);;
        b5.setThick(5);
	// adding a Line
		b5.addLine(new xVector[] {new xVector(new double[] {1.5, 1.5}), new xVector(new double[] {2, 2})});
	// adding another Line
		b5.addLine(new xVector[] {new xVector(new double[] {2, 2}), new xVector(new double[] {2, 1})});
	// adding more Lines
		b5.addLines(new xVector[][] {
			{new xVector(new double[] {1.5, 0.5}), new xVector(new double[] {2, 1})},
			{new xVector(new double[] {2, 1}), new xVector(new double[] {2, 0})}
		});
        b5.setPosXY(0, 2);;
        b5.setColor(Color.pink);;
        b5.setThick(5);
		b5.addPoints(v2);
        b5.setColor(Color.pink);;
        b5.setThick(1);
		b5.addShape(sh);
        b5.setColor(Color.cyan);;
        b5.setThick(1);
		b5.addShape(sh1);
        b5.setPosXY(0, 0);;
        b5.setColor(Color.red);;
        b5.setThick(1);
        b5.addCircle(0.4, 0.4, 0.4);
        b5.setColor(Color.pink);;
        b5.setFont(new Font("Times New Roman", Font.PLAIN, 16));
		b5.addText("Text String 1", new xVector(new double[] {0.1, 0.5}));
        b5.setColor(Color.orange);;
        b5.setFont(new Font("Times New Roman", Font.BOLD, 12));
		b5.addText("Text String 2", new double[] {0.1, 0.9});
		b5.plotNow();
	}

	/**
	 * constructor
	 * @param title title of the bar
	 */
	public xGeomView(final String title) {
		super();
	exitOnClose = true;
		initialize(title, true);
	}

	/**
	 * constructor
	 * @param title title of the bar
	 * @param width width of the plot area
	 * @param height height of the plot area
	 */
	public xGeomView(final String title, final int width, final int height) {
		super();
 		winX = width;
 		winY = height;
	exitOnClose = true;
		initialize(title, true);
	}

	/**
	 * constructor
	 * @param title title of the bar
	 * @param exitOnClose close the window at exit?
	 */
	public xGeomView(final String title, final boolean exitOnClose) {
		super();
		this.exitOnClose = exitOnClose;
		initialize(title, true);
	}

	/**
	 * constructor
	 * @param title title of the bar
	 * @param exitOnClose close the window at exit?
	 * @param show is the window visible
	 */
	public xGeomView(final String title, final boolean exitOnClose, final boolean show) {
		super();
		this.exitOnClose = exitOnClose;
		initialize(title, show);
	}

	/**
	 * constructor for plotting into a file
	 * @param width width of the plot
	 * @param height height of the plot
	 * @param filepath path of the plot file (.png or .eps)
	 */
	public xGeomView(final int width, final int height, final String filepath) {
		super();
		winX = width;
		winY = height;
		plotFilepath = filepath;
		// The file constructor only creates the panel. There is no window, and plotNow must be
		// called to write the file.
		geomPanel = new xGeomPanel(this);
	}

	/**
	 * delete all points, lines and shapes of the view
	 */
	public void clearAll () {
		// The counters set to zero stop the painting of each group. minx..maxy keep their values,
		// and the text arrays stay allocated until the next addText overwrites them.
		anzvpnt = 0;
		anzline = 0;
		anzshap = 0;
		anztext = 0;
		vpntThick = null;
		lineThick = null;
		shapThick = null;
		lineStrokePattern = null;
		shapStrokePattern = null;
		vpntPosx = null;
		linePosx = null;
		shapPosx = null;
		vpntPosy = null;
		linePosy = null;
		shapPosy = null;
		vpntCol = null;
		lineCol = null;
		shapCol = null;
		vpnt = null;
		line = null;
		shap = null;
	}

	/**
	 * run the plotting
	 */
	public void plotNow() {
		// A null Graphics tells the panel to render into plotFilepath instead of the screen.
		geomPanel.paintComponent(null);
	}

	/**
	 * helper function
	 * @param title title in the window bar
	 * @param visible will the bar be visible at start
	 */
	public void initialize(final String title, final boolean visible) {
		geomPanel = new xGeomPanel(this);
		geomPanel.setBackground(Color.white);
		// set up the panel
		Container con = getContentPane();
		con.add(geomPanel);
 		setVisible(visible);
		setTitle(title);
		// The insets are static and shared by all views. They are measured after setVisible, when
		// the frame has its decorations.
		insetLeftRight = getInsets().left + getInsets().right;
		insetTopBottom = getInsets().top + getInsets().bottom;
		// The frame size adds the insets, so the content area is winX by winY.
		setSize(winX + insetLeftRight, winY + insetTopBottom);
		if (exitOnClose) {
			// The window listener is only registered when exitOnClose is set. The mouse and
			// component listeners are always added.
			addWindowListener(new XGeomViewWindowListener(this));
		}
		addMouseListener(new XGeomViewPressMouseListener(this));
		addMouseListener(new XGeomViewReleaseMouseListener(this));
		addMouseMotionListener(new XGeomViewMouseMotionListener(this));
		addComponentListener(new XGeomViewComponentListener(this));
	}

	/**
	 * give back the used ranges for x and y in actual plot view
	 * @ret array with [0] .. minx, [1] .. maxx, [2] .. miny, [3] .. maxy
	 */
	public double[] getBorder() {
		double[] ret = new double[4];
		ret[0] = minx;
		ret[1] = maxx;
		ret[2] = miny;
		ret[3] = maxy;
		return ret;
	}

	/**
	 * get the color of the actual draw elements
	 * @ret actual color
	 */
	public Color getColor() {
		return col;
	}

	/**
	 * get the thickness of the actual draw elements (point size or line width).
	 * negative values draw dashed lines
	 *@ret the line widths
	 */
	public int getThick() {
		return thick;
	}

	/**
	 * give back the actual stroke pattern for the lines and shapes
	 */
	public float[] getStrokePattern() {
		return strokePattern;
	}

	/**
	 * set the paint order of the elements by a string of letters:
	 * g..shapes
	 * l..lines
	 * p..vectors (points)
	 * s..texts
	 *@param p String of "glps"
	 */
	public void setPaintOrder(final String p) {
		paintOrder = p;
	}

	/**
	 * set the mouse actions for x and y direction
	 * @param x mouse action in x direction
	 * @param y mouse action in y direction
	 */
	public void setMouseAct(final boolean x, final boolean y) {
		actX = x;
		actY = y;
	}

	/**
	 * set the border range of the graphic inside the grid
	 * (default is 0.1)
	 *@param x range in x direction relative to the cell width
	 *@param y range in y direction relative to the cell height
	 */
	public void setBorder(final double x, final double y) {
		randx = x;
		randy = y;
	}

	/**
	 * set the color for the next elements
	 *@param c color
	 */
	public void setColor(final Color c) {
		// Color, thickness, stroke pattern, font and cell position are all copied into each
		// element when it is added. Changing them does not restyle existing elements.
		col = c;
	}

	/**
	 * set the thickness of line in pixelwith
	 * @param l for vectors and lines
	 */
	public void setThick(final int l) {
		thick = l;
	}

	/**
	 * set the stroke patter for the description of the line for the lines and shapes
	 * alternating dashes and gaps between them, starting with a dash s
	 *(descrips[0] = length of dash, descrips[1] = length of gap, ...) <br>
	 *(descrips[0] = 4, descrips[1] = 4, descrips[2] = 8, decrips[3] = 6, ...)
	 * @param descrips describes the length of the line
	 *	 * can only be positive
	 */
	public void setStrokePattern(final float[] descrips) {
		// The array is stored by reference in every line and shape added afterwards, so changing
		// its contents later changes their dashes too.
		strokePattern = descrips;
	}

	/**
	 * set the font for the next texts
	 *@param f font
	 */
	public void setFont(final Font f) {
		font = f;
	}

	/**
	 * keep the same scale in x and y direction
	 */
	public void setRel(final boolean rel) {
		if (rel) {
			// 2 is the only value the painter checks. Any other value scales x and y
			// independently.
			keepRel = 2;
		} else {
			keepRel = 0;
		}
	}

	/**
	 * set the relation of the scales (2 keeps the same scale in x and y direction)
	 */
	public void setRel(final int rel) {
		keepRel = rel;
	}

	/**
	 * set the number of cells in x and y direction
	 *@param l_x
	 *@param l_y
	 */
	public void setNumXY(final int l_x, final int l_y) {
			// Zero or negative counts disable the cell split and make shift and stretch do
			// nothing.
			anzX = l_x;
			anzY = l_y;
	}

	/**
	 * set actual position of the cell
	 *@param nx
	 *@param ny
	 */
	public void setPosXY(final int nx, final int ny) {
		// Cell indices start at 0. They are stored with each element when it is added, so later
		// changes only affect new elements.
		posX = nx;
		posY = ny;
	}

	/**
	 * shift the graph for getting more of it
	 * shift is in units of a pixel in the cell
	 *@param dx shift in x direction in pixel
	 *@param dy shift in y direction in pixel
	 */
	public void shift(final double dx, final double dy) {
		if (anzX > 0 && anzY > 0) {
			// Converts a mouse move in pixels into a data offset. Example: a 240 px cell, randx
			// 0.1, range 2 and faktx 1 give dx 12 → offx = 12·1.2·2/240 = 0.12.
			double canvasWinXin = (getSize().width - insetLeftRight) / anzX;
			double canvasWinYin = (getSize().height - insetTopBottom) / anzY;
			// offx is replaced, not accumulated. Each call sets the shift relative to the stored
			// state.
			offx = dx * (1 + 2 * randx) * (maxx - minx) / (canvasWinXin * faktx);
			offy = dy * (1 + 2 * randy) * (maxy - miny) / (canvasWinYin * fakty);
			repaint();
		}
	}

	/**
	 * stretch the graph for movement and getting more of it
	 * dx and dy are the amount of the image stretched in pixel
	 * around the point stax and stay
	 *@param dx stretch in x direction in pixel
	 *@param dy stretch in y direction in pixel
	 *@param stax x position of the stretching
	 *@param stay y position of the stretching
	 */
	public void stretch(final double dx, final double dy, final double stax, final double stay) {
		if (anzX > 0 && anzY > 0) {
			double canvasWinXin = (getSize().width - insetLeftRight) / anzX;
			double canvasWinYin = (getSize().height - insetTopBottom) / anzY;
			// A stretch of dx pixels enlarges the x scale by dx relative to the cell width, with
			// the borders included. Example: dx 24 in a 240 px cell with randx 0.1 gives fkx 1.12.
			fkx = 1 + dx * (1 + 2 * randx) / canvasWinXin;
			// stax % cell width is the position inside its cell. The offset keeps that point
			// roughly fixed while stretching.
			offx = -dx * (stax % canvasWinXin) * (1 + 2 * randx) * (maxx - minx)
				/ (Math.pow(canvasWinXin, 2) * fkx * faktx);
			// The sign is reversed against x because screen y grows downward.
			fky = 1 - dy * (1 + 2 * randy) / canvasWinYin;
			offy = -dy * (stay % canvasWinYin) * (1 + 2 * randy) * (maxy - miny)
				/ (Math.pow(canvasWinYin, 2) * fky * fakty);
			repaint();
		}
	}

	/**
	 * draw and paint all elements of the vector v
	 * @param v vector to be paint out
	 */
	public void drawPoint(final xPoint2D v) {
		drawPoint(new xVector(v.getvect()));
	}

	/**
	 * draw and paint all elements of the vector v
	 * @param v vector to be paint out
	 */
	public void drawPoint(final xPoint3D v) {
		drawPoint(new xVector(v.getvect()));
	}

	/**
	 * replace all points by the vector v
	 * @param v vector to be paint out
	 */
	public void drawPoint(final xVector v) {
		// All point arrays are parallel. The index j in vpnt, vpntCol, vpntThick, vpntPosx and
		// vpntPosy describes the same point.
		int i = 1;
		vpnt = new xVector[i];
		vpntCol = new Color[i];
		vpntThick = new int[i];
		vpntPosx = new int[i];
		vpntPosy = new int[i];
		vpnt[0] = v;
		vpntCol[0] = col;
		vpntThick[0] = thick;
		vpntPosx[0] = posX;
		vpntPosy[0] = posY;
		if (vpnt == null && line == null && shap == null) {
			minx = 1E38;
			maxx = -1E38;
			miny = 1E38;
			maxy = -1E38;
		}
		// The view range only grows. Only x and y (get(0), get(1)) are used, so a third coordinate
		// has no effect on the range.
		minx = (v.get(0) < minx ? v.get(0): minx);
		maxx = (v.get(0) > maxx ? v.get(0): maxx);
		miny = (v.get(1) < miny ? v.get(1): miny);
		maxy = (v.get(1) > maxy ? v.get(1): maxy);
		anzvpnt = i;
		repaint();
	}

	/**
	 * replace all points by the vectors vv
	 * @param vv vectors to be paint out
	 */
	public void drawPoints(final xVector[] vv) {
		int i = vv.length;
		vpnt = new xVector[i];
		vpntCol = new Color[i];
		vpntThick = new int[i];
		vpntPosx = new int[i];
		vpntPosy = new int[i];
		System.arraycopy(vv, 0, vpnt, 0, i);
		for (int j = 0; j < i; j++) {
			vpntCol[j] = col;
			vpntThick[j] = thick;
			vpntPosx[j] = posX;
			vpntPosy[j] = posY;
		}
		if (vpnt == null && line == null && shap == null) {
			minx = 1E38;
			maxx = -1E38;
			miny = 1E38;
			maxy = -1E38;
		}
		for (int j = 0; j < vv.length; j++) {
			minx = (vv[j].get(0) < minx ? vv[j].get(0): minx);
			maxx = (vv[j].get(0) > maxx ? vv[j].get(0): maxx);
			miny = (vv[j].get(1) < miny ? vv[j].get(1): miny);
			maxy = (vv[j].get(1) > maxy ? vv[j].get(1): maxy);
		}
		anzvpnt = i;
		repaint();
	}

	/**
	 * add point to the Plot
	 *@param a point
	 */
	public void addPoint(final xPoint2D v) {
		addPoint(new xVector (v.getvect()));
	}

	/**
	 * add point to the Plot
	 *@param a point
	 */
	public void addPoint(final xPoint3D v) {
		addPoint(new xVector (v.getvect()));
	}

	/**
	 * add point to the Plot
	 *@param a double vector
	 */
	public void addPoint(final double[] v) {
		addPoint(new xVector (v));
	}

	/**
	 * add point to the Plot
	 *@param a float point
	 */
	public void addPoint(final float[] v) {
		addPoint(new xVector (v));
	}

	/**
	 * add point to the Plot
	 *@param a point
	 */
	public void addPoint(final xVector v) {
		// The first point goes through drawPoint, which creates the parallel arrays. Later points
		// grow them by one.
		if (vpnt == null) {
			drawPoint(v);
			return;
		}
		int i = anzvpnt + 1;
		xVector[] vp = new xVector[i];
		Color[] vc = new Color[i];
		int[] vt = new int[i];
		int[] vpx = new int[i];
		int[] vpy = new int[i];
		// Each add copies all arrays into new ones one longer, so adding n points one by one costs
		// O(n²).
		System.arraycopy(vpnt, 0, vp, 0, vpnt.length);
		System.arraycopy(vpntCol, 0, vc, 0, vpnt.length);
		System.arraycopy(vpntThick, 0, vt, 0, vpnt.length);
		System.arraycopy(vpntPosx, 0, vpx, 0, vpnt.length);
		System.arraycopy(vpntPosy, 0, vpy, 0, vpnt.length);
		vp[i - 1] = v;
		vc[i - 1] = col;
		vt[i - 1] = thick;
		vpx[i - 1] = posX;
		vpy[i - 1] = posY;
		vpnt = vp;
		vpntCol = vc;
		vpntThick = vt;
		vpntPosx = vpx;
		vpntPosy = vpy;
		minx = (v.get(0) < minx ? v.get(0): minx);
		maxx = (v.get(0) > maxx ? v.get(0): maxx);
		miny = (v.get(1) < miny ? v.get(1): miny);
		maxy = (v.get(1) > maxy ? v.get(1): maxy);
		anzvpnt = i;
		this.repaint();
	}

	/**
	 * add points to the Plot
	 *@param a point
	 */
	public void addPoints(final xPoint2D[] vv) {
		xVector[] v = new xVector[vv.length];
		for (int i = 0; i < vv.length; i++) {
			v[i] = new xVector(new double[] { vv[i].get(0), vv[i].get(1)});
		}
		addPoints(v);
	}

	/**
	 * add points to the Plot
	 *@param a point
	 */
	public void addPoints(final xPoint3D[] vv) {
		xVector[] v = new xVector[vv.length];
		for (int i = 0; i < vv.length; i++) {
			v[i] = new xVector(new double[] {
			 vv[i].get(0), vv[i].get(1), vv[i].get(2)});
		}
		addPoints(v);
	}

	/**
	 * add points to the Plot
	 *@param a point
	 */
	public void addPoints(final double[] x, final double[] y) {
		// y must be at least as long as x.
		xVector[] v = new xVector[x.length];
		for (int i = 0; i < x.length; i++) {
			v[i] = new xVector(new double[] {x[i], y[i]});
		}
		addPoints(v);
	}

	/**
	 * add points to the Plot
	 *@param a point
	 */
	public void addPoints(final float[][] v1) {
		xVector[] v = new xVector[v1.length];
		for (int i = 0; i < v.length; i++) {
			// Only the first two components of each row are used.
			v[i] = new xVector(new double[] {v1[i][0], v1[i][1]});
		}
		addPoints(v);
	}

	/**
	 * add points to the Plot
	 *@param a point
	 */
	public void addPoints(final double[][] v1) {
		xVector[] v = new xVector[v1.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = new xVector(new double[] {v1[i][0], v1[i][1]});
		}
		addPoints(v);
	}

	/**
	 * add points to the Plot
	 *@param a point
	 */
	public void addPoints(final xVector[] v) {
		// Appends the whole batch at once. The new entries all get the current style and cell.
		if (vpnt == null) {
			drawPoints(v);
			return;
		}
		int i = anzvpnt + v.length;
		xVector[] vp = new xVector[i];
		Color[] vc = new Color[i];
		int[] vt = new int[i];
		int[] vpx = new int[i];
		int[] vpy = new int[i];
		System.arraycopy(vpnt, 0, vp, 0, vpnt.length);
		System.arraycopy(vpntCol, 0, vc, 0, vpnt.length);
		System.arraycopy(vpntThick, 0, vt, 0, vpnt.length);
		System.arraycopy(vpntPosx, 0, vpx, 0, vpnt.length);
		System.arraycopy(vpntPosy, 0, vpy, 0, vpnt.length);
		System.arraycopy(v, 0, vp, vpnt.length, v.length);
		// vpntCol.length still holds the old count here, because the fields are reassigned only
		// afterwards.
		for (int j = vpntCol.length; j < i; j++) {
			vc[j] = col;
			vt[j] = thick;
			vpx[j] = posX;
			vpy[j] = posY;
		}
		vpnt = vp;
		vpntCol = vc;
		vpntThick = vt;
		vpntPosx = vpx;
		vpntPosy = vpy;
		for (int j = 0; j < v.length; j++) {
			minx = (v[j].get(0) < minx ? v[j].get(0): minx);
			maxx = (v[j].get(0) > maxx ? v[j].get(0): maxx);
			miny = (v[j].get(1) < miny ? v[j].get(1): miny);
			maxy = (v[j].get(1) > maxy ? v[j].get(1): maxy);
		}
		anzvpnt = i;
		this.repaint();
	}

	/**
	 * replace all lines by the line from p0 to p1
	 * @param p0 first point of the line
	 * @param p1 second point of the line
	 */
	public void drawLine(final double[] p0, final double[] p1) {
		xVector[] v = {new xVector(p0), new xVector(p1)};
		drawLine(v);
	}

	/**
	 * replace all lines by the line from v[0] to v[1]
	 * @param v points of the line
	 */
	public void drawLine(final xPoint2D[] v) {
		xVector[] vv = {new xVector(v[0].getvect()), new xVector(v[1].getvect())};
		drawLine(vv);
	}

	/**
	 * replace all lines by the line from v[0] to v[1]
	 * @param v points of the line
	 */
	public void drawLine(final xPoint3D[] v) {
		xVector[] vv = {new xVector(v[0].getvect()), new xVector(v[1].getvect())};
		drawLine(vv);
	}

	/**
	 * replace all lines by the line from v[0] to v[1]
	 * @param v points of the line
	 */
	public void drawLine(final xVector[] v) {
		int i = 1;
		// Each line is an xVector pair. Only entries 0 and 1 are read when painting and for the
		// range.
		line = new xVector[i][];
		lineCol = new Color[i];
		lineThick = new int[i];
		lineStrokePattern = new float[i][];
		linePosx = new int[i];
		linePosy = new int[i];
		line[0] = v;
		lineCol[0] = col;
		lineThick[0] = thick;
		// The current stroke pattern is stored per line. A null pattern means a solid line, or
		// dashed if the thickness is negative.
		lineStrokePattern[0] = strokePattern;
		linePosx[0] = posX;
		linePosy[0] = posY;
		if (vpnt == null && line == null && shap == null) {
			minx = 1E38;
			maxx = -1E38;
			miny = 1E38;
			maxy = -1E38;
		}
		for (int j = 0; j < 2; j++) {
			minx = (v[j].get(0) < minx ? v[j].get(0): minx);
			maxx = (v[j].get(0) > maxx ? v[j].get(0): maxx);
			miny = (v[j].get(1) < miny ? v[j].get(1): miny);
			maxy = (v[j].get(1) > maxy ? v[j].get(1): maxy);
		}
		anzline = i;
		repaint();
	}

	/**
	 * replace all lines by a polyline connecting the points vv
	 * @param vv points to be connected
	 */
	public void drawLines(final double[][] vv) {
		// n points give n-1 connected segments. Example: 4 points give 3 segments. A single point
		// gives no segment.
		xVector[][] p = new xVector[vv.length - 1][];
		for (int i = 0; i < vv.length - 1; i++) {
			p[i] = new xVector[] {new xVector(vv[i]), new xVector(vv[i + 1])};
		}
		drawLines(p);
	}

	/**
	 * replace all lines by the lines vv
	 * @param vv lines, each given by two points
	 */
	public void drawLines(final xPoint2D[][] vv) {
		xVector[][] v = new xVector[vv.length][];
		for (int i = 0; i < vv.length; i++) {
			v[i] = new xVector[]{new xVector(vv[i][0].getvect()), new xVector(vv[i][1].getvect())};
		}
		drawLines(v);
	}

	/**
	 * replace all lines by the lines vv
	 * @param vv lines, each given by two points
	 */
	public void drawLines(final xPoint3D[][] vv) {
		xVector[][] v = new xVector[vv.length][];
		for (int i = 0; i < vv.length; i++) {
			v[i] = new xVector[]{new xVector(vv[i][0].getvect()), new xVector(vv[i][1].getvect())};
		}
		drawLines(v);
	}

	/**
	 * replace all lines by the lines p
	 * @param p lines, each given by two points
	 */
	public void drawLines(final xVector[][] p) {
		int i = p.length;
		line = new xVector[i][];
		lineCol = new Color[i];
		lineThick = new int[i];
		lineStrokePattern = new float[i][];
		linePosx = new int[i];
		linePosy = new int[i];
		System.arraycopy(p, 0, line, 0, i);
		for (int j = 0; j < i; j++) {
			lineCol[j] = col;
			lineThick[j] = thick;
			lineStrokePattern[j] = strokePattern;
			linePosx[j] = posX;
			linePosy[j] = posY;
		}
		if (line == null && line == null && shap == null) {
			minx = 1E38;
			maxx = -1E38;
			miny = 1E38;
			maxy = -1E38;
		}
		for (int j = 0; j < p.length; j++) {
			for (int k = 0; k < 2; k++) {
				minx = (p[j][k].get(0) < minx ? p[j][k].get(0): minx);
				maxx = (p[j][k].get(0) > maxx ? p[j][k].get(0): maxx);
				miny = (p[j][k].get(1) < miny ? p[j][k].get(1): miny);
				maxy = (p[j][k].get(1) > maxy ? p[j][k].get(1): maxy);
			}
		}
		anzline = i;
		repaint();
	}

	/**
	 * add lines to the Plot
	 *@param a point
	 */
	public void addLine(final double[] v0, final double[] v1) {
		xVector[] vv = {new xVector(v0), new xVector(v1)};
		addLine(vv);
	}

	/**
	 * add lines to the Plot
	 * @param a point
	 */
	public void addLine(final xPoint2D[] v) {
		addLine(new xVector[]{new xVector(v[0].getvect()), new xVector(v[1].getvect())});
	}

	/**
	 * add lines to the Plot
	 * @param a point
	 */
	public void addLine(final xPoint3D[] v) {
		addLine(new xVector[]{new xVector(v[0].getvect()), new xVector(v[1].getvect())});
	}

	/**
	 * add lines to the Plot
	 * @param a xVector[] (line)
	 */
	public void addLine(final xVector[] v) {
		// The first line creates the arrays through drawLine. After that, each call grows them by
		// one.
		if (line == null) {
			drawLine(v);
			return;
		}
		int i = anzline + 1;
		xVector[][] vp = new xVector[i][];
		Color[] vc = new Color[i];
		int[] vt = new int[i];
		float[][] vs = new float[i][];
		int[] vpx = new int[i];
		int[] vpy = new int[i];
		System.arraycopy(line, 0, vp, 0, line.length);
		System.arraycopy(lineCol, 0, vc, 0, line.length);
		System.arraycopy(lineThick, 0, vt, 0, line.length);
		System.arraycopy(lineStrokePattern, 0, vs, 0, line.length);
		System.arraycopy(linePosx, 0, vpx, 0, line.length);
		System.arraycopy(linePosy, 0, vpy, 0, line.length);
		vp[i - 1] = v;
		vc[i - 1] = col;
		vt[i - 1] = thick;
		vs[i - 1] = strokePattern;
		vpx[i - 1] = posX;
		vpy[i - 1] = posY;
		line = vp;
		lineCol = vc;
		lineThick = vt;
		lineStrokePattern = vs;
		linePosx = vpx;
		linePosy = vpy;
		for (int j = 0; j < 2; j++) {
			minx = (v[j].get(0) < minx ? v[j].get(0): minx);
			maxx = (v[j].get(0) > maxx ? v[j].get(0): maxx);
			miny = (v[j].get(1) < miny ? v[j].get(1): miny);
			maxy = (v[j].get(1) > maxy ? v[j].get(1): maxy);
		}
		anzline = i;
		repaint();
	}

	/**
	 * remove the last numLines of the line array
	 * @param numLines number of lines to be removed
	 * (elements from index 0 to anzline-numLines are kept)
	 */
	public void removeLines(final int numLines) {
		if (line == null) {
			return;
		}
		// Keeps the first anzline - numLines lines, in their order. numLines must lie between 0
		// and anzline.
		int i = anzline - numLines;
		xVector[][] vp = new xVector[i][];
		Color[] vc = new Color[i];
		int[] vt = new int[i];
		float[][] vs = new float[i][];
		int[] vpx = new int[i];
		int[] vpy = new int[i];
		System.arraycopy(line, 0, vp, 0, vp.length);
		System.arraycopy(lineCol, 0, vc, 0, vp.length);
		System.arraycopy(lineThick, 0, vt, 0, vp.length);
		System.arraycopy(lineStrokePattern, 0, vs, 0, vp.length);
		System.arraycopy(linePosx, 0, vpx, 0, vp.length);
		System.arraycopy(linePosy, 0, vpy, 0, vp.length);
		line = vp;
		lineCol = vc;
		lineThick = vt;
		lineStrokePattern = vs;
		linePosx = vpx;
		linePosy = vpy;
		anzline = i;
		repaint();
	}

	/**
	 * add lines to the Plot
	 *@param a point
	 */
	public void addLines(final double[] v0, final double[] v1) {
		// The shorter of the x and y arrays sets the point count. n points give n-1 segments.
		int n = (v0.length < v1.length ? v0.length: v1.length);
		xVector[][] v = new xVector[n - 1][];
		for (int i = 0; i < n - 1; i++) {
			v[i] = new xVector[] {
				new xVector(new double[] {v0[i], v1[i]}),
				new xVector(new double[] {v0[i + 1], v1[i + 1]})
			};
		}
		addLines(v);
	}

	/**
	 * add lines to the Plot
	 * @param a point
	 */
	public void addLines(final double[][] vv) {
		// Consecutive rows are joined into a polyline. Example: 3 rows give 2 segments.
		xVector[][] v = new xVector[vv.length - 1][];
		for (int i = 0; i < vv.length - 1; i++) {
			v[i] = new xVector[] {new xVector(vv[i]), new xVector(vv[i + 1])};
		}
		addLines(v);
	}

	/**
	 * add lines to the Plot
	 * @param a point
	 */
	public void addLines(final xPoint2D[][] vv) {
		xVector[][] v = new xVector[vv.length][];
		for (int i = 0; i < vv.length; i++) {
			v[i] = new xVector[]{new xVector(vv[i][0].getvect()), new xVector(vv[i][1].getvect())};
		}
		addLines(v);
	}

	/**
	 * add lines to the Plot
	 * @param a point
	 */
	public void addLines(final xPoint2D[][] vv, final boolean col) {
		xVector[][] v = new xVector[vv.length][];
		// Without columnMajor, each row vv[i] is one segment from vv[i][0] to vv[i][1].
		if (col == false) {
			for (int i = 0; i < vv.length; i++) {
				v[i] = new xVector[]
					{new xVector(vv[i][0].getvect()), new xVector(vv[i][1].getvect())};
			}
		} else {
			// With columnMajor, segment i runs from vv[0][i] to vv[1][i], one slot per column.
			v = new xVector[vv[0].length][];
			for (int i = 0; i < vv[0].length; i++) {
				v[i] = new xVector[]
					{new xVector(vv[0][i].getvect()), new xVector(vv[1][i].getvect())};
			}
		}
		addLines(v);
	}

	/**
	 * add lines to the Plot
	 * @param a point
	 */
	public void addLines(final xPoint3D[][] vv) {
		xVector[][] v = new xVector[vv.length][];
		for (int i = 0; i < vv.length; i++) {
			v[i] = new xVector[]{new xVector(vv[i][0].getvect()), new xVector(vv[i][1].getvect())};
		}
		addLines(v);
	}

	/**
	 * add lines to the Plot
	 * @param an array of xVector[] (lines)
	 */
	public void addLines(final xVector[][] v) {
		if (line == null) {
			drawLines(v);
			return;
		}
		int i = anzline + v.length;
		xVector[][] vp = new xVector[i][];
		Color[] vc = new Color[i];
		int[] vt = new int[i];
		float[][] vs = new float[i][];
		int[] vpx = new int[i];
		int[] vpy = new int[i];
		System.arraycopy(line, 0, vp, 0, line.length);
		System.arraycopy(lineCol, 0, vc, 0, line.length);
		System.arraycopy(lineThick, 0, vt, 0, line.length);
		System.arraycopy(lineStrokePattern, 0, vs, 0, line.length);
		System.arraycopy(linePosx, 0, vpx, 0, line.length);
		System.arraycopy(linePosy, 0, vpy, 0, line.length);
		System.arraycopy(v, 0, vp, line.length, v.length);
		// lineCol.length is still the old count, so only the appended slots get the current style.
		for (int j = lineCol.length; j < i; j++) {
			vc[j] = col;
			vt[j] = thick;
			vs[j] = strokePattern;
			vpx[j] = posX;
			vpy[j] = posY;
		}
		line = vp;
		lineCol = vc;
		lineThick = vt;
		lineStrokePattern = vs;
		linePosx = vpx;
		linePosy = vpy;
		for (int j = 0; j < v.length; j++) {
			for (int k = 0; k < 2; k++) {
				minx = (v[j][k].get(0) < minx ? v[j][k].get(0): minx);
				maxx = (v[j][k].get(0) > maxx ? v[j][k].get(0): maxx);
				miny = (v[j][k].get(1) < miny ? v[j][k].get(1): miny);
				maxy = (v[j][k].get(1) > maxy ? v[j][k].get(1): maxy);
			}
		}
		anzline = i;
		repaint();
	}

	/**
	 * replaces all shapes by the shape Sh
	 */
	public void drawShape(final xShape Sh) {
		// Shapes without points, or without 2D and 3D edges, are silently ignored.
		if (Sh.getvPnts() == null
			|| (Sh.get2DEdges() == null && Sh.get3DEdges() == null)) {
			return;
		}
		int i = 1;
		shap = new xShape[i];
		shapCol = new Color[i];
		shapThick = new int[i];
		shapStrokePattern = new float[i][];
		shapPosx = new int[i];
		shapPosy = new int[i];
		shap[0] = Sh;
		shapCol[0] = col;
		shapThick[0] = thick;
		shapStrokePattern[0] = strokePattern;
		shapPosx[0] = posX;
		shapPosy[0] = posY;
		if (vpnt == null && line == null && shap == null) {
			minx = 1E38;
			maxx = -1E38;
			miny = 1E38;
			maxy = -1E38;
		}
		xVector[] points = Sh.getvPnts();
		// Only vertices referenced by an edge widen the range. Unreferenced points of the shape do
		// not affect the view.
		if (Sh.get2DEdges() != null) {
			int[] edges = Sh.get2DEdges();
			for (int j = 0; j < edges.length; j++) {
				minx = (points[edges[j]].get(0) < minx ? points[edges[j]].get(0): minx);
				maxx = (points[edges[j]].get(0) > maxx ? points[edges[j]].get(0): maxx);
				miny = (points[edges[j]].get(1) < miny ? points[edges[j]].get(1): miny);
				maxy = (points[edges[j]].get(1) > maxy ? points[edges[j]].get(1): maxy);
			}
		} else if (Sh.get3DEdges() != null) {
			// The 3D edges are triples. Each vertex of each triangle is checked.
			int[][] edges = Sh.get3DEdges();
			for (int j = 0; j < edges.length; j++) {
				minx = (points[edges[j][0]].get(0) < minx ? points[edges[j][0]].get(0): minx);
				maxx = (points[edges[j][0]].get(0) > maxx ? points[edges[j][0]].get(0): maxx);
				miny = (points[edges[j][0]].get(1) < miny ? points[edges[j][0]].get(1): miny);
				maxy = (points[edges[j][0]].get(1) > maxy ? points[edges[j][0]].get(1): maxy);
				minx = (points[edges[j][1]].get(0) < minx ? points[edges[j][1]].get(0): minx);
				maxx = (points[edges[j][1]].get(0) > maxx ? points[edges[j][1]].get(0): maxx);
				miny = (points[edges[j][1]].get(1) < miny ? points[edges[j][1]].get(1): miny);
				maxy = (points[edges[j][1]].get(1) > maxy ? points[edges[j][1]].get(1): maxy);
				minx = (points[edges[j][2]].get(0) < minx ? points[edges[j][2]].get(0): minx);
				maxx = (points[edges[j][2]].get(0) > maxx ? points[edges[j][2]].get(0): maxx);
				miny = (points[edges[j][2]].get(1) < miny ? points[edges[j][2]].get(1): miny);
				maxy = (points[edges[j][2]].get(1) > maxy ? points[edges[j][2]].get(1): maxy);
			}
		}
		anzshap = i;
		repaint();
	}

	/**
	 * add a circle with the position x0, y0 and the radius
	 */
	public void addCircle(final double x0, final double y0, final double r) {
		// resolution
		int num = 1024;
		// angle step
		double phi = 2 * Math.PI / num;
		// 1024 vertices in steps of 2π/1024. The edge list visits them in order, and drawPolygon
		// closes the loop.
		int[] edges = new int[num];
		double[][] points = new double[num][2];
		double phimem = 0;
		for (int i = 0; i < num; i++) {
			points[i][0] = x0 + r * Math.cos(phimem);
			points[i][1] = y0 + r * Math.sin(phimem);
			phimem += phi;
			edges[i] = i;
		}
		addShape(new xShape(points, edges));
	}

	/**
	 * add an ellipse with the position x0, y0, the half axes a, b and the rotation angle
	 */
	public void addEllipse(final double x0, final double y0, final double a, final double b, final double rotPhi) {
		// resolution
		int num = 1024;
		// angle step
		double phi = 2 * Math.PI / num;
		int[] edges = new int[num];
		double[][] points = new double[num][2];
		double phimem = 0;
		for (int i = 0; i < num; i++) {
			double x = a * Math.cos(phimem);
			double y = b * Math.sin(phimem);
			// The ellipse point (a cos t, b sin t) is rotated by rotPhi around its center and then
			// moved to x0, y0.
			points[i][0] = x0 + x * Math.cos(rotPhi) - y * Math.sin(rotPhi);
			points[i][1] = y0 + x * Math.sin(rotPhi) + y * Math.cos(rotPhi);
			phimem += phi;
			edges[i] = i;
		}
		addShape(new xShape(points, edges));
	}

	/**
	 * add a Shape with defined colors and lines
	 */
	public void addShape(final xShape Sh) {
		if (Sh.getvPnts() == null
			|| (Sh.get2DEdges() == null && Sh.get3DEdges() == null)) {
			return;
		}
		// Invalid shapes are rejected before the arrays are created, so the first valid shape
		// always starts them.
		if (shap == null) {
			drawShape(Sh);
			return;
		}
		int i = anzshap + 1;
		xShape[] vp = new xShape[i];
		Color[] vc = new Color[i];
		int[] vt = new int[i];
		float[][] vs = new float[i][];
		int[] vpx = new int[i];
		int[] vpy = new int[i];
		System.arraycopy(shap, 0, vp, 0, shap.length);
		System.arraycopy(shapCol, 0, vc, 0, shap.length);
		System.arraycopy(shapThick, 0, vt, 0, shap.length);
		System.arraycopy(shapStrokePattern, 0, vs, 0, shap.length);
		System.arraycopy(shapPosx, 0, vpx, 0, shap.length);
		System.arraycopy(shapPosy, 0, vpy, 0, shap.length);
		vp[i - 1] = Sh;
		vc[i - 1] = col;
		vt[i - 1] = thick;
		vs[i - 1] = strokePattern;
		vpx[i - 1] = posX;
		vpy[i - 1] = posY;
		shap = vp;
		shapCol = vc;
		shapThick = vt;
		shapStrokePattern = vs;
		shapPosx = vpx;
		shapPosy = vpy;
		xVector[] points = Sh.getvPnts();
		if (Sh.get2DEdges() != null) {
			int[] edges = Sh.get2DEdges();
			for (int j = 0; j < edges.length; j++) {
				minx = (points[edges[j]].get(0) < minx ? points[edges[j]].get(0): minx);
				maxx = (points[edges[j]].get(0) > maxx ? points[edges[j]].get(0): maxx);
				miny = (points[edges[j]].get(1) < miny ? points[edges[j]].get(1): miny);
				maxy = (points[edges[j]].get(1) > maxy ? points[edges[j]].get(1): maxy);
			}
		} else if (Sh.get3DEdges() != null) {
			int[][] edges = Sh.get3DEdges();
			for (int j = 0; j < edges.length; j++) {
				minx = (points[edges[j][0]].get(0) < minx ? points[edges[j][0]].get(0): minx);
				maxx = (points[edges[j][0]].get(0) > maxx ? points[edges[j][0]].get(0): maxx);
				miny = (points[edges[j][0]].get(1) < miny ? points[edges[j][0]].get(1): miny);
				maxy = (points[edges[j][0]].get(1) > maxy ? points[edges[j][0]].get(1): maxy);
				minx = (points[edges[j][1]].get(0) < minx ? points[edges[j][1]].get(0): minx);
				maxx = (points[edges[j][1]].get(0) > maxx ? points[edges[j][1]].get(0): maxx);
				miny = (points[edges[j][1]].get(1) < miny ? points[edges[j][1]].get(1): miny);
				maxy = (points[edges[j][1]].get(1) > maxy ? points[edges[j][1]].get(1): maxy);
				minx = (points[edges[j][2]].get(0) < minx ? points[edges[j][2]].get(0): minx);
				maxx = (points[edges[j][2]].get(0) > maxx ? points[edges[j][2]].get(0): maxx);
				miny = (points[edges[j][2]].get(1) < miny ? points[edges[j][2]].get(1): miny);
				maxy = (points[edges[j][2]].get(1) > maxy ? points[edges[j][2]].get(1): maxy);
			}
		}
		anzshap = i;
		repaint();
	}

	/**
	 * draws a 2D String at the position pos
	 *@param s String to draw
	 *@param pos position
	 */
	public void addText(
		final String s, final double[] pos
	) {
		addText(s, new xVector(pos));
	}

	/**
	 * draws a 2D String at the position pos
	 *@param str String to draw
	 *@param pos position
	 */
	public void addText(
		final String str, final xVector pos
	) {
		addText(str, pos, null);
	}

	/**
	 * draws a 2D String with offsets at the position posx
	 *@param s String to draw
	 *@param posx position
	 *@param offset offsets in x and y direction
	 */
	public void addText(
		final String s, final double[] posx, final double[][] offset
	) {
		addText(s, new xVector(posx), offset);
	}

	/**
	 * draws a 2D String with offsets at the position pos
	 *@param str String to draw
	 *@param pos position
	 *@param offset offsets in x and y direction
	 */
	public void addText(
		final String str, final xVector pos, final double[][] offset
	) {
		// anztext 0 rebuilds all text arrays from scratch. This also holds after clearAll.
		if (anztext == 0) {
			text = new String[] {str};
			textpnt = new xVector[] {pos};
			textFont = new Font[] {font};
			textCol = new Color[] {col};;
			textPosx = new int[] {posX};;
			textPosy = new int[] {posY};;
			if (offset != null) {
				textOffx = new double[][] {offset[0]};
				textOffy = new double[][] {offset[1]};;
			} else {
				// A missing offset becomes {0, 0} in both directions, so the paint loop can always
				// read [0] and [1].
				textOffx = new double[][] {{0, 0}};
				textOffy = new double[][] {{0, 0}};;
			}
			anztext = 1;
		} else {
			int len = anztext + 1;
			String[] t = new String[len];
			xVector[] p = new xVector[len];
			Font[] f = new Font[len];
			Color[] c = new Color[len];
			int[] x = new int[len];
			int[] y = new int[len];
			double[][] ox = new double[len][];
			double[][] oy = new double[len][];
			System.arraycopy(text, 0, t, 0, text.length);
			System.arraycopy(textpnt, 0, p, 0, text.length);
			System.arraycopy(textFont, 0, f, 0, text.length);
			System.arraycopy(textCol, 0, c, 0, text.length);
			System.arraycopy(textPosx, 0, x, 0, text.length);
			System.arraycopy(textPosy, 0, y, 0, text.length);
			System.arraycopy(textOffx, 0, ox, 0, text.length);
			System.arraycopy(textOffy, 0, oy, 0, text.length);
			t[len - 1] = str;
			p[len - 1] = pos;
			f[len - 1] = font;
			c[len - 1] = col;
			x[len - 1] = posX;
			y[len - 1] = posY;
			if (offset != null) {
				// The offset rows are stored by reference, not copied.
				ox[len - 1] = offset[0];
				oy[len - 1] = offset[1];
			} else {
				ox[len - 1] = new double[] {0, 0};
				oy[len - 1] = new double[] {0, 0};
			}
			text = t;
			textpnt = p;
			textFont = f;
			textCol = c;
			textPosx = x;
			textPosy = y;
			textOffx = ox;
			textOffy = oy;
			anztext = len;
		}
		// Only the anchor point widens the view range. The text itself can extend beyond the
		// border.
		minx = (pos.get(0) < minx ? pos.get(0) : minx );
		maxx = (pos.get(0) > maxx ? pos.get(0) : maxx );
		miny = (pos.get(1) < miny ? pos.get(1) : miny );
		maxy = (pos.get(1) > maxy ? pos.get(1) : maxy );
		repaint();
	}

	private static class xGeomPanel extends JPanel {
		public Graphics2D g2;
		private final xGeomView owner;

		private xGeomPanel(final xGeomView owner) {
			super();
			this.owner = owner;
		}

		public void paintComponent(final Graphics _g2) {
			BufferedImage bufImg = null;
			EPSDocumentGraphics2D epsg2d = null;
			int paintWidth;
			int paintHeight;
			// A real Graphics means a screen repaint. plotNow passes null, which selects the file
			// path below.
			if (_g2 != null) {
				// init graphics for panel
				g2 = (Graphics2D) _g2;
				paintWidth = getSize().width - insetLeftRight;
				paintHeight = getSize().height -insetTopBottom;
			} else if (owner.plotFilepath != null && owner.plotFilepath.trim().length() > 0) {
				// init graphics for plot file
				paintWidth = owner.winX -insetLeftRight;
				paintHeight = owner.winY -insetTopBottom;
				// Only the ".png" suffix, in any case, gives a PNG image. Any other nonblank path
				// is written as EPS.
				if (owner.plotFilepath.toLowerCase().endsWith(".png")) {
					bufImg = new BufferedImage(owner.winX, owner.winY, BufferedImage.TYPE_INT_RGB);
					g2 = bufImg.createGraphics();
				} else {
					try {
						final FileOutputStream outs = new FileOutputStream(owner.plotFilepath);
						final BufferedOutputStream bout = new BufferedOutputStream(outs);
						epsg2d = new EPSDocumentGraphics2D(false);
						epsg2d.setGraphicContext(new GraphicContext());
						epsg2d.setupDocument(bout, paintWidth, paintHeight);
					} catch (IOException ioe) {
						System.out.println(ioe);
						return;
					}
					g2 = (Graphics2D) epsg2d.create();
				}
				g2.setBackground(Color.WHITE);
				// The whole image is cleared to white first, because a new BufferedImage starts
				// black.
				g2.clearRect(0, 0, owner.winX, owner.winY);
			} else {
				// Without a Graphics and without a plot path, nothing is painted.
				return; // exit
			}
			super.paintComponent(g2);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			if (owner.anzX > 0 && owner.anzY > 0) {
				// From here on, paintWidth and paintHeight are the size of one grid cell, not the
				// whole area.
				paintWidth /= owner.anzX;
				paintHeight /= owner.anzY;
			}
			int paintHight = paintHeight;
			double canvasBor_x = owner.randx * paintWidth;
			double canvasBor_y = owner.randy * paintHeight;
			// Pixels per data unit in one cell: the cell size minus both borders, divided by the
			// data range, times the stretch and zoom factors. Example: a 300 px cell with randx
			// 0.1 leaves 240 px, so a range of 0..2 gives 120 px per unit.
			double xFakt = owner.fkx * owner.faktx * (paintWidth -2*canvasBor_x) / (owner.maxx-owner.minx) ;
			double yFakt = owner.fky * owner.fakty * (paintHeight -2*canvasBor_y) / (owner.maxy-owner.miny);
			// With keepRel 2, both axes take the smaller factor so one unit has the same length in
			// x and y and the whole range still fits.
			if (owner.keepRel == 2) {
				xFakt = yFakt = xFakt < yFakt ? xFakt : yFakt;
			}
			String paintord = owner.paintOrder;
			while (paintord.length() > 0) {
				switch (paintord.charAt(0)) {
				case 'g' :
					for (int i = 0; i < owner.anzshap; i++) {
						// Shapes with more than one color are painted as gradients by xShapePaint,
						// with antialiasing off. Antialiasing is switched back on afterwards, so
						// the outlines and later elements are still smoothed.
						if (owner.shap[i] != null && owner.shap[i].get2DColors() != null && owner.shap[i].get2DColors().length > 1) {
							g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_OFF);
							// The shape goes through the same mapping as the point loops: it is
							// moved to minx/miny, scaled, mirrored in y, and then moved into its
							// cell.
							xShapePaint.shapePaint(g2,
									(owner.shap[i].trans(-owner.minx + owner.offx, -owner.miny - owner.offy)).scale(xFakt, yFakt)
										.negate(false, true).trans(
											canvasBor_x + owner.shapPosx[i] * paintWidth,
											paintHight - (canvasBor_y - owner.shapPosy[i] * paintHeight)
									    )
								);
							g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
						}
						// A negative thickness hides the outline and single-color fill of a shape;
						// only the gradient fill above is drawn.
						if (owner.shapThick[i] >= 0) {
							xVector[] points = owner.shap[i].getvPnts();
							if (owner.shap[i].get2DEdges() != null) {
								int[] edges = owner.shap[i].get2DEdges();
								int w = owner.shapThick[i];
								Polygon polygon = new Polygon();
								for (int j = 0; j < edges.length; j++) {
									// Maps a data x to a pixel: left border, plus the cell column
									// offset, plus the scaled distance from minx. offx shifts the
									// view in data units.
									int x = (int) (canvasBor_x + owner.shapPosx[i] * paintWidth
										 + xFakt * (points[edges[j]].get(0) - owner.minx + owner.offx));
									int y = (int) (canvasBor_y - owner.shapPosy[i] * paintHeight
										+ yFakt * (points[edges[j]].get(1) - owner.miny - owner.offy));
									// y is flipped with paintHight - y so that data y grows
									// upward. Each higher posY row moves one cell height down. The
									// w/2 shift moves the vertex by half the line width.
									polygon.addPoint(x - w / 2, paintHight - y - w / 2);
								}
								// A single color fills the closed polygon before the outline is
								// drawn, so the outline stays on top.
								if (owner.shap[i] != null && owner.shap[i].get2DColors() != null && owner.shap[i].get2DColors().length == 1) {
									g2.setPaint(owner.shap[i].get2DColors()[0]);
									if (edges.length > 0) {
										g2.fill(polygon);
									}
								}
								g2.setColor(owner.shapCol[i]);
								if (owner.shapStrokePattern[i] == null) {
									g2.setStroke(new BasicStroke(owner.shapThick[i]));
								} else {
									g2.setStroke(new BasicStroke(owner.shapThick[i],
										BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
										0, owner.shapStrokePattern[i], 0));
								}
								if (edges.length > 0) {
									g2.drawPolygon(polygon);
								}
							} else if (owner.shap[i].get3DEdges() != null) {
								// Each 3D edge entry is a triangle of three vertex indices. Each
								// one is filled and outlined as its own polygon.
								int[][] edges = owner.shap[i].get3DEdges();
								int w = owner.shapThick[i];
								for (int j = 0; j < edges.length; j++) {
									Polygon polygon = new Polygon();
									int x = (int) (canvasBor_x + owner.shapPosx[i] * paintWidth
										+ xFakt * (points[edges[j][0]].get(0) - owner.minx + owner.offx));
									int y = (int) (canvasBor_y - owner.shapPosy[i] * paintHeight
										+ yFakt * (points[edges[j][0]].get(1) - owner.miny - owner.offy));
									polygon.addPoint(x - w / 2, paintHight - y - w / 2);
									int xx = (int) (canvasBor_x + owner.shapPosx[i] * paintWidth
										+ xFakt * (points[edges[j][1]].get(0) - owner.minx + owner.offx));
									int yy = (int) (canvasBor_y - owner.shapPosy[i] * paintHeight
										+ yFakt * (points[edges[j][1]].get(1) - owner.miny - owner.offy));
									polygon.addPoint(xx - w / 2, paintHight - yy - w / 2);
									int xxx = (int) (canvasBor_x + owner.shapPosx[i] * paintWidth
										+ xFakt * (points[edges[j][2]].get(0) - owner.minx + owner.offx));
									int yyy = (int) (canvasBor_y - owner.shapPosy[i] * paintHeight
										+ yFakt * (points[edges[j][2]].get(1) - owner.miny - owner.offy));
									polygon.addPoint(xxx - w / 2, paintHight - yyy - w / 2);
									if (owner.shap[i] != null && owner.shap[i].get2DColors() != null && owner.shap[i].get2DColors().length == 1) {
										g2.setPaint(owner.shap[i].get2DColors()[0]);
										g2.fill(polygon);
									}
									g2.setColor(owner.shapCol[i]);
									if (owner.shapStrokePattern[i] == null) {
										g2.setStroke(new BasicStroke(owner.shapThick[i]));
									} else {
										g2.setStroke(new BasicStroke(owner.shapThick[i],
											BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
											0, owner.shapStrokePattern[i], 0));
									}
									g2.drawPolygon(polygon);
								}
							}
						}
					}
					break;
				case 'l' :
					for (int j = 0; j < owner.anzline; j++) {
						// Segments with a NaN coordinate are skipped. This lets NaN points break a
						// polyline into gaps.
						if (!Double.isNaN(owner.line[j][0].get(0))
							&& !Double.isNaN(owner.line[j][0].get(1))
							&& !Double.isNaN(owner.line[j][1].get(0))
							&& !Double.isNaN(owner.line[j][1].get(1))) {
							int x = (int) (canvasBor_x + owner.linePosx[j] * paintWidth
								+ xFakt * (owner.line[j][0].get(0) - owner.minx + owner.offx));
							int y = (int) (canvasBor_y - owner.linePosy[j] * paintHeight
								+ yFakt * (owner.line[j][0].get(1) - owner.miny  - owner.offy));
							int xx = (int) (canvasBor_x + owner.linePosx[j] * paintWidth
								+ xFakt * (owner.line[j][1].get(0) - owner.minx + owner.offx));
							int yy = (int) (canvasBor_y - owner.linePosy[j] * paintHeight
								+ yFakt * (owner.line[j][1].get(1) - owner.miny  - owner.offy));
							g2.setColor(owner.lineCol[j]);
							if (owner.lineStrokePattern[j] == null) {
								// Without a stroke pattern, a negative thickness draws a dashed
								// line whose width is the absolute value.
								if (owner.lineThick[j] >= 0) {
									g2.setStroke(new BasicStroke(owner.lineThick[j]));
								} else {
									// negative thickness: dashed line
									g2.setStroke(new BasicStroke(-owner.lineThick[j],
										BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL,
										0, new float[]{4, 4, 12, 4}, 0));
								}
							} else {
								// An explicit stroke pattern takes priority over the sign rule,
								// and the thickness is passed to the stroke unchanged.
								g2.setStroke(new BasicStroke(owner.lineThick[j],
									BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0,
									owner.lineStrokePattern[j], 0));
							}
							g2.drawLine(x, paintHight -y, xx, paintHight - yy);
						}
					}
					break;
				case 'p' :
					for (int j = 0; j < owner.anzvpnt; j++) {
						int w = owner.vpntThick[j];
						int x = (int) (canvasBor_x + owner.vpntPosx[j] * paintWidth
							+ xFakt * (owner.vpnt[j].get(0) - owner.minx + owner.offx));
						int y = (int) (canvasBor_y - owner.vpntPosy[j] * paintHeight
							+ yFakt * (owner.vpnt[j].get(1) - owner.miny - owner.offy));
						g2.setColor(owner.vpntCol[j]);
						// Points are filled circles of diameter w, centered on the mapped
						// position.
						g2.fillArc(x - w / 2, paintHight -y - w / 2, w, w, 0, 360);
					}
					break;
				case 's' :
					for (int j = 0; j < owner.anztext; j++) {
						g2.setColor(owner.textCol[j]);
						final FontRenderContext frc = g2.getFontRenderContext();
						final TextLayout textLayout = new TextLayout(owner.text[j], owner.textFont[j], frc);
						// offset[0] is subtracted in pixels. offset[1] is a fraction of the text
						// bounds. Example: offX {0, -0.5} on a 40 px wide text moves it 20 px
						// left, which centers it on the anchor.
						int x = (int) (canvasBor_x + owner.textPosx[j] * paintWidth
							+ xFakt * (owner.textpnt[j].get(0) - owner.minx + owner.offx)
							- owner.textOffx[j][0]
							+ textLayout.getBounds().getWidth() * owner.textOffx[j][1]);
						// Like x, the y offset is in pixels plus a fraction of the text height.
						// After the flip, a positive fraction moves the text up.
						int y = (int) (canvasBor_y - owner.textPosy[j] * paintHeight
							+ yFakt * (owner.textpnt[j].get(1) - owner.miny - owner.offy)
							- owner.textOffy[j][0]
							+ textLayout.getBounds().getHeight() * owner.textOffy[j][1]);
						textLayout.draw(g2, x, paintHight - y);
					}
					break;
				}
				// One letter is consumed per pass. Unknown letters paint nothing, and a repeated
				// letter paints that group again on top.
				paintord = paintord.substring(1);
			}
			// The image is written to disk only after all elements are painted.
			if (bufImg != null) {
				try {
					ImageIO.write(bufImg, "png", new File(owner.plotFilepath));
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else if (epsg2d != null) {
				// The EPS graphics is disposed before finish(), so the document is completed after
				// the last drawing call.
				g2.dispose();
				try {
					epsg2d.finish();
				} catch (IOException ioe) {
					System.out.println(ioe);
				}
			}
		}
	}
}
