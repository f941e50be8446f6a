package xjava.learndeep;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Reads an M-NIST format data set, an IDX label file (magic 2049) and an IDX image file (magic
 * 2051), each plain or gzip compressed, and splits it into a training and a test set.
 * <p>
 * Items are read in file order until every label 0..9 has at least anzTrain training items or the
 * files end (anzTrain &lt;= 0 reads all).  Each item read goes to the test set with probability
 * testSetPart (fixed seed, so the split is the same in every run).  Training items are handed
 * out at random, test items in turn.
 */
public class xMnistDatasetReader
{
	public int rows;
	public int cols;
	private List<xMnistItem> training = new ArrayList<xMnistItem>();
	private List<xMnistItem> test = new ArrayList<xMnistItem>();
	private int nextTest = 0;
	/**
	 * Seed 0 gives the same split and the same order of training draws in every run.
	 */
	private Random random = new Random(0);

	public xMnistDatasetReader(File labels, File images, double testSetPart, int anzTrain, boolean log)
	{
		try (DataInputStream lin = open(labels); DataInputStream iin = open(images)) {
			if (lin.readInt() != 2049) throw new IOException("no IDX label file: " + labels);
			if (iin.readInt() != 2051) throw new IOException("no IDX image file: " + images);
			int nl = lin.readInt();
			int ni = iin.readInt();
			rows = iin.readInt();
			cols = iin.readInt();
			// If the two files give different counts, the smaller one bounds the reading.
			int n = Math.min(nl, ni);
			int[] perLabel = new int[10];
			// Each image is read as rows * cols bytes, one per pixel, e.g. 28 x 28 = 784.
			byte[] buf = new byte[rows * cols];
			for (int i = 0; i < n; i++) {
				// This is checked before each item. Labels above 9 are read but never counted, and
				// test items do not count either, so with testSetPart > 0 more than 10 * anzTrain
				// items are read.
				if (anzTrain > 0 && enough(perLabel, anzTrain)) break;
				int label = lin.readUnsignedByte();
				iin.readFully(buf);
				int[] pix = new int[buf.length];
				// The & 0xff turns the signed bytes back into 0..255.
				for (int k = 0; k < buf.length; k++) pix[k] = buf[k] & 0xff;
				xMnistItem item = new xMnistItem(pix, String.valueOf(label));
				if (random.nextDouble() < testSetPart) {
					test.add(item);
				} else {
					training.add(item);
					if (label < perLabel.length) perLabel[label]++;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (log) {
			System.out.println("M-NIST data: " + cols + " x " + rows + " pixels, " + training.size() +
							   " training items, " + test.size() + " test items");
		}
	}

	private static boolean enough(int[] perLabel, int anzTrain)
	{
		for (int c : perLabel) if (c < anzTrain) return false;
		return true;
	}

	private static DataInputStream open(File f) throws IOException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(f));
		// Two bytes are peeked: 0x1f 0x8b is the gzip signature, and reset rewinds so the IDX
		// magic is still read.
		in.mark(2);
		int b0 = in.read(), b1 = in.read();
		in.reset();
		if (b0 == 0x1f && b1 == 0x8b) in = new BufferedInputStream(new GZIPInputStream(in));
		return new DataInputStream(in);
	}

	/**
	 * A training item drawn at random.
	 */
	public xMnistItem getTrainingItem()
	{
		// An empty training set makes nextInt(0) throw IllegalArgumentException.
		return training.get(random.nextInt(training.size()));
	}

	/**
	 * The next test item; after the last one it starts again with the first.
	 */
	public xMnistItem getTestItem()
	{
		// An empty test set, e.g. with testSetPart 0, makes get(0) throw.
		xMnistItem item = test.get(nextTest);
		nextTest = (nextTest + 1) % test.size();
		return item;
	}
}
