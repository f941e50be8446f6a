/*
 * Lists files as absolute paths with slash separators. The wildcard entry points split a pattern
 * into a start directory and a filter, make the filter absolute, and wrap it in
 * xListFileFilterWildcard. Every path ends in xListFiles, which reads a directory through a
 * FileFilter, can recurse into subdirectories, sorts the collected paths and collapses "/./"
 * segments. The overloads that take several patterns or directories join the per-item results in
 * input order.
 */
package xjava.utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Vector;

public class xList {
	/**
	 * Prints every match of a hard-coded wildcard pattern.
	 */
	public static void main(String args[]) {
		String dirname = ".";
		if (args.length>0) dirname = args[0];
		String[] files = xList.listWildFiles(
				"E:/Data/Images/Zement/0sample-poro-perme/*/xPoreSizeDistribution0p0*.txt");
		for (int i=0;i<files.length;i++) System.out.println(files[i]);
	}


	// concatenates the matches of several wildcard patterns
	public static String[] listWildFiles(String[] fullwildcardfilenames) {
		String[] resultfiles= new String[]{};
		for (int i=0;i<fullwildcardfilenames.length;i++) {
			String[] wildfiles = listWildFiles(fullwildcardfilenames[i]);
			if (wildfiles != null && wildfiles.length > 0) {
				String[] files=new String[resultfiles.length + wildfiles.length];
				int k=0;
				for (int j=0;j<resultfiles.length;j++) files[k++]= resultfiles[j];
				for (int j=0;j<wildfiles.length;j++) files[k++]= wildfiles[j];
				resultfiles=files;
			}
		}
		return resultfiles;
	}
	public static String[] listWildFiles(String fullwildcardfilename) {
		String dirname= fullwildcardfilename.replace('\\','/');
		String filenamelocal="";
		// Position of the first wildcard, '*' or '?'.
		int k= dirname.indexOf('*');
		// Uses whichever wildcard comes first, '*' or '?'.
		if (dirname.indexOf('?')>=0 && (k<0 || dirname.indexOf('?')<k)) k= dirname.indexOf('?');
		if (k>=0) {
			int kk=dirname.substring(0,k).lastIndexOf('/');
			if (kk>=0) {
				// if after update from something like directory/sub/b*.txt to
				// filter=b*.txt and dirname=directory/sub then slashes would be
				// used, which is invalid matching => update filter=./b*.txt
				if (dirname.substring(kk+1).indexOf('/')>=0) {
					filenamelocal= "./"+dirname.substring(kk+1);
					dirname= dirname.substring(0,kk+1);
				} else {
					filenamelocal= dirname.substring(kk+1);
					dirname= dirname.substring(0,kk+1);
				}
			} else {
				// No slash before the wildcard: the directory is the current one and
				// the filter is the whole pattern.
				filenamelocal= dirname;
				dirname= ".";
			}
		}
		// Passing onlypath=true makes the listing recurse and lets the wildcard filter accept
		// directories. Without any wildcard, the whole string is used as the directory and the
		// filter is empty.
		return xList.listFiles(dirname,filenamelocal,true);
	}

	public static String[] listFiles(String dirname, String filter) {
		return listFiles(dirname,filter,false);
	}
	// filename may contain slashes for subdirectories and a wildcard in the last name
	public static String[] listFiles(String dirname, String filename, boolean onlypath) {
		String startdir= new File(dirname).getAbsolutePath().replace('\\','/');
		if (startdir.endsWith(".")) startdir= startdir.substring(0,startdir.length()-1);
		if (!startdir.endsWith("/")) startdir= startdir+"/";
		String startdir2= new File(dirname).getAbsolutePath().replace('\\','/');
		if (!startdir2.endsWith("/")) startdir2= startdir2+"/";
		if (startdir2.endsWith(".")) startdir2= startdir2.substring(0,startdir2.length()-1);
		// make the filter pattern absolute
		String fullfilename= filename.replace('\\','/');
		// A filter starting with "./" is attached to startdir2. A filter with no slash is attached
		// to startdir. Any other filter is used as given.
		if (fullfilename.startsWith("./")) {
			fullfilename= startdir2+fullfilename.substring(2);
		} else if (fullfilename.indexOf('/')<0) {
			fullfilename= startdir+fullfilename;
		}
		Vector filelist=null;
		filelist= xList.xListFiles(dirname, new xListFileFilterWildcard(fullfilename,onlypath),onlypath);
		String[] filestr=new String[filelist.size()];
		for (int i=0;i<filelist.size(); i++)
			filestr[i] = filelist.get(i).toString();
		return filestr;
	}

	public static String[] listFilesW(String filename, boolean onlypath) {
		String pathlocal=""+filename;
		String filenamelocal=""+ filename;
		if (pathlocal.indexOf('/')>0) {
			// cut the path back to the last slash before the first wildcard
			while (pathlocal.indexOf('*')>0 || pathlocal.indexOf('?')>0 )
				pathlocal=pathlocal.substring(0,pathlocal.lastIndexOf('/',pathlocal.length()-2)+1);
			filenamelocal="./"+filenamelocal.substring(pathlocal.length());
		}
		return xList.listFiles(pathlocal,filenamelocal); // onlypath is not used
	}
	public static String[] listFiles(String[] filenames, boolean onlypath) {
		String[] resultfiles= new String[]{};
		for (int i=0;i<filenames.length;i++) {
			String[] wildfiles = listFilesW(filenames[i],onlypath);
			if (wildfiles != null && wildfiles.length > 0) {
				String[] files=new String[resultfiles.length + wildfiles.length];
				int k=0;
				for (int j=0;j<resultfiles.length;j++) files[k++]= resultfiles[j];
				for (int j=0;j<wildfiles.length;j++) files[k++]= wildfiles[j];
				resultfiles=files;
			}
		}
		return resultfiles;
	}
	public static String[] listFiles(String[] dirnames, String filename, boolean onlypath) {
		String[] resultfiles= new String[]{};
		for (int i=0;i<dirnames.length;i++) {
			String[] wildfiles = listFiles(dirnames[i],filename,onlypath);
			if (wildfiles != null && wildfiles.length > 0) {
				String[] files=new String[resultfiles.length + wildfiles.length];
				int k=0;
				for (int j=0;j<resultfiles.length;j++) files[k++]= resultfiles[j];
				for (int j=0;j<wildfiles.length;j++) files[k++]= wildfiles[j];
				resultfiles=files;
			}
		}
		return resultfiles;
	}

	public static String[] listFiles(String dirname) {
		return listFiles(dirname,false);
	}
	public static String[] listFiles(String dirname, boolean traversesubdirs) {
		Vector filelist = null;
		filelist=xList.xListFiles(dirname,null,traversesubdirs);
		String[] filestr=new String[filelist.size()];
		for (int i=0;i<filelist.size(); i++)
			filestr[i] = filelist.get(i).toString();
		return filestr;
	}

	public static String[] listImaFiles(String dirname) {
		return listImaFiles(dirname, false);
	}
	public static String[] listImaFiles(String dirname, boolean traversesubdirs) {
		Vector filelist = null;
		filelist=xList.xListFiles(dirname,new xListFileFilter(), traversesubdirs);
		String[] filestr=new String[filelist.size()];
		for (int i=0;i<filelist.size(); i++)
			filestr[i] = filelist.get(i).toString();
		return filestr;
	}

	public static String[] listFiles(String dirname, FileFilter filter) {
		// Passing null selects the Vector overload, which always recurses.
		Vector filelist = xListFiles(dirname,filter,null);
		String[] filestr=new String[filelist.size()];
		for (int i=0;i<filelist.size(); i++)
			filestr[i] = filelist.get(i).toString();
		return filestr;
	}

	public static String[] listFiles(String[] dirnames, FileFilter filter, boolean traversesubdirs) {
		Vector filelist = new Vector();
		for (int i=0;i<dirnames.length; i++) {
			Vector filelist2=xList.xListFiles(dirnames[i],filter, traversesubdirs);
			for (int j=0;j<filelist2.size(); j++) filelist.add(filelist2.get(j));
		}
		String[] filestr=new String[filelist.size()];
		for (int i=0;i<filelist.size(); i++)
			filestr[i] = filelist.get(i).toString();
		return filestr;
	}

	public static String[] listFiles(String dirname, FileFilter filter, boolean traversesubdirs) {
		Vector filelist = null;
		filelist=xList.xListFiles(dirname,filter, traversesubdirs);
		String[] filestr=new String[filelist.size()];
		for (int i=0;i<filelist.size(); i++)
			filestr[i] = filelist.get(i).toString();
		return filestr;
	}

	public static Vector xListFiles(String dirname, FileFilter filter, boolean traversesubdirs) {
		return xListFiles(dirname, filter, null, traversesubdirs);
	}
	public static Vector xListFiles(String dirname, FileFilter filter, Vector filelist) {
		return xListFiles(dirname, filter, filelist, true);
	}
	/**
	 * When filelist is given, results are appended to it. Recursive calls share this list.
	 */
	public static Vector xListFiles(String dirname, FileFilter filter, Vector filelist, boolean traverse) {
		// filter=null: list all files without any filter criterion
		if (filter == null) filter=new xListFileFilterAll();
		File dir;
		if (filelist==null) {
			filelist=new Vector();
		}

		dir= new File(dirname);
		// Only entries the filter accepts are returned, so a subdirectory that the filter rejects
		// is never entered.
		File[] files=dir.listFiles(filter);
		// If dirname is a file, its absolute path is added without being filtered or sorted.
		if (dir.isFile()) {
			filelist.add((dir.getAbsolutePath()));
			return filelist;
		} else {
			if (files == null) return filelist;
			for (int i=0;i<files.length;i++) {
				if (files[i].isFile()) {
					filelist.add(files[i].getAbsolutePath());
				}
				if (files[i].isDirectory() && traverse) {
					// The three-argument overload passes traverse=true, so recursion continues at
					// every deeper level.
					filelist = xListFiles(files[i].getAbsolutePath(), filter, filelist);
				}
			}
		}

		xSort[] filearr = new xSort[filelist.size()];
		for (int i=0;i<filelist.size(); i++) {
			filearr[i] = new xSort((String)filelist.get(i));
		}
		Arrays.sort(filearr);
		for (int i=0;i<filelist.size(); i++) {
			String filename = filearr[i].str.replace('\\','/');
			while (filename.indexOf("/./")>=0) filename=filename.substring(0,filename.indexOf("/./"))+filename.substring(filename.indexOf("/./")+2);
			filelist.set(i,filename);
		}
		return filelist;
	}
	
	
    
    
	private static class xSort implements Comparable {
		public String str;
	    public xSort(String str) {
	        this.str = str;
	    }
	    /**
	     * Returns the sign of String.compareTo, so paths sort by case-sensitive character order.
	     */
	    public int compareTo(Object o) {
	    	xSort comparestr = (xSort) o;
	    	return str.compareTo(comparestr.str) > 0 ? 1:
	    		str.compareTo(comparestr.str) < 0 ? -1 : 0;
	    }
	}
}
