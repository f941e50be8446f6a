import java.io.File;
import java.io.FileFilter;

/**
 * Makes a list of files, searching subdirectories recursively.
 */
class xmakeFileList
{
    /**
     * Fill a list with files in the given directory. The file names are expanded to absolute pathnames.
     * Written as a <i>wrapper</i>, the algorithm itself is implemented in the lower level function.
     * @param  dirname   a string being one of the directories to list.
     * @param  mask      a filter for selecting the files.
     * @return  List of all files (absolute paths) of that directory
     */
    public static xStringList xListFiles ( String dirname, FileFilter mask )
    {
        // Starts a fresh list; the three-argument form does the recursive work.
        return xListFiles ( dirname, mask, null );
    }

    /**
     * Fill a list with files in the given directory. The file names are expanded to absolute pathnames.
     * Works recursively to reach all subdirectories of the searched directory. Stopps when all subdirectories are listed.
     * @param  dirname   a string being one of the directories to list.
     * @param  mask      a filter for selecting the files.
     * @param  lst       the list to fill with data (satisfying the condition).
     * @return  List of all files (absolute paths) of that directory and recursively subdirectories if any.
     */
    public static xStringList xListFiles ( String dirname, FileFilter mask, xStringList lst )
    {
        int i;
        xStringList   tList;

        // A passed list is filled in place and returned, so recursive calls all add to the one
        // list of the first call.
        if ( lst == null ) {
            tList = new xStringList ();
        } else {
            tList = lst;
        }
        // listFiles returns null when dirname is not a readable directory; this then yields the
        // list unchanged.
        File[]  fileList = ( new File( dirname ) ).listFiles ( mask );
        if ( fileList == null ) {
            return tList;
        }
        for ( i = 0; i < fileList.length; ++i ) {
            if( fileList[i].isFile() ) {
                tList.add ( fileList[i].getAbsolutePath() );
            }
            // The mask is also applied to directories, so only subdirectories it accepts are
            // searched.
            if ( fileList[i].isDirectory() ) {
                xListFiles ( fileList[i].getAbsolutePath(), mask, tList );
            }
        }
        return tList;
    }
}
