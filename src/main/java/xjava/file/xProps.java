package xjava.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Property (parameter) file of "key=value" lines in java.util.Properties format. Arrays are kept
 * as nested braces, e.g. {1.5, 2.0}, {{1, 2}, {3}} or {{{1}}}; rows may differ in length.
 * An xProps made for a file reads that file if it exists, and every set...Prop call writes the
 * file again, so new xProps(f).setDouProp("alfa", x) changes the file at once. An xProps made
 * without a file keeps its values until writePropFile(file, comment).
 * Getters of single numbers throw IllegalArgumentException for a missing key; array and string
 * getters return null.
 */
public class xProps {
	/** Stream for messages about files that cannot be read or written */
	public static PrintStream err = System.err;

	private final Properties props = new Properties();
	private String filnam = null;

	public xProps() {
	}

	public xProps(String filnam) {
		this.filnam = filnam;
		// A missing file is no error; the values then start empty.
		if (new File(filnam).isFile()) {
			try (InputStream in = new FileInputStream(filnam)) {
				props.load(in);
			} catch (IOException e) {
				// A failed read is only reported, and loading stops there.
				err.println("xProps: cannot read " + filnam + ": " + e);
			}
		}
	}

	public void setDouProp(String key, double val) { set(key, Double.toString(val)); }
	public void setDouProp(String key, double[] val) { set(key, format(val)); }
	public void setDouProp(String key, double[][] val) { set(key, format(val)); }
	public void setIntProp(String key, int val) { set(key, Integer.toString(val)); }
	public void setIntProp(String key, int[] val) { set(key, format(val)); }
	public void setIntProp(String key, int[][] val) { set(key, format(val)); }
	public void setIntProp(String key, int[][][] val) { set(key, format(val)); }
	public void setStrProp(String key, String val) { set(key, val); }

	public int getIntProp(String key) { return Integer.parseInt(need(key)); }
	public double getDouProp(String key) { return Double.parseDouble(need(key)); }
	public String getStrProp(String key) { return props.getProperty(key); }

	public int[] getIntArr1Prop(String key) {
		List<Object> l = list(key);
		if (l == null) return null;
		int[] v = new int[l.size()];
		// A nested row where a number is expected (e.g. {{1}}) throws ClassCastException.
		for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt((String)l.get(i));
		return v;
	}

	public int[][] getIntArr2Prop(String key) {
		List<Object> l = list(key);
		if (l == null) return null;
		int[][] v = new int[l.size()][];
		for (int i = 0; i < v.length; i++) {
			// Each row keeps its own length, so {{1, 2}, {3}} gives rows of 2 and 1.
			List<?> r = (List<?>)l.get(i);
			v[i] = new int[r.size()];
			for (int j = 0; j < v[i].length; j++) v[i][j] = Integer.parseInt((String)r.get(j));
		}
		return v;
	}

	public int[][][] getIntArr3Prop(String key) {
		List<Object> l = list(key);
		if (l == null) return null;
		int[][][] v = new int[l.size()][][];
		for (int i = 0; i < v.length; i++) {
			List<?> r = (List<?>)l.get(i);
			v[i] = new int[r.size()][];
			for (int j = 0; j < v[i].length; j++) {
				List<?> q = (List<?>)r.get(j);
				v[i][j] = new int[q.size()];
				for (int k = 0; k < v[i][j].length; k++) v[i][j][k] = Integer.parseInt((String)q.get(k));
			}
		}
		return v;
	}

	public double[] getDouArr1Prop(String key) {
		List<Object> l = list(key);
		if (l == null) return null;
		double[] v = new double[l.size()];
		for (int i = 0; i < v.length; i++) v[i] = Double.parseDouble((String)l.get(i));
		return v;
	}

	public double[][] getDouArr2Prop(String key) {
		List<Object> l = list(key);
		if (l == null) return null;
		double[][] v = new double[l.size()][];
		for (int i = 0; i < v.length; i++) {
			List<?> r = (List<?>)l.get(i);
			v[i] = new double[r.size()];
			for (int j = 0; j < v[i].length; j++) v[i][j] = Double.parseDouble((String)r.get(j));
		}
		return v;
	}

	/** Writes the properties to the file this xProps was made for. */
	public void writePropFile() {
		// Needs an xProps made with a file name.
		writePropFile(filnam, null);
	}

	/** Writes the properties to file, with comment (may be null) as the first line. */
	public void writePropFile(String file, String comment) {
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, comment);
		} catch (IOException e) {
			err.println("xProps: cannot write " + file + ": " + e);
		}
	}

	private void set(String key, String val) {
		props.setProperty(key, val);
		// Each set rewrites the whole file, so n calls mean n writes.
		if (filnam != null) writePropFile();
	}

	private String need(String key) {
		String s = props.getProperty(key);
		if (s == null) throw new IllegalArgumentException("xProps: no property '" + key + "'" + (filnam != null ? " in " + filnam : ""));
		// Properties.load keeps trailing blanks of a value, so "n=3 " must be trimmed before
		// parsing.
		return s.trim();
	}

	/** {a, b, ...} of an array of any depth. */
	private static String format(Object arr) {
		// Leaves come boxed from Array.get, so int[][]{{1, 2}, {3}} becomes "{{1, 2}, {3}}".
		if (!arr.getClass().isArray()) return arr.toString();
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < Array.getLength(arr); i++) s.append(i > 0 ? ", " : "").append(format(Array.get(arr, i)));
		return s.append('}').toString();
	}

	/** The nested lists of the array value of key, or null if key is missing. */
	@SuppressWarnings("unchecked")
	private List<Object> list(String key) {
		String s = props.getProperty(key);
		if (s == null) return null;
		// The cursor is an int[] so that nested calls advance one shared position. Text after the
		// outermost '}' is ignored, so "{1} x" reads as {1}.
		Object o = parse(s, new int[] {0});
		// A plain value such as "3" parses to a String, not a list, and is refused here.
		if (!(o instanceof List)) throw new IllegalArgumentException("xProps: property '" + key + "' is no array: " + s);
		return (List<Object>)o;
	}

	/** A list for {...}, else the trimmed text up to the next ',' or '}'. */
	private static Object parse(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
		if (pos[0] < s.length() && s.charAt(pos[0]) == '{') {
			pos[0]++;
			List<Object> l = new ArrayList<Object>();
			while (true) {
				while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
				// A missing closing brace is tolerated: the list read so far is returned, so "{1,
				// 2" gives [1, 2].
				if (pos[0] >= s.length()) return l;
				if (s.charAt(pos[0]) == '}') { pos[0]++; return l; }
				l.add(parse(s, pos));
				while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
				if (pos[0] < s.length() && s.charAt(pos[0]) == ',') pos[0]++;
			}
		}
		int a = pos[0];
		while (pos[0] < s.length() && s.charAt(pos[0]) != ',' && s.charAt(pos[0]) != '}') pos[0]++;
		// An empty element, as in "{1,,2}", gives "", which parseInt and parseDouble reject with
		// NumberFormatException.
		return s.substring(a, pos[0]).trim();
	}
}
