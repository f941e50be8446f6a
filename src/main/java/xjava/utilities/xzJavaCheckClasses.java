/*
 * Collects, starting from one Java source file, the source paths of the xjava classes it uses and,
 * in turn, of those they use. getRecursivexJavaImports keeps a work list: for the file at its
 * head, getxJavaImports reads its xjava import lines, and expandImports turns them into file paths
 * under HOME, keeping only classes whose names isInJavaFile finds in the importing file. Paths not
 * seen before are queued, and the result is all found paths, sorted case-sensitively.
 */
package xjava.utilities;

import java.util.Arrays;
import java.util.Vector;

import xjava.environment.xEnv;
import xjava.file.xFile;

public class xzJavaCheckClasses
{
    /**
     * Scans the file named by the first argument, or a fixed default, and prints one path per
     * line.
     */
    public static void main(String args[])
    {
        String fileName="E:/Data/User/xjava/demo/xnSLSdemoF.java";
        if (args.length>0) fileName = args[0];   
        String []imports = xzJavaCheckClasses.getRecursivexJavaImports(fileName);
        for (int i=0;i<imports.length;i++)
            System.out.println(imports[i]);
    }
    
    public static String[] getRecursivexJavaImports(String fileName)
    {   
        Vector allImports  = new Vector();  // contains all imports
        Vector donexImports = new Vector(); // contains already processed imports
        Vector processList = new Vector();  // contains file names 
                                            // still to be processed
        processList.add(fileName);
        // Each path is queued at most once, when first seen, so the loop ends after every
        // reachable file has been read; the start file itself is reported only if some file
        // imports it.
        while (processList.size()>0)
        {
            String []candidates = xzJavaCheckClasses.expandImports((String)processList.get(0), 
                                   xzJavaCheckClasses.getxJavaImports((String)processList.get(0)),
                                   fileName);
            for (int i=0;i<candidates.length;i++) 
            {
                boolean includeCandidate = false;
                int j = 0;
                // includeCandidate becomes true when the path is already in allImports, so only
                // new paths are queued and recorded.
                while (!includeCandidate && j<allImports.size())
                {
                    if (candidates[i].equals((String)allImports.get(j++)))
                    {   includeCandidate = true;
                    }
                }
                if (!includeCandidate)
                {   processList.add(candidates[i]);
                    allImports.add(candidates[i]);
                }
            }   
            donexImports.add(processList.remove(0)); // take first out      
        }
        String in[] = new String[allImports.size()];
        for (int i=0;i<allImports.size();i++) 
            in[i] = (String)allImports.get(i);
        
        // Sort
        // path = ".../xCrc.java"
        class xSort implements Comparable 
        {  
          final static boolean IGNORECASE = false; 
          public String path;
          public xSort(String in) { path = in; }
          public int compareTo(Object o) 
          {
              xSort t = (xSort)o;    
              if (IGNORECASE) 
                  return path.toLowerCase().compareTo(t.path.toLowerCase());
              else            
                  return path.compareTo(t.path);
          } 
        }
        xSort[] s = new xSort[in.length];
        for (int i=0;i<in.length;i++)
        {   s[i]=new xSort(in[i]);
        } 
        Arrays.sort(s);   
        for (int i=0;i<in.length;i++)
        {   in[i]=s[i].path;
        } 
        return in;
    }

    public static String [] expandImports(String currentFile, 
                                          String []imports, 
                                          String fileName)
    {   
        String []path = null;
        // HOME is prefixed without adding a separator, so its value has to end with one for the
        // built paths to be well formed.
        String home = xEnv.getEnv("HOME");
        int count = 0;
        String []in = new String[imports.length];
        for (int i=0;i<imports.length;i++)
        {
            if (count>=in.length)
            {   String []tmp = new String[2*in.length];
                System.arraycopy(in,0,tmp,0,in.length);
                in=tmp;
            }
            if (imports[i].endsWith(".*"))
            {
                // Drops only the '*', keeping the dot, so "xjava.utilities.*" becomes the
                // directory "xjava/utilities/" under HOME.
                String tmp = imports[i].substring(0,imports[i].length()-1);
                path = xList.listFiles((home+tmp.replace('.','/')),
                        new xJavaFileFilter(), false);
                for (int j=0;j<path.length;j++)
                {       
                    if (count>=in.length)
                    {   String []tmp2 = new String[2*in.length];
                        System.arraycopy(in,0,tmp2,0,in.length);
                        in = tmp2;
                    }
                    // The class name is cut out of the listed path after its last '\\' or '/'.
                    // Entries are turned into '/' paths before they are stored.
                    String className = path[j].substring(Math.max(path[j].lastIndexOf('\\'),path[j].lastIndexOf('/'))+1,
                    		path[j].lastIndexOf('.'));
                    // Only classes whose names show up in the importing file are kept, so a
                    // wildcard import yields just the classes referenced there.
                    boolean ok = xzJavaCheckClasses.isInJavaFile(currentFile,
                    		className,fileName);
                    if (ok) 
                    {   
                        in[count++] = path[j].replace('\\','/'); 
                    }
                }
            }
            else
            {   
            	String className = imports[i].substring(imports[i].lastIndexOf('.')+1);
            	boolean ok = xzJavaCheckClasses.isInJavaFile(currentFile,
            			className,fileName);
                if (ok)
                {
                    // A single-class import maps straight to HOME plus the package path plus
                    // ".java", e.g. "xjava.file.xFile" gives HOME + "xjava/file/xFile.java";
                    // whether that file exists is not checked here.
                    in[count++] = home+imports[i].replace('.','/')+".java";
                }
            }
        }
        String []out = new String[count];
        System.arraycopy(in,0,out,0,count);

        return out;
    }

    public static String[] getxJavaImports(String fileName)
    {
        String []imports = new String[8];
        int count = 0;
        String temp[];
        xFile Rin = new xFile("R",fileName);
        String line = null;
        while ((line=Rin.read()) != null) 
        {
            // Only lines whose text after "import" starts with "xjava" are taken, so "import
            // static" lines and other packages are skipped; the text up to ';' is kept, e.g.
            // "xjava.file.xFile".
            if (line.trim().startsWith("import"))
            {
                line = line.substring((new String("import"))
                            .length()).trim();
                if (line.startsWith("xjava"))
                {
                    line = line.substring(0,line.indexOf(';'));
                    if (count>=imports.length)
                    { 
                        temp = new String[2*imports.length];
                        System.arraycopy(imports,0,temp,0,imports.length);
                        imports = temp;
                    }
                    imports[count++] = line;
                }                
            }
        }
        Rin.close();
        
        temp = new String[count];
        System.arraycopy(imports,0,temp,0,count);
        return temp;
    }

    /**
     * fileName is the file being scanned and currentFile the start file of the search; the start
     * file is searched whole, while any other file skips block comments, import lines and the body
     * of its main method before looking for cName as a substring.
     */
    public static boolean isInJavaFile(String fileName, String cName, String currentFile)
    {
    	// analyze current java file:
    	if (fileName.equals(currentFile)) return (isInJavaFile(fileName, cName));
    	else
    	{	
    		boolean ret = false;
    		xFile Rin = new xFile("R",fileName);
    		String line;
    	    boolean cStar=true;             // comment state for xParser.parseStartEnd
    	    int indentation = 0;
    	    boolean first = true;
            Object []tmp;
    		while ((line=Rin.read()) != null) 
    		{
                tmp=xParser.parseStartEnd(line,"/*","*/",cStar);
                cStar=((Boolean)tmp[0]).booleanValue();
                line=(String)tmp[1];
                // lines inside the main method are skipped
                if (xParser.parseWords(line,"public static void main ( String"," ")) 
                {	first = false; 
                	indentation = 0;
                }
                // The counts of '{' and '}' from xParser.parseLine form a depth; when a line with
                // a closing brace brings it back to zero, lines are searched again from that line
                // on.
                if (!first)
                {   int cand[]=xParser.parseLine(line,"{","");
                    indentation+=cand.length;
                    cand=xParser.parseLine(line,"}","");
                    indentation-=cand.length;
                    if (indentation==0 && cand.length>0)
                    {	first = true;
                    }
                }
                if (!line.trim().startsWith("import") && first)
    			{   if (line.indexOf(cName)>=0)
    				{
    	    			ret = true;
    				}
    			}
    		}
    		Rin.close();
    		return ret;
    	}
    }
    /**
     * Plain substring search over all lines, comments and imports included, so a name that is part
     * of a longer word also counts.
     */
    public static boolean isInJavaFile(String fileName, String cName)
    {
        boolean ret = false;
        xFile Rin = new xFile("R",fileName);
        String line; 
		while ((line=Rin.read()) != null) 
		{	if (line.indexOf(cName)>=0)
			{
				ret = true;
			}
		}
		Rin.close();
		return ret;
    }
    
}
