package xjava.utilities;

/**
 * Writes a number given as digit string in one base in another base, e.g. "255" from 10 to 16
 * gives "ff", "61" from 10 to 62 gives "Z".
 */
public class xConvertBase {

    /** Digits of bases up to 62: 0-9, then a-z for 10..35, then A-Z for 36..61. */
    public static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String xConvertBaseN(String number, int fromBase, int toBase) {
        return xConvertBaseN(number, fromBase, toBase, null, null);
    }

    /**
     * fromDigits and toDigits are the digit alphabets of the two bases (digit value = position in
     * the string); null takes DIGITS. A leading '-' is kept. A character that is no digit of
     * fromBase throws a NumberFormatException.
     */
    public static String xConvertBaseN(String number, int fromBase, int toBase, String fromDigits, String toDigits) {
        if (fromDigits == null) fromDigits = DIGITS;
        if (toDigits == null) toDigits = DIGITS;

        boolean neg = number.startsWith("-");
        // The value must fit into a long; anything larger wraps without an error.
        long v = 0;
        // An empty string gives "0". A lone "-" gives "-0".
        for (int i = neg? 1: 0; i < number.length(); i++) {
            int d = fromDigits.indexOf(number.charAt(i));
            if (d < 0 || d >= fromBase) throw new NumberFormatException("\""+number+"\" is no number of base "+fromBase);
            v = v*fromBase + d;
        }

        StringBuilder s = new StringBuilder();
        // The do-while makes zero give the digit "0" rather than an empty string. toBase must be
        // at least 2, or the loop does not end.
        do {
            // toDigits needs at least toBase characters.
            s.append(toDigits.charAt((int) (v%toBase)));
            v /= toBase;
        } while (v > 0);
        // The sign is appended last because the digits are built in reverse.
        if (neg) s.append('-');
        return s.reverse().toString();
    }
}
