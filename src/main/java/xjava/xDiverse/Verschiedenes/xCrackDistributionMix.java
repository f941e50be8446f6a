/*
 * Merges several two-column text files of values and counts into one averaged distribution.
 * Matching files are found from the command-line options, and their tab-separated pairs are
 * concatenated, sorted by value and grouped, with the counts of nearby values summed. Each sum is
 * divided by the number of files, the total is checked against 100, and the result is printed,
 * written to a file, or both.
 */
package xjava.xDiverse.Verschiedenes;

import xjava.file.xFile;
import xjava.file.xTextFileReader;
import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xArgs;
import xjava.utilities.xList;
import xjava.utilities.xSort;

public class xCrackDistributionMix {
    public static void main(String[] args) {
        String paath = "./";
        String npaath = null;
        String template = "*.txt";
        boolean recursive = false;
        boolean listVars = false;
        boolean verbose = false;

        if (args.length == 0)
            args = new String[]{"-u"};

        Object[] opts = xArgs.getArgs(args, "xjava.xDiverse.Verschiedenes.xCrackDistributionMix", "For consolidating a bunch of \"xCrackDistributionTomcatEval.lis\" files into one.", new xArgs()
                .put("-i  <paath>", 's', "Path to text file names.  (Default: " + paath + ")")
                .put("-o  <filename>", 's', "File path to output text file.  (Default: " + npaath + ")")
                .put("-t  <template>", 's', "Template string containing file name with wildcards for matching text file names.  (Default: " + template + ")")
                .put("-r", 'b', "Recursive file search?  (Default: '" + recursive + "')")
                .put("-l", 'b', "List variable selection?  This option is useful for checking the selected variable.  (Default: '" + listVars + "')")
                .put("-v", 'b', "Verbose?  (Default: " + verbose + ")")
        );
        // k walks opts in the order the options were put, and k - 1 is the entry just tested; a
        // non-null entry means the option was given.
        int k = 0;

        if (opts[k++] != null)
            paath = (String) opts[k - 1];
        if (opts[k++] != null)
            npaath = (String) opts[k - 1];
        if (opts[k++] != null)
            template = (String) opts[k - 1];
        // Flags carry no value; their presence flips the false default to true.
        if (opts[k++] != null)
            recursive = !recursive;
        if (opts[k++] != null)
            listVars = !listVars;
        if (opts[k++] != null)
            verbose = !verbose;

        // Replace any "\*" with "*"
        while (template.indexOf("\\*") >= 0)
            template = template.substring(0, template.indexOf("\\*")) + template.substring(template.indexOf("\\*") + 1);

        String[] fns = xList.listFiles(paath, template, recursive);

        for (int i = 0; i < fns.length; i++)
            fns[i] = fns[i].replace('\\', '/');

        if (listVars) {
            System.out.println();
            System.out.println("Variable names:");
            System.out.println("---------------");
            System.out.println("paath:      " + paath);
            System.out.println("npaath:     " + npaath);
            System.out.println("template:   " + template);
            for (int i = 0; i < fns.length; i++)
                System.out.println(i + ": " + fns[i]);
            System.out.println();
        }

        // With no matching files nothing is read, merged or written.
        if (fns.length == 0)
            return;

        double[] val = new double[0];
        double[] cnt = new double[0];

        for (int i = 0; i < fns.length; i++) {
            // Each file yields two parallel arrays: first-column values and second-column counts.
            Object[] data = xTextFileReader.readData(fns[i], "%e\t%e");
            double[] iVal = (double[]) data[0];
            double[] iCnt = (double[]) data[1];

            // Earlier files' pairs come first, then this file's, which keeps val[n] and cnt[n]
            // paired.
            double[] nVal = new double[val.length + iVal.length];
            double[] nCnt = new double[cnt.length + iCnt.length];
            System.arraycopy(val, 0, nVal, 0, val.length);
            System.arraycopy(cnt, 0, nCnt, 0, cnt.length);
            System.arraycopy(iVal, 0, nVal, val.length, iVal.length);
            System.arraycopy(iCnt, 0, nCnt, cnt.length, iCnt.length);
            val = nVal;
            cnt = nCnt;
        }

        // Sort and accumulate
        int[] ind = xSort.sort(val);

        double[] sVal = new double[val.length];
        double[] sCnt = new double[cnt.length];
        int i = 0;
        int j = 0;
        sVal[j] = val[ind[i]];

        // A value joins a group when it is within 0.0001 of the group's first value. Example:
        // sorted values 1.0, 1.00005, 2.0 with counts 3, 4, 5 give 1.0 with 7 and 2.0 with 5; the
        // for increment then skips 2.0, which was already counted when its group opened.
        for (; i < ind.length; i++) {
            // Accumulate same values
            while (i < ind.length && (Math.abs(sVal[j] - val[ind[i]]) <= 0.0001)) {
                sCnt[j] += cnt[ind[i]];
                i++;
            }
            if (i < ind.length) {
                j++;
                sVal[j] = val[ind[i]];
                sCnt[j] = cnt[ind[i]];
            }
        }
        // j indexed the last group; adding one gives the group count.
        j++;

        val = new double[j];
        cnt = new double[j];
        System.arraycopy(sVal, 0, val, 0, j);
        System.arraycopy(sCnt, 0, cnt, 0, j);

        double tot = 0;
        for (int m = 0; m < cnt.length; m++) {
            // With two files whose counts each sum to 100, the merged counts total 200 before this
            // division and 100 after, as the check below expects.
            cnt[m] /= fns.length;
            tot += cnt[m];
        }
        if (Math.abs(100 - tot) > 1.0e-7)
            System.out.println("error: sum is not 100%!");

        if (verbose)
            for (int m = 0; m < val.length; m++)
                System.out.println(xFormat.sprintf("%12f\t%12f", new xParam().put(val[m]).put(cnt[m])).trim());

        if (npaath != null) {
            xFile file = new xFile("W", npaath);

            for (int m = 0; m < val.length; m++)
                file.write(xFormat.sprintf("%12f\t%12f", new xParam().put(val[m]).put(cnt[m])).trim());
            file.close();
        }
    }
}
