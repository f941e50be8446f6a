/*
 * Redirects the standard streams to files and later compacts those log files. Each redirect method
 * swaps one System stream for a file stream and returns the old and new streams as a two-element
 * array. If opening the file or writing its header fails, it returns null and leaves the System
 * stream unchanged. The output and error variants append a dashed separator and a timestamp line,
 * which cleanRedirects uses to split a file into sessions and drop sessions that logged nothing.
 * cleanAllRedirects runs that cleanup on each directory entry named prefix, day stamp, suffix.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import xjava.file.xFile;

//===========================================================================
// Loggt die Ausgaben nach System.err und System.out in eine Datei
public class xRedirectStd
{
	//-----------------------------------------------------------------------
	public static void main(String args[])
	{
		// Compacts every file in the working directory whose name is this prefix, a yyyyMMdd day
		// stamp and .txt.
		xRedirectStd.cleanAllRedirects(".", "xzConcRolorErr_", ".txt");
	}
	//-----------------------------------------------------------------------
	public static String getTimeStamp(String pre)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date now = new Date(System.currentTimeMillis());

		// Gives pre, the day as eight digits, then .txt, which is the shape the filename filters
		// below accept for the same prefix and suffix.
		return pre + sdf.format(now) + ".txt";
	}
	//-----------------------------------------------------------------------
	public static InputStream[] redirectStdIn(String fn)
	{
		// Slot 0 keeps the previous System.in so the caller can restore it with System.setIn; slot
		// 1 holds the file stream, which this method leaves open.
		InputStream[] inputstreams = new InputStream[2];
		inputstreams[0] = System.in;

		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(fn);
		}
		catch(Exception e)
		{
			return null;
		}

		System.setIn(fis);
		inputstreams[1] = fis;
		return inputstreams;
	}
	//-----------------------------------------------------------------------
	public static PrintStream[] redirectStdOut(String fn)
	{
		PrintStream[] printstreams = new PrintStream[2];
		printstreams[0] = System.out;

		PrintStream ps = null;
		try
		{
			// Append mode puts each run after the earlier ones; the dashed line and timestamp
			// format must stay identical to the strings cleanRedirects compares and parses.
			ps = new PrintStream(new FileOutputStream(fn, true));
			ps.print("--------------------------------------------------------\r\n");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss.SSS");
			ps.print(sdf.format(new Date(System.currentTimeMillis())) + "\r\n");
			ps.flush();
		}
		catch(Exception e)
		{
			return null;
		}

		System.setOut(ps);
		printstreams[1] = ps;
		return printstreams;
	}
	//-----------------------------------------------------------------------
	public static PrintStream[] redirectStdErr(String fn)
	{
		PrintStream[] printstreams = new PrintStream[2];
		printstreams[0] = System.err;

		PrintStream ps = null;
		try
		{
			ps = new PrintStream(new FileOutputStream(fn, true));
			ps.print("--------------------------------------------------------\r\n");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss.SSS");
			ps.print(sdf.format(new Date(System.currentTimeMillis())) + "\r\n");
			ps.flush();
		}
		catch(Exception e)
		{
			return null;
		}

		System.setErr(ps);
		printstreams[1] = ps;
		return printstreams;
	}
	//-----------------------------------------------------------------------
	public static String readInput(InputStream is)
	{
		// Reads one byte at a time until -1 and turns each byte into the char of the same value (0
		// to 255), so no charset decoding happens; a read error returns null and discards what was
		// read.
		String result = "";
		int data = 0;
		while(data != -1)
		{
			try
			{
				data = is.read();
			}
			catch(Exception e)
			{
				return null;
			}

			if(data != -1)
			{
				result += (new Character((char)data)).toString();
			}
		}

		return result;
	}
	//-----------------------------------------------------------------------
	public static void cleanAllRedirects(String dir, String startstring, String endstring)
	{
		xFilenameFilter ff = new xFilenameFilter(startstring, endstring);
		File dirF = new File(dir);

		// Only names with the prefix, the suffix and a parseable day stamp between them are
		// listed, and each is compacted in place.
		String[] filesinDir = dirF.list(ff);

		for(int i = 0; i < filesinDir.length; i++)
		{
			cleanRedirects(dir + "/" + filesinDir[i]);
		}
	}
	//-----------------------------------------------------------------------
	public static void cleanRedirects(String fn)
	{
		String edgestring = "--------------------------------------------------------";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss.SSS");

		// vout buffers one session, timestamp line first; it stays empty until a separator
		// followed by a parseable timestamp, so lines before the first header or after a bad
		// header are dropped.
		Vector vout = new Vector();

		xFile f = new xFile("R", fn);
		if(f == null)
			return;

		String path = new File(fn).getParent();
		String name = new File(fn).getName();

		String xname = path + "/x" + name;
		xFile f2 = new xFile("W", xname);

		int counter = 0;

		String s = null;
		while((s = f.read()) != null)
		{
			if(s.equals(edgestring))
			{
				// A session is kept only if it holds more than its timestamp. Example: separator,
				// T1, separator, T2, hello leaves vout [T1] at the second separator, which is
				// cleared; at the end [T2, hello] is written as separator, T2, hello.
				if(vout.size() > 1)
				{
					f2.write(edgestring);

					while(vout.size() > 0)
					{
						f2.write((String) vout.remove(0));
					}
				}
				else
				{
					vout.clear();
				}

				s = f.read();
				if(sdf.parse(s, new ParsePosition(0)) != null)
				{
					vout.add(s);
				}
			}
			else if(vout.size() >= 1)
			{
				vout.add(s);
			}

			counter++;
		}

		// Writes the last session, since no following separator triggered it.
		if(vout.size() > 1)
		{
			f2.write(edgestring);

			while(vout.size() > 0)
			{
				f2.write((String) vout.remove(0));
			}
		}

		f.close();
		f2.close();

		// The compacted copy replaces the original; if every session was dropped the copy is empty
		// and both files are removed.
		File a = new File(fn);
		a.delete();

		File b = new File(xname);
		if(b.length() == 0)
		{
			b.delete();
		}
		else
		{
			b.renameTo(a);
		}
	}
	//-----------------------------------------------------------------------
	private static class xFileFilter implements FileFilter
	{
		private String start;
		private String end;
		//--------------------------------------------------------------------------
		public xFileFilter(String start, String end)
		{
			this.start = start;
			this.end   = end;
		}
		//--------------------------------------------------------------------------
		public boolean accept(File f)
		{
			// The name is taken after the last backslash; with no backslash the whole absolute
			// path is checked against the prefix.
			String path     = f.getAbsolutePath();
			String filename = path.substring(path.lastIndexOf("\\") + 1);

			// prefix
			if(!filename.startsWith(start))
				return false;

			// suffix
			if(!filename.endsWith(end))
				return false;

			// inbetween: yyyyMMdd
			String timestamp = filename.substring(start.length(), filename.length() - end.length());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Null here means no yyyyMMdd date could be read between prefix and suffix, so the
			// file is rejected.
			java.util.Date today = sdf.parse(timestamp, new ParsePosition(0));
			if(today == null)
				return false; 

			return true;
		}
	}
	//-----------------------------------------------------------------------
	private static class xFilenameFilter implements FilenameFilter 
	{
		private String start;
		private String end;
		//--------------------------------------------------------------------------
		public xFilenameFilter(String start, String end)
		{
			this.start = start;
			this.end   = end;
		}
		//--------------------------------------------------------------------------
		public boolean accept(File d, String n)
		{
			// Same test as xFileFilter, applied to the bare name that File.list passes in.
			String filename = n.substring(n.lastIndexOf("\\") + 1);

			// prefix
			if(!filename.startsWith(start))
				return false;

			// suffix
			if(!filename.endsWith(end))
				return false;

			// inbetween: yyyyMMdd
			String timestamp = filename.substring(start.length(), filename.length() - end.length());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			java.util.Date today = sdf.parse(timestamp, new ParsePosition(0));
			if(today == null)
				return false; 

			return true;
		}
	}
}
//===========================================================================
