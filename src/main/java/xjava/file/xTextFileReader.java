/*
 * Reads whitespace- or comma-separated numbers, formatted text tables and character masks, from
 * files or from in-memory line arrays, into arrays, and prints them. The simple readers split each
 * line into tokens and convert each token with xScanf.scanfs. The format readers split a format
 * with xScanf.parseFormat, make one typed column per conversion and fill one row per matching,
 * non-comment line. The Plus variants also return each row's line number as a last element, and
 * the multi-format variants merge chosen columns from several formats and reorder the rows by that
 * line number. The mask readers return the sizes mx, my and mz plus a flat or per-slice mask that
 * printMsk draws as a grid.
 */
package xjava.file;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.printf.xScanf;
import xjava.utilities.xConvertBase;
import xjava.utilities.xSort;

/**
 * Every member is static, so the no-argument constructor creates an object with no state.
 */
public class xTextFileReader {
	public static final int DEBUG = 10;

	public xTextFileReader() {
	}

	/**
	 * Test harness: each branch runs when the first argument contains its digit, so one argument
	 * can select several cases; for example "10" also runs case 1 because it contains the
	 * character '1'.
	 */
	public static void main(String args[]) {
		String arg = "";

		if (args.length > 0) {
			arg = args[0];
		}
		if (arg.indexOf('1') >= 0) {
			System.out.println("Debug 1");
			double[] x = xTextFileReader.readDataD("E:/Data/Images/PSI/20100901_NeutronScattering/binary/tif/sin/xAngleTab.txt");
			for (int i = 0; i < x.length; i++) {
				System.out.println(x[i]);
			}
			System.out.println(x.length);
			System.out.println();
		}
		if (arg.indexOf('2') >= 0) {
			System.out.println("Debug 2");
			Object[] x = xTextFileReader.readData("E:/Data/Images/Zement/sn70_28d_20kx_06070502_new/01results/xPoreSizeDistribution_3normBg.txt", "# Total volume [nm^3]:%f");
			for (int i = 0; i < ((double[]) x[0]).length; i++) {
				if (x[0] != null) {
					System.out.println("|" + ((double[]) x[0])[i] + "|");
				}
			}
			System.out.println();
		}
		if (arg.indexOf('3') >= 0) {
			System.out.println("Debug 3");
			Object[] x = xTextFileReader.readData("E:/Data/Jane/xjava/reko/xMatchCross.txt",
					"%d,%e,%f");
			for (int i = 0; i < ((int[]) x[0]).length; i++) {
				System.out.println("|" + ((int[]) x[0])[i] + "|"
						+ ((double[]) x[1])[i] + "|" + ((double[]) x[2])[i] + "|");
			}
			System.out.println();
		}
		if (arg.indexOf('4') >= 0) {
			System.out.println("Debug 4");
			String xFileName = "E:/Data/Jane/xjava/xDiverse/Sudoku/Sudokus/xSudoku_00_LeichtTierwelt.txt";
			if (args.length > 1) {
				xFileName = args[1];
			}
			// readIntMask returns {Integer mx, Integer my, Integer mz, int[] mask}, so the first
			// three entries are unboxed before the flat mask is drawn.
			Object[] msk = xTextFileReader.readIntMask(xFileName);
			xTextFileReader.printMsk(((Integer) msk[0]).intValue(),
					((Integer) msk[1]).intValue(),
					((Integer) msk[2]).intValue(),
					(int[]) msk[3]);
			System.out.println();
		}
		if (arg.indexOf('5') >= 0) {
			System.out.println("Debug 5");
			Object[] oo = xTextFileReader.readData("E:/Data/Jane/xjava/cluster/Tables/MolecularWeight.txt",
					"%d\t%s\t%s\t%f\t%s", "#");
			int[] ordn = (int[]) oo[0];
			String[] elems = (String[]) oo[1];
			String[] names = (String[]) oo[2];
			double[] molw = (double[]) oo[3];
			String[] rest = (String[]) oo[4];
			System.out.println("oo:" + oo);
			if (ordn == null) {
				System.out.println("ordn:" + ordn);
			} else {
				System.out.print("ordn:");
				for (int i = 0; i < ordn.length; i++) {
					System.out.print(ordn[i] + " ");
					if (i % 10 == 0) {
						System.out.println();
					}
				}
				System.out.println();
			}
			if (elems == null) {
				System.out.println("elems:" + elems);
			} else {
				System.out.print("elems:");
				for (int i = 0; i < elems.length; i++) {
					System.out.print(elems[i] + " ");
					if (i % 10 == 0) {
						System.out.println();
					}
				}
				System.out.println();
			}
			if (names == null) {
				System.out.println("names:" + names);
			} else {
				System.out.print("names:");
				for (int i = 0; i < names.length; i++) {
					System.out.print(names[i] + " ");
					if (i % 10 == 0) {
						System.out.println();
					}
				}
				System.out.println();
			}
			if (molw == null) {
				System.out.println("molw:" + molw);
			} else {
				System.out.print("molw:");
				for (int i = 0; i < molw.length; i++) {
					System.out.print(molw[i] + " ");
					if (i % 10 == 0) {
						System.out.println();
					}
				}
				System.out.println();
			}
			if (rest == null) {
				System.out.println("rest:" + rest);
			} else {
				System.out.print("rest:");
				for (int i = 0; i < rest.length; i++) {
					System.out.print(rest[i] + " ");
					if (i % 10 == 0) {
						System.out.println();
					}
				}
				System.out.println();
			}
			System.out.println();
		}
		if (arg.indexOf('6') >= 0) {
			System.out.println("Debug 6");
			// This format has 14 conversions, so readDataPlus returns 15 elements, the last being
			// the line index of each kept row.
			Object[] o = xTextFileReader.readDataPlus("C:/Data/Measure/Results9B/001-222_05_2017_Surface2_Pos1_1-2-3-4-522_05_2017_Surface2_Pos4_1-1repeated-2-3-4-5/Results1_Cart/Chirp/brst1/RepeatedPositionsComplexReflCoeff.txt",
					"@%d %d %d %f (%f) %f (%f) %f (%f) %f (%f) %f (%f) %s");
			xTextFileReader.printData(o);
			System.out.println();
		}
		if (arg.indexOf('7') >= 0) {
			System.out.println("Debug 7");
			Object[] o = xTextFileReader.readData("E:/Data/Jane/xjava/cluster/Tables/xMolekulargewicht.txt",
					"%d\t%s\t%s\t%f\t%s", "#");
			xTextFileReader.printData(o);
		}
		if (arg.indexOf('8') >= 0) {
			System.out.println("Debug 8");
			Object[] o = xTextFileReader.readData("E:/Data/Jane/xjava/cluster/Tables/Model_QuaKaliAnoAlbMusBioCalDolTitApa.txt",
					"%s", "#");
			xTextFileReader.printData(o);
		}
		if (arg.indexOf('9') >= 0) {
			// Format 0 has 14 conversions and format 1 has 13, so index 14 and index 13 select
			// each format's line-number column; -1 pads the leading integer column that the second
			// format lacks.
			Object[] o = xTextFileReader.readDataPlus("C:/Data/Measure/Results9B/001-222_05_2017_Surface2_Pos1_1-2-3-4-522_05_2017_Surface2_Pos4_1-1repeated-2-3-4-5/Results1_Cart/Chirp/brst1/RepeatedPositionsComplexReflCoeff.txt",
					new String[] {"@%d %d %d %f (%f) %f (%f) %f (%f) %f (%f) %f (%f) %s",
							"@%d %d %f (%f) %f (%f) %f (%f) %f (%f) %f (%f) %s"},
					 new int[][] {{0,1,2,3,13,14},{-1,0,1,2,12,13},{-1,-1,0,1,11,12}},
					 "#");
			xTextFileReader.printData(o);
			System.out.println();
		}
		// Runs when there are no arguments. The three formats differ only in how many leading %d
		// fields they expect, and the columns table maps each of them onto the same six output
		// columns; missing leading integers become Integer.MIN_VALUE, which printData2 passes as
		// null.
		if (args.length == 0 || arg.indexOf("10") >= 0) {
			xTextFileReader.printData2(xTextFileReader.readDataPlus(
					new String[] {
					"@   1    1    1    +0.57572639 (0.00601907)    -0.93760037 (0.01147072)    +1.75982702 (0.01837244)    -0.94656962 (0.01157574)    +0.61645508 (0.00000000)    Chirp/brst1",
					"@             2    +0.61373317 (0.00611960)    -1.00801182 (0.01192491)    +1.67799425 (0.01839020)    -1.03003705 (0.01128964)    +0.62255859 (0.00000000)    Chirp/brst1",
					"@        2    1    +0.62387925 (0.00420531)    -1.36383092 (0.01653878)    +1.20544505 (0.01521307)    -1.10704732 (0.01031177)    +0.61633301 (0.00085880)    Chirp/brst1",
					"@             2    +0.64876795 (0.00482798)    -1.39443004 (0.01694242)    +1.17558181 (0.01567991)    -1.14519989 (0.01076369)    +0.62243652 (0.00085880)    Chirp/brst1",
					"@        6    1            NaN (       NaN)            NaN (       NaN)            NaN (       NaN)            NaN (       NaN)            NaN (       NaN)    Chirp/brst1",
					"@             2            NaN (       NaN)            NaN (       NaN)            NaN (       NaN)            NaN (       NaN)            NaN (       NaN)    Chirp/brst1",
					"@   2    1    1    +0.60777771 (0.00592247)    +0.88052475 (0.01005237)    +1.89761543 (0.01904326)    +0.97849894 (0.01126735)    +0.59204102 (0.00000000)    Chirp/brst1",
					"@             2    +0.60573339 (0.00612989)    +0.91328871 (0.01090674)    +1.83425689 (0.01954826)    +0.98722208 (0.01151626)    +0.59814453 (0.00000000)    Chirp/brst1",
					"@        2    1    +0.66538757 (0.00587904)    -1.99945259 (0.01323573)    +0.66765809 (0.00933601)    -1.13942373 (0.00755970)    +0.61645508 (0.00000000)    Chirp/brst1",
					"@             2    +0.67117184 (0.00635519)    -2.07087827 (0.01261239)    +0.62073892 (0.00887685)    -1.13440084 (0.00778751)    +0.62255859 (0.00000000)    Chirp/brst1",
					"@             3    +0.69840133 (0.00662444)    -2.06539321 (0.01223652)    +0.61926377 (0.00903143)    -1.17612016 (0.00711195)    +0.62866211 (0.00000000)    Chirp/brst1"},
					new String[] {"@%d %d %d %f (%f) %f (%f) %f (%f) %f (%f) %f (%f) %s",
							"@%d %d %f (%f) %f (%f) %f (%f) %f (%f) %f (%f) %s",
							"@%d %f (%f) %f (%f) %f (%f) %f (%f) %f (%f) %s"},
					 new int[][] {{0,1,2,3,13,14},{-1,0,1,2,12,13},{-1,-1,0,1,11,12}}, "#"),
					 "@ %d  %d  %d  %11f  %s\n");
			System.out.println();
		}
	}
	/**
	 * Reads every integer token of a file into one flat array, line by line. Tokens that scanfs
	 * cannot convert are skipped, and blank lines add nothing.
	 */
	public static int[] readDataI(String filename) {
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";

		int[] data = new int[128];
		int n = 0;
		// The outer loop reads lines until readLine returns null; an IOException also ends it by
		// setting line to null.
		do {
			try {
				line = br.readLine();
				// Consumes the line one token at a time: the leading token is scanned and then cut
				// off, up to the first space, until nothing remains.
				while (line != null && line.length() > 0) {
					line = line.trim();
					Object[] x = xScanf.scanfs("%d", line);

					// Only spaces separate tokens here; the remainder is trimmed, so runs of
					// several spaces count as one separator.
					if (line.indexOf(' ') >= 0) {
						line = line.substring(line.indexOf(' ')).trim();
					} else {
						line = "";
					}
					// The buffer doubles before it can overflow: growth happens at length-1, so
					// for example 127 stored values in a buffer of 128 make it 256.
					if (n >= data.length -1) {
						int[] tmp = new int[data.length*2];
						System.arraycopy(data, 0, tmp, 0, data.length);
						data = tmp;
					}
					// A null scan result means the token was not an integer; the token is still
					// consumed but no value is stored.
					if (x != null) {
						data[n++] = ((Integer) x[0]).intValue();
					}
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);
		// Copies only the n filled values, so the result length equals the number of parsed tokens
		// and is 0 for an empty file.
		int[] datax = new int[n];
		System.arraycopy(data, 0, datax, 0, datax.length);
		return datax;
	}
	/**
	 * Works exactly like readDataI, but scans each token with %f and stores doubles.
	 */
	public static double[] readDataD(String filename) {
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";

		double[] data = new double[128];
		int n = 0;
		do {
			try {
				line = br.readLine();
				while (line != null && line.length() > 0) {
					line = line.trim();
					Object[] x = xScanf.scanfs("%f", line);

					if (line.indexOf(' ') >= 0) {
						line = line.substring(line.indexOf(' ')).trim();
					} else {
						line = "";
					}
					if (n >= data.length -1) {
						double[] tmp = new double[data.length*2];
						System.arraycopy(data, 0, tmp, 0, data.length);
						data = tmp;
					}
					if (x != null) {
						data[n++] = ((Double) x[0]).doubleValue();
					}
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);
		double[] datax = new double[n];
		System.arraycopy(data, 0, datax, 0, datax.length);
		return datax;
	}
	/**
	 * Returns one float row per line that holds at least one number; lines without a parsable
	 * token produce no row, so row numbers need not match line numbers.
	 */
	public static float[][] readDataF(String filename) {
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";

		// The outer array starts with one slot and grows by doubling as rows are completed.
		float[][] data = new float[1][];
		int ntabs = 0;
		do {
			try {
				int n = 0;
				// A fresh one-element buffer per line; it doubles as tokens arrive and is cut to
				// the exact count n once the line ends.
				data[ntabs] = new float[1];
				line = br.readLine();
				if (line != null) {
					// Commas are turned into spaces so that comma-separated and space-separated
					// lines share the space-based token splitting below.
					line = line.replace(',',' ');
				}
				while (line != null && line.length() > 0) {
					line = line.trim();
					Object[] x = xScanf.scanfs("%f", line);

					if (line.indexOf(' ') >= 0) {
						line = line.substring(line.indexOf(' ')).trim();
					} else {
						line = "";
					}
					if (n >= data[ntabs].length -1) {
						float[] tmp = new float[2*data[ntabs].length];
						System.arraycopy(data[ntabs], 0, tmp, 0, data[ntabs].length);
						data[ntabs] = tmp;
					}
					if (x != null) {
						data[ntabs][n++] = (float) ((Double) x[0]).doubleValue();
					}
				}
				// Only a line that yielded at least one value becomes a row and advances ntabs;
				// otherwise the buffer is overwritten by the next line.
				if (n > 0) {
					float[] tmp = new float[n];
					System.arraycopy(data[ntabs], 0, tmp, 0, n);
					data[ntabs] = tmp;
					ntabs++;
				}
				// Keeps a free slot for data[ntabs] at the start of the next iteration; for
				// example, after the first row ntabs is 1 and the outer array grows from 1 to 2.
				if (ntabs >= data.length -1) {
					float[][] tmp = new float[2*data.length][];
					System.arraycopy(data, 0, tmp, 0, data.length);
					data = tmp;
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);
		float[][] datax = new float[ntabs][];
		System.arraycopy(data, 0, datax, 0, datax.length);
		return datax;
	}
	/**
	 * Same line-per-row reading as readDataF, with double values instead of float.
	 */
	public static double[][] readData(String filename) {
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";

		double[][] data = new double[1][];
		int ntabs = 0;
		do {
			try {
				int n = 0;
				data[ntabs] = new double[1];
				line = br.readLine();
				if (line != null) {
					line = line.replace(',',' ');
				}
				while (line != null && line.length() > 0) {
					line = line.trim();
					Object[] x = xScanf.scanfs("%f", line);

					if (line.indexOf(' ') >= 0) {
						line = line.substring(line.indexOf(' ')).trim();
					} else {
						line = "";
					}
					if (n >= data[ntabs].length -1) {
						double[] tmp = new double[2*data[ntabs].length];
						System.arraycopy(data[ntabs], 0, tmp, 0, data[ntabs].length);
						data[ntabs] = tmp;
					}
					if (x != null) {
						data[ntabs][n++] = ((Double) x[0]).doubleValue();
					}
				}
				if (n > 0) {
					double[] tmp = new double[n];
					System.arraycopy(data[ntabs], 0, tmp, 0, n);
					data[ntabs] = tmp;
					ntabs++;
				}
				if (ntabs >= data.length -1) {
					double[][] tmp = new double[2*data.length][];
					System.arraycopy(data, 0, tmp, 0, data.length);
					data = tmp;
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);
		double[][] datax = new double[ntabs][];
		System.arraycopy(data, 0, datax, 0, datax.length);
		return datax;
	}
	public static Object[] readData(String filename, String format) {
		return readData(filename, format, null);
	}
	/**
	 * Reads the file twice: first to count the non-comment lines that size the columns, then to
	 * scan each such line with the format. Columns that never received a value are dropped, and
	 * the columns after them move down one slot, leaving null slots at the end of the result.
	 */
	public static Object[] readData(String filename, String format, String comment) {
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";

		// Lines that start with the comment prefix are not counted; with a null comment every line
		// counts, including blank ones.
		int nlines = 0;
		do {
			try {
				line = br.readLine();
				if (line != null) {
					if (comment == null || !line.startsWith(comment)) {
						nlines++;
					}
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);

		// The reader is reopened because the counting pass consumed the whole stream.
		try {
			br.close();
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}

		// parseFormat yields literal parts and conversions; only entries beginning with '%' are
		// conversions and each becomes one column.
		Vector v = xScanf.parseFormat(format);
		int ntoken = 0;
		for (int i = 0; i < v.size(); i++) {
			if (((String) v.get(i)).startsWith("%")) {
				ntoken++;
			}
		}
		int ncol = 0;
		// Each column is typed by the last letter of its conversion: f and e give double[], d
		// gives int[], s gives String[]; any other letter leaves that column null.
		Object[] data = new Object[ntoken];
		char[] cc = new char[ntoken];

		for (int i = 0; i < v.size(); i++) {
			String token = ((String) v.get(i));
			if (token.startsWith("%")) {
				if (token.endsWith("f")) {
					data[ncol] = new double[nlines];
				} else if (token.endsWith("e")) {
					data[ncol] = new double[nlines];
				} else if (token.endsWith("d")) {
					data[ncol] = new int[nlines];
				} else if (token.endsWith("s")) {
					data[ncol] = new String[nlines];
				}
				// cc keeps the conversion letter per column so the row loop can store each scanned
				// value in the right primitive array.
				cc[ncol] = token.charAt(token.length() - 1);
				ncol++;
			}
		}

		int n = 0;
		// strange[i] stays true until column i receives at least one non-null value; such columns
		// are dropped at the end.
		boolean[] strange = new boolean[ntoken];
		for (int j = 0; j < strange.length; j++) {
			strange[j] = true;
		}
		do {
			try {
				line = br.readLine();
				if (line != null) {
					// In a do-while, continue jumps to the loop condition, so a comment line is
					// skipped and a null line ends the loop.
					if (line != null && comment != null && line.startsWith(comment)) {
						continue;
					}
				} else {
					continue;
				}
				// The i-th entry of the scan result corresponds to the i-th conversion; any entry
				// can be null when that field did not match.
				Object[] x = xScanf.scanfs(format, v, ntoken, line);

				// A row counts when any of its fields is non-null; fields that stayed null keep
				// the array default (0, 0.0 or null) in that row.
				if (x != null) {
					boolean allnull = true;
					for (int i = 0; i < x.length; i++) {
						if (x[i] != null) {
							allnull = false;
							if (cc[i] == 'f' || cc[i] == 'e') {
								((double[]) data[i])[n] = ((Double) x[i]).doubleValue();
							} else if (cc[i] == 'd') {
								((int[]) data[i])[n] = ((Integer) x[i]).intValue();
							} else if (cc[i] == 's') {
								((String[]) data[i])[n] = ((String) x[i]);
							}
							strange[i] = false;
						}
					}
					if (!allnull) {
						n++;
					}
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);
		// Compaction: each surviving column is copied to its first n rows, while datax keeps
		// ntoken slots. For example, with %d,%f,%s and an %f that never matched, the result is
		// {int[], String[], null}.
		Object[] datax = new Object[ntoken];
		ncol=0;
		int t = 0;
		for (int i = 0; i < v.size(); i++) {
			String token = ((String) v.get(i));
			if (token.startsWith("%")) {
				if (strange[t]) {
					// ignore
				} else if (token.endsWith("f")) {
					datax[ncol] = new double[n];
				} else if (token.endsWith("e")) {
					datax[ncol] = new double[n];
				} else if (token.endsWith("d")) {
					datax[ncol] = new int[n];
				} else if (token.endsWith("s")) {
					datax[ncol] = new String[n];
				}
				cc[ncol] = token.charAt(token.length() - 1);
				if (!strange[t]) {
					System.arraycopy(data[t], 0, datax[ncol], 0, n);
					ncol++;
				}
				t++;
			}
		}
		data = datax;
		try {
			br.close();
		} catch (IOException e) {
			System.out.println(e);
		}

		return data;
	}
	public static Object[] readDataPlus(String filename, String format) {
		return readDataPlus(filename, format, null);
	}
	// the last element of the result holds the line index of each row
	public static Object[] readDataPlus(String filename, String format, String comment) {
		// Like readData(filename, format, comment), but columns start as boxed arrays so a missing
		// field stays null, rows with any null field are dropped, and no column is removed.
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";

		// This first pass sizes the arrays; comment lines are excluded here but still counted
		// later by nn.
		int nlines = 0;
		do {
			try {
				line = br.readLine();
				if (line != null) {
					if (comment == null || !line.startsWith(comment)) {
						nlines++;
					}
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);

		try {
			br.close();
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}

		Vector v = xScanf.parseFormat(format);
		int ntoken = 0;
		for (int i = 0; i < v.size(); i++) {
			if (((String) v.get(i)).startsWith("%")) {
				ntoken++;
			}
		}
		int ncol = 0;
		// One extra slot holds the line-number array after the last column.
		Object[] data = new Object[ntoken+1];
		int[] index = new int[nlines];
		char[] cc = new char[ntoken];

		for (int i = 0; i < v.size(); i++) {
			String token = ((String) v.get(i));
			if (token.startsWith("%")) {
				if (token.endsWith("f")) {
					// Boxed Double and Integer arrays are used so that an unfilled cell can be
					// told apart from a real zero in the keep pass below.
					data[ncol] = new Double[nlines];
				} else if (token.endsWith("e")) {
					data[ncol] = new Double[nlines];
				} else if (token.endsWith("d")) {
					data[ncol] = new Integer[nlines];
				} else if (token.endsWith("s")) {
					data[ncol] = new String[nlines];
				}
				cc[ncol] = token.charAt(token.length() - 1);
				ncol++;
			}
		}

		int n = 0;
		boolean[] strange = new boolean[ntoken];
		for (int j = 0; j < strange.length; j++) {
			strange[j] = true;
		}
		// nn is the zero-based number of the current physical line, comment lines included.
		int nn = 0;
		do {
			try {
				line = br.readLine();
				if (line != null) {
					// The nn++ before each continue is needed because continue in a do-while skips
					// the increment at the end of the body; without it comment lines would not
					// advance the line number.
					if (line != null && comment != null && line.startsWith(comment)) {
						nn++;
						continue;
					}
				} else {
					nn++;
					continue;
				}
				Object[] x = xScanf.scanfs(format, v, ntoken, line);

				if (x != null) {
					boolean allnull = true;
					for (int i = 0; i < x.length; i++) {
						if (x[i] != null) {
							allnull = false;
							if (cc[i] == 'f' || cc[i] == 'e') {
								((Double[]) data[i])[n] = (Double) x[i];
							} else if (cc[i] == 'd') {
								((Integer[]) data[i])[n] = (Integer)x[i];
							} else if (cc[i] == 's') {
								((String[]) data[i])[n] = (String) x[i];
							}
							strange[i] = false;
						}
					}
					if (!allnull) {
						// Records the physical line of each stored row, so index[k] is the file
						// line that produced row k.
						index[n++] = nn;
					}
				}
			} catch (IOException e) {
				line = null;
			}
			nn++;
		} while (line != null);
		// keep[j] turns false when any typed column is null at j; this drops rows with a missing
		// field and also the unused slots from n to nlines-1.
		boolean[] keep = new boolean[nlines];
		for (int i = 0; i < nlines; i++) {
			keep[i] = true;
		}
		for (int i = 0; i < ntoken; i++) {
			if (data[i] instanceof Integer[]) {
				for (int j = 0; j < ((Integer[]) data[i]).length; j++) {
					if (((Integer[]) data[i])[j] == null) {
						keep[j] = false;
					}
				}
			} else if (data[i] instanceof Double[]) {
				for (int j = 0; j < ((Double[]) data[i]).length; j++) {
					if (((Double[]) data[i])[j] == null) {
						keep[j] = false;
					}
				}
			} else if (data[i] instanceof String[]) {
				for (int j = 0; j < ((String[]) data[i]).length; j++) {
					if (((String[]) data[i])[j] == null) {
						keep[j] = false;
					}
				}
			}
		}
		// ntr is the number of complete rows; for example, 5 counted lines with 3 fully matched
		// rows give ntr = 3.
		int ntr = 0;
		for (int i = 0; i < nlines; i++) {
			if (keep[i]) {
				ntr++;
			}
		}
		// Unboxes each column into a primitive array of ntr entries, copying only the rows marked
		// to keep.
		for (int i = 0; i < ntoken; i++) {
			if (data[i] instanceof Integer[]) {
				int[] temp = new int[ntr];
				int count =0;
				for (int j = 0; j < ((Integer[]) data[i]).length; j++) {
					if (keep[j]) {
						temp[count++] = ((Integer[]) data[i])[j].intValue();
					}
				}
				data[i] = temp;
			} else if (data[i] instanceof Double[]) {
				double[] temp = new double[ntr];
				int count =0;
				for (int j = 0; j < ((Double[]) data[i]).length; j++) {
					if (keep[j]) {
						temp[count++] = ((Double[]) data[i])[j].doubleValue();
					}
				}
				data[i] = temp;
			} else if (data[i] instanceof String[]) {
				String[] temp = new String[ntr];
				int count =0;
				for (int j = 0; j < ((String[]) data[i]).length; j++) {
					if (keep[j]) {
						temp[count++] = ((String[]) data[i])[j];
					}
				}
				data[i] = temp;
			}
		}
		// The line numbers are filtered with the same keep mask so that they stay aligned with the
		// data rows.
		int[] temp = new int[ntr];
		int count =0;
		for (int i = 0; i < index.length; i++) {
			if (keep[i]) {
				temp[count++] = index[i];
			}
		}
		index = temp;

		data[ntoken] = index;
		try {
			br.close();
		} catch (IOException e) {
			System.out.println(e);
		}

		return data;
	}
	public static Object[] readDataPlus(String filename, String[] format, int[][] columns) {
		return readDataPlus(filename, format, columns, null);
	}
	/**
	 * Runs readDataPlus once per format and builds output column cc by joining, format after
	 * format, column columns[i][cc] of that format's result. A negative entry adds placeholders
	 * instead: Integer.MIN_VALUE, NaN or null. Afterwards every output column is reordered by the
	 * permutation from xSort.sort applied to the joined line numbers.
	 */
	public static Object[] readDataPlus(String filename, String[] format, int[][] columns, String comment) {
		Object[] o = new Object[format.length];

		// Each format reads the whole file again, and readDataPlus reads it twice, so n formats
		// cost 2n passes over the file.
		for (int i = 0; i < format.length; i++) {
			o[i] = readDataPlus(filename, format[i], comment);
		}
		// m, the widest row of columns, sets the number of output columns; columns must have at
		// least as many rows as there are formats.
		int m = 0;
		for (int i = 0; i < columns.length; i++) {
			m = columns[i].length > m ? columns[i].length : m;
		}
		int[] index = null;
		Object[] data = new Object[m];
		for (int i = 0; i < format.length; i++) {
			Object[] ooi = (Object[]) o[i];
			// Output column cc grows by this format's rows only when columns[i] has an entry at
			// cc, so shorter rows leave the higher output columns unchanged.
			int[] c = columns[i];
			for (int cc = 0; cc < c.length; cc++) {
			// An entry may be as large as ooi.length-1, which selects this format's line-number
			// array; larger values throw.
			if (c[cc] >= ooi.length) {
				throw (new IllegalArgumentException("too large entry[" + i + "][" + cc + "] = " + c[cc]));
			} else if (c[cc] < 0) {
				// The placeholder type follows the type of column 0 of this format's result, and
				// that type must match whatever data[cc] already holds, otherwise an
				// IllegalArgumentException is thrown.
				if (ooi[0] instanceof int[]) {
					if (data[cc] == null) {
						data[cc] = new int[((int[]) ooi[0]).length];
						for (int xx = 0; xx < ((int[]) data[cc]).length; xx++) {
							((int[]) data[cc])[xx] = Integer.MIN_VALUE;
						}
					} else {
						if (data[cc] instanceof int[]) {
							int[] temp = data[cc] == null ? new int[0] : (int[]) data[cc];
							int[] iio = (int[]) ooi[0];
							data[cc] = new int[temp.length+iio.length];
							int count = 0;
							for (int k = 0; k < temp.length; k++) {
								((int[]) data[cc])[count++] = temp[k];
							}
							for (int k = 0; k < iio.length; k++) {
								((int[]) data[cc])[count++] = Integer.MIN_VALUE;
							}
						} else {
							throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not int[]"));
						}
					}
				} else if (ooi[0] instanceof double[]) {
					if (data[cc] == null) {
						data[cc] = new double[((double[]) ooi[0]).length];
						for (int xx = 0; xx < ((double[]) data[cc]).length; xx++) {
							((double[]) data[cc])[xx] = Double.NaN;
						}
					} else {
						if (data[cc] instanceof double[]) {
							double[] temp = data[cc] == null ? new double[0] : (double[]) data[cc];
							double[] iio = (double[]) ooi[0];
							data[cc] = new double[temp.length+iio.length];
							int count = 0;
							for (int k = 0; k < temp.length; k++) {
								((double[]) data[cc])[count++] = temp[k];
							}
							for (int k = 0; k < iio.length; k++) {
								((double[]) data[cc])[count++] = Double.NaN;
							}
						} else {
							throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not double[]"));
						}
					}
				} else if (ooi[0] instanceof String[]) {
					if (data[cc] == null) {
						data[cc] = new String[((String[]) ooi[0]).length];
						for (int xx = 0; xx < ((String[]) data[cc]).length; xx++) {
							((String[]) data[cc])[xx] = null;
						}
					} else {
						if (data[cc] instanceof String[]) {
							String[] temp = data[cc] == null ? new String[0] : (String[]) data[cc];
							String[] iio = (String[]) ooi[0];
							data[cc] = new String[temp.length+iio.length];
							int count = 0;
							for (int k = 0; k < temp.length; k++) {
								((String[]) data[cc])[count++] = temp[k];
							}
							for (int k = 0; k < iio.length; k++) {
								((String[]) data[cc])[count++] = null;
							}
						} else {
							throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not String[]"));
						}
					}
				}
			} else if (ooi[c[cc]] instanceof int[]) {
				if (data[cc] == null) {
					data[cc] = ooi[c[cc]];
				} else {
					if (data[cc] instanceof int[]) {
						int[] temp = data[cc] == null ? new int[0] : (int[]) data[cc];
						int[] iio = (int[]) ooi[c[cc]];
						data[cc] = new int[temp.length+iio.length];
						int count = 0;
						for (int k = 0; k < temp.length; k++) {
							((int[]) data[cc])[count++] = temp[k];
						}
						for (int k = 0; k < iio.length; k++) {
							((int[]) data[cc])[count++] = iio[k];
						}
					} else {
						throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not int[]"));
					}
				}
			} else if (ooi[c[cc]] instanceof double[]) {
				if (data[cc] == null) {
					data[cc] = ooi[c[cc]];
				} else {
					if (data[cc] instanceof double[]) {
						double[] temp = data[cc] == null ? new double[0] : (double[]) data[cc];
						double[] iio = (double[]) ooi[c[cc]];
						data[cc] = new double[temp.length+iio.length];
						int count = 0;
						for (int k = 0; k < temp.length; k++) {
							((double[]) data[cc])[count++] = temp[k];
						}
						for (int k = 0; k < iio.length; k++) {
							((double[]) data[cc])[count++] = iio[k];
						}
					} else {
						throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not double[]"));
					}
				}
			} else if (ooi[c[cc]] instanceof String[]) {
				if (data[cc] == null) {
					data[cc] = ooi[c[cc]];
				} else {
					if (data[cc] instanceof String[]) {
						String[] temp = data[cc] == null ? new String[0] : (String[]) data[cc];
						String[] iio = (String[]) ooi[c[cc]];
						data[cc] = new String[temp.length+iio.length];
						int count = 0;
						for (int k = 0; k < temp.length; k++) {
							((String[]) data[cc])[count++] = temp[k];
						}
						for (int k = 0; k < iio.length; k++) {
							((String[]) data[cc])[count++] = iio[k];
						}
					} else {
						throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not String[]"));
					}
				}
			}}
			// The line-number arrays are joined in format order, giving one entry per merged row
			// in the same order as the appended columns.
			if (index == null) {
				index = (int[]) ooi[ooi.length - 1];
			} else {
				if (ooi[ooi.length - 1] instanceof int[]) {
					int[] temp = index;
					int[] iio = (int[]) ooi[ooi.length - 1];
					index = new int[temp.length+iio.length];
					int count = 0;
					for (int k = 0; k < temp.length; k++) {
						index[count++] = temp[k];
					}
					for (int k = 0; k < iio.length; k++) {
						index[count++] = iio[k];
					}
				} else {
					throw (new IllegalArgumentException("entry [" + i + "][" + (ooi.length-1) + "] is not int[]"));
				}
			}
		}
		// Output row it takes input row ix[it] in every int, double and String column. The joined
		// index array itself is not part of the result unless a columns entry selected it.
		int[] ix = xSort.sort(index);
		for (int id = 0; id < data.length; id++) {
			if (data[id] instanceof int[]) {
				int[] idata = (int[]) data[id];
				int[] idatax = new int[idata.length];
				for (int it = 0; it < idatax.length; it++) {
					idatax[it] = idata[ix[it]];
				}
				data[id] = idatax;
			} else if (data[id] instanceof double[]) {
				double[] idata = (double[]) data[id];
				double[] idatax = new double[idata.length];
				for (int it = 0; it < idatax.length; it++) {
					idatax[it] =  idata[ix[it]];
				}
				data[id] = idatax;
			} else if (data[id] instanceof String[]) {
				String[] idata = (String[]) data[id];
				String[] idatax = new String[idata.length];
				for (int it = 0; it < idatax.length; it++) {
					idatax[it] =  idata[ix[it]];
				}
				data[id] = idatax;
			}
		}

		return data;
	}
	/**
	 * Same as the file-based readData, but the rows come from the given array, so no counting pass
	 * is needed and the column capacity is lines.length.
	 */
	public static Object[] readData(String[] lines, String format) {
		return readData(lines, format, null);
	}
	public static Object[] readData(String[] lines, String format, String comment) {
		String line = "";

		int nlines = lines.length;

		Vector v = xScanf.parseFormat(format);
		int ntoken = 0;
		for (int i = 0; i < v.size(); i++) {
			if (((String) v.get(i)).startsWith("%")) {
				ntoken++;
			}
		}
		int ncol = 0;
		Object[] data = new Object[ntoken];
		char[] cc = new char[ntoken];

		for (int i = 0; i < v.size(); i++) {
			String token = ((String) v.get(i));
			if (token.startsWith("%")) {
				if (token.endsWith("f")) {
					data[ncol] = new double[nlines];
				} else if (token.endsWith("e")) {
					data[ncol] = new double[nlines];
				} else if (token.endsWith("d")) {
					data[ncol] = new int[nlines];
				} else if (token.endsWith("s")) {
					data[ncol] = new String[nlines];
				}
				cc[ncol] = token.charAt(token.length() - 1);
				ncol++;
			}
		}

		int n = 0;
		boolean[] strange = new boolean[ntoken];
		for (int j = 0; j < strange.length; j++) {
			strange[j] = true;
		}
		// Null array entries are skipped like comment lines.
		for (int l = 0; l < lines.length; l++) {
			if (lines[l] != null) {
				line = lines[l];
			} else {
				continue;
			}
			if (line != null) {
				if (line != null && comment != null && line.startsWith(comment)) {
					continue;
				}
			} else {
				continue;
			}
			Object[] x = xScanf.scanfs(format, v, ntoken, line);

			if (x != null) {
				boolean allnull = true;
				for (int i = 0; i < x.length; i++) {
					if (x[i] != null) {
						allnull = false;
						if (cc[i] == 'f' || cc[i] == 'e') {
							((double[]) data[i])[n] = ((Double) x[i]).doubleValue();
						} else if (cc[i] == 'd') {
							((int[]) data[i])[n] = ((Integer) x[i]).intValue();
						} else if (cc[i] == 's') {
							((String[]) data[i])[n] = ((String) x[i]);
						}
						strange[i] = false;
					}
				}
				if (!allnull) {
					n++;
				}
			}
		}
		Object[] datax = new Object[ntoken];
		ncol=0;
		int t = 0;
		for (int i = 0; i < v.size(); i++) {
			String token = ((String) v.get(i));
			if (token.startsWith("%")) {
				if (strange[t]) {
					// ignore
				} else if (token.endsWith("f")) {
					datax[ncol] = new double[n];
				} else if (token.endsWith("e")) {
					datax[ncol] = new double[n];
				} else if (token.endsWith("d")) {
					datax[ncol] = new int[n];
				} else if (token.endsWith("s")) {
					datax[ncol] = new String[n];
				}
				cc[ncol] = token.charAt(token.length() - 1);
				if (!strange[t]) {
					System.arraycopy(data[t], 0, datax[ncol], 0, n);
					ncol++;
				}
				t++;
			}
		}
		data = datax;

		return data;
	}
	public static Object[] readDataPlus(String[] lines, String format) {
		return readDataPlus(lines, format, null);
	}
	/**
	 * Same as the file-based readDataPlus, but the recorded row number is the position l in lines,
	 * so skipped null and comment entries still occupy positions.
	 */
	public static Object[] readDataPlus(String[] lines, String format, String comment) {
		String line = "";

		int nlines = lines.length;

		Vector v = xScanf.parseFormat(format);
		int ntoken = 0;
		for (int i = 0; i < v.size(); i++) {
			if (((String) v.get(i)).startsWith("%")) {
				ntoken++;
			}
		}
		int ncol = 0;
		Object[] data = new Object[ntoken+1];
		int[] index = new int[nlines];
		char[] cc = new char[ntoken];

		for (int i = 0; i < v.size(); i++) {
			String token = ((String) v.get(i));
			if (token.startsWith("%")) {
				if (token.endsWith("f")) {
					data[ncol] = new Double[nlines];
				} else if (token.endsWith("e")) {
					data[ncol] = new Double[nlines];
				} else if (token.endsWith("d")) {
					data[ncol] = new Integer[nlines];
				} else if (token.endsWith("s")) {
					data[ncol] = new String[nlines];
				}
				cc[ncol] = token.charAt(token.length() - 1);
				ncol++;
			}
		}

		int n = 0;
		boolean[] strange = new boolean[ntoken];
		for (int j = 0; j < strange.length; j++) {
			strange[j] = true;
		}
		for (int l = 0; l < lines.length; l++) {
			if (lines[l] != null) {
				line = lines[l];
			} else {
				continue;
			}
			if (line != null) {
				if (line != null && comment != null && line.startsWith(comment)) {
					continue;
				}
			} else {
				continue;
			}
			Object[] x = xScanf.scanfs(format, v, ntoken, line);

			if (x != null) {
				boolean allnull = true;
				for (int i = 0; i < x.length; i++) {
					if (x[i] != null) {
						allnull = false;
						if (cc[i] == 'f' || cc[i] == 'e') {
							((Double[]) data[i])[n] = (Double) x[i];
						} else if (cc[i] == 'd') {
							((Integer[]) data[i])[n] = (Integer)x[i];
						} else if (cc[i] == 's') {
							((String[]) data[i])[n] = (String) x[i];
						}
						strange[i] = false;
					}
				}
				if (!allnull) {
					// Unlike the file version there is no separate counter; the array index l is
					// the line number.
					index[n++] = l;
				}
			}
		}
		boolean[] keep = new boolean[nlines];
		for (int i = 0; i < nlines; i++) {
			keep[i] = true;
		}
		for (int i = 0; i < ntoken; i++) {
			if (data[i] instanceof Integer[]) {
				for (int j = 0; j < ((Integer[]) data[i]).length; j++) {
					if (((Integer[]) data[i])[j] == null) {
						keep[j] = false;
					}
				}
			} else if (data[i] instanceof Double[]) {
				for (int j = 0; j < ((Double[]) data[i]).length; j++) {
					if (((Double[]) data[i])[j] == null) {
						keep[j] = false;
					}
				}
			} else if (data[i] instanceof String[]) {
				for (int j = 0; j < ((String[]) data[i]).length; j++) {
					if (((String[]) data[i])[j] == null) {
						keep[j] = false;
					}
				}
			}
		}
		int ntr = 0;
		for (int i = 0; i < nlines; i++) {
			if (keep[i]) {
				ntr++;
			}
		}
		for (int i = 0; i < ntoken; i++) {
			if (data[i] instanceof Integer[]) {
				int[] temp = new int[ntr];
				int count =0;
				for (int j = 0; j < ((Integer[]) data[i]).length; j++) {
					if (keep[j]) {
						temp[count++] = ((Integer[]) data[i])[j].intValue();
					}
				}
				data[i] = temp;
			} else if (data[i] instanceof Double[]) {
				double[] temp = new double[ntr];
				int count =0;
				for (int j = 0; j < ((Double[]) data[i]).length; j++) {
					if (keep[j]) {
						temp[count++] = ((Double[]) data[i])[j].doubleValue();
					}
				}
				data[i] = temp;
			} else if (data[i] instanceof String[]) {
				String[] temp = new String[ntr];
				int count =0;
				for (int j = 0; j < ((String[]) data[i]).length; j++) {
					if (keep[j]) {
						temp[count++] = ((String[]) data[i])[j];
					}
				}
				data[i] = temp;
			}
		}
		int[] temp = new int[ntr];
		int count =0;
		for (int j = 0; j < index.length; j++) {
			if (keep[j]) {
				temp[count++] = index[j];
			}
		}
		index = temp;

		data[ntoken] = index;

		return data;
	}
	public static Object[] readDataPlus(String[] lines, String[] format, int[][] columns) {
		return readDataPlus(lines, format, columns, null);
	}
	/**
	 * Same column merge and reordering as the file-based multi-format readDataPlus, with each
	 * format scanning the in-memory lines once.
	 */
	public static Object[] readDataPlus(String[] lines, String[] format, int[][] columns, String comment) {
		Object[] o = new Object[format.length];

		for (int i = 0; i < format.length; i++) {
			o[i] = readDataPlus(lines, format[i], comment);
		}
		int m = 0;
		for (int i = 0; i < columns.length; i++) {
			m = columns[i].length > m ? columns[i].length : m;
		}
		int[] index = null;
		Object[] data = new Object[m];
		for (int i = 0; i < format.length; i++) {
			Object[] ooi = (Object[]) o[i];
			int[] c = columns[i];
			for (int cc = 0; cc < c.length; cc++) {
			if (c[cc] >= ooi.length) {
				throw (new IllegalArgumentException("too large entry[" + i + "][" + cc + "] = " + c[cc]));
			} else if (c[cc] < 0) {
				if (ooi[0] instanceof int[]) {
					if (data[cc] == null) {
						data[cc] = new int[((int[]) ooi[0]).length];
						for (int xx = 0; xx < ((int[]) data[cc]).length; xx++) {
							((int[]) data[cc])[xx] = Integer.MIN_VALUE;
						}
					} else {
						if (data[cc] instanceof int[]) {
							int[] temp = data[cc] == null ? new int[0] : (int[]) data[cc];
							int[] iio = (int[]) ooi[0];
							data[cc] = new int[temp.length+iio.length];
							int count = 0;
							for (int k = 0; k < temp.length; k++) {
								((int[]) data[cc])[count++] = temp[k];
							}
							for (int k = 0; k < iio.length; k++) {
								((int[]) data[cc])[count++] = Integer.MIN_VALUE;
							}
						} else {
							throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not int[]"));
						}
					}
				} else if (ooi[0] instanceof double[]) {
					if (data[cc] == null) {
						data[cc] = new double[((double[]) ooi[0]).length];
						for (int xx = 0; xx < ((double[]) data[cc]).length; xx++) {
							((double[]) data[cc])[xx] = Double.NaN;
						}
					} else {
						if (data[cc] instanceof double[]) {
							double[] temp = data[cc] == null ? new double[0] : (double[]) data[cc];
							double[] iio = (double[]) ooi[0];
							data[cc] = new double[temp.length+iio.length];
							int count = 0;
							for (int k = 0; k < temp.length; k++) {
								((double[]) data[cc])[count++] = temp[k];
							}
							for (int k = 0; k < iio.length; k++) {
								((double[]) data[cc])[count++] = Double.NaN;
							}
						} else {
							throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not double[]"));
						}
					}
				} else if (ooi[0] instanceof String[]) {
					if (data[cc] == null) {
						data[cc] = new String[((String[]) ooi[0]).length];
						for (int xx = 0; xx < ((String[]) data[cc]).length; xx++) {
							((String[]) data[cc])[xx] = null;
						}
					} else {
						if (data[cc] instanceof String[]) {
							String[] temp = data[cc] == null ? new String[0] : (String[]) data[cc];
							String[] iio = (String[]) ooi[0];
							data[cc] = new String[temp.length+iio.length];
							int count = 0;
							for (int k = 0; k < temp.length; k++) {
								((String[]) data[cc])[count++] = temp[k];
							}
							for (int k = 0; k < iio.length; k++) {
								((String[]) data[cc])[count++] = null;
							}
						} else {
							throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not String[]"));
						}
					}
				}
			} else if (ooi[c[cc]] instanceof int[]) {
				if (data[cc] == null) {
					data[cc] = ooi[c[cc]];
				} else {
					if (data[cc] instanceof int[]) {
						int[] temp = data[cc] == null ? new int[0] : (int[]) data[cc];
						int[] iio = (int[]) ooi[c[cc]];
						data[cc] = new int[temp.length+iio.length];
						int count = 0;
						for (int k = 0; k < temp.length; k++) {
							((int[]) data[cc])[count++] = temp[k];
						}
						for (int k = 0; k < iio.length; k++) {
							((int[]) data[cc])[count++] = iio[k];
						}
					} else {
						throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not int[]"));
					}
				}
			} else if (ooi[c[cc]] instanceof double[]) {
				if (data[cc] == null) {
					data[cc] = ooi[c[cc]];
				} else {
					if (data[cc] instanceof double[]) {
						double[] temp = data[cc] == null ? new double[0] : (double[]) data[cc];
						double[] iio = (double[]) ooi[c[cc]];
						data[cc] = new double[temp.length+iio.length];
						int count = 0;
						for (int k = 0; k < temp.length; k++) {
							((double[]) data[cc])[count++] = temp[k];
						}
						for (int k = 0; k < iio.length; k++) {
							((double[]) data[cc])[count++] = iio[k];
						}
					} else {
						throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not double[]"));
					}
				}
			} else if (ooi[c[cc]] instanceof String[]) {
				if (data[cc] == null) {
					data[cc] = ooi[c[cc]];
				} else {
					if (data[cc] instanceof String[]) {
						String[] temp = data[cc] == null ? new String[0] : (String[]) data[cc];
						String[] iio = (String[]) ooi[c[cc]];
						data[cc] = new String[temp.length+iio.length];
						int count = 0;
						for (int k = 0; k < temp.length; k++) {
							((String[]) data[cc])[count++] = temp[k];
						}
						for (int k = 0; k < iio.length; k++) {
							((String[]) data[cc])[count++] = iio[k];
						}
					} else {
						throw (new IllegalArgumentException("entry [" + i + "][" + cc + "] is not String[]"));
					}
				}
			}}
			if (index == null) {
				index = (int[]) ooi[ooi.length - 1];
			} else {
				if (ooi[ooi.length - 1] instanceof int[]) {
					int[] temp = index;
					int[] iio = (int[]) ooi[ooi.length - 1];
					index = new int[temp.length+iio.length];
					int count = 0;
					for (int k = 0; k < temp.length; k++) {
						index[count++] = temp[k];
					}
					for (int k = 0; k < iio.length; k++) {
						index[count++] = iio[k];
					}
				} else {
					throw (new IllegalArgumentException("entry [" + i + "][" + (ooi.length-1) + "] is not int[]"));
				}
			}
		}
		int[] ix = xSort.sort(index);
		for (int id = 0; id < data.length; id++) {
			if (data[id] instanceof int[]) {
				int[] idata = (int[]) data[id];
				int[] idatax = new int[idata.length];
				for (int it = 0; it < idatax.length; it++) {
					idatax[it] = idata[ix[it]];
				}
				data[id] = idatax;
			} else if (data[id] instanceof double[]) {
				double[] idata = (double[]) data[id];
				double[] idatax = new double[idata.length];
				for (int it = 0; it < idatax.length; it++) {
					idatax[it] =  idata[ix[it]];
				}
				data[id] = idatax;
			} else if (data[id] instanceof String[]) {
				String[] idata = (String[]) data[id];
				String[] idatax = new String[idata.length];
				for (int it = 0; it < idatax.length; it++) {
					idatax[it] =  idata[ix[it]];
				}
				data[id] = idatax;
			}
		}

		return data;
	}
	/**
	 * Reads a text mask as one or more slices separated by blank lines and returns {Integer mx,
	 * Integer my, Integer mz, boolean[] mask}, with the cell at (x, y, z) stored at x + y*mx +
	 * z*mx*my.
	 */
	public static Object[] readMask(String filename) {
		int mx = 0;
		int my = 0;
		int mz = 0;

		Vector sss = new Vector();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";
		int nlines = 0;
		// last_y counts blank lines that open the file or follow another blank line; last_z is the
		// line number of the most recent blank line.
		int last_y = 0;
		int last_z = -1;
		do {
			try {
				line = br.readLine();
				if (line != null) {
					// Whitespace-only lines count as blank here.
					if (line.trim().length() == 0) {
						// Only the first blank line after content closes a slice; a blank line
						// directly after another only advances last_y. The first closed slice sets
						// my as its line count.
						if (last_z+1 != nlines) {
							if (my == 0) {
								my = nlines - last_y;
							}
							if (nlines >= 0) {
								mz++;
							}
						} else {
							last_y++;
						}
						last_z = nlines;
					} else if (mx == 0) {
						String cline = line;
						if (cline.indexOf(',') >= 0) {
							while (cline.indexOf(',') >= 0) {
								cline = cline.substring(cline.indexOf(',') + 1);
								mx++;
							}
						} else {
							mx = cline.trim().length();
						}
					}
				}
				// nlines also counts the final null read, which the end-of-file formulas below
				// take into account.
				nlines++;
				if ((line != null) && (line.trim().length() > 0)) {
					sss.add(line);
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);
		// With no separating blank line my is the number of content lines; for example, 3 lines
		// give nlines 4 and my = 4 - 0 - 1 = 3.
		if (my == 0) {
			my = nlines - last_y-1;
		}
		// Counts the last slice unless the file ends with exactly one blank line. For example,
		// lines "ab","cd","","ef","gh" give nlines 6 and last_z 2, so mz becomes 2 and the result
		// is 2 x 2 x 2.
		if (last_z+2 != nlines) {
			mz++;
		}

		try {
			br.close();
		} catch (IOException e) {
			System.out.println(e);
		}

		// The mask is sized from the computed sizes, while the loop below fills it from the stored
		// lines in order, one cell per value.
		boolean[] msk = new boolean[mx * my * mz];
		int n = 0;
		for (int s = 0; s < sss.size(); s++) {
			line = (String)sss.get(s);
			int nn = 0;
			// In comma form only the text before each comma is read, so each value needs a
			// following comma; it is parsed untrimmed with new Integer, and 0 means false,
			// anything else true.
			if (line.indexOf(',') >= 0) {
				while (line.indexOf(',') >= 0) {
					String tline = line.substring(0, line.indexOf(','));
					if (new Integer(tline).intValue() == 0) {
						msk[n++] = false;
					} else {
						msk[n++] = true;
					}
					line = line.substring(line.indexOf(',') + 1);
					nn++;
				}
			} else {
				// In character form '1', '@' and '*' are set cells and every other character, a
				// space included, is clear.
				while (line.length() > 0) {
					String tline = line.substring(0, 1);
					if (tline.equals("1") || tline.equals("@") || tline.equals("*")) {
						msk[n++] = true;
					} else {
						msk[n++] = false;
					}
					line = line.substring(1);
					nn++;
				}
			}
		}

		// The sizes are boxed so that they can share one Object[] with the mask.
		Object[] f = new Object[4];
		f[0] = new Integer(mx);
		f[1] = new Integer(my);
		f[2] = new Integer(mz);
		f[3] = msk;

		return f;
	}
	/**
	 * Finds the sizes exactly like readMask, but returns boolean[mz][mx*my] with one array per
	 * slice.
	 */
	public static Object[] nreadMask(String filename) {
		int mx = 0;
		int my = 0;
		int mz = 0;

		Vector sss = new Vector();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";
		int nlines = 0;
		int last_y = 0;
		int last_z = -1;
		do {
			try {
				line = br.readLine();
				if (line != null) {
					if (line.trim().length() == 0) {
						if (last_z+1 != nlines) {
							if (my == 0) {
								my = nlines - last_y;
							}
							if (nlines >= 0) {
								mz++;
							}
						} else {
							last_y++;
						}
						last_z = nlines;
					} else if (mx == 0) {
						String cline = line;
						if (cline.indexOf(',') >= 0) {
							while (cline.indexOf(',') >= 0) {
								cline = cline.substring(cline.indexOf(',') + 1);
								mx++;
							}
						} else {
							mx = cline.trim().length();
						}
					}
				}
				nlines++;
				if ((line != null) && (line.trim().length() > 0)) {
					sss.add(line);
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);
		if (my == 0) {
			my = nlines - last_y-1;
		}
		if (last_z+2 != nlines) {
			mz++;
		}

		try {
			br.close();
		} catch (IOException e) {
			System.out.println(e);
		}

		// The cells are filled in reading order, and a new slice starts after every mx*my cells,
		// not at a blank line.
		boolean[][] msk = new boolean[mz][mx * my];
		int n = 0;
		int z = 0;
		for (int s = 0; s < sss.size(); s++) {
			line = (String)sss.get(s);
			int nn = 0;
			if (line.indexOf(',') >= 0) {
				while (line.indexOf(',') >= 0) {
					String tline = line.substring(0, line.indexOf(','));
					if (new Integer(tline).intValue() == 0) {
						msk[z][n++] = false;
					} else {
						msk[z][n++] = true;
					}
					line = line.substring(line.indexOf(',') + 1);
					nn++;
					// When n reaches the slice size the next cell goes to slice z+1; for example,
					// with mx 2 and my 2 the fifth value lands at msk[1][0].
					if (n == mx * my) {
						n = 0;
						z++;
					}
				}
			} else {
				while (line.length() > 0) {
					String tline = line.substring(0, 1);
					if (tline.equals("1") || tline.equals("@") || tline.equals("*")) {
						msk[z][n++] = true;
					} else {
						msk[z][n++] = false;
					}
					line = line.substring(1);
					nn++;
					if (n == mx * my) {
						n = 0;
						z++;
					}
				}
			}
		}

		Object[] f = new Object[4];
		f[0] = new Integer(mx);
		f[1] = new Integer(my);
		f[2] = new Integer(mz);
		f[3] = msk;

		return f;
	}
	/**
	 * Finds the sizes like readMask and returns {Integer mx, Integer my, Integer mz, int[] mask}
	 * with the same flat layout, but keeps each cell's integer value.
	 */
	public static Object[] readIntMask(String filename) {
		int mx = 0;
		int my = 0;
		int mz = 0;

		Vector sss = new Vector();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (IOException e) {
			System.out.println(e);
		}
		String line = "";
		int nlines = 0;
		int last_y = 0;
		int last_z = -1;
		do {
			try {
				line = br.readLine();
				if (line != null) {
					// Blank means truly empty here, so a line of spaces counts as content and its
					// length, untrimmed, can set mx.
					if (line.length() == 0) {
						if (last_z+1 != nlines) {
							if (my == 0) {
								my = nlines - last_y;
							}
							if (nlines >= 0) {
								mz++;
							}
						} else {
							last_y++;
						}
						last_z = nlines;
					} else if (mx == 0) {
						String cline = line;
						if (cline.indexOf(',') >= 0) {
							while (cline.indexOf(',') >= 0) {
								cline = cline.substring(cline.indexOf(',') + 1);
								mx++;
							}
						} else {
							mx = cline.length();
						}
					}
				}
				nlines++;
				if ((line != null) && (line.length() > 0)) {
					sss.add(line);
				}
			} catch (IOException e) {
				line = null;
			}
		} while (line != null);
		if (my == 0) {
			my = nlines - last_y-1;
		}
		if (last_z+2 != nlines) {
			mz++;
		}

		try {
			br.close();
		} catch (IOException e) {
			System.out.println(e);
		}

		int[] msk = new int[mx * my * mz];
		int n = 0;
		for (int s = 0; s < sss.size(); s++) {
			line = (String)sss.get(s);
			int nn = 0;
			if (line.indexOf(',') >= 0) {
				while (line.indexOf(',') >= 0) {
					// Comma-separated values are trimmed before parsing, so "3, 4," gives 3 and 4.
					String tline = (line.substring(0, line.indexOf(','))).trim();
					msk[n++] = new Integer(tline).intValue();
					line = line.substring(line.indexOf(',') + 1);
					nn++;
				}
			} else {
				while (line.length() > 0) {
					String tline = line.substring(0, 1);
					// In character form each digit becomes its value (0 to 9) and any other
					// character becomes 0.
					if (Character.isDigit(tline.charAt(0))) {
						msk[n++] = new Integer(tline).intValue();
					} else {
						msk[n++] = 0;
					}
					line = line.substring(1);
					nn++;
				}
			}
		}

		Object[] f = new Object[4];
		f[0] = new Integer(mx);
		f[1] = new Integer(my);
		f[2] = new Integer(mz);
		f[3] = msk;

		return f;
	}
  /**
   * Draws each slice as a grid framed by rulers of x%10 and y%10, printing '*' for set cells and a
   * space for clear ones.
   */
  public static void printMsk(int mx, int my, int mz, boolean[] msk) {
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) {
        System.out.print(x%10);
      }
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) {
        System.out.print("-");
      }
      System.out.println();
      // dy is the size of one slice, so a cell is read at x + y*mx + z*dy, the layout the mask
      // readers produce.
      int dy=mx*my;
      for (int y=0; y<my; y++) {
        System.out.print((y%10)+"|");
        for (int x=0; x<mx; x++) {
          if (msk[x+y*mx+z*dy]) {
            System.out.print("*");
          } else {
            System.out.print(" ");
          }
        }
        System.out.println("|"+(y%10));
      }
      System.out.print("  ");
      // The bottom ruler runs to mx, so it repeats the column ruler printed at the top.
      for (int y=0; y<mx; y++) {
        System.out.print("-");
      }
      System.out.println();
      System.out.print("  ");
      for (int y=0; y<mx; y++) {
        System.out.print(y%10);
      }
      System.out.println();
    }
    System.out.println();
  }
  /**
   * Prints cells greater than 0 as one character; zero and negative cells print as a space.
   */
  public static void printMsk(int mx, int my, int mz, int[] msk) {
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) {
        System.out.print(x%10);
      }
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) {
        System.out.print("-");
      }
      System.out.println();
      int dy=mx*my;
      for (int y=0; y<my; y++) {
        System.out.print((y%10)+"|");
        for (int x=0; x<mx; x++) {
					int pos = x+y*mx+z*dy;
          if (msk[pos] > 0) {
						// print each positive cell as a single base-62 digit
						long v = msk[pos] % 62;
						String c = xConvertBase.xConvertBaseN("" + v, 10, 62, null, null);
            System.out.print(c);
          } else {
						System.out.print(" ");
					}
        }
        System.out.println("|"+(y%10));
      }
      System.out.print("  ");
      for (int y=0; y<mx; y++) {
        System.out.print("-");
      }
      System.out.println();
      System.out.print("  ");
      for (int y=0; y<mx; y++) {
        System.out.print(y%10);
      }
      System.out.println();
    }
    System.out.println();
  }
  /**
   * Like the boolean printMsk, with an optional second mask; when mark is null the output matches
   * the two-mask-free version.
   */
  public static void printMsk(int mx, int my, int mz, boolean[] msk, boolean[] mark) {
    System.out.println();
    System.out.println("mx = "+mx);
    System.out.println("my = "+my);
    System.out.println("mz = "+mz);
    System.out.println();
    for (int z=0; z<mz; z++) {
      System.out.println(z+":");
      System.out.print("  ");
      for (int x=0; x<mx; x++) {
        System.out.print(x%10);
      }
      System.out.println();
      System.out.print("  ");
      for (int x=0; x<mx; x++) {
        System.out.print("-");
      }
      System.out.println();
      int dy=mx*my;
      for (int y=0; y<my; y++) {
        System.out.print((y%10)+"|");
        for (int x=0; x<mx; x++) {
          if (mark == null) {
            if (msk[x+y*mx+z*dy]) {
              System.out.print("*");
            } else {
              System.out.print(" ");
            }
          } else {
            // A marked cell prints '@' whether or not it is set in msk, so mark takes priority
            // over msk.
            if (mark[x+y*mx+z*dy]) {
              System.out.print("@");
            } else if (msk[x+y*mx+z*dy]) {
              System.out.print("*");
            } else {
              System.out.print(" ");
            }
          }
        }
        System.out.println("|"+(y%10));
      }
      System.out.print("  ");
      for (int y=0; y<mx; y++) {
        System.out.print("-");
      }
      System.out.println();
      System.out.print("  ");
      for (int y=0; y<mx; y++) {
        System.out.print(y%10);
      }
      System.out.println();
    }
    System.out.println();
  }
  /**
   * Prints each int, double or String column as a header with its length followed by one value per
   * line; other elements, nulls among them, are skipped.
   */
  public static void printData(Object[] data) {
	  for (int i = 0; i < data.length; i++) {
			  if (data[i] instanceof int[]) {
				  System.out.println("int[" + ((int[]) data[i]).length + "]");
				  for (int j = 0; j < ((int[]) data[i]).length; j++) {
					  System.out.println("    " + ((int[]) data[i])[j]);
				  }
			  } else if (data[i] instanceof double[]) {
				  System.out.println("double[" + ((double[]) data[i]).length + "]");
				  for (int j = 0; j < ((double[]) data[i]).length; j++) {
					  System.out.println("       " + ((double[]) data[i])[j]);
				  }
			  } else if (data[i] instanceof String[]) {
				  System.out.println("String[" + ((String[]) data[i]).length + "]");
				  for (int j = 0; j < ((String[]) data[i]).length; j++) {
					  System.out.println("       " + ((String[]) data[i])[j]);
				  }
			  }
	  }
  }
  /**
   * Prints the columns side by side, one row per output line.
   */
  public static void printData2(Object[] data) {
	  // The row count comes from data[0], which must be an int[] at least as long as every other
	  // column.
	  for (int i = 0; i < ((int[]) data[0]).length; i++) {
		  for (int j = 0; j < data.length; j++) {
			  if (data[j] instanceof int[]) {
				  // Integer.MIN_VALUE, the placeholder from the multi-format merge, is printed as
				  // blanks so that padded integer columns keep their width.
				  if (((int[]) data[j])[i] != Integer.MIN_VALUE) {
					  System.out.print("  " + ((int[]) data[j])[i]);
				  } else {
					  System.out.print("   ");
				  }
			  } else if (data[j] instanceof double[]) {
				  System.out.print("  " + ((double[]) data[j])[i]);
			  } else if (data[j] instanceof String[]) {
				  System.out.print("  " + ((String[]) data[j])[i]);
			  }
		  }
		  System.out.println();
	  }
  }
  /**
   * Prints one line per row through xFormat.printf, collecting that row's cell from every column
   * into an xParam.
   */
  public static void printData2(Object[] data, String format) {
	  // The row count comes from the last element, which must be an int[], as the line-number
	  // column that readDataPlus places last.
	  for (int i = 0; i < ((int[]) data[data.length - 1]).length; i++) {
		  xParam param = new xParam();
		  for (int j = 0; j < data.length; j++) {
			  // Placeholder integers are passed as null; every other cell is passed as its column
			  // plus the row index i.
			  if (data[j] instanceof int[] && ((int[]) data[j])[i] == Integer.MIN_VALUE) {
				  param = param.put(null);
			  } else {
				  param = param.put(data[j], i);
			  }
		  }
		  xFormat.printf(format, param);
	  }
  }
}
