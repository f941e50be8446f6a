package xjava.learndeep;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Lets a trained deep belief network (as stored by xBinaryMnistDBN) dream up one character per
 * label: the top machine runs a Gibbs chain with its last ten visible units clamped to the label,
 * and the result is passed down through the machines below to the input layer.
 */
public class xGenerativeMnistDBN
{
	/** Gibbs steps in the top machine per character */
	public static int gibbsSteps = 100;

	/**
	 * Generates the characters 0..9 from the network in the file and shows them in a window.
	 */
	public static void start(File dbn)
	{
		xStackedRBM rbm = new xStackedRBM();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(dbn)))) {
			rbm.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		final float[][] chars = new float[10][];
		for (int label = 0; label < 10; label++) chars[label] = generate(rbm, label);
		// The input layer is drawn as a square image, e.g. 784 values give side 28.
		final int side = (int) Math.round(Math.sqrt(chars[0].length));
		final int scale = 3;

		JFrame frame = new JFrame("DBN generated characters");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				for (int c = 0; c < chars.length; c++) {
					BufferedImage ima = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_GRAY);
					// Bounding i by the vector length as well leaves missing pixels black when the
					// length is not a square.
					for (int i = 0; i < side * side && i < chars[c].length; i++) {
						// Values are clamped to 0..1, since linear (Gaussian) visible units can
						// leave that range.
						int gray = Math.round(255 * Math.max(0, Math.min(1, chars[c][i])));
						ima.getRaster().setSample(i % side, i / side, 0, gray);
					}
					g.drawImage(ima, 4 + c * (side * scale + 4), 4, side * scale, side * scale, null);
				}
			}
		};
		panel.setPreferredSize(new java.awt.Dimension(4 + 10 * (side * scale + 4), side * scale + 8));
		frame.add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Expected input-layer values for one label.
	 */
	public static float[] generate(xStackedRBM rbm, int label)
	{
		List<xSimpleRBM> rbms = rbm.getInnerRBMs();
		xSimpleRBM top = rbms.get(rbms.size() - 1);
		int nv = top.biasVisible.length;
		// The chain starts from zeros; only the label units are set in the first step.
		float[] v = new float[nv];
		for (int s = 0; s < gibbsSteps; s++) {
			// The label units are re-clamped every step because activateVisible overwrites them;
			// only unit nv - 10 + label is 1.
			for (int k = 0; k < 10; k++) v[nv - 10 + k] = (k == label) ? 1 : 0;
			float[] h = xUtilities.bernoulli(top.activateHidden(v, null));
			v = top.activateVisible(h, null);
		}
		// This drops the ten label units, leaving the top machine's values for the layer below.
		float[] d = new float[nv - 10];
		System.arraycopy(v, 0, d, 0, d.length);
		// Each lower machine maps hidden to visible with expected values only, without sampling.
		for (int r = rbms.size() - 2; r >= 0; r--) d = rbms.get(r).activateVisible(d, null);
		return d;
	}
}
