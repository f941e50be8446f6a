package xjava.learndeep;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

/**
 * This class does provide a quite simple visualization for training a single
 * restricted Boltzmann machine on binarized M-NIST characters.  It shows the
 * latest training character, a sequence of reconstructions of it, and the
 * learned weights of each hidden neuron.
 */
public class xBinaryMnistRBM extends Canvas
{
	/**
	 * Both flags are public fields, set directly by the caller before initialize() and start().
	 */
	public boolean doLog = true;
	public boolean doDisp = true;
	public double testSetPart = 0.3;
	public int anzTrain = 100;
	public float binThres = 30;
	public int border = 1;
	public int hidNum = 100;
	public int forNum = 10;
	private xMnistDatasetReader dr;
	private int count = 0;
	private File labels = null, images = null;
	private xSimpleRBM rbm;
	private xMnistItem trainItem = null;
	/**
	 * Shared between update() and paint(), which runs on the AWT thread, so access is synchronized
	 * on this list.
	 */
	private List<int[]> outputs = new ArrayList<int[]>();
	private xSimpleRBMTrainer trainer;

	// frame for displaying image
	private JFrame frame = null;

	/**
	 * Instantiate a new RBM for MNIST.
	 * @param labels The labels of the training data set.
	 * @param images The images of the training data set.
	 */
	public xBinaryMnistRBM(File labels, File images)
	{
		this.labels = labels;
		this.images = images;
	}

	/**
	 * Initialize the data set reader, the restricted Boltzmann machine, and
	 * the trainer.
	 */
	public void initialize()
	{
		dr = new xMnistDatasetReader(labels, images, testSetPart, anzTrain, doLog);
		// One visible unit per pixel and hidNum hidden units.
		rbm = new xSimpleRBM(dr.cols * dr.rows, hidNum, false);
		trainer = new xSimpleRBMTrainer(0.2f, 0.001f, 0.2f, 0.1f);
	}

	/**
	 * Execute a test cycle for training and testing a restricted Boltzmann
	 * machine with the M-NIST data set.
	 */
	public void update()
	{
		List<float[]> itms = new ArrayList<float[]>();

		// get training data
		for (int i = 0; i < 30; i++) {
			trainItem = dr.getTrainingItem();

			// fill input to RBM (as float value)
			float[] ima = new float[trainItem.data.length];
			for (int k = 0; k < trainItem.data.length; k++) ima[k] = trainItem.data[k];
			itms.add(xUtilities.convertToBinary(ima, binThres));
		}

		// train RBM
		double data = trainer.learn(rbm, itms, false);
		if (count % 100 == 0 && doLog) {
			System.out.println("error = " + data + ", energy = " + rbm.freeEnergy());
		}

		// ==== try to find it ====
		float[] ima = new float[dr.getTestItem().data.length];
		// The reconstructions below start from the last training item of the batch.
		for (int i = 0; i < trainItem.data.length; i++) ima[i] = trainItem.data[i];
		Iterator<xRBMtuple> iter = rbm.iterator(xUtilities.convertToBinary(ima, binThres));
		synchronized (outputs) {
			outputs.clear();
			for (int i = 0; i < forNum; i++) {
				xRBMtuple tt = iter.next();
				int[] irgb = new int[tt.visible.length];
				// Binary states are scaled to 0..255. As TYPE_INT_RGB pixels these values fill
				// only the blue channel.
				float[] vis = xUtilities.fromBinary(tt.visible, 255f);
				for (int k = 0; k < vis.length; k++) irgb[k] = Math.round(vis[k]);
				outputs.add(irgb);
			}
		}
		if (frame != null) repaint();
	}

	/**
	 * Train and then test the RBM.
	 */
	public void start()
	{
		if (doDisp) {
			frame = new JFrame("MNIST Draw");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			setSize(1024, 1024);
			frame.add(this);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		}

		// train continuously
		while (true) {
			update();
			try {
				count++;
				// count is raised before the check, so the loop pauses 2 s after updates 1-3, then
				// 100-103, 200-203, and so on.
				if ((count % 100) < 4) Thread.sleep(2000);
			}
			catch (InterruptedException e) { /* empty */ }
		}
	}

	/**
	 * This is the paint (or graphical) visualization/show method of this
	 * class.  It paints the latest training character, its reconstructions,
	 * and the weights of each hidden neuron.
	 *
	 * @param g A graphics instance that is used for drawing.
	 */
	@Override
	public void paint(Graphics g)
	{
		// Each tile is three times the image width, for example 84 pixels for 28 columns.
		int irez = (int) Math.round(3.0 * dr.cols);
		int ox = border, oy = border;
		// Weight tiles are laid out in a square grid; 100 hidden units give 10 per row.
		int rowwidth = (int) java.lang.Math.ceil(java.lang.Math.sqrt(hidNum));
		frame.setSize(border + frame.getInsets().left +
					  frame.getInsets().right + (forNum + 1) * (irez + border),
				border + frame.getInsets().top +
						frame.getInsets().bottom + (hidNum / rowwidth + 1) * (irez + border));

		BufferedImage image = new BufferedImage(dr.cols, dr.rows, BufferedImage.TYPE_INT_RGB);

		// Nothing is drawn before the first training item, but the frame is already resized.
		if (trainItem == null) return;
		image.getRaster().setDataElements(0, 0, dr.cols, dr.rows, trainItem.data);
		g.drawImage(resizeIma(image, irez), ox, oy, null);

		synchronized (outputs) {
			for (int[] o : outputs) {
				ox += border + irez;
				BufferedImage image2 = new BufferedImage(dr.cols, dr.rows, BufferedImage.TYPE_INT_RGB);
				image2.getRaster().setDataElements(0, 0, dr.cols, dr.rows, o);
				g.drawImage(resizeIma(image2, irez), ox, oy, null);
			}

			ox = border + irez;
			for (int i = 0; i < rbm.weights.length; i++) {
				if ((i % rowwidth) == 0) {
					ox = 2 * border + irez;
					oy += border + irez;
				}
				int[] irgbi = new int[dr.cols * dr.rows];
				for (int k = 0; k < irgbi.length; k++) {
					float c = rbm.weights[i][k];
					// Positive weights go to green and negative ones to red. This maps to 0..255
					// only for |c| <= 1.
					if (c > 0) irgbi[k] = (Math.round(c * 255) << 8);
					else irgbi[k] = (Math.round(java.lang.Math.abs(c) * 255) << 16);
				}

				BufferedImage image3 = new BufferedImage(dr.cols, dr.rows, BufferedImage.TYPE_INT_RGB);
				image3.getRaster().setDataElements(0, 0, dr.cols, dr.rows, irgbi);
				g.drawImage(resizeIma(image3, irez), ox, oy, null);
				ox += border + irez;
			}
		}
	}

	/**
	 * Resize an BufferedImage object to the given size.
	 *
	 * @param ima The BufferedImage instance.
	 * @param size The requested size of the new buffered image.
	 * @return The BufferedImage instance with requested size.
	 */
	public BufferedImage resizeIma(BufferedImage ima, int size)
	{
		BufferedImage resizedImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = resizedImage.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.clearRect(0, 0, size, size);
			g.drawImage(ima, 0, 0, size, size, null);
		}
		finally {
			// Disposed in finally so the graphics context is released even if drawing throws.
			g.dispose();
		}
		return(resizedImage);
	}
}
