package xjava.utilities;

import java.io.File;
import java.util.Properties;

public class xSystem
{
    /**
     * Returns where the JVM stores its temporary files, falling back to a tmp folder
     * in the user's home directory.
     */
    public static String getTmpPath(){
        String tmp_path = System.getProperties().getProperty("java.io.tmpdir");
        // Uses java.io.tmpdir when it exists, or after trying to create it; backslashes become
        // forward slashes.
        if(tmp_path!=null){
            File file = new File(tmp_path);
            if(file.exists() && file.isDirectory()) {
                return tmp_path.replace('\\', '/');	// return standardized slash path
            } else { // try to create
                // The result of mkdirs is ignored, so the path is returned even if creation
                // failed.
                try {file.mkdirs(); return tmp_path.replace('\\', '/');} catch(Exception ex1) {}
            }
        }

        // get JVM properties
        Properties properties = System.getProperties();
        // Fallback is user.home plus /tmp; the string concatenation means this is never null.
        tmp_path = properties.getProperty("user.home") + "/tmp";
        // return standardized slash path
        if(tmp_path!=null){
            File file = new File(tmp_path);
            if(file.exists() && file.isDirectory())
                return tmp_path.replace('\\', '/');
            else try {
                // As above, the path is returned whatever mkdirs reports.
                file.mkdirs();
                return tmp_path.replace('\\', '/');
            } catch(Exception ex1) {}
        }

        // Reached only if mkdirs throws.
        return null;
    }
}
