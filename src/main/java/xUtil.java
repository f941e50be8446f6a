import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Prompts on standard output and reads one line from standard input.
 */
class xUtil {

    /**
     * Opens a new reader on System.in on each call. Returns null at end of input. An IOException
     * is returned as its text in angle brackets instead of being thrown.
     */
    public static String getFromConsole(String msg) {
        BufferedReader in =
                new BufferedReader(new InputStreamReader(System.in));
        String userIn = null;
        System.out.print(msg);
        try {
            userIn = in.readLine();
        } catch (IOException e) {
            userIn = "<" + e + ">";
        }
        return userIn;
    }
}
