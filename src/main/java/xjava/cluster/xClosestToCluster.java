package xjava.cluster;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xjava.display.xPlot;

/**
 * Chemical patterns of substances and the substances closest to measured patterns.
 * <p>
 * A substance is given by a chemical formula (e.g. "NaAlSi3O8", "Ca(OH)2", "CaSO4.2H2O"); with
 * the molar weights of the elements its pattern is the weight percent of each considered element
 * (or, with atomic ratio only, the atom percent).  A measured pattern (e.g. EDX values of the
 * considered elements) is matched to the substance patterns by the squared distance, optionally
 * after scaling it by the best factor and/or shifting it by the best offset; candidates are
 * ranked by that distance.
 * <p>
 * Files: the molar weights file has one element per line, "symbol [name] weight", in the order
 * of the atomic numbers; the chemical pattern file has one substance per line, "name formula"
 * (tab separated if the name has spaces); a pattern data file has one data point per line with
 * one value per considered element, and may name the elements in a line starting with "#".
 * Lines starting with "#", "%" or "//" are comments in the first two.  With display the patterns
 * are plotted (into a .png or .eps file if a plot path is given).
 */
public class xClosestToCluster {

	/** All console output goes through this stream. */
	public static PrintStream ps = System.out;
	/** Whether windows opened here end the program when closed. */
	public static boolean exitOnClose = true;

	/**
	 * Element names of a space, tab or comma separated list.
	 */
	public static String[] parseEl(String elements) {
		if (elements == null || elements.trim().length() == 0) return new String[0];
		// Trimmed first so surrounding whitespace yields no empty name. ';' also separates, and a
		// leading comma gives an empty first name.
		return elements.trim().split("[\\s,;]+");
	}

	private static List<String[]> readLines(String path) {
		List<String[]> lines = new ArrayList<String[]>();
		try (BufferedReader r = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#") || line.startsWith("%") || line.startsWith("//")) continue;
				// Any tab in a line makes tabs the only separator, so a name with spaces needs
				// tabs around it.
				lines.add(line.indexOf('\t') >= 0 ? line.split("\\t+") : line.split("\\s+"));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return lines;
	}

	/**
	 * Reads the molar weights file.
	 *
	 * @return {String[] element symbols, String[] element names (the symbol if none is given),
	 *         double[] molar weights}
	 */
	public static Object[] readMolWeiFile(String path) {
		List<String[]> lines = readLines(path);
		String[] el = new String[lines.size()], name = new String[lines.size()];
		double[] mw = new double[lines.size()];
		for (int i = 0; i < el.length; i++) {
			String[] t = lines.get(i);
			el[i] = t[0].trim();
			// The weight is always the last token. A name is taken only from lines of three or
			// more tokens, e.g. "Fe iron 55.845" but not "Fe 55.845".
			name[i] = (t.length > 2) ? t[1].trim() : el[i];
			mw[i] = Double.parseDouble(t[t.length - 1].trim());
		}
		return new Object[] {el, name, mw};
	}

	/**
	 * Reads the chemical pattern file.
	 *
	 * @return {String[] substance names, String[] formulas}
	 */
	public static Object[] readPatFile(String path) {
		List<String[]> lines = readLines(path);
		String[] names = new String[lines.size()], formulas = new String[lines.size()];
		for (int i = 0; i < names.length; i++) {
			String[] t = lines.get(i);
			names[i] = t[0].trim();
			// The formula is the last token; a line holding only a name gets an empty formula.
			formulas[i] = (t.length > 1) ? t[t.length - 1].trim() : "";
		}
		return new Object[] {names, formulas};
	}

	/**
	 * Parses a formula and sums up its molar weight.  Groups in parentheses or brackets may carry
	 * a count; parts joined by '.', '*' or a middle dot (hydrates) may start with a count, e.g.
	 * "CaSO4.2H2O".  Elements missing from the list are kept with weight 0.
	 *
	 * @param log stream for messages on unknown elements, or null
	 * @return {Double molar weight, String[] elements of the formula (first appearance order),
	 *         double[] amount of each}
	 */
	public static Object[] molarWei(String formula, String[] element, double[] molarWei, PrintStream log) {
		Map<String, Double> amounts = new LinkedHashMap<String, Double>();
		// Since '.' separates hydrate parts, a fractional count needs a decimal comma, e.g.
		// "Fe0,5" gives 0.5 Fe.
		for (String part : formula.replace(" ", "").split("[.*\u00b7]")) {
			if (part.length() == 0) continue;
			int[] pos = {0};
			double factor = 1;
			// A leading count scales the whole part: "2H2O" gives H 4, O 2.
			if (Character.isDigit(part.charAt(0))) factor = number(part, pos);
			parseGroup(part, pos, factor, amounts);
		}
		String[] fe = amounts.keySet().toArray(new String[0]);
		double[] fa = new double[fe.length];
		double weight = 0;
		for (int i = 0; i < fe.length; i++) {
			fa[i] = amounts.get(fe[i]);
			int k = Arrays.asList(element).indexOf(fe[i]);
			// An element missing from the list adds nothing to the weight but stays in the
			// returned amounts.
			if (k >= 0) weight += fa[i] * molarWei[k];
			else if (log != null) log.println("unknown element " + fe[i] + " in " + formula);
		}
		return new Object[] {Double.valueOf(weight), fe, fa};
	}

	private static double number(String s, int[] pos) {
		int start = pos[0];
		while (pos[0] < s.length() && (Character.isDigit(s.charAt(pos[0])) || s.charAt(pos[0]) == ',')) pos[0]++;
		// No digits means a count of 1. A count with two commas throws NumberFormatException,
		// which is an IllegalArgumentException.
		if (start == pos[0]) return 1;
		return Double.parseDouble(s.substring(start, pos[0]).replace(',', '.'));
	}

	private static void parseGroup(String s, int[] pos, double factor, Map<String, Double> amounts) {
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]);
			if (c == '(' || c == '[') {
				pos[0]++;
				Map<String, Double> inner = new LinkedHashMap<String, Double>();
				// The group is summed with factor 1, then scaled by its trailing count and the
				// outer factor: "Ca(OH)2" gives Ca 1, O 2, H 2.
				parseGroup(s, pos, 1, inner);
				double n = number(s, pos);
				for (Map.Entry<String, Double> e : inner.entrySet()) amounts.merge(e.getKey(), e.getValue() * n * factor, Double::sum);
			} else if (c == ')' || c == ']') {
				pos[0]++;
				return;
			} else if (Character.isUpperCase(c)) {
				// A symbol is one uppercase letter followed by any lowercase letters, so "CO"
				// reads as C and O.
				int start = pos[0]++;
				while (pos[0] < s.length() && Character.isLowerCase(s.charAt(pos[0]))) pos[0]++;
				String el = s.substring(start, pos[0]);
				amounts.merge(el, number(s, pos) * factor, Double::sum);
			} else {
				// The message shows the current hydrate part, not the whole formula.
				throw new IllegalArgumentException("invalid chemical formula \"" + s + "\" at " + c);
			}
		}
	}

	/**
	 * Percent of each considered element in a formula: weight percent, or atom percent with
	 * atomic ratio only; normalized over the considered elements.
	 */
	static double[] pattern(String formula, String[] considered, String[] element, double[] molarWei, boolean atomRatOnly) {
		double[] value = molarWei;
		if (atomRatOnly) {
			value = new double[molarWei.length];
			// With every weight 1 the amounts come back as atom counts, which gives atom percent.
			Arrays.fill(value, 1);
		}
		Object[] o = molarWei(formula, element, value, null);
		List<String> fe = Arrays.asList((String[]) o[1]);
		double[] fa = (double[]) o[2];
		double[] p = new double[considered.length];
		double sum = 0;
		for (int i = 0; i < considered.length; i++) {
			int k = fe.indexOf(considered[i]), m = Arrays.asList(element).indexOf(considered[i]);
			// A considered element counts only if it is both in the formula and in the weights
			// list; otherwise its value stays 0.
			if (k >= 0 && m >= 0) sum += p[i] = fa[k] * value[m];
		}
		// With sum 0 all values stay 0. Example: NaCl over Na and Cl, with 22.99 and 35.45 g/mol,
		// gives sum 58.44, Na 39.34 and Cl 60.66.
		if (sum > 0) for (int i = 0; i < p.length; i++) p[i] *= 100 / sum;
		return p;
	}

	/**
	 * Squared distance of vector x to pattern m.  With factor correction x is first scaled by the
	 * factor that brings it closest to m, with offset correction the best constant is added.
	 */
	public static double distance(double[] x, double[] m, boolean factor, boolean offset) {
		int n = x.length;
		double f = 1, o = 0;
		if (factor) {
			double xm = 0, xx = 0;
			for (int j = 0; j < n; j++) { xm += x[j] * m[j]; xx += x[j] * x[j]; }
			// f = Σx·m / Σx·x minimizes Σ(f·x - m)². An all-zero x keeps f = 1.
			if (xx > 0) f = xm / xx;
		}
		if (offset) {
			// The offset is the mean residual for the factor already fitted (f = 1 without
			// factor), not a joint fit. x {1,2} and m {2,3} give o = 1 and distance 0. With n = 0
			// it is 0/0, i.e. NaN.
			for (int j = 0; j < n; j++) o += m[j] - f * x[j];
			o /= n;
		}
		double d = 0;
		for (int j = 0; j < n; j++) {
			double e = f * x[j] + o - m[j];
			d += e * e;
		}
		return d;
	}

	/**
	 * Elements occurring in the formulas, in order of first appearance.
	 */
	private static String[] elementsOf(String[] formulas, String[] element, double[] molarWei) {
		List<String> list = new ArrayList<String>();
		for (String f : formulas) for (String e : (String[]) molarWei(f, element, molarWei, null)[1]) if (!list.contains(e)) list.add(e);
		return list.toArray(new String[0]);
	}

	/**
	 * Report of the molar weight and the composition of the formulas (space separated).
	 *
	 * @return the report, or null if a formula cannot be read
	 */
	public static String generateMolarWeights(String chemForm, String molweiFile, String elements, double[] centers,
			String plotFilPath, int[] buffer, boolean isCluster, boolean atomRatOnly, boolean doDisp) {
		Object[] mol = readMolWeiFile(molweiFile);
		String[] element = (String[]) mol[0];
		double[] mw = (double[]) mol[2];
		StringBuilder s = new StringBuilder();
		for (String formula : parseEl(chemForm)) {
			Object[] o;
			try {
				// This also catches NumberFormatException from counts, since that class extends
				// IllegalArgumentException.
				o = molarWei(formula, element, mw, ps);
			} catch (IllegalArgumentException e) {
				ps.println(e.getMessage());
				// The first unreadable formula discards the whole report built so far.
				return null;
			}
			String[] fe = (String[]) o[1];
			double[] fa = (double[]) o[2];
			double total = (Double) o[0];
			s.append("formula: ").append(formula).append("\n");
			s.append(String.format("molar weight: %.4f g/mol%n", total));
			s.append(String.format("%-8s %10s %14s %10s%n", "element", "atoms", "weight", atomRatOnly ? "atom %" : "weight %"));
			double atoms = 0;
			for (double a : fa) atoms += a;
			for (int i = 0; i < fe.length; i++) {
				int k = Arrays.asList(element).indexOf(fe[i]);
				double w = (k >= 0) ? fa[i] * mw[k] : 0;
				// With only unknown elements, total is 0 and every weight percent is NaN.
				double pc = atomRatOnly ? 100 * fa[i] / atoms : 100 * w / total;
				s.append(String.format("%-8s %10.4f %14.4f %10.4f%n", fe[i], fa[i], w, pc));
			}
			String[] considered = parseEl(elements);
			if (considered.length > 0) {
				double[] p = pattern(formula, considered, element, mw, atomRatOnly);
				s.append("pattern of the considered elements:");
				for (int i = 0; i < considered.length; i++) s.append(String.format(" %s %.4f", considered[i], p[i]));
				s.append("\n");
			}
			s.append("\n");
		}
		return s.toString();
	}

	/**
	 * Patterns of substances, or the substances closest to measured patterns.
	 * <p>
	 * The substances come from the formula (chemForm, space separated formulas) or from the
	 * chemical pattern file, restricted to the given labels (all if none).  Without pattern data
	 * (no file, no values) the report lists the pattern of each substance over the considered
	 * elements (by default all elements of the substances).  With pattern data each data point
	 * gets the substances ranked by distance: the first cntMatch ones (all if cntMatch &lt;= 0),
	 * and of those only the ones within maxMatch of the best distance (no limit if maxMatch &lt;
	 * 0).
	 *
	 * @return {String report, String labels not found in the pattern file (space separated)}
	 */
	public static Object[] generateMolarMatch(String chemFile, String pattFile, double[] patt, String chemLabel,
			String chemForm, String molweiFile, String elements, double[] centers, String plotFilPath, int[] buffer,
			int cntMatch, double maxMatch, boolean doFktCorr, boolean doOffCorr, boolean isCluster,
			boolean isSingleSpline, boolean atomRatOnly, boolean doProduct, boolean doDisp, boolean isClosest) {
		Object[] mol = readMolWeiFile(molweiFile);
		String[] element = (String[]) mol[0];
		double[] mw = (double[]) mol[2];

		// substances
		List<String> names = new ArrayList<String>(), formulas = new ArrayList<String>();
		String missing = "";
		if (chemForm != null && chemForm.trim().length() > 0) {
			// A formula given directly wins over the pattern file, and each formula is also its
			// own name.
			for (String f : parseEl(chemForm)) { names.add(f); formulas.add(f); }
		} else if (chemFile != null) {
			Object[] pat = readPatFile(chemFile);
			String[] pn = (String[]) pat[0], pf = (String[]) pat[1];
			String[] labels = parseEl(chemLabel);
			if (labels.length == 0) {
				names.addAll(Arrays.asList(pn));
				formulas.addAll(Arrays.asList(pf));
			}
			for (String l : labels) {
				boolean found = false;
				for (int i = 0; i < pn.length; i++) {
					// Labels match case-insensitively, and a label that matches several lines adds
					// each of them.
					if (pn[i].equalsIgnoreCase(l)) { names.add(pn[i]); formulas.add(pf[i]); found = true; }
				}
				if (!found) missing += (missing.length() > 0 ? " " : "") + l;
			}
		}

		// pattern data
		String[] considered = parseEl(elements);
		List<double[]> data = new ArrayList<double[]>();
		// Values given directly win over the pattern data file.
		if (patt != null && patt.length > 0) data.add(patt);
		else if (pattFile != null) {
			try (BufferedReader r = new BufferedReader(new FileReader(pattFile))) {
				String line;
				while ((line = r.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0) continue;
					if (line.startsWith("#")) {
						// A "#" line names the elements only while none are known yet, i.e. none
						// were given and no earlier "#" line named any.
						if (considered.length == 0) considered = parseEl(line.substring(1));
						continue;
					}
					// Commas separate values here, so values must use a decimal point.
					String[] t = line.split("[\\s,;]+");
					double[] v = new double[t.length];
					for (int j = 0; j < t.length; j++) v[j] = Double.parseDouble(t[j]);
					data.add(v);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		String[] formulaArr = formulas.toArray(new String[0]);
		// By default every element of the substances is considered, in order of first appearance.
		if (considered.length == 0) considered = elementsOf(formulaArr, element, mw);

		double[][] pats = new double[formulaArr.length][];
		try {
			for (int i = 0; i < pats.length; i++) pats[i] = pattern(formulaArr[i], considered, element, mw, atomRatOnly);
		} catch (IllegalArgumentException e) {
			ps.println(e.getMessage());
			return new Object[] {null, missing};
		}

		StringBuilder s = new StringBuilder();
		String unit = atomRatOnly ? "atom %" : "weight %";
		if (data.isEmpty()) {
			s.append("substance patterns (" + unit + "):\n");
			s.append(String.format("%-20s", "substance"));
			for (String e : considered) s.append(String.format(" %10s", e));
			s.append("\n");
			for (int i = 0; i < pats.length; i++) {
				s.append(String.format("%-20s", names.get(i)));
				for (double v : pats[i]) s.append(String.format(" %10.4f", v));
				s.append("\n");
			}
			if (doDisp) plot("substance patterns", considered, unit, names.toArray(new String[0]), pats, plotFilPath, buffer);
			return new Object[] {s.toString(), missing};
		}

		s.append("closest substances for the elements " + String.join(" ", considered) + " (" + unit + "):\n");
		for (int p = 0; p < data.size(); p++) {
			double[] x = data.get(p);
			if (x.length != considered.length) {
				throw new IllegalArgumentException("data point " + p + " has " + x.length + " values for " + considered.length + " elements");
			}
			Integer[] order = new Integer[pats.length];
			final double[] dist = new double[pats.length];
			for (int i = 0; i < pats.length; i++) {
				order[i] = i;
				dist[i] = distance(x, pats[i], doFktCorr, doOffCorr);
			}
			// Arrays.sort on objects is stable, so equal distances keep the substance order.
			Arrays.sort(order, (a, b) -> Double.compare(dist[a], dist[b]));
			s.append("\ndata point " + p + ": " + Arrays.toString(x) + "\n");
			int n = (cntMatch > 0) ? Math.min(cntMatch, order.length) : order.length;
			List<String> shown = new ArrayList<String>(List.of("data point " + p));
			List<double[]> curves = new ArrayList<double[]>(List.of(x));
			for (int r = 0; r < n; r++) {
				int i = order[r];
				// maxMatch is compared with squared distances, while the report prints their
				// square roots. The best match is always listed.
				if (maxMatch >= 0 && r > 0 && dist[i] - dist[order[0]] > maxMatch) break;
				s.append(String.format("%4d  %-20s %-20s distance %12.4f%n", r + 1, names.get(i), formulaArr[i], Math.sqrt(dist[i])));
				shown.add(names.get(i));
				curves.add(pats[i]);
			}
			if (doDisp) plot("closest substances of data point " + p, considered, unit, shown.toArray(new String[0]),
					curves.toArray(new double[0][]), plotFilPath, buffer);
		}
		return new Object[] {s.toString(), missing};
	}

	/**
	 * Plots the patterns over the considered elements (1, 2, ... in their order), on the screen
	 * or, with a plot file path, into that file.
	 */
	private static void plot(String title, String[] considered, String unit, String[] names, double[][] curves,
			String plotFilPath, int[] buffer) {
		double[] x = new double[considered.length];
		// Elements sit at x = 1, 2, ... in considered order.
		for (int i = 0; i < x.length; i++) x[i] = i + 1;
		xPlot plot = new xPlot(title, plotFilPath, buffer[0], buffer[1]);
		plot.unitX = "elements " + String.join(" ", considered);
		plot.unitY = unit;
		plot.labels = names;
		plot.doGrid = true;
		plot.frame.exitOnClose = exitOnClose;
		plot.plotVals2(x, curves);
		if (plotFilPath != null && plotFilPath.trim().length() > 0) plot.frame.plotNow();
	}

	/**
	 * Element composition of the substances of the pattern file.
	 *
	 * @param elements space separated element symbols to consider
	 * @return {String[] substance names, String[] considered elements found in the molar weights
	 *         file, double[] their molar weights, String[] the considered elements occurring in
	 *         the substances (one per row), double[][] fraction [row][substance] of each such
	 *         element in each substance (weight, or atoms with onlyAtomicNumber), the fractions of
	 *         a substance summing to 1 over the rows}
	 */
	public static Object[] molarWeights(String patFile, String molwFile, String elements, boolean onlyAtomicNumber) {
		Object[] pat = readPatFile(patFile);
		String[] names = (String[]) pat[0], formulas = (String[]) pat[1];
		Object[] mol = readMolWeiFile(molwFile);
		List<String> element = Arrays.asList((String[]) mol[0]);
		double[] mw = (double[]) mol[2];
		List<String> known = new ArrayList<String>();
		List<Double> knownW = new ArrayList<Double>();
		for (String e : parseEl(elements)) {
			int k = element.indexOf(e);
			// Elements missing from the weights file are dropped without a message.
			if (k >= 0) { known.add(e); knownW.add(mw[k]); }
		}
		List<String> occurring = new ArrayList<String>();
		String[] present = elementsOf(formulas, (String[]) mol[0], mw);
		for (String e : known) if (Arrays.asList(present).contains(e)) occurring.add(e);
		String[] rows = occurring.toArray(new String[0]);
		double[][] pp = new double[rows.length][names.length];
		for (int j = 0; j < names.length; j++) {
			// The pattern is normalized over the rows only. A substance's fractions therefore sum
			// to 1, or are all 0 when none of the rows occurs in it.
			double[] p = pattern(formulas[j], rows, (String[]) mol[0], mw, onlyAtomicNumber);
			for (int i = 0; i < rows.length; i++) pp[i][j] = p[i] / 100;
		}
		double[] kw = new double[knownW.size()];
		for (int i = 0; i < kw.length; i++) kw[i] = knownW.get(i);
		return new Object[] {names, known.toArray(new String[0]), kw, rows, pp};
	}
}
