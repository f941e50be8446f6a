/*
 * Reads test cases from "tests.txt" in the working directory. The file gives the test count first,
 * then for each test the dimension, the point count and the points. For each test, it builds
 * xPoint objects and weights, runs xMedianWeiszfeld with 1e-5, and prints the median's values.
 */
package xjava.filter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

/**
 * Test the xMedianWeiszfeld class
 */
public class xTestMedianWeiszfeld {

    /**
     * Main method: reads test cases from "tests.txt" and prints each median.
     *
     * @params params Commandline params.
     */
    public static void main(String[] params) throws FileNotFoundException {
	FileInputStream fi = new FileInputStream("tests.txt");
	Scanner sc=new Scanner(fi);
	int ntests = sc.nextInt();
	for (int tests = 0; tests < ntests; tests++) {
	    int dim = sc.nextInt();
	    int n  = sc.nextInt();
	    xPoint points[] = new xPoint[n];
	    double weights[] = new double[n];
	    for (int i = 0; i < n; i++) {
		// Each point record lists its weight first, followed by dim coordinates.
		double w = sc.nextDouble();
		double coords[] = new double[dim];
		for (int j = 0; j < dim; j++)
		    coords[j] = sc.nextDouble();
		points[i] = new xPoint(coords);
		weights[i] = w;
	    }
	    xMedianWeiszfeld me = new xMedianWeiszfeld(dim, points, weights, 1e-5);
	    me.process();
	    xPoint median = me.getMedian();
	    System.out.println(median.showValues());
	}
    }

}
