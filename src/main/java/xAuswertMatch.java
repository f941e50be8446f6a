/*
 * Loads result files from a directory, or a single file, into xTestResultsB objects. Each one is
 * sorted by "rate1", and those that fail to load are dropped. If image names are given, only tests
 * whose first image file name matches one of them are kept. The tests are then printed in
 * descending order of that image path. dirnam must be set before loadTests runs. Because
 * extractImageSet filters with whatever names were added so far, names added after loading take
 * effect only when it is called again.
 */
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Vector;

import xjava.utilities.xUtil;

/**
 * The <tt>xAuswertMatch</tt> instance is a special container for matching tests.
 */
//===========================================================
public class xAuswertMatch
//===========================================================
{

    /**
     * args[0] is a directory or a single result file, and any further arguments are image file
     * names used as a filter. With no arguments the program returns without output.
     */
    public static void main(String[] args) {
        String[] imageNames = null;
        if (args.length == 0) return;
        if (args.length > 1) {
            imageNames = new String[args.length - 1];
            for (int i = 1; i < args.length; i++) imageNames[i - 1] = args[i];
        }
        xAuswertMatch aus = new xAuswertMatch(args[0], imageNames);
        aus.printResults(0);
    }

    private String dirnam;
    private xTestResultsB[] tests;
    /**
     * Holds base file names. While null, no filtering happens. It is never cleared, so names from
     * repeated setDir calls accumulate.
     */
    private java.util.Vector imageNames;

    public xAuswertMatch() {}

    public xAuswertMatch(String dirnam)
    {
        setDir(dirnam);
    }

    public xAuswertMatch(String dirnam, String[] imageNames)
    {
        setDir(dirnam, imageNames);
    }

    public void setDir(String dirnam)
    {
        this.dirnam = dirnam;
        loadTests();
    }

    public void setDir(String dirnam, String[] imageNames)
    {
        this.dirnam = dirnam;
        loadTests();
        // Without names, every loaded test stays.
        if (imageNames == null) return;
        for (int i = 0; i < imageNames.length; i++) addImageNames(imageNames[i]);
        extractImageSet();
    }

    public void addImageNames(String name)
    {
        if (imageNames == null) imageNames = new java.util.Vector();
        imageNames.add(name);
    }


    public void loadTests()
    {
        String[] names;
        File ffn = new File(dirnam);
        // For a directory, the files come from xTxtFileFilter. Otherwise the given path itself is
        // read as the one result file.
        if (ffn.isDirectory() == true) names = xUtil.listFiles(dirnam, new xTxtFileFilter());
        else {
            names = new String[1];
            names[0] = dirnam;
        }
        tests = new xTestResultsB[names.length];
        int ai = 0;
        for (int i = 0; i < names.length; i++) {
            // A file whose construction or sort throws is left null. ai counts only the successes.
            try {
                tests[i] = new xTestResultsB(names[i]);
                tests[i].sortAfter("rate1");
                ai++;
            } catch (Exception ex) {
                tests[i] = null;
            }
        }
        // Compacts the successes in their original order, e.g. four names with the second failing
        // give three entries.
        xTestResultsB[] f1 = new xTestResultsB[ai];
        int aj = 0;
        for (int i = 0; i < names.length; i++)
            if (tests[i] != null) f1[aj++] = tests[i];
        tests = f1;
        // On the first setDir call with names, imageNames is still null here, so the filtering
        // comes from the later extractImageSet call.
        extractImageSet();
    }

    public void extractImageSet()
    {
        if (imageNames == null) return;
        boolean[] use = new boolean[tests.length];
        int n = 0;
        for (int i = 0; i < tests.length; i++) {
            String name1 = tests[i].imafile1;
            // Keeps only the text after the last slash, e.g. "C:\img\a.png" becomes "a.png".
            // Vector.contains then needs an exact, case-sensitive match.
            name1 = name1.replace('\\', '/');
            name1 = name1.substring(name1.lastIndexOf('/') + 1);
            if (imageNames.contains(name1) == true) {
                use[i] = true;
                n++;
            } else use[i] = false;
        }
        // Two passes: count the matches first, then copy them in order.
        xTestResultsB[] f1 = new xTestResultsB[n];
        int i1 = 0;
        for (int i = 0; i < tests.length; i++)
            if (use[i] == true) f1[i1++] = tests[i];
        tests = f1;
    }

    public void printResults()
    {
        printResults(0);
    }

    public void printResults(int form)
    {
        switch (form) {
            case 0:
                // Each xSort keeps the test's index, so sorting the wrappers by imafile1 gives a
                // permutation. The loop below walks it backwards, which prints in descending path
                // order.
                xSort[] srt = new xSort[tests.length];
                for (int i = 0; i < tests.length; i++) {
                    srt[i] = new xSort(tests[i].imafile1, i);
                }
                java.util.Arrays.sort(srt);
                System.out.println("Total number of test sets: " + tests.length);
                for (int i = tests.length - 1; i >= 0; i--) {
                    System.out.println(tests[srt[i].index]);
                    // Adds a blank line after an entry only when its printForm is positive.
                    if (tests[srt[i].index].printForm > 0) System.out.println();
                }
                break;
            // Form 1 and every other value print nothing.
            case 1:
                break;
            default:

        }
    }

    public String toString()
    {
        String s = "";
        for (int i = 0; i < tests.length; i++) s += tests[i].toString() + "\n";
        return s;
    }


    private static class xTxtFileFilter
            implements
            java.io.FileFilter
    {

        /**
         * Accepts every directory whatever its name, and any other file only when its path ends in
         * ".txt" in any letter case.
         */
        public boolean accept(File file1)
        {
            String path = file1.getAbsolutePath();
            int ip = path.lastIndexOf("\\");
            path = path.substring(ip + 1);
            if (file1.isDirectory() == true) return true;
            if (path.toLowerCase().endsWith(".txt") == true) return true;
            return false;
        }

    }


    /**
     * Pairs a sort key with an original array index. When str is set it compares strings, and
     * otherwise the numeric v, where booleans count as 1 or 0.
     */
    private static class xSort
            implements
            Comparable
    {

        private String str;
        private double v;
        private int index;

        public xSort(String str, int index)
        {
            this.str = str;
            this.index = index;
        }

        public xSort(double v, int index)
        {
            this.v = v;
            this.index = index;
        }

        public xSort(boolean v, int index)
        {
            this.v = (v ? 1 : 0);
            this.index = index;
        }

        public String toString()
        {
            if (str == null) return v + ",\t" + index;
            else return str + ",\t" + index;
        }

        public int compareTo(Object o)
        {
            xSort c = (xSort) o;
            if (str == null) {
                if (v > c.v) return 1;
                else if (v < c.v) return -1;
                else return 0;
            } else return str.compareTo(c.str);
        }

    }

}
