/*
 * Matches strings against patterns where '*' stands for any run of characters and '?' for exactly
 * one. setup splits the pattern once into the fixed texts between wildcards and the wildcard
 * characters in order. match finds every position of every fixed text in the input and tries
 * combinations of those positions until one chains from the input's start to its end. In path
 * mode, pattern and input both have backslashes turned into slashes and repeated slashes folded,
 * some wildcards may not cross a '/', and "**" lets a final star span directories. match changes
 * no fields, so one matcher can be reused for many inputs.
 */
package xjava.utilities;

//-----------------------------------------------------------------------------------
// generic usage of xWildcardMatchStr: e.g. for checking strings containing wildcards
//-----------------------------------------------------------------------------------
public class xWildcardMatchStr
{
    /**
     * Set by setup; when true, match normalizes the input the same way the pattern was normalized
     * and applies the directory rules.
     */
    private boolean isPath = false;
    /**
     * Fixed texts between wildcards, one more than there are wildcards; e.g. "wi*e?Ka" gives "wi",
     * "e", "Ka". Holds the whole pattern when it has no wildcard.
     */
    private String []fixedStrs = null;
    private int  []fixedLen = null;
    /**
     * The '*' and '?' characters in pattern order; stays null for a pattern without wildcards,
     * which match treats as an exact comparison.
     */
    private char []wildcards = null;
    
//-----------------------------------------------------------------------------------
    public static void main(String args[])
    {
        // Each row holds a pattern followed by inputs to test against it; results[i][j-1] is the
        // expected outcome for testcases[i][j].
        String testcases[][] = 
        {
          { "wi*e?Ka*r?e"              , "wilde Karte" },
          { "wi*e?Ka*r?e*"             , "wilde Karte" },
          { "wi*e?Ka*r?e ka???t?"      , "wilde Karte kaputt" },
          { "wi*e?Ka*r?e ka??t?"       , "wilde Karte kaputt" },
          { "ka???t?"                  , "kaputt" },
          { "ka???t"                   , "kaputt" },
          { "kap?tt"                   , "kaputt" },
          { "ka??t"                    , "kaputt" },
          { "kkkkka??t"                , "kaputt" },
          { "?a??tt"                   , "kaputt" },
          { "*a??tt"                   , "kaputt" },
          { "*"                        , "kaputt" },
          { "/gaga/*/schischi/*.java"  , 
             "/gaga/UU/schischi/xgaga.java",
             "/gaga//schischi/asdfasdf.java",
             "/gaga/UU/AA/schischi/xbbbbbgaga.java",
             "/gaga//schischi/aaa.java",
             "/gaga/schischi/aaa.java",
            },
          { "/gaga/*/schischi/**/*.java"  , 
              "/gaga/UU/schischi/GG/SS/xgaga.java",
              "/gaga//schischi/GG/asdfasdf.java",
              "/gaga/UU/AA/schischi//xbbbbbgaga.java",
              "/gaga/UU/schischi/BB/xbbbbbgaga.java",
              "/gaga/UU/schischi//xbbbbbgaga.java",
              "/gaga/UU/schischi/xbbbbbgaga.java",
              "/gaga//schischi//aaa.java",
              "/gaga/schischi/aaa.java",
           },
            { "E:/Data/User/xjava/utilities/xP*.java"
            , "E:/Data/User/xjava/utilities/xParser.java"
            },
            { "E:/Data/User/xjava/utilities/**/*Sort*.*"
            , "E:/Data/User/xjava/utilities/Develop/xxSortH.java"
            },
            { "E:/Data/User/xjava/utilities/**/xParser.java"
            , "E:/Data/User/xjava/utilities/xParser.java"
            }
         };
         boolean results[][] = 
         {
             { true },
             { true },
             { false },
             { true },
             { false },
             { true },
             { true },
             { false },
             { false },
             { true },
             { true },
             { true },
             { true, false, false, false, false },
             { true, false, false, true, true, true, false, false },

             { true },
             { true },
             { true },
         
         }; 
         // All cases run in path mode; with false the same patterns are run as plain strings.
         boolean unix_path_mode = true;        
         if (!unix_path_mode)
             System.out.println("string mode:");
         else
             System.out.println("UNIX path mode:");
         for (int i=0;i<testcases.length;i++)
         {
             xWildcardMatchStr wcm = 
                 new xWildcardMatchStr(testcases[i][0],unix_path_mode);
             for (int j=1;j<testcases[i].length;j++)
             {
                 if (wcm.match(testcases[i][j]))
                 {
                     if (results[i][j-1]) System.out.print("ok      ");
                     else                 System.out.print("wrong!!!");
                     System.out.print(" match of    ");
                 }
                 else
                 {
                     if (!results[i][j-1]) System.out.print("ok      ");
                     else                  System.out.print("wrong!!!");
                     System.out.print(" no match of ");
                 }
                 System.out.println("\""+testcases[i][0]+"\", \""+
                                          testcases[i][j]+"\"");
             }
         }
    }

    /**
     * Builds a new plain-string matcher on every call; keep an instance when the same pattern is
     * checked often.
     */
    public static boolean matchStr(String pattern, String parse)
    {
        xWildcardMatchStr wcm = new xWildcardMatchStr(pattern,false);
        return wcm.match(parse);
    }
    
    public static boolean matchPath(String pattern, String parse)
    {
        xWildcardMatchStr wcm = new xWildcardMatchStr(pattern,true);
        return wcm.match(parse);
    }

    public xWildcardMatchStr(String in_str)
    {
        this.setup(in_str,false);
    }

    public xWildcardMatchStr(String in_str, boolean isPath)
    {
        this.setup(in_str,isPath);
    }

    public void setup(String in_str, boolean isPath)
    {
        this.isPath = isPath;
        if (this.isPath) 
        {
            // replace "\" by "/" and foldup "//" -> "/"
            in_str = in_str.replace('\\','/');
            // Each pass removes one character of the first "//", so "a///b" becomes "a//b" and
            // then "a/b".
            while (in_str.indexOf("//")>=0)
            {
                in_str = in_str.substring(0,in_str.indexOf("//"))+
                         in_str.substring(in_str.indexOf("//")+1);
            }
        }
        if (in_str.indexOf('*')<0 && in_str.indexOf('?')<0)
        {   // special case, no wildcards:
            this.fixedStrs = new String[]{ in_str };
            return;
        }

        int count = 0;
        // Scratch arrays sized for the case where every character is a wildcard, then trimmed to
        // count below.
        char tmpWC[] = new char[in_str.length()];
        int tmpWCPos[] = new int[in_str.length()];
        for (int i=0;i<in_str.length();i++)
        {
            if (in_str.charAt(i)=='*' ||
                in_str.charAt(i)=='?')
            {
                tmpWC[count]    = in_str.charAt(i);
                tmpWCPos[count] = i;
                count++;
            }
        }
        this.wildcards = new char[count]; 
        int wC[] = new int [count];
        System.arraycopy(tmpWC,0,this.wildcards  ,0,count);
        System.arraycopy(tmpWCPos,0,wC,0,count);
        this.fixedStrs = new String[count+1];  // number of fixed strings
        
        int lastPos = 0;
        // Cuts the text before each wildcard and the rest after the last one; adjacent wildcards
        // give an empty fixed text, e.g. "a**b" yields "a", "", "b".
        for (int i=0;i<this.fixedStrs.length;i++)
        {
            if (i < wC.length)
            {
                this.fixedStrs[i] = in_str.substring(lastPos,wC[i]);
                lastPos=wC[i]+1;
            }
            else this.fixedStrs[i] = in_str.substring(lastPos);
        }
        this.fixedLen = new int[this.fixedStrs.length];
        for (int i=0;i<this.fixedStrs.length;i++) 
        {
            this.fixedLen[i] = this.fixedStrs[i].length();
        }
    }

    public boolean match(String parse)
    {
        if (this.isPath) 
        {
            // replace "\" by "/" and foldup "//" -> "/"
            parse = parse.replace('\\','/');
            while (parse.indexOf("//")>=0)
            {
                parse = parse.substring(0,parse.indexOf("//"))+
                        parse.substring(parse.indexOf("//")+1);
            }                        
        }
        
        if (this.wildcards == null) 
            return parse.equals(this.fixedStrs[0]);

        // Gathers, for every fixed text, all its start positions in the input, overlapping ones
        // included, since the search resumes one past each hit.
        int [][]occurances = new int[this.fixedStrs.length][];
        for (int i=0;i<this.fixedStrs.length;i++)
        {   
            int lastPos = 0;
            int occ[]   = new int[parse.length()+1];
            int count = 0;
            while(lastPos < parse.length() &&
                 (occ[count] = parse.indexOf(fixedStrs[i], lastPos))>=0)
            {
                lastPos = occ[count]+1;
                count++;
            }
            // The loop finds an empty text at 0 up to length-1; the end position is added so a
            // trailing '*' can end exactly at the input's end.
            if (fixedStrs[i].length()==0) occ[count++]=parse.length();
            // A fixed text that never occurs rules out every combination, so the input fails at
            // once.
            if (count>0)
            {
                occurances[i] = new int [count];
                System.arraycopy(occ,0,occurances[i],0,count);
            }
            else
            {
                return false;
            }
        }
        
        // try the combinations of occurances until one matches
        int ndx[] = new int[occurances.length];
        // deep is true when the pattern holds "**" anywhere, i.e. an empty fixed text between two
        // stars; it relaxes the directory rule for a final star.
        boolean deep = false;
        for (int i=1;i<wildcards.length;i++)
            if (fixedLen[i]==0 && wildcards[i-1]=='*' && wildcards[i]=='*') deep = true;
        boolean done = false;
        // Each pass checks one combination, ndx[i] choosing the occurrence of fixed text i;
        // lastPos is where the next fixed text has to begin.
        while (!done)
        {
            int lastPos = 0;
            boolean match = true;
            for (int i=0;match && i<occurances.length;i++)
            {
                boolean tmpMatch = (lastPos == occurances[i][ndx[i]]);
                // A fixed text may start later than lastPos only if a '*' precedes it; the first
                // text has no wildcard before it and must start at 0.
                boolean starWC = ((i>0)&&(lastPos<occurances[i][ndx[i]])&&(wildcards[i-1]=='*'));
                if (lastPos > occurances[i][ndx[i]] ||
                      !!!(tmpMatch ||
                        (starWC)))  match = false;
                int tmpPos = lastPos;
                lastPos = occurances[i][ndx[i]]+fixedLen[i];
                // The guard is needed because the last fixed text has no wildcard after it. For
                // "kap?tt" on "kaputt", "kap" at 0 ends at 3, the '?' moves lastPos to 4, and "tt"
                // at 4 ends at 6, the input's length.
                if (i<wildcards.length && wildcards[i]=='?')    lastPos++;
                if (starWC && fixedLen[i]==0 && i<wildcards.length && wildcards[i]=='*')
                {   lastPos-=2;
                    tmpPos -=2;
                }                  
                if (tmpPos > lastPos) match = false; 
                // The path rules look at the input swallowed by the wildcard before fixed text i,
                // from the end of the previous text's occurrence to the start of this one.
                if (this.isPath)
                {
                    // the part between two equal wildcards must not span a directory
                    int sta, sto;
                    String filter = null;
                    if (i>0 && match)
                    {
                        sta = occurances[i-1][ndx[i-1]] + fixedLen[i-1]; 
                        sto = occurances[i][ndx[i]]; 
                        if (sta <= sto)
                        {   filter = parse.substring(sta,sto);
                        }
                    }
                    // A star as the last wildcard must not span one either, unless a "**"
                    // comes before it, which lets the rest of the path go deeper.
                    if (filter!=null && filter.indexOf('/')>=0 &&
                            (i>0 && i<wildcards.length && wildcards[i-1]==wildcards[i] ||
                             i==wildcards.length && wildcards[i-1]=='*' && !deep))
                    {
                        match = false;
                    }
                }
            }
            // A combination counts only if it consumes the whole input, so trailing characters
            // need a trailing '*' or '?'.
            if (lastPos!=parse.length()) 
                match = false;
            if (match) return true;
            // Steps the choices like an odometer: the lowest index with a later occurrence is
            // advanced and all lower ones reset to 0, so each combination is tried once, up to the
            // product of the occurrence counts.
            boolean advanced = false;
            for (int i=0;!advanced && i<occurances.length;i++)
            {
                if (occurances[i].length>ndx[i]+1)
                {
                    ndx[i]++;
                    for (int j=0;j<i;j++) ndx[j]=0;
                    advanced=true;
                }
            }
            if (!advanced) return false;
        }
        return false;
    }
}
