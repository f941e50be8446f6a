/*
 * Converts between millisecond counts and readable durations. calcDHMS splits a count into days,
 * hours, minutes, seconds and milliseconds, and prints the days only when there is at least one.
 * calcHMS keeps all whole hours in the hour field. calcMillis parses either calcDHMS layout back
 * into milliseconds, so the two round-trip. main prints a near-zero elapsed time and then converts
 * the current epoch time to text and back.
 */
package xjava.utilities;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.printf.xScanf;

public class xTimer
{
    public static void main(String[] args)
    {
        long millis = -System.currentTimeMillis();
        millis += System.currentTimeMillis();
        System.out.println("total processing time: " + calcDHMS(millis));

        long currt = System.currentTimeMillis();
        System.out.println(currt);
        String xx = calcDHMS(currt);
        System.out.println(xx);
        System.out.println(calcMillis(xx));
    }

    public static String calcDHMS(long millis) {
        long ms;

        // 90061001 ms is 1 day, 1 hour, 1 minute, 1 second and 1 ms, printed as "1 days
        // 01:01:01.001".
        long days = millis / (1000 * 60 * 60 * 24);

        // Each step subtracts the part already counted, leaving the remainder for the next smaller
        // unit.
        millis -= days * 60 * 60 * 24 * 1000;
        long hours = millis / (1000 * 60 * 60);
        millis -= hours * 60 * 60 * 1000;
        long minutes = millis / (1000 * 60);
        millis -= minutes * 60 * 1000;
        long seconds = millis / (1000);
        millis -= seconds * 1000;
        ms = millis;

        // The day count is shown only when positive; milliseconds are padded to three digits, so
        // 5 ms prints as ".005".
        if (days > 0)
            return xFormat.sprintf("%d days %02d:%02d:%02d.%03d", new xParam().put(days).put(hours).put(minutes).put(seconds).put(ms));
        else
            return xFormat.sprintf("%02d:%02d:%02d.%03d", new xParam().put(hours).put(minutes).put(seconds).put(ms));
    }

    /**
     * Hours are not capped at 24: 90000000 ms formats as 25:00:00.000.
     */
    public static String calcHMS(long millis) {
        long ms;

        // The hour field is not padded, so 5000 ms prints as "0:00:05.000".
        long hours = millis / (1000 * 60 * 60);
        millis -= hours * 60 * 60 * 1000;
        long minutes = millis / (1000 * 60);
        millis -= minutes * 60 * 1000;
        long seconds = millis / (1000);
        millis -= seconds * 1000;
        ms = millis;

        return xFormat.sprintf("%d:%02d:%02d.%03d", new xParam().put(hours).put(minutes).put(seconds).put(ms));
    }

    public static long calcMillis(String millis) {
        int days = 0, hours = 0, minutes = 0, seconds = 0, ms = 0;

        // Text containing "days" is parsed with the day layout; anything else is read as
        // hours:minutes:seconds.ms.
        if (millis.indexOf("days")>=0) {
            Object[] objs = xScanf.scanf("%d days %d:%d:%d.%d", millis);
            // If parsing fails, the fields stay 0 and the result is 0.
            if (objs != null) {
                days = (Integer) objs[0];
                hours = (Integer) objs[1];
                minutes = (Integer) objs[2];
                seconds = (Integer) objs[3];
                ms = (Integer) objs[4];
            }
        } else {
            Object[] objs = xScanf.scanf("%d:%d:%d.%d", millis);
            if (objs != null) {
                hours = (Integer) objs[0];
                minutes = (Integer) objs[1];
                seconds = (Integer) objs[2];
                ms = (Integer) objs[3];
            }
        }
        // The long constants keep the int day count from overflowing; "1 days 01:01:01.001" gives
        // 90061001.
        return days*24L*3600L*1000L + hours*3600L*1000L + minutes*60L*1000L + seconds*1000L + ms;
    }
}
