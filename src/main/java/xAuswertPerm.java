/*
 * Loads recognition-test result files from one directory, optionally narrows them to chosen images
 * and technicians, and prints summaries in one of several numbered text layouts. Setting a
 * directory runs loadTests, which parses each accepted file into an xTestResultsA and compacts
 * away the ones that fail. It then runs extractImageSet, which filters the shared tsts array by
 * image base name and technician name. printResults only reads tsts, but several of its formats
 * replace it with a reordered copy, so later calls on the same object see that order. countMatch
 * fills the per-combination arrays that toString reports, and xSort pairs a sort key with an
 * original position so that parallel arrays can be reordered through chained stable sorts.
 */
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Vector;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xUtil;

/*----------------------------------------------------------------------*/
public class xAuswertPerm {

    /*------------------------------------------------------------------*/
    // Member Variables                                                 //
    /*------------------------------------------------------------------*/
    private String dirnam;    // directory of the test result files

    /**
     * Holds only the runs that parsed and, once a filter list is set, passed the filter. It is
     * null until a directory is set, so every other method needs setDir or a directory-taking
     * constructor to have run first. Formats 0, 1, 4 and 11 to 133 of printResults replace it with
     * a reordered copy.
     */
    private xTestResultsA[] tsts; // loaded test results
    /**
     * Image base names, compared exactly against the file-name part of each run's first image;
     * null means no restriction on images.
     */
    private Vector imanames;  // names of the images to be considered
    /**
     * Name fragments, matched case-insensitively inside "firstName familyName"; null means no
     * restriction on technicians.
     */
    private Vector tecnames;  // names of the technicians
    /**
     * Set by countMatch to the number of distinct first-image keys times the number of distinct
     * second-image keys, so it counts every possible pair even when some pairs never occur in the
     * data.
     */
    private int anzcombi;     // total number of format i and quality j combinations
    /**
     * Per combination, the rates of the first (index 0) and second (index 1) image, taken from the
     * last trial counted for that combination.
     */
    private double[][] cmprate; // compression rate of combination k
    /**
     * Per combination, the type strings of the first and second image; both stay null for a pair
     * that never occurs, which toString uses to skip it.
     */
    private String[][] type;  // type of combination k
    /**
     * Trials counted per combination; anzmatch holds how many of those were correct, and prozok is
     * 100 * anzmatch / anztot.
     */
    private int[] anztot;     // total number of considered trials for combination k
    private int[] anzmatch;   // matches for combination k
    private double[] prozok;  // matches for combination k in percent

    /*==================================================================*/
    // M A I N                                                          //
    /*==================================================================*/
    public static void main(String args[]) {
        // format stays 0 when no -f option is given, which selects the most detailed listing.
        int i, mode, format = 0;
        Vector imageNames = null;
        Vector techNames = null;

        // With no argument at all only the usage text is printed. Otherwise args[0] is always
        // taken as the directory and option parsing starts at args[1].
        if (args.length == 0) {
            System.out.println("Usage: java xAuswertPerm <results directory>");
            System.out.println("   -i <image file name1> [<image file name2> ...]");
            System.out.println("      Mandatory argument.  Specifies the ");
            System.out.println("      considered image file names");
            System.out.println("   -n <subject name1> [<subject name2> ...]");
            System.out.println("      Mandatory argument.  Specifies the ");
            System.out.println("      considered subjects");
            System.out.println("   -f <format>");
            System.out.println("      Mandatory argument.  Specifies the ");
            System.out.println("      format specification (0, 1, 11, 12, 13, ");
            System.out.println("      111, 122, 133, 2, 3, 33, 4, 44)");
            return;
        }
        // Mode starts at 0, so values before any flag are read as image names. Example: "dir a.tif
        // b.tif -n xy -f 4" gives images a.tif and b.tif, technician fragment xy and format 4.
        mode = 0;
        if (args.length > 1) {
            for (i = 1; i < args.length; i++) {
                if (args[i].equals("-i")) {
                    mode = 0;
                } else if (args[i].equals("-n")) {
                    mode = 1;
                } else if (args[i].equals("-f")) {
                    mode = 2;
                } else if (mode == 0) {
                    // Parameter is image file name
                    if (imageNames == null) {
                        imageNames = new Vector();
                    }
                    imageNames.add(args[i]);
                } else if (mode == 1) {
                    // Parameter is technician name
                    if (techNames == null) {
                        techNames = new Vector();
                    }
                    techNames.add(args[i]);
                } else if (mode == 2) {
                    // Parameter is format specification
                    format = Integer.parseInt(args[i]);
                    // Only one value follows -f. Integer.parseInt throws NumberFormatException on
                    // a non-numeric value, and mode drops back to 0, so any further plain value is
                    // added as an image name.
                    mode = 0;
                }
            }
        }
        // A Vector stays null for an option never given, which disables filtering on that axis;
        // when both are null the directory is loaded unfiltered.
        xAuswertPerm au = new xAuswertPerm(args[0], imageNames, techNames);
        au.printResults(format);
    }

    /*==================================================================*/
    // METHODS                                                          //
    /*==================================================================*/

    /*------------------------------------------------------------------*/
    /**
     * Construct an empty xAuswertPerm object (use setDir() to initialize it)
     */
    /*------------------------------------------------------------------*/
    public xAuswertPerm() {
    }

    /*------------------------------------------------------------------*/
    /**
     * Construct the xAuswertPerm object and access the results
     *
     * @param dirnam the directory where the files are located
     */
    /*------------------------------------------------------------------*/
    public xAuswertPerm(String dirnam) {
        setDir(dirnam);
    }

    /*------------------------------------------------------------------*/
    /**
     * Construct the xAuswertPerm object, access the results and extract
     * the results for the given set of images and technicians.
     *
     * @param dirnam the directory where the files are located
     * @param imanames names of the images to be considered
     * @param tecnames names of the technicians to be considered
     */
    /*------------------------------------------------------------------*/
    public xAuswertPerm(String dirnam, Vector imanames, Vector tecnames) {
        setDir(dirnam, imanames, tecnames);
    }

    /*------------------------------------------------------------------*/
    /**
     * Construct the xAuswertPerm object, access the results and extract
     * the results for the given set of images and technicians.
     *
     * @param dirnam the directory where the files are located
     * @param imageNames names of the images to be considered
     * @param techNames names of the technicians to be considered
     */
    /*------------------------------------------------------------------*/
    public xAuswertPerm(String dirnam, String[] imageNames, String[] techNames) {
        setDir(dirnam, imageNames, techNames);
    }

    /*------------------------------------------------------------------*/
    /**
     * Access the result files of the given directory.
     *
     * @param dirnam the directory where the files are located
     */
    /*------------------------------------------------------------------*/
    public void setDir(String dirnam) {
        // Loads without touching the filter lists, so on a fresh object nothing is filtered, while
        // on a reused object any lists it already holds are applied again.
        this.dirnam = dirnam;

        // Read in all test results files
        loadTests();
    }

    /*------------------------------------------------------------------*/
    /**
     * Access the result files of the given directory and extract the
     * result for the given set of images and subjects.
     *
     * @param dirnam the directory where the files are located
     * @param imanames names of the images to be considered
     * @param tecnames names of the technicians to be considered
     */
    /*------------------------------------------------------------------*/
    public void setDir(String dirnam, Vector imanames, Vector tecnames) {
        // loadTests runs its own extractImageSet with whatever lists the object already holds
        // (both null on a fresh object, so nothing is filtered there). The new lists are stored
        // only afterwards and then applied. Passing both null stores nulls and skips the second
        // extraction.
        this.dirnam = dirnam;

        // Read in all test results files
        loadTests();
        this.imanames = imanames;
        this.tecnames = tecnames;
        if (imanames != null || tecnames != null) {
            extractImageSet();
        }
    }

    /*------------------------------------------------------------------*/
    /**
     * Get the results from the results directory for the given set of
     * images and subjects.
     *
     * @param dirnam the directory where the files are located
     * @param imageNames names of the images to be considered
     * @param techNames names of the technicians to be considered
     */
    /*------------------------------------------------------------------*/
    public void setDir(String dirnam, String[] imageNames, String[] techNames) {
        // Unlike the Vector overload, names are appended through addImageNames and addTechNames to
        // any lists already held rather than replacing them. Extraction runs only when at least
        // one array is given; a null array leaves the matching list as it was.
        this.dirnam = dirnam;

        // Read in all test results files
        loadTests();
        if (imageNames != null || techNames != null) {
            if (imageNames != null) {
                for (int k = 0; k < imageNames.length; k++) {
                    addImageNames(imageNames[k]);
                }
            }
            if (techNames != null) {
                for (int k = 0; k < techNames.length; k++) {
                    addTechNames(techNames[k]);
                }
            }
            extractImageSet();
        }
    }

    /*------------------------------------------------------------------*/
    /**
     * Add the given subject name to the list of included subjects.
     *
     * @param name the name of the subject to be added to the list
     */
    /*------------------------------------------------------------------*/
    public void addTechNames(String name) {
        // Creates the list on first use, so the first added name turns a null "no restriction"
        // into a one-name filter. The filter only takes effect at the next extractImageSet call.
        if (tecnames == null) {
            tecnames = new Vector();
        }
        tecnames.add(name);
    }

    /*------------------------------------------------------------------*/
    /**
     * Add the given image file name to the list of included image files.
     *
     * @param name the name of the image file to be added to the list
     */
    /*------------------------------------------------------------------*/
    public void addImageNames(String name) {
        // Same lazy creation as addTechNames; duplicates are kept, which does not change the
        // result of the contains test in extractImageSet.
        if (imanames == null) {
            imanames = new Vector();
        }
        imanames.add(name);
    }

    /*------------------------------------------------------------------*/
    /*------------------------------------------------------------------*/
    public void loadTests() {
        // Get all files of the directory having an ending .txt
        String[] dataFiles = xUtil.listFiles(dirnam, new xTxtFileFilter());

        // Read in the tests
        int j = 0;
        // Sized for every listed file. An entry whose construction or sortAfter throws any
        // Exception is set to null and not counted in j. Example: five files with two failures
        // leave j = 3.
        tsts = new xTestResultsA[dataFiles.length];
        for (int k = 0; k < dataFiles.length; k++) {
            try {
                tsts[k] = new xTestResultsA(dataFiles[k]);
                // Each run is sorted by the key named rate1 right after loading; a failure here
                // drops the file just as a parse failure does.
                tsts[k].sortAfter("rate1");
                j++;
            } catch (Exception e) {
                tsts[k] = null;
            }
        }
        xTestResultsA[] temp;
        // Second pass copies the surviving runs, in file-list order, into an array of exactly j
        // entries, so no later loop over tsts meets a null.
        temp = new xTestResultsA[j];
        j = 0;
        for (int k = 0; k < dataFiles.length; k++) {
            if (tsts[k] != null) {
                temp[j++] = tsts[k];
            }
        }
        tsts = temp;
        // Applies any filter lists the object already holds; with both null, extractImageSet
        // returns at once.
        extractImageSet();
    }

    /*------------------------------------------------------------------*/
    /**
     * Extract the test runs corresponding to the set of considered images.
     */
    /*------------------------------------------------------------------*/
    public void extractImageSet() {
        // Are subsets defined by images and subjects set or not?
        if (imanames == null && tecnames == null) {
            // Without either list tsts is left untouched.
            return;
        }

        // Extract the images from the images set
        boolean[] flag;
        flag = new boolean[tsts.length];
        boolean selectImage, selectTechnician;
        int count = 0;
        for (int k = 0; k < tsts.length; k++) {
            // Check if the image is in the image names list
            String filenam = tsts[k].imafile1;
            // Takes the part after the last slash or backslash, so "dir\img.tif" and "dir/img.tif"
            // both give "img.tif"; a bare name with no separator is kept whole because lastIndexOf
            // returns -1 and the substring starts at 0.
            String name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
            if (imanames != null) {
                // Vector.contains uses equals, so image names must match exactly, including case
                // and extension.
                selectImage = imanames.contains(name);
            } else {
                selectImage = true;
            }

            // Check if the test run was done by one of the technician names
            String technam = tsts[k].firstName + " " + tsts[k].familyName;
            if (tecnames != null) {
                selectTechnician = false;
                for (int l = 0; l < tecnames.size(); l++) {
                    String subname = (String) tecnames.get(l);
                    // Case-insensitive substring test: a fragment such as "ar" selects every run
                    // whose full name contains those letters in any case, so one fragment can
                    // select several technicians, and several matching fragments just set the flag
                    // again.
                    if (technam.toLowerCase().indexOf(subname.toLowerCase()) >= 0) {
                        selectTechnician = true;
                    }
                }
            } else {
                selectTechnician = true;
            }
            // A run survives only if it passes both tests; a null list counts as passed.
            if (selectImage && selectTechnician) {
                flag[k] = true;
                count++;
            } else {
                flag[k] = false;
            }
        }

        // Construct an extracted version of the tests
        xTestResultsA[] temp = new xTestResultsA[count];
        int j = 0;
        for (int k = 0; k < tsts.length; k++) {
            if (flag[k]) {
                temp[j++] = tsts[k];
            }
        }
        tsts = temp;
    }

    /*------------------------------------------------------------------*/
    /**
     * Print the analysis results in the standard format suited for
     * xView.
     */
    /*------------------------------------------------------------------*/
    public void printResults() {
        // Format 0 prints the header and also leaves tsts reordered by percent.
        printResults(0);
    }

    /*------------------------------------------------------------------*/
    /**
     * Print the results in the given format
     *
     * @param format the output format
     *   Format |   Printed Data
     *   ------ - ------------------------------------------------------
     *          |       Description:                  :Typical Usage:
     *   ------ - ----------------------------------- :-----------------
     *       0  |    Most Precise ASCII View          : xView
     *       1  |    Compact  ASCII View              : xView
     *       11 |                                     : MatLab
     *       12 |                                     : MatLab
     *       13 |                                     : MatLab
     *       2  |    Most Precise ASCII View for over-: xView
     *          |    all results analysis (image type,:
     *          | compression rate, recognized)       :
     *       3  | recognized percental in dependence  : MatLab
     *          | of tested compression rates         :
     *       4  |                                     : MatLab
     *       5  |                                     : MatLab
     *       66 |    # recogn./# tests                : xView
     */
    /*------------------------------------------------------------------*/
    public void printResults(int format) {

        // print image names
        if ((format / 10) == 0) {
            // The header is printed only when format / 10 is 0, which is the case for formats 0 to
            // 9. Longer formats print data rows only, so their output can be read directly by a
            // numeric tool.
            System.out.print("# Image(s):      ");
            Vector imageNames = getImageNames();
            String line = "";
            for (int k = 0; k < imageNames.size(); k++) {
                // Each name is prefixed with ", ". Once the accumulated text exceeds 70 characters
                // it is printed without its first character (the comma, leaving a leading space),
                // followed by a newline and an indent under the label. Example: 30-character names
                // flush after the third, at 96 characters.
                line = line + ", " + (String) imageNames.get(k);
                if (line.length() > 70) {
                    System.out.print(line.substring(1) + "\n#                ");
                    line = "";
                }
            }
            // Prints what is left after the last flush; an empty name list prints nothing after
            // the label.
            if (line.length() > 0) {
                System.out.print(line.substring(1));
            }
            System.out.print("\n# Technician(s): ");
            Vector techNames = getTechNames();
            String techLine = "";
            // Technician names wrap by the same 70-character rule as the image names.
            for (int k = 0; k < techNames.size(); k++) {
                techLine = techLine + ", " + (String) techNames.get(k);
                if (techLine.length() > 70) {
                    System.out.print(techLine.substring(1) + "\n#                ");
                    techLine = "";
                }
            }
            if (techLine.length() > 0) {
                System.out.print(techLine.substring(1));
            }
        }

        int i, j, k, l, m;
        switch (format) {
            case 0: // Sort after recognition percentage and image
                {
                    // Two stable sorts give a two-key order. First tsts itself is rewritten in
                    // ascending percent, then the positions are sorted by full first-image path.
                    // Arrays.sort on objects is stable, so runs with the same path keep ascending
                    // percent among themselves.
                    xSort[] sortArray = new xSort[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        sortArray[k] = new xSort(tsts[k].percent, k);
                    }
                    Arrays.sort(sortArray);
                    xTestResultsA[] tsts2 = new xTestResultsA[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        tsts2[k] = tsts[sortArray[k].index];
                    }
                    // tsts is replaced, so later calls on this object see runs ordered by percent.
                    tsts = tsts2;
                    for (k = 0; k < tsts.length; k++) {
                        sortArray[k] = new xSort(tsts[k].imafile1, k);
                    }
                    Arrays.sort(sortArray);
                    // Print the tests in descending order of image and recognition rate
                    System.out.println("Total number of test sets: " + tsts.length);
                    // Walking the sorted positions backwards prints paths in descending order and,
                    // within one path, descending percent. Example: path B with 80 and 60 percent
                    // and path A with 90 print as B 80, B 60, A 90.
                    for (k = (tsts.length - 1); k >= 0; k--) {
                        // setFormat chooses how the run renders through its toString, which
                        // println then uses; this case passes 0.
                        tsts[sortArray[k].index].setFormat(0);
                        System.out.println(tsts[sortArray[k].index]);
                    }
                }
                break;
            case 1: // Sort after recognition percentage and image
                {
                    // Ordering is identical to format 0; only the value passed to setFormat (3)
                    // differs.
                    xSort[] sortArray = new xSort[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        sortArray[k] = new xSort(tsts[k].percent, k);
                    }
                    Arrays.sort(sortArray);
                    xTestResultsA[] tsts2 = new xTestResultsA[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        tsts2[k] = tsts[sortArray[k].index];
                    }
                    tsts = tsts2;
                    for (k = 0; k < tsts.length; k++) {
                        sortArray[k] = new xSort(tsts[k].imafile1, k);
                    }
                    Arrays.sort(sortArray);
                    // Print the tests in descending order of image and recognition rate
                    System.out.println("Total number of test sets: " + tsts.length);
                    for (k = (tsts.length - 1); k >= 0; k--) {
                        tsts[sortArray[k].index].setFormat(3);
                        System.out.println(tsts[sortArray[k].index]);
                    }
                }
                break;
            case 2: // Print the recognition results for all compression rates
                //  in ascending order
                {
                    System.out.println("\n# compression rate 1, image type [1: JPEG, 2: JPEG2000], correct?");
                    // One row per individual trial across all runs: rate1, 1 for type "jpg" or 2
                    // for any other type, and 1 or 0 for correct.
                    int length = 0;
                    for (i = 0; i < tsts.length; i++) {
                        length += tsts[i].anztests;
                    }
                    double[][] results = new double[length][3];
                    xSort[] sortArray = new xSort[length];
                    m = 0;
                    for (i = 0; i < tsts.length; i++) {
                        for (j = 0; j < tsts[i].anztests; j++) {
                            results[m][0] = tsts[i].rate1[j];
                            // Any type other than exactly "jpg", including another case spelling,
                            // is coded as 2.
                            results[m][1] = tsts[i].type1[j].equals("jpg") ? 1 : 2;
                            results[m][2] = (tsts[i].correct[j]) ? 1 : 0;
                            m++;
                        }
                    }

                    // Positions are sorted by rate ascending; the stable sort keeps load order
                    // among equal rates.
                    for (k = 0; k < sortArray.length; k++) {
                        sortArray[k] = new xSort(results[k][0], k);
                    }
                    Arrays.sort(sortArray);
                    for (k = 0; k < sortArray.length; k++) {
                        // Two passes over the same rate order print all type-1 rows first, then
                        // all type-2 rows, each in ascending rate.
                        if ((int) results[sortArray[k].index][1] == 1) {
                            xFormat.printf("%24.17f, %4d, %4d\n",
                                    new xParam().put(results[sortArray[k].index][0]).
                                    put((int) results[sortArray[k].index][1]).
                                    put((int) results[sortArray[k].index][2]));
                        }
                    }
                    for (k = 0; k < sortArray.length; k++) {
                        if ((int) results[sortArray[k].index][1] == 2) {
                            xFormat.printf("%24.17f, %4d, %4d\n",
                                    new xParam().put(results[sortArray[k].index][0]).
                                    put((int) results[sortArray[k].index][1]).
                                    put((int) results[sortArray[k].index][2]));
                        }
                    }
                }
                break;
            case 3:
            case 33:
                // Print the recognition rate in dependence of the compression rate
                {
                    // The column header is printed for 3 only; 33 prints just the rows.
                    if ((format / 10) == 0) {
                        System.out.println("\n# compression rate 1, image type [1: JPEG, 2: JPEG2000], # recognized, # tests");
                    }
                    // Builds the same per-trial table and ascending rate order as format 2.
                    int length = 0;
                    for (i = 0; i < tsts.length; i++) {
                        length += tsts[i].anztests;
                    }
                    double[][] results = new double[length][3];
                    xSort[] sortArray = new xSort[length];
                    m = 0;
                    for (i = 0; i < tsts.length; i++) {
                        for (j = 0; j < tsts[i].anztests; j++) {
                            results[m][0] = tsts[i].rate1[j];
                            results[m][1] = tsts[i].type1[j].equals("jpg") ? 1 : 2;
                            results[m][2] = (tsts[i].correct[j]) ? 1 : 0;
                            m++;
                        }
                    }

                    for (k = 0; k < sortArray.length; k++) {
                        sortArray[k] = new xSort(results[k][0], k);
                    }
                    Arrays.sort(sortArray);
                    // t1 counts correct trials and count counts all trials of the current rate
                    // group; t2 counts the incorrect ones, which are not printed.
                    int t1, t2, n, count = 0;
                    t1 = t2 = 0;
                    // A group is a run of type-1 entries in rate order with an exactly equal rate
                    // (double !=). Example: type-1 rates 10, 10, 20 with correct 1, 0, 1 print
                    // "10, 1, 1, 2" when the rate-20 entry follows, then "20, 1, 1, 1".
                    for (k = 0; k < sortArray.length; k++) {
                        if ((int) results[sortArray[k].index][1] == 1) {
                            if ((int) results[sortArray[k].index][2] == 1) {
                                t1++;
                            } else {
                                t2++;
                            }
                            count++;
                            // The look-ahead is skipped at the final sorted position, so a group
                            // ending there is printed by the check after the loop.
                            if (k < (sortArray.length - 1)) {
                                // Groups are closed when the next sorted entry of the same type
                                // differs in rate or when no entry of that type follows.
                                for (n = k + 1; n < sortArray.length && (int) results[sortArray[n].index][1] != 1; n++);
                                if ((n == sortArray.length) || (results[sortArray[k].index][0] != results[sortArray[n].index][0])) {
                                    xFormat.printf("%24.17f, %4d, %4d, %4d\n",
                                            new xParam().put(results[sortArray[k].index][0]).
                                            put((int) results[sortArray[k].index][1]).
                                            put(t1).put(count));
                                    t1 = t2 = 0;
                                    count = 0;
                                }
                            }
                        }
                    }
                    // Reading position length - 1 needs at least one trial. If the last sorted
                    // entry is type 1, its group was not closed in the loop and is printed here;
                    // if it is type 2, each type-1 group already closed with n == length.
                    if ((int) results[sortArray[(sortArray.length - 1)].index][1] == 1) {
                        xFormat.printf("%24.17f, %4d, %4d, %4d\n",
                                new xParam().put(results[sortArray[(sortArray.length - 1)].index][0]).
                                put((int) results[sortArray[(sortArray.length - 1)].index][1]).
                                put(t1).put(count));
                    }
                    // The same grouping is repeated for type 2, with counters reset so type-1
                    // totals do not carry over.
                    t1 = t2 = 0;
                    count = 0;
                    for (k = 0; k < sortArray.length; k++) {
                        if ((int) results[sortArray[k].index][1] == 2) {
                            if ((int) results[sortArray[k].index][2] == 1) {
                                t1++;
                            } else {
                                t2++;
                            }
                            count++;
                            if (k < (sortArray.length - 1)) {
                                for (n = k + 1; n < sortArray.length && (int) results[sortArray[n].index][1] != 2; n++);
                                if ((n == sortArray.length) || (results[sortArray[k].index][0] != results[sortArray[n].index][0])) {
                                    xFormat.printf("%24.17f, %4d, %4d, %4d\n",
                                            new xParam().put(results[sortArray[k].index][0]).
                                            put((int) results[sortArray[k].index][1]).
                                            put(t1).put(count));
                                    t1 = t2 = 0;
                                    count = 0;
                                }
                            }
                        }
                    }
                    if ((int) results[sortArray[(sortArray.length - 1)].index][1] == 2) {
                        xFormat.printf("%24.17f, %4d, %4d, %4d\n",
                                new xParam().put(results[sortArray[(sortArray.length - 1)].index][0]).
                                put((int) results[sortArray[(sortArray.length - 1)].index][1]).
                                put(t1).put(count));
                    }
                }
                break;
            case 4:
            case 44:
                // Print the recognition percentages of the different test runs
                // Sort tests after name of technician
                {
                    int newcount, imageNumber, technicianNumber;
                    // tsts is sorted first by "firstName familyName", then by image base name;
                    // stability leaves the runs ordered by image and, within one image, by
                    // technician.
                    xSort[] sortArray = new xSort[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        sortArray[k] = new xSort(tsts[k].firstName + " " + tsts[k].familyName, k);
                    }
                    Arrays.sort(sortArray);
                    xTestResultsA[] tsts2 = new xTestResultsA[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        tsts2[k] = tsts[sortArray[k].index];
                    }
                    tsts = tsts2;
                    // Sort tests after name of image
                    for (k = 0; k < tsts.length; k++) {
                        String filenam = tsts[k].imafile1;
                        String name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
                        sortArray[k] = new xSort(name, k);
                    }
                    Arrays.sort(sortArray);
                    xTestResultsA[] tsts3 = new xTestResultsA[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        tsts3[k] = tsts[sortArray[k].index];
                    }
                    tsts = tsts3;

                    // *************
                    // Create a list of technicians
                    // *************
                    technicianNumber = 0;
                    // technicianIndex and imageIndex record, per sorted position, the list slot of
                    // its technician and image.
                    int[] technicianIndex = new int[tsts.length];
                    // *************
                    // Create a list of images
                    // *************
                    imageNumber = 0;
                    int[] imageIndex = new int[tsts.length];

                    String[] names = new String[tsts.length];
                    String[] images = new String[tsts.length];
                    // The list is built from the last position backwards, so slot numbers follow
                    // first appearance in that backward walk. The while loop increments l after a
                    // hit, so l - 1 is the matching slot.
                    for (k = (tsts.length - 1); k >= 0; k--) {
                        // Check if technician has been counted before
                        l = 0;
                        boolean found = false;
                        while (!found && l < technicianNumber) {
                            String technam = tsts[k].firstName + " " + tsts[k].familyName;
                            if (technam.equals(names[l])) {
                                found = true;
                            }
                            l++;
                        }
                        if (!found) {
                            technicianIndex[k] = technicianNumber;
                            names[technicianNumber++] = tsts[k].firstName + " " + tsts[k].familyName;
                        } else {
                            technicianIndex[k] = l - 1;
                        }
                    }
                    // The same backward scan for image base names; since tsts is sorted by base
                    // name, images[0] is the alphabetically last image.
                    for (k = (tsts.length - 1); k >= 0; k--) {
                        // Check if image has been counted before
                        l = 0;
                        boolean found = false;
                        String filenam;
                        String name;
                        while (!found && l < imageNumber) {
                            filenam = tsts[k].imafile1;
                            name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
                            if (name.equals(images[l])) {
                                found = true;
                            }
                            l++;
                        }
                        if (!found) {
                            imageIndex[k] = imageNumber;
                            filenam = tsts[k].imafile1;
                            name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
                            images[imageNumber++] = name;
                        } else {
                            imageIndex[k] = l - 1;
                        }
                    }

                    // The column header is printed for 4 only; 44 prints rows only.
                    if (format / 10 == 0) {
                        System.out.println("\n# image, subject, image type [1: JPEG, 2: JPEG2000], compression ratio, # recognized, # tests");
                    }
                    // Every image-technician pair is visited; a pair with no runs prints nothing
                    // because newcount stays 0.
                    for (int imagecount = 0; imagecount < imageNumber; imagecount++) {
                        for (int techcount = 0; techcount < technicianNumber; techcount++) {
                            newcount = 0;
                            boolean creat = false;
                            double[] rates = null;
                            int[] anzco = null, anzse = null;
                            String[] typen = null;
                            for (int testcount = 0; testcount < tsts.length; testcount++) {
                                String image2 = tsts[testcount].imafile1;
                                String image = image2.substring(image2.replace('\\', '/').lastIndexOf('/') + 1);

                                if (images[imagecount].equals(image)) {
                                    if (names[techcount].equals(
                                            tsts[testcount].firstName + " " + tsts[testcount].familyName)) {
                                        // On the first run of the pair, the distinct (rate, type)
                                        // pairs of its trials are collected in trial order using
                                        // exact double equality, and they size the counters. Later
                                        // runs of the pair must use only these pairs, since the
                                        // lookup below has no slot for others.
                                        if (!creat) {
                                            int melix = 0;
                                            rates = new double[tsts[testcount].rate1.length];
                                            typen = new String[tsts[testcount].rate1.length];
                                            for (i = 0; i < tsts[testcount].rate1.length; i++) {
                                                boolean found = false;
                                                for (j = 0; j < melix; j++) {
                                                    if (rates[j] == tsts[testcount].rate1[i] &&
                                                            typen[j].equals(tsts[testcount].type1[i])) {
                                                        found = true;
                                                    }
                                                }
                                                if (!found) {
                                                    rates[melix] = tsts[testcount].rate1[i];
                                                    typen[melix] = tsts[testcount].type1[i];
                                                    melix++;
                                                }
                                            }
                                            newcount = melix;
                                            anzco = new int[newcount];
                                            anzse = new int[newcount];
                                            creat = true;
                                        }
                                        // Run through testcount actual test
                                        i = 0;
                                        j = 0;
                                        // For each trial, m is the slot with the same rate and
                                        // type; anzco counts trials and anzse correct ones, summed
                                        // over all runs of the pair. Example: two runs, each with
                                        // one "jpg" trial at rate 20 and one of them correct, give
                                        // anzco 2 and anzse 1.
                                        for (i = 0; i < tsts[testcount].anztests; i++) {
                                            m = -1;
                                            for (j = 0; j < newcount; j++) {
                                                if ((rates[j] == tsts[testcount].rate1[i]) &&
                                                        (typen[j].equals(tsts[testcount].type1[i]))) {
                                                    m = j;
                                                }
                                            }
                                            anzco[m]++;
                                            if (tsts[testcount].correct[i]) {
                                                anzse[m]++;
                                            }
                                        }
                                    }
                                }
                            }
                            // jpg rows are printed before jp2 rows. A type that is neither aborts
                            // the output with IllegalArgumentException in this first loop, before
                            // any jp2 row of the pair.
                            for (k = 0; k < newcount; k++) {
                                if (typen[k].equals("jpg")) {
                                    if (format == 4) {
                                        // Format 4 prints the image name cut at its first dot and
                                        // the technician name; 44 prints the image and technician
                                        // slot numbers instead, with type code 1.
                                        String shortname = images[imagecount].substring(0, images[imagecount].indexOf('.'));
                                        xFormat.printf("%16s, %32s, JPG, %24.17f, %2d, %2d\n",
                                                new xParam().put(shortname).put(names[techcount]).
                                                put(rates[k]).put(anzse[k]).put(anzco[k]));

                                    } else {
                                        xFormat.printf("%2d, %2d, 1, %24.17f, %2d, %2d\n",
                                                new xParam().put(imagecount).
                                                put(techcount).
                                                put(rates[k]).put(anzse[k]).put(anzco[k]));
                                    }
                                } else if (!typen[k].equals("jp2")) {
                                    throw new IllegalArgumentException("wrong image format " + typen[k]);
                                }
                            }

                            for (k = 0; k < newcount; k++) {
                                // Second pass for jp2 rows, printed with type code 2 in the
                                // numeric layout.
                                if (typen[k].equals("jp2")) {
                                    if (format == 4) {
                                        String shortname = images[imagecount].substring(0, images[imagecount].indexOf('.'));
                                        xFormat.printf("%16s, %32s, JP2, %24.17f, %2d, %2d\n",
                                                new xParam().put(shortname).put(names[techcount]).
                                                put(rates[k]).put(anzse[k]).put(anzco[k]));
                                    } else {
                                        xFormat.printf("%2d, %2d, 2, %24.17f, %2d, %2d\n",
                                                new xParam().put(imagecount).
                                                put(techcount).
                                                put(rates[k]).put(anzse[k]).put(anzco[k]));
                                    }
                                } else if (!typen[k].equals("jpg")) {
                                    throw new IllegalArgumentException("wrong image format " + typen[k]);
                                }
                            }
                        }
                    }

                }
                break;
            case 5:
            case 55:
            case 50001:
            case 550001:
                // Print the recognition percentages of test runs
                // Create linear list containing all images and test subjects
                {
                    String[] subject;
                    String[] image;
                    String[] type;
                    int[] num1, num2;
                    double[] rates1;
                    int indls;
                    int[] technicianIndex1, imageIndex1, typeIndex1;
                    xSort[] sortArray;

                    // One row per trial holding image base name, "firstName, familyName" (joined
                    // by a comma, unlike formats 4 and 11), type, rate1, a trial count of 1, and 1
                    // or 0 for correct.
                    int length = 0;
                    for (i = 0; i < tsts.length; i++) {
                        for (k = 0; k < tsts[i].anztests; k++) {
                            length++;
                        }
                    }
                    subject = new String[length];
                    image = new String[length];
                    type = new String[length];
                    num1 = new int[length];
                    num2 = new int[length];
                    rates1 = new double[length];
                    m = 0;
                    for (i = 0; i < tsts.length; i++) {
                        for (k = 0; k < tsts[i].anztests; k++) {
                            String filenam = tsts[i].imafile1;
                            String name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
                            image[m] = name;
                            subject[m] = tsts[i].firstName + ", " + tsts[i].familyName;
                            type[m] = tsts[i].type1[k];
                            rates1[m] = tsts[i].rate1[k];
                            num1[m] = 1;
                            if (tsts[i].correct[k]) {
                                num2[m] = 1;
                            } else {
                                num2[m] = 0;
                            }
                            m++;
                        }
                    }
                    // *************
                    // Create a list of technicians
                    // *************
                    indls = 0;
                    // Lists are sized to the trial count, the most distinct values possible.
                    String[] subli = new String[length];
                    technicianIndex1 = new int[length];

                    // *************
                    // Create a list of images
                    // *************
                    String[] imagens;
                    imagens = new String[length];
                    int imagcount = 0;
                    imageIndex1 = new int[length];

                    int typecount;

                    // *************
                    // Create a list of type modes (e.g. jpg, jp2 etc.)
                    // *************
                    String[] typens;
                    typens = new String[length];
                    typecount = 0;
                    typeIndex1 = new int[length];

                    // Each row gets the slot of its subject, image and type in first-seen order
                    // over the flattened table. The slot is stored inside the loop on a hit, so no
                    // l - 1 correction is needed here.
                    for (k = 0; k < subject.length; k++) {
                        // Check if technician has been counted before
                        l = 0;
                        boolean found = false;
                        while (!found && l < indls) {
                            if (subli[l].equals(subject[k])) {
                                found = true;
                                technicianIndex1[k] = l;
                            }
                            l++;
                        }
                        if (!found) {
                            subli[indls] = subject[k];
                            technicianIndex1[k] = indls;
                            indls++;
                        }

                        // Check if image has been counted before
                        l = 0;
                        found = false;
                        while (!found && l < imagcount) {
                            if (imagens[l].equals(image[k])) {
                                found = true;
                                imageIndex1[k] = l;
                            }
                            l++;
                        }
                        if (!found) {
                            imagens[imagcount] = image[k];
                            imageIndex1[k] = imagcount;
                            imagcount++;
                        }

                        // Check if type has been counted before
                        l = 0;
                        found = false;
                        while (!found && l < typecount) {
                            if (typens[l].equals(type[k])) {
                                found = true;
                                typeIndex1[k] = l;
                            }
                            l++;
                        }
                        if (!found) {
                            typens[typecount] = type[k];
                            typeIndex1[k] = typecount;
                            typecount++;
                        }
                    }

                    // *************
                    // All technicians, images and types leveled
                    // *************
                    // Reorder after recognition rate
                    sortArray = new xSort[length];

                    // Five successive stable sorts, each reordering all nine parallel arrays:
                    // correct flag, rate, technician slot, image slot, type string. The last sort
                    // is the primary key, so the final order is type, then image slot, technician
                    // slot, rate and correct flag. "jp2" sorts before "jpg" by character code, so
                    // jp2 rows come first.
                    for (k = 0; k < sortArray.length; k++) {
                        // num2 is an int, which widens to the double constructor rather than the
                        // boolean one.
                        sortArray[k] = new xSort(num2[k], k);
                    }
                    Arrays.sort(sortArray);
                    int[] num22 = new int[length];
                    int[] num12 = new int[length];
                    double[] rates12 = new double[length];
                    String[] type2 = new String[length];
                    String[] subject2 = new String[length];
                    String[] image2 = new String[length];
                    int[] typeIndex2 = new int[length];
                    int[] technicianIndex2 = new int[length];
                    int[] imageIndex2 = new int[length];
                    for (k = 0; k < length; k++) {
                        num22[k] = num2[sortArray[k].index];
                        num12[k] = num1[sortArray[k].index];
                        rates12[k] = rates1[sortArray[k].index];
                        type2[k] = type[sortArray[k].index];
                        subject2[k] = subject[sortArray[k].index];
                        image2[k] = image[sortArray[k].index];
                        typeIndex2[k] = typeIndex1[sortArray[k].index];
                        technicianIndex2[k] = technicianIndex1[sortArray[k].index];
                        imageIndex2[k] = imageIndex1[sortArray[k].index];
                    }
                    // Reorder after compression ratio
                    sortArray = new xSort[length];

                    for (k = 0; k < sortArray.length; k++) {
                        sortArray[k] = new xSort(rates12[k], k);
                    }
                    Arrays.sort(sortArray);
                    int[] num22l = new int[length];
                    int[] num12l = new int[length];
                    double[] rates12l = new double[length];
                    String[] type2l = new String[length];
                    String[] subject2l = new String[length];
                    String[] image2l = new String[length];
                    int[] typeIndex2l = new int[length];
                    int[] technicianIndex2l = new int[length];
                    int[] imageIndex2l = new int[length];
                    for (k = 0; k < length; k++) {
                        num22l[k] = num22[sortArray[k].index];
                        num12l[k] = num12[sortArray[k].index];
                        rates12l[k] = rates12[sortArray[k].index];
                        type2l[k] = type2[sortArray[k].index];
                        subject2l[k] = subject2[sortArray[k].index];
                        image2l[k] = image2[sortArray[k].index];
                        typeIndex2l[k] = typeIndex2[sortArray[k].index];
                        technicianIndex2l[k] = technicianIndex2[sortArray[k].index];
                        imageIndex2l[k] = imageIndex2[sortArray[k].index];
                    }
                    // Reorder after technicians
                    sortArray = new xSort[length];

                    for (k = 0; k < sortArray.length; k++) {
                        sortArray[k] = new xSort(technicianIndex2l[k], k);
                    }
                    Arrays.sort(sortArray);
                    int[] num22l1 = new int[length];
                    int[] num12l1 = new int[length];
                    double[] rates12l1 = new double[length];
                    String[] type2l1 = new String[length];
                    String[] subject2l1 = new String[length];
                    String[] image2l1 = new String[length];
                    int[] typeIndex2l1 = new int[length];
                    int[] technicianIndex2l1 = new int[length];
                    int[] imageIndex2l1 = new int[length];
                    for (k = 0; k < length; k++) {
                        num22l1[k] = num22l[sortArray[k].index];
                        num12l1[k] = num12l[sortArray[k].index];
                        rates12l1[k] = rates12l[sortArray[k].index];
                        type2l1[k] = type2l[sortArray[k].index];
                        subject2l1[k] = subject2l[sortArray[k].index];
                        image2l1[k] = image2l[sortArray[k].index];
                        typeIndex2l1[k] = typeIndex2l[sortArray[k].index];
                        technicianIndex2l1[k] = technicianIndex2l[sortArray[k].index];
                        imageIndex2l1[k] = imageIndex2l[sortArray[k].index];
                    }
                    // Reorder after images
                    sortArray = new xSort[length];

                    for (k = 0; k < sortArray.length; k++) {
                        sortArray[k] = new xSort(imageIndex2l1[k], k);
                    }
                    Arrays.sort(sortArray);
                    int[] num22l2 = new int[length];
                    int[] num12l2 = new int[length];
                    double[] rates12l2 = new double[length];
                    String[] type2l2 = new String[length];
                    String[] subject2l2 = new String[length];
                    String[] image2l2 = new String[length];
                    int[] typeIndex2l2 = new int[length];
                    int[] technicianIndex2l2 = new int[length];
                    int[] imageIndex2l2 = new int[length];
                    for (k = 0; k < length; k++) {
                        num22l2[k] = num22l1[sortArray[k].index];
                        num12l2[k] = num12l1[sortArray[k].index];
                        rates12l2[k] = rates12l1[sortArray[k].index];
                        type2l2[k] = type2l1[sortArray[k].index];
                        subject2l2[k] = subject2l1[sortArray[k].index];
                        image2l2[k] = image2l1[sortArray[k].index];
                        typeIndex2l2[k] = typeIndex2l1[sortArray[k].index];
                        technicianIndex2l2[k] = technicianIndex2l1[sortArray[k].index];
                        imageIndex2l2[k] = imageIndex2l1[sortArray[k].index];
                    }
                    // Reorder after types
                    sortArray = new xSort[length];

                    for (k = 0; k < sortArray.length; k++) {
                        sortArray[k] = new xSort(type2l2[k], k);
                    }
                    Arrays.sort(sortArray);
                    int[] num22l3 = new int[length];
                    int[] num12l3 = new int[length];
                    double[] rates12l3 = new double[length];
                    String[] type2l3 = new String[length];
                    String[] subject2l3 = new String[length];
                    String[] image2l3 = new String[length];
                    int[] typeIndex2l3 = new int[length];
                    int[] technicianIndex2l3 = new int[length];
                    int[] imageIndex2l3 = new int[length];
                    for (k = 0; k < length; k++) {
                        num22l3[k] = num22l2[sortArray[k].index];
                        num12l3[k] = num12l2[sortArray[k].index];
                        rates12l3[k] = rates12l2[sortArray[k].index];
                        type2l3[k] = type2l2[sortArray[k].index];
                        subject2l3[k] = subject2l2[sortArray[k].index];
                        image2l3[k] = image2l2[sortArray[k].index];
                        typeIndex2l3[k] = typeIndex2l2[sortArray[k].index];
                        technicianIndex2l3[k] = technicianIndex2l2[sortArray[k].index];
                        imageIndex2l3[k] = imageIndex2l2[sortArray[k].index];
                    }

                    // Combine successive test runs with same name, type, image and compression rate
                    int[] typeIndex2l4, technicianIndex2l4, imageIndex2l4, num22l4, num12l4;
                    double[] rates12l4;
                    String[] type2l4, subject2l4, image2l4;
                    // Without merging, every trial stays its own row and anztests equals length.
                    int anztests = length;
                    typeIndex2l4 = typeIndex2l3;
                    technicianIndex2l4 = technicianIndex2l3;
                    imageIndex2l4 = imageIndex2l3;
                    num22l4 = num22l3;
                    num12l4 = num12l3;
                    rates12l4 = rates12l3;
                    type2l4 = type2l3;
                    subject2l4 = subject2l3;
                    image2l4 = image2l3;
                    // For 50001 and 550001, adjacent rows with equal image, technician and type
                    // slots and an exactly equal rate are merged by adding their trial and correct
                    // counts; the sorts made such rows adjacent. Row 0 is copied unconditionally,
                    // so this needs at least one trial. Example: three trials with one key,
                    // correct 1, 0, 1, become one row with 3 trials and 2 correct.
                    if (format == 50001 || format == 550001) {
                        typeIndex2l4 = new int[length];
                        technicianIndex2l4 = new int[length];
                        imageIndex2l4 = new int[length];
                        num22l4 = new int[length];
                        num12l4 = new int[length];
                        rates12l4 = new double[length];
                        type2l4 = new String[length];
                        subject2l4 = new String[length];
                        image2l4 = new String[length];
                        anztests = 0;
                        imageIndex2l4[0] = imageIndex2l3[0];
                        technicianIndex2l4[0] = technicianIndex2l3[0];
                        typeIndex2l4[0] = typeIndex2l3[0];
                        image2l4[0] = image2l3[0];
                        subject2l4[0] = subject2l3[0];
                        type2l4[0] = type2l3[0];
                        rates12l4[0] = rates12l3[0];
                        num12l4[0] = num12l3[0];
                        num22l4[0] = num22l3[0];
                        for (k = 1; k < length; k++) {
                            if (imageIndex2l4[anztests] == imageIndex2l3[k] &&
                                    technicianIndex2l4[anztests] == technicianIndex2l3[k] &&
                                    typeIndex2l4[anztests] == typeIndex2l3[k] &&
                                    rates12l4[anztests] == rates12l3[k]) {
                                // The test run is similar to the last one recorded
                                num12l4[anztests] += num12l3[k];
                                num22l4[anztests] += num22l3[k];
                            } else {
                                // The test run is not similar to the last one recorded
                                anztests++;
                                imageIndex2l4[anztests] = imageIndex2l3[k];
                                technicianIndex2l4[anztests] = technicianIndex2l3[k];
                                typeIndex2l4[anztests] = typeIndex2l3[k];
                                image2l4[anztests] = image2l3[k];
                                subject2l4[anztests] = subject2l3[k];
                                type2l4[anztests] = type2l3[k];
                                rates12l4[anztests] = rates12l3[k];
                                num12l4[anztests] = num12l3[k];
                                num22l4[anztests] = num22l3[k];
                            }
                        }
                        // During the loop anztests indexes the last written row; this increment
                        // turns it into a row count.
                        anztests++;
                    }

                    // -----------------
                    // Print results
                    // -----------------
                    if (format > 10 && (new Integer(format).toString().substring(0, 2).equals("55"))) {
                        // -----------------
                        // MatLab format for sorting technicians, images and types 
                        // -----------------
                        for (k = 0; k < anztests; k++) {
                            // Only 55 and 550001 reach this branch, being above 10 with decimal
                            // text starting "55". Rows give image slot, technician slot, 1 for jpg
                            // or 2 for jp2, rate, correct count and trial count; any other type
                            // throws IllegalArgumentException.
                            if (type2l4[k].equals("jpg")) {
                                System.out.println(imageIndex2l4[k] + ", " + technicianIndex2l4[k] + ", " + 1 +
                                        ", " + rates12l4[k] + ", " + num22l4[k] + ", " + num12l4[k]);
                            } else if (type2l4[k].equals("jp2")) {
                                System.out.println(imageIndex2l4[k] + ", " + technicianIndex2l4[k] + ", " + 2 +
                                        ", " + rates12l4[k] + ", " + num22l4[k] + ", " + num12l4[k]);
                            } else {
                                throw new IllegalArgumentException("wrong image format " + type2l4[k]);
                            }
                        }
                    } else if ((new Integer(format).toString().substring(0, 1).equals("5"))) {
                        // 5 and 50001 land here: their text starts with "5" but they fail the test
                        // above (5 is not above 10, 50001 does not start with "55"). Rows use
                        // names and the raw type string instead of slot numbers.
                        for (k = 0; k < anztests; k++) {
                            System.out.println(image2l4[k] + ", " + subject2l4[k] + ", " + type2l4[k] +
                                    ", " + rates12l4[k] + ", " + num22l4[k] + ", " + num12l4[k]);
                        }
                    }
                }
                break;
            case 11:
            case 12:
            case 13:
            case 111:
            case 122:
            case 133:
                // Print the recognition rate for a single setting
                // Create linear list containing all images and test subjects
                {
                    // Sort tests after percentage of recognition
                    xSort[] sortArray = new xSort[tsts.length];
                    // Same percent-then-full-path stable ordering as formats 0 and 1, and tsts
                    // keeps the percent order afterwards.
                    for (k = 0; k < tsts.length; k++) {
                        sortArray[k] = new xSort(tsts[k].percent, k);
                    }
                    Arrays.sort(sortArray);
                    xTestResultsA[] tsts2 = new xTestResultsA[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        tsts2[k] = tsts[sortArray[k].index];
                    }
                    tsts = tsts2;

                    // *************
                    // Create a list of tested images
                    // *************
                    String filenam;
                    String name;
                    int imagcount = 0;
                    // imageIndex and technicianIndex are indexed by sorted position k, not by run
                    // number; later code reaches the run through sortArray[k].index and its slot
                    // through k.
                    int[] imageIndex = new int[tsts.length];
                    String[] image = new String[tsts.length];
                    for (k = 0; k < tsts.length; k++) {
                        sortArray[k] = new xSort(tsts[k].imafile1, k);
                    }
                    Arrays.sort(sortArray);
                    // Scanned backwards as in format 4, so slot numbers follow descending path
                    // order; l - 1 recovers the slot that matched.
                    for (k = (tsts.length - 1); k >= 0; k--) {
                        // Check if image has been counted before
                        l = 0;
                        boolean found = false;
                        while (!found && l < imagcount) {
                            filenam = tsts[sortArray[k].index].imafile1;
                            name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
                            if (name.equals(image[l])) {
                                found = true;
                            }
                            l++;
                        }
                        if (!found) {
                            imageIndex[k] = imagcount;
                            filenam = tsts[sortArray[k].index].imafile1;
                            name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
                            image[imagcount++] = name;
                        } else {
                            imageIndex[k] = l - 1;
                        }
                    }

                    // *************
                    // Create a list of tested technicians
                    // *************
                    String technam;
                    String name2;
                    int techcount = 0;
                    int[] technicianIndex = new int[tsts.length];
                    String[] technicians = new String[tsts.length];
                    for (k = (tsts.length - 1); k >= 0; k--) {
                        // Check if technician has been counted before
                        l = 0;
                        boolean found = false;
                        while (!found && l < techcount) {
                            technam = tsts[sortArray[k].index].firstName + " " + tsts[sortArray[k].index].familyName;
                            name2 = technam;
                            if (name2.equals(technicians[l])) {
                                found = true;
                            }
                            l++;
                        }
                        if (!found) {
                            technicianIndex[k] = techcount;
                            technam = tsts[sortArray[k].index].firstName + " " + tsts[sortArray[k].index].familyName;
                            technicians[techcount++] = technam;
                        } else {
                            technicianIndex[k] = l - 1;
                        }
                    }

                    int numbertests, numbercorrect;
                    // The sub-cases reuse techcount and imagcount as loop counters, each
                    // overwriting only the one its bound does not need: 12 loops up to the image
                    // count with techcount as counter, 13 up to the technician count with
                    // imagcount as counter.
                    switch (format) {
                        case 11:    // numbers of recognition tests per test run
                        case 111:   // same, with image and technician names
                            // One line per run in descending sorted order; numbertests equals the
                            // run's anztests and numbercorrect counts its correct trials. Format
                            // 11 prints slot numbers with CRLF endings, 111 prints names through
                            // println.
                            for (techcount = (tsts.length - 1); techcount >= 0; techcount--) {
                                numbertests = 0;
                                numbercorrect = 0;
                                for (imagcount = 0; imagcount < tsts[sortArray[techcount].index].anztests; imagcount++) {
                                    numbertests++;
                                    if (tsts[sortArray[techcount].index].correct[imagcount]) {
                                        numbercorrect++;
                                    }
                                }
                                if (format == 11) {
                                    xFormat.printf("%4d, %4d, %4d, %4d\r\n", new xParam().put(imageIndex[techcount]).put(technicianIndex[techcount]).put(numbertests).put(numbercorrect));
                                } else {
                                    tsts[sortArray[techcount].index].setFormat(3);
                                    String translation = tsts[sortArray[techcount].index].imafile1.substring(
                                            tsts[sortArray[techcount].index].imafile1.replace('\\', '/').lastIndexOf('/') + 1);
                                    System.out.println(translation + ", " + tsts[sortArray[techcount].index].firstName + " " +
                                            tsts[sortArray[techcount].index].familyName + ", " + numbertests + ", " + numbercorrect);
                                }
                            }
                            break;
                        case 12:    // numbers of recognition tests per image
                        case 122:   // same, with image names
                            // Per image slot, trials and correct answers are summed over every run
                            // with that slot. start ends as the base name of the last matching run
                            // in the walk and is printed by 122 instead of the slot number.
                            for (int imageNr = 0; imageNr < imagcount; imageNr++) {
                                // Run through all test runs
                                String start = "";
                                numbertests = 0;
                                numbercorrect = 0;
                                for (techcount = (tsts.length - 1); techcount >= 0; techcount--) {
                                    if (imageNr == imageIndex[techcount]) {
                                        for (l = 0; l < tsts[sortArray[techcount].index].anztests; l++) {
                                            numbertests++;
                                            if (tsts[sortArray[techcount].index].correct[l]) {
                                                numbercorrect++;
                                            }
                                        }
                                        start = tsts[sortArray[techcount].index].imafile1.substring(tsts[sortArray[techcount].index].imafile1.replace('\\', '/').lastIndexOf('/') + 1);
                                    }
                                }
                                if (format == 12) {
                                    xFormat.printf("%4d, %4d, %4d\r\n", new xParam().put(imageNr).put(numbertests).put(numbercorrect));
                                } else {
                                    xFormat.printf("%s, %4d, %4d\r\n", new xParam().put(start).put(numbertests).put(numbercorrect));
                                }
                            }
                            break;
                        case 13:    // numbers of recognition tests per study subject
                        case 133:   // same, with subject names
                            // Per technician slot, the same summation; 133 prints "firstName
                            // familyName" of the matching run instead of the number.
                            for (int techNr = 0; techNr < techcount; techNr++) {
                                String start = "";
                                // Run through all test runs
                                numbertests = 0;
                                numbercorrect = 0;
                                for (imagcount = (tsts.length - 1); imagcount >= 0; imagcount--) {
                                    if (techNr == technicianIndex[imagcount]) {
                                        for (l = 0; l < tsts[sortArray[imagcount].index].anztests; l++) {
                                            numbertests++;
                                            if (tsts[sortArray[imagcount].index].correct[l]) {
                                                numbercorrect++;
                                            }
                                        }
                                        start = tsts[sortArray[imagcount].index].firstName + " " +
                                                tsts[sortArray[imagcount].index].familyName;
                                    }
                                }
                                if (format == 13) {
                                    xFormat.printf("%4d, %4d, %4d\r\n", new xParam().put(techNr).put(numbertests).put(numbercorrect));
                                } else {
                                    xFormat.printf("%s, %4d, %4d\r\n", new xParam().put(start).put(numbertests).put(numbercorrect));
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 66:
                // Print the recognition percentages of the different test runs
                // Combine test runs with same name, type, image and compression rate
                {
                    String[] subject;
                    String[] image;
                    String[] type;
                    int[] num1, num2;
                    double[] rates1;
                    int[] technicianIndex1, imageIndex1, typeIndex1;

                    // Trials are flattened exactly as in format 5, with subjects as "firstName,
                    // familyName".
                    int length = 0;
                    for (i = 0; i < tsts.length; i++) {
                        for (k = 0; k < tsts[i].anztests; k++) {
                            length++;
                        }
                    }
                    subject = new String[length];
                    image = new String[length];
                    type = new String[length];
                    num1 = new int[length];
                    num2 = new int[length];
                    rates1 = new double[length];
                    m = 0;
                    for (i = 0; i < tsts.length; i++) {
                        for (k = 0; k < tsts[i].anztests; k++) {
                            String filenam = tsts[i].imafile1;
                            String name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
                            image[m] = name;
                            subject[m] = tsts[i].firstName + ", " + tsts[i].familyName;
                            type[m] = tsts[i].type1[k];
                            rates1[m] = tsts[i].rate1[k];
                            num1[m] = 1;
                            if (tsts[i].correct[k]) {
                                num2[m] = 1;
                            } else {
                                num2[m] = 0;
                            }
                            m++;
                        }
                    }

                    // *************
                    // Create lists of technicians, images and types,
                    // starting with a predefined order
                    // *************
                    int techcount = 0;
                    int imagcount = 0;
                    int typecount = 0;
                    // Lists are sized for the preset entries plus at most one new entry per trial.
                    String[] subli = new String[length + 50];
                    String[] imagens = new String[length + 5];
                    String[] typens = new String[length + 2];
                    double[] ratsen = new double[length];
                    technicianIndex1 = new int[length + 50];
                    // Presetting 50 subjects, 5 images and the types jpg and jp2 fixes their slot
                    // numbers, so a given name always gets the same number whatever order the
                    // files load in. Values outside the preset are appended after them; matching
                    // is exact.
                    techcount = 50;
                    subli[0] = "First01, Last01";
                    subli[1] = "First02, Last02";
                    subli[2] = "First03, Last03";
                    subli[3] = "First04, Last04";
                    subli[4] = "First05, Last05";
                    subli[5] = "First06, Last06";
                    subli[6] = "First07, Last07";
                    subli[7] = "First08, Last08";
                    subli[8] = "First09, Last09";
                    subli[9] = "First10, Last10";
                    subli[10] = "First11, Last11";
                    subli[11] = "First12, Last12";
                    subli[12] = "First13, Last13";
                    subli[13] = "First14, Last14";
                    subli[14] = "First15, Last15";
                    subli[15] = "First16, Last16";
                    subli[16] = "First17, Last17";
                    subli[17] = "First18, Last18";
                    subli[18] = "First19, Last19";
                    subli[19] = "First20, Last20";
                    subli[20] = "First21, Last21";
                    subli[21] = "First22, Last22";
                    subli[22] = "First23, Last23";
                    subli[23] = "First24, Last24";
                    subli[24] = "First25, Last25";
                    subli[25] = "First26, Last26";
                    subli[26] = "First27, Last27";
                    subli[27] = "First28, Last28";
                    subli[28] = "First29, Last29";
                    subli[29] = "First30, Last30";
                    subli[30] = "First31, Last31";
                    subli[31] = "First32, Last32";
                    subli[32] = "First33, Last33";
                    subli[33] = "First34, Last34";
                    subli[34] = "First35, Last35";
                    subli[35] = "First36, Last36";
                    subli[36] = "First37, Last37";
                    subli[37] = "First38, Last38";
                    subli[38] = "First39, Last39";
                    subli[39] = "First40, Last40";
                    subli[40] = "First41, Last41";
                    subli[41] = "First42, Last42";
                    subli[42] = "First43, Last43";
                    subli[43] = "First44, Last44";
                    subli[44] = "First45, Last45";
                    subli[45] = "First46, Last46";
                    subli[46] = "First47, Last47";
                    subli[47] = "First48, Last48";
                    subli[48] = "First49, Last49";
                    subli[49] = "First50, Last50";
                    technicianIndex1[0] = 0;
                    technicianIndex1[1] = 1;
                    technicianIndex1[2] = 2;
                    technicianIndex1[3] = 3;
                    technicianIndex1[4] = 4;
                    technicianIndex1[5] = 5;
                    technicianIndex1[6] = 6;
                    technicianIndex1[7] = 7;
                    technicianIndex1[8] = 8;
                    technicianIndex1[9] = 9;
                    technicianIndex1[10] = 10;
                    technicianIndex1[11] = 11;
                    technicianIndex1[12] = 12;
                    technicianIndex1[13] = 13;
                    technicianIndex1[14] = 14;
                    technicianIndex1[15] = 15;
                    technicianIndex1[16] = 16;
                    technicianIndex1[17] = 17;
                    technicianIndex1[18] = 18;
                    technicianIndex1[19] = 19;
                    technicianIndex1[20] = 20;
                    technicianIndex1[21] = 21;
                    technicianIndex1[22] = 22;
                    technicianIndex1[23] = 23;
                    technicianIndex1[24] = 24;
                    technicianIndex1[25] = 25;
                    technicianIndex1[26] = 26;
                    technicianIndex1[27] = 27;
                    technicianIndex1[28] = 28;
                    technicianIndex1[29] = 29;
                    technicianIndex1[30] = 30;
                    technicianIndex1[31] = 31;
                    technicianIndex1[32] = 32;
                    technicianIndex1[33] = 33;
                    technicianIndex1[34] = 34;
                    technicianIndex1[35] = 35;
                    technicianIndex1[36] = 36;
                    technicianIndex1[37] = 37;
                    technicianIndex1[38] = 38;
                    technicianIndex1[39] = 39;
                    technicianIndex1[40] = 40;
                    technicianIndex1[41] = 41;
                    technicianIndex1[42] = 42;
                    technicianIndex1[43] = 43;
                    technicianIndex1[44] = 44;
                    technicianIndex1[45] = 45;
                    technicianIndex1[46] = 46;
                    technicianIndex1[47] = 47;
                    technicianIndex1[48] = 48;
                    technicianIndex1[49] = 49;
                    // Image slots 0 to 4 belong to the preset names; a new base name starts at
                    // slot 5.
                    imagcount = 5;
                    imagens[0] = "lenaHN1024.tif";
                    imagens[1] = "Next1.tif";
                    imagens[2] = "N2_1024rgb.tif";
                    imagens[3] = "N1_1024rgb.tif";
                    imagens[4] = "sk.tif";
                    imageIndex1 = new int[length + 5];
                    imageIndex1[0] = 0;
                    imageIndex1[1] = 1;
                    imageIndex1[2] = 2;
                    imageIndex1[3] = 3;
                    imageIndex1[4] = 4;
                    // With jpg at slot 0 and jp2 at slot 1, the printed type code typeIndexs + 1
                    // is 1 for jpg and 2 for jp2, matching the other numeric formats.
                    typecount = 2;
                    typens[0] = "jpg";
                    typens[1] = "jp2";
                    typeIndex1 = new int[length + 2];
                    typeIndex1[0] = 0;
                    typeIndex1[1] = 1;
                    // Same first-seen slot assignment as format 5, but the preset entries are
                    // searched first.
                    for (k = 0; k < subject.length; k++) {
                        // Check if technician has been counted before
                        l = 0;
                        boolean found = false;
                        while (!found && l < techcount) {
                            if (subli[l].equals(subject[k])) {
                                found = true;
                                technicianIndex1[k] = l;
                            }
                            l++;
                        }
                        if (!found) {
                            subli[techcount] = subject[k];
                            technicianIndex1[k] = techcount;
                            techcount++;
                        }

                        // Check if image has been counted before
                        l = 0;
                        found = false;
                        while (!found && l < imagcount) {
                            if (imagens[l].equals(image[k])) {
                                found = true;
                                imageIndex1[k] = l;
                            }
                            l++;
                        }
                        if (!found) {
                            imagens[imagcount] = image[k];
                            imageIndex1[k] = imagcount;
                            imagcount++;
                        }

                        // Check if type has been counted before
                        l = 0;
                        found = false;
                        while (!found && l < typecount) {
                            if (typens[l].equals(type[k])) {
                                found = true;
                                typeIndex1[k] = l;
                            }
                            l++;
                        }
                        if (!found) {
                            typens[typecount] = type[k];
                            typeIndex1[k] = typecount;
                            typecount++;
                        }
                    }

                    // *************
                    // Check if it is a simple tests (not combined from other test runs)
                    // *************
                    boolean same;
                    int anzans = 0;
                    // The first pass counts groups: a row counts only if no later row shares
                    // image, technician and type slot with a rate within 1.0E-4, so each group is
                    // counted once, at its last row. Example: rates 10.00001, 10.00003 and 20 for
                    // one key give two groups.
                    for (i = 0; i < length; i++) {
                        same = false;
                        for (j = i + 1; !same && j < length; j++) {
                            if (imageIndex1[j] == imageIndex1[i] && technicianIndex1[j] == technicianIndex1[i] &&
                                    typeIndex1[j] == typeIndex1[i] && Math.abs(rates1[j] - rates1[i]) < 1.0E-4) {
                                same = true;
                            }
                        }
                        if (!same) {
                            anzans++;
                        }
                    }
                    int[] imageIndexs = new int[anzans];
                    int[] technicianIndexs = new int[anzans];
                    int[] typeIndexs = new int[anzans];
                    double[] ratesns = new double[anzans];
                    int[] nums1 = new int[anzans];
                    int[] nums2 = new int[anzans];
                    for (i = 0; i < nums1.length; i++) {
                        nums1[i] = 0;
                        nums2[i] = 0;
                    }

                    // The second pass assigns rows to groups in first-seen order; the first row of
                    // a group supplies its stored rate, and later rows are matched against that
                    // rate within 1.0E-4.
                    anzans = 0;
                    for (i = 0; i < length; i++) {
                        same = false;
                        j = 0;
                        // j ends at the matching entry or at the new entry
                        while (!same && j < anzans) {
                            if (imageIndexs[j] == imageIndex1[i] && technicianIndexs[j] == technicianIndex1[i] &&
                                    typeIndexs[j] == typeIndex1[i] && Math.abs(ratesns[j] - rates1[i]) < 1.0E-4) {
                                same = true;
                            } else {
                                j++;
                            }
                        }
                        if (!same) {
                            imageIndexs[anzans] = imageIndex1[i];
                            technicianIndexs[anzans] = technicianIndex1[i];
                            typeIndexs[anzans] = typeIndex1[i];
                            ratesns[anzans] = rates1[i];
                            anzans++;
                        }
                        // j is the matching group or the slot just filled, which equals the old
                        // anzans; nums1 counts trials and nums2 correct ones.
                        nums1[j]++;
                        if (num2[i] > 0) {
                            nums2[j]++;
                        }
                    }

                    // Each row prints image slot, technician slot, type code, the group's first
                    // rate, correct count and trial count.
                    for (i = 0; i < anzans; i++) {
                        System.out.println(imageIndexs[i] + ", " + technicianIndexs[i] + ", " + (typeIndexs[i] + 1) +
                                ", " + ratesns[i] + ", " + nums2[i] + ", " + nums1[i]);
                    }
                }
                break;
            default:
                break;
        }
    }

    /*------------------------------------------------------------------*/
    /*------------------------------------------------------------------*/
    private void soribufs(int length, xSort[] sortArray, int[] num2, int[] num1,
            double[] rates1, String[] type, String[] subject, String[] image,
            int[] typeIndex1, int[] technicianIndex1, int[] imageIndex1,
            int[] num22, int[] num12, double[] rates12, String[] type2,
            String[] subject2, String[] image2, int[] typeIndex2,
            int[] technicianIndex2, int[] imageIndex2) {
    }

    /*------------------------------------------------------------------*/
    /*------------------------------------------------------------------*/
    public void countMatch() {
        // vec1 and vec2 collect the distinct "type,quality" keys of the first and second image of
        // each trial; a key's position in its vector is its number.
        Vector vec1 = new Vector();
        Vector vec2 = new Vector();
        int dim1, dim2;

        dim1 = 0;
        dim2 = 0;
        for (int i = 0; i < tsts.length; i++) {
            for (int j = 0; j < tsts[i].anztests; j++) {
                String name = tsts[i].type1[j] + "," + tsts[i].quali1[j];
                if (!vec1.contains(name)) {
                    vec1.add(name);
                    dim1++;
                }
                name = tsts[i].type2[j] + "," + tsts[i].quali2[j];
                if (!vec2.contains(name)) {
                    vec2.add(name);
                    dim2++;
                }
            }
        }
        // Combinations form a dim1 by dim2 grid, and the product reserves a slot for every pair,
        // seen or not. Example: 3 first keys and 2 second keys give 6 slots.
        anzcombi = dim1 * dim2;
        // Initialize all combinations
        anztot = new int[anzcombi];
        anzmatch = new int[anzcombi];
        prozok = new double[anzcombi];
        type = new String[anzcombi][2];
        cmprate = new double[anzcombi][2];

        // Run through vectors to figure out the combinations
        for (int i = 0; i < tsts.length; i++) {
            for (int j = 0; j < tsts[i].anztests; j++) {
                String name1 = tsts[i].type1[j] + "," + tsts[i].quali1[j];
                String name2 = tsts[i].type2[j] + "," + tsts[i].quali2[j];
                int pos1 = vec1.indexOf(name1);
                int pos2 = vec2.indexOf(name2);
                // Slot number pos1 + pos2 * dim1 varies fastest over the first key; with dim1 = 3,
                // first key 2 and second key 1 map to slot 5. Rates are overwritten by each trial
                // of the slot, so the last trial's rates remain.
                type[pos1 + pos2 * dim1][0] = tsts[i].type1[j];
                type[pos1 + pos2 * dim1][1] = tsts[i].type2[j];
                cmprate[pos1 + pos2 * dim1][0] = tsts[i].rate1[j];
                cmprate[pos1 + pos2 * dim1][1] = tsts[i].rate2[j];
                anztot[pos1 + pos2 * dim1]++;
                if (tsts[i].correct[j]) {
                    anzmatch[pos1 + pos2 * dim1]++;
                }
            }
        }
        // Calculate the percental matches
        for (int i = 0; i < anzcombi; i++) {
            // Percentage of correct trials, e.g. 3 of 4 gives 75.0; a slot never seen has 0 of 0,
            // which in double arithmetic gives NaN.
            prozok[i] = 100 * (double) anzmatch[i] / (double) anztot[i];
        }
    }

    /*------------------------------------------------------------------*/
    /**
     * Print the results of the different combinations of format i and
     * quality j.
     */
    /*------------------------------------------------------------------*/
    public String toString() {
        String out;

        // Reads the arrays filled by countMatch; before countMatch runs, anzcombi is 0 and only
        // the header and a blank line are returned.
        out = "Total number of different combinations: " + anzcombi + "\n";
        for (int i = 0; i < anzcombi; i++) {
            // Only combinations whose first type is jpg or jp2 are printed, jpg first; a
            // combination that never occurs has null type and is skipped.
            if ("jpg".equals(type[i][0])) {
                out += xFormat.sprintf("Format1/2: %s, %s,    Rate1/2: %8.2f, %8.2f,    #Trials: %3d, Matches[%%]: %8.4f\n",
                        new xParam().put(type[i][0]).put(type[i][1]).
                        put(cmprate[i][0]).put(cmprate[i][1]).
                        put(anztot[i]).put(prozok[i]));
            }
        }
        out += "\n";
        // The second pass lists jp2 combinations after a blank line, so jpg rows always come
        // first.
        for (int i = 0; i < anzcombi; i++) {
            if ("jp2".equals(type[i][0])) {
                out += xFormat.sprintf("Format1/2: %s, %s,    Rate1/2: %8.2f, %8.2f,    #Trials: %3d, Matches[%%]: %8.4f\n",
                        new xParam().put(type[i][0]).put(type[i][1]).
                        put(cmprate[i][0]).put(cmprate[i][1]).
                        put(anztot[i]).put(prozok[i]));
            }
        }
        return out;
    }

    /*------------------------------------------------------------------*/
    /*------------------------------------------------------------------*/
    public Vector getImageNames() {
        Vector imageNames = new Vector();
        String fileName = "";
        // Each base name is kept once, at its first position in tsts, by comparing with all
        // earlier runs; the result follows the current tsts order, which printResults may have
        // changed.
        for (int k = 0; k < tsts.length; k++) {
            String filenam = tsts[k].imafile1;
            String name = filenam.substring(filenam.replace('\\', '/').lastIndexOf('/') + 1);
            boolean found = false;
            for (int l = 0; l < k; l++) {
                String filenam2 = tsts[l].imafile1;
                String name2 = filenam2.substring(filenam2.replace('\\', '/').lastIndexOf('/') + 1);
                if (name2.equals(name)) {
                    found = true;
                }
            }
            if (!found) {
                imageNames.add(name);
            }
        }
        return imageNames;
    }

    /*------------------------------------------------------------------*/
    /*------------------------------------------------------------------*/
    public Vector getTechNames() {
        int k, l;
        Vector techNames = new Vector();
        String techName = "";
        // Distinct pairs of first and family name in first-seen tsts order, joined by one space;
        // the comparison is on the two fields separately and is case-sensitive.
        for (k = 0; k < tsts.length; k++) {
            String firstName = tsts[k].firstName;
            String familyName = tsts[k].familyName;
            boolean found = false;
            for (l = 0; l < k; l++) {
                if ((tsts[l].firstName.equals(firstName)) &&
                        (tsts[l].familyName.equals(familyName))) {
                    found = true;
                }
            }
            if (!found) {
                techName = firstName + " " + familyName;
                techNames.add(techName);
            }
        }
        return techNames;
    }

    /*------------------------------------------------------------------*/
    /**
     * Filter for selecting all text files
     */
    /*------------------------------------------------------------------*/
    private static class xTxtFileFilter implements FileFilter {

        /**
         * Select directories and files with ending .txt
         */
        public boolean accept(File file) {
            String s = file.getAbsolutePath();
            // Only the part after the last backslash is inspected; with forward-slash paths the
            // whole path is kept, which still ends with the file name, so the test works either
            // way. The extension check is case-insensitive, so ".TXT" is accepted, and directories
            // are always accepted.
            String temp = s.substring(s.lastIndexOf("\\") + 1);
            return file.isDirectory() ||
                    temp.toLowerCase().endsWith(".txt");
        }
    }

    /*------------------------------------------------------------------*/
    /**
     * Nested class for sorting a settings array together with an
     * index
     */
    /*------------------------------------------------------------------*/
    private static class xSort implements Comparable {
        /** The text the array is sorted after */
        private String text;
        /** The numbers the array is sorted after */
        private double number;
        /** The corresponding index */
        private int index;

        /*--------------------------------------------------------------*/
        /**
         * Constructor
         */
        /*--------------------------------------------------------------*/
        public xSort(double number, int index) {
            // Numeric key; text stays null, which makes compareTo compare numbers.
            this.number = number;
            this.index = index;
        }

        /*--------------------------------------------------------------*/
        /**
         * Constructor
         */
        /*--------------------------------------------------------------*/
        public xSort(boolean value, int index) {
            // true becomes 1 and false 0, so true sorts after false.
            this.number = (value) ? 1 : 0;
            this.index = index;
        }

        /*--------------------------------------------------------------*/
        /**
         * Constructor
         */
        /*--------------------------------------------------------------*/
        public xSort(String text, int index) {
            // Text key; compareTo then compares strings.
            this.text = text;
            this.index = index;
        }

        /*--------------------------------------------------------------*/
        /*--------------------------------------------------------------*/
        public String toString() {
            // Prints the key that is in use, then a tab and the original position.
            if (text == null) {
                return "" + number + ",\t" + index;
            } else {
                return text + ",\t" + index;
            }
        }

        /*--------------------------------------------------------------*/
        /*--------------------------------------------------------------*/
        public int compareTo(Object obj) {
            // Compares two keys of the same kind. Number keys compare by value, and a NaN compares
            // equal to everything. Text keys use String.compareTo, which orders by character code
            // and so puts uppercase before lowercase. Arrays.sort keeps equal keys in input order,
            // which the chained sorts in printResults rely on.
            xSort array = (xSort) obj;
            if (this.text == null) {
                if (this.number > array.number) {
                    return 1;
                } else if (this.number < array.number) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                return this.text.compareTo(array.text);
            }
        }
    }
}
/*----------------------------------------------------------------------*/
