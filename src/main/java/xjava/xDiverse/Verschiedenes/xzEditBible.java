/*
 * Collects, from a fixed text file, words combined with "opfer" and the verse references where
 * each occurs, then prints them as an aligned table. Each matched string's trailing word, unless
 * it starts lowercase, becomes a key in sign, and the reference between the string's first two '#'
 * signs joins that key's list in the parallel array name. Keys are sorted together with their
 * lists and printed three references per line.
 */
package xjava.xDiverse.Verschiedenes;

import java.util.Arrays;

import xjava.file.xTextFileReader;

public class xzEditBible {
    public static void main(String[] args) {
        Object[] data = xTextFileReader.readData("E:/Data/User/Diverses/eigenerRamsch/Kirchen/Die_Bibel_Hermann_Menge_Uebersetzung_1926.txt", "%sopfer%s");

        int i = 0;
        String[] sign = new String[0];
        String[][] name = new String[0][];

        for (int j = 0; j < ((String[]) data[0]).length; j++) {
            String var = ((String[]) data[0])[j];
            // Strings ending in a space, no-break space, « or ( are skipped, so only a word that
            // reaches the end of the string is taken.
            if (var.charAt(var.length() - 1) != ' ' && var.charAt(var.length() - 1) != '\u00A0' && var.charAt(var.length() - 1) != '\u00AB' && var.charAt(var.length() - 1) != '(') {
                i++;
                int k = var.length() - 1;
                // k moves back to the last separator, so substring(k + 1) is the trailing word.
                while (k > 0 && (var.charAt(k) != ' ' && var.charAt(k) != '\u00A0' && var.charAt(k) != '\u00AB' && var.charAt(k) != '('))
                    k--;
                String vColumn = var.substring(k + 1).trim();

                // Remove closing parentheses
                while (vColumn.indexOf(')') >= 0)
                    vColumn = vColumn.substring(0, vColumn.indexOf(')')) + vColumn.substring(vColumn.indexOf(')') + 1);

                // Words with a lowercase first letter are skipped; a kept word like "Brand" gives
                // the key "Brandopfer".
                if (!Character.isLowerCase(vColumn.charAt(0))) {
                    String verse = var;

                    // The reference is the text between the first and second '#'. Example: "x#1.
                    // Mose 8,20#y" gives "1. Mose 8,20" after trimming, then "1.Mose8,20" once
                    // spaces and no-break spaces are removed.
                    k = 0;
                    while (k < verse.length() - 1 && verse.charAt(k) != '#')
                        k++;
                    verse = verse.substring(k + 1);
                    k = 0;
                    while (k < verse.length() - 1 && verse.charAt(k) != '#')
                        k++;
                    verse = verse.substring(0, k).trim();

                    // Remove all spaces between entries
                    while (verse.indexOf(' ') >= 0)
                        verse = verse.substring(0, verse.indexOf(' ')) + verse.substring(verse.indexOf(' ') + 1);
                    while (verse.indexOf('\u00A0') >= 0)
                        verse = verse.substring(0, verse.indexOf('\u00A0')) + verse.substring(verse.indexOf('\u00A0') + 1);

                    boolean found = false;
                    int l = 0;
                    // Linear search: l ends at the key's index, or at sign.length if the key is
                    // new.
                    while (found == false && l < sign.length) {
                        if (sign[l].equals(vColumn + "opfer"))
                            found = true;
                        else
                            l++;
                    }
                    // name[l] holds the references for sign[l]; a repeated reference is appended
                    // again.
                    if (found) {
                        // Add new verse to name array
                        String[] nName = new String[name[l].length + 1];
                        System.arraycopy(name[l], 0, nName, 0, name[l].length);
                        name[l] = nName;
                        name[l][name[l].length - 1] = verse;
                    } else {
                        // Add new name to name array
                        String[] nSign = new String[sign.length + 1];
                        String[][] nName = new String[name.length + 1][];

                        System.arraycopy(sign, 0, nSign, 0, sign.length);
                        System.arraycopy(name, 0, nName, 0, name.length);
                        nSign[sign.length] = vColumn + "opfer";
                        nName[name.length] = new String[1];
                        nName[name.length][0] = verse;

                        sign = nSign;
                        name = nName;
                    }
                }
            }
        }

        // Sort
        int[] index = sort(sign);
        String[] sSign = new String[sign.length];
        String[][] sName = new String[name.length][];

        for(int k = 0; k < sign.length; k++){
            sSign[k] = sign[index[k]];
            sName[k] = name[index[k]];
        }
        sign = sSign;
        name = sName;

        // Determine max name length
        int length = 0;
        for (int k = 0; k < sign.length; k++)
            length = sign[k].length() > length ? sign[k].length() : length;

        // Assemble appropriate string space
        String space = "  ";
        for (int k = 0; k < length; k++)
            space += " ";

        // Determine max verse name length
        int vLength = 0;
        for (int k = 0; k < sign.length; k++)
            for (int l = 0; l < name[k].length; l++)
                vLength = name[k][l].length() > vLength ? name[k][l].length() : vLength;

        // Assemble appropriate string space for verses
        String vSpace = "  ";
        for (int k = 0; k < vLength; k++)
            vSpace += " ";

        // Write to terminal
        int vPerLine = 3;

        for (int k = 0; k < sign.length; k++) {
            // With a longest key of 12 characters, "Brandopfer" (10) becomes "Brandopfer: " plus
            // two blanks, 14 wide.
            String entry = (sign[k] + ": " + space).substring(0, length + 2);
            System.out.print(entry);
            for (int l = 0; l < name[k].length; l++) {
                if (l < name[k].length - 1) // Add commas and white spaces between verses
                    entry = (name[k][l] + ", " + vSpace).substring(0, vLength + 2);
                else
                    entry = name[k][l];
                System.out.print(entry);

                // Breaks after the third, sixth and later multiples of three, but not after the
                // last reference, which the println below ends.
                if (l % vPerLine == vPerLine - 1 && l < name[k].length - 1) { // Line break after every vPerLine'th verse
                    System.out.println();
                    // Add appropriate white spaces
                    System.out.print(space);
                }
            }
            System.out.println();
        }
    }

    /**
     * Returns the original positions in ascending String.compareTo order, which compares UTF-16
     * code units, so uppercase precedes lowercase and umlauts follow z.
     */
    public static int[] sort(String[] name) {
        xSortString[] list = new xSortString[name.length];

        for (int i = 0; i < name.length; i++)
            list[i] = new xSortString(name[i], i);
        Arrays.sort(list);

        int[] index = new int[name.length];
        for (int i = 0; i < name.length; i++)
            index[i] = list[i].ind;

        return index;
    }

    /**
     * Pairs a string with its original index; ordering uses the string alone.
     */
    private static class xSortString implements Comparable {
        public String val;
        public int ind;

        public xSortString(String val, int ind) {
            this.val = val;
            this.ind = ind;
        }

        public int compareTo(Object obj) {
            xSortString item2 = (xSortString) obj;
            return val.compareTo(item2.val);
        }
    }
}
