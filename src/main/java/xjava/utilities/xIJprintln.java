/*
 * Sends text from print(String), println() and println(String) to the ImageJ status bar as the
 * fixed prefix plus the latest string; each call replaces the text, and println() leaves only the
 * prefix.
 */
package xjava.utilities;

import java.io.PrintStream;

public class xIJprintln extends PrintStream {
	private String prefix="";
    private String str="";
    public xIJprintln() {
        super(System.out);
    }
    public xIJprintln(String prefix) {
        super(System.out);
        this.prefix=prefix;
    }
    public String getStr()   
    {
        return prefix+str;
    }
    public void print(String str) {
        this.str=str;
        ij.IJ.showStatus(getStr());
    }
    public void println() {
        str="";
        ij.IJ.showStatus(getStr());
    }
    public void println(String str) {
        this.str=str;
        ij.IJ.showStatus(getStr());
    }
}
