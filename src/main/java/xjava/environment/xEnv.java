package xjava.environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 *    Environment-Variable setzen/auslesen unter Windows/Linux/Solaris.
 *    <br>Alle System.getProperty() werden beruecksichtigt.
 */

public class xEnv {


   //----------------------------------- xEnv -----------------------------------
   /**
   *     Test/Demo
   */

   //----------------------------------- main -----------------------------------
   public static void main (String[] arg) {
      String proc = null;
      setRegistry("dword","HKEY_CURRENT_USER\\Environment","gaga", "31415");
      System.out.println(getRegistry("HKEY_CURRENT_USER\\Environment","gaga"));
      delRegistry("HKEY_CURRENT_USER\\Environment","gaga");
      setRegistry("","HKEY_CURRENT_USER\\Environment","ALFA", "0.6");
      String ergS=getRegistry("HKEY_CURRENT_USER\\Environment","ALFA");
      // An empty registry answer maps to -1.0 instead of a parse error.
      double ergD=(ergS.length()>0)?Double.parseDouble(ergS):-1.0;
      System.out.println(ergD);
      String [] sArr=getJavaProps();
      if (sArr!=null) for (int ii=0; ii<sArr.length; ii+=2) System.out.println(sArr[ii]+" = "+sArr[ii+1]);

      System.out.println();
      String env="HOME";
      System.out.println("|"+env+"|-->|"+getEnv(env)+"|");
      env="xdatae";
      System.out.println("|"+env+"|-->|"+getEnv(env)+"|");
      env="XDATA";
      System.out.println("|"+env+"|-->|"+getEnv(env)+"|");
      env="os.name";
      System.out.println("|"+env+"|-->|"+getEnv(env)+"|");
      env="java.class.path";
      System.out.println("|"+env+"|-->|"+getEnv(env)+"|");
      env="gibtNicht";
      System.out.println("|"+env+"|-->|"+getEnv(env)+"|");
   }


   //----------------------------------- getJavaProps -----------------------------------
   /**
   *     Liste aller System.getProperty() als Paare Name, Wert.
   */
   public static String [] getJavaProps () {
     // Result stays null if enumeration throws; callers must check for null.
     String [] propsS=null;
     Properties properties;
     try {
        properties=System.getProperties();
        Enumeration en=properties.propertyNames();
        int cnt=0;
        // First pass only counts names so the array can be sized to exactly two slots per
        // property.
        while (en.hasMoreElements()) { en.nextElement(); cnt++; }
        propsS=new String[2*cnt];
        int ii=0;
        en=properties.propertyNames();
        while (en.hasMoreElements()) {
           Object obj=en.nextElement();
           // Even index holds the name, the following odd index its value.
           propsS[ii++]=obj.toString();
           propsS[ii++]=properties.getProperty(obj.toString());
        }
     }
     catch(Exception exc) { ; }
     return propsS;   // null bei exc
   }


   //----------------------------------- setEnvironmentProps -----------------------------------
   /**
   *       Setzt die Enviroment-Werte in die System-Properties (Solaris/Unix)
   *       <br>Windows???
   *       <br>not used
   */
   public static void setEnvironmentProps () {
      // Environment lines are parsed as NAME=VALUE properties and merged into the live system
      // properties.
      Properties properties=System.getProperties();
      String osname=properties.getProperty("os.name");
      String cmd;
      if      (osname.indexOf("Windows")>=0) cmd="cmd /C set";
      else                                   cmd="env";     //  ?Solaris? Unix
      try {
         Process proc=Runtime.getRuntime().exec(cmd);
         properties.load(proc.getInputStream());
         System.setProperties(properties);
      }
      catch (IOException e) { ; }
   }

   //----------------------------------- getEnv -----------------------------------
   /**
   *     Return Enviroment/Property - value.
   *
   *     @param    env  environment text
   *
   *     @see xEnv#setEnvironmentProps
   */
   public static String getEnv (String env) {
      // Java system properties take precedence, so names like "os.name" resolve without starting a
      // process.
      String sret=System.getProperty(env);
      if (sret!=null) return sret;
      // Tried in order until one produces any output; on Windows "cmd /C set" answers, elsewhere
      // exec fails and "sh -c env" is used.
      String cmds []={ "cmd /C set", "sh -c env" };
      Process proc;
      String ss="";
      int ibut;
      for (int ic=0; ss.length()==0 && ic<cmds.length; ic++) {    // alle cmds bis wenigstens einer erfolgreich
         try {
            proc=Runtime.getRuntime().exec(cmds[ic]);
            InputStream inp=proc.getInputStream();
            while ((ibut=inp.read())>=0) ss+=(char)ibut;
         }
         catch (IOException exc) { ; }
      }
      // Both commands failed or printed nothing; unknown variables also yield "" rather than null.
      if (ss.length()==0) return "";
      // The name must start a line of the env dump and be followed by '='; the match is
      // case-sensitive.
      int ipos=("\n"+ss).indexOf("\n"+env+"=");
      if (ipos>=0) {
         String ret=ss.substring(ipos);     // env=... abtrennen
         // Keeps everything after the first '=' following the match, so values that themselves
         // contain '=' stay whole.
         if ((ipos=ret.indexOf('='))>=0) ret=ret.substring(ipos +1);
         if ((ipos=ret.indexOf('\n'))>=0) ret=ret.substring(0, ipos); // Uebergabe bis zum eol
         // Strips the trailing CR left by Windows CRLF line ends.
         if (ret.length()>0 && ret.charAt(ret.length() -1)=='\r') ret=ret.substring(0, ret.length() -1);
         return ret;
      } else {
         return "";
      }
   }

   //----------------------------------- getRegistry -----------------------------------
   /**
   *     Return Registry-Value.
   *
   *     @param    path   Registry-Path z.B. "HKEY_CURRENT_USER\\xx"
   *     @param    name   Registry-Name
   */
   public static String getRegistry (String path, String name) {
      String ss="";
      int ibut;
      String cmd="registry -p -k "+path+" -n "+name;
      try {
         Process proc=Runtime.getRuntime().exec(cmd);
         InputStream inp=proc.getInputStream();
         while ((ibut=inp.read())>=0) ss+=(char)ibut;
      }
      catch (IOException exc) { ; }
      if (ss.length()==0) return "";
      // Value is taken as the text after the first occurrence of the name in the tool output; if
      // the name is absent, the result is empty.
      int ipos=ss.indexOf(name);
      if (ipos<0) return "";
      ss=ss.substring(ipos+name.length()).trim();
      // One surrounding pair of double quotes is removed, if present, from either end
      // independently.
      if (ss.length()>0 && ss.substring(0,1).equals("\"")) ss=ss.substring(1);   // doublequote am anfang?
      if (ss.length()>0 && ss.substring(ss.length()-1).equals("\"")) ss=ss.substring(0,ss.length()-1);   // doublequote am ende?
      return ss;
   }

   //----------------------------------- setRegistry -----------------------------------
   /**
   *     Sets Registry-Values.
   *
   *     @param    type   "" or one of winreg.h/winnt.h REG_BINARY/REG_DWORD/REG_SZ/REG_EXPAND_SZ/...
   *                      ""=alt, statt -V "V:STR" nun-> -v "STR" und der type=leer!
   *     @param    path   Registry-Path z.B. "HKEY_CURRENT_USER\\xx"
   *     @param    name   Registry-Name
   *     @param    val    Registry-Value
   */
   public static void setRegistry (String type, String path, String name, String val) {
      String cmd;
      // An empty type passes the value with -v and no type prefix; otherwise it is sent as -V
      // "type:value".
      if (type.length()==0)
         cmd="registry -s -k "+path+" -n "+name+" -v \""+val+"\"";   // with null type without mapping to internal data-type
      else
         cmd="registry -s -k "+path+" -n "+name+" -V \""+type+":"+val+"\"";
      try {
         // The process output is drained and the process awaited, so the value is written
         // when this returns.
         Process proc=Runtime.getRuntime().exec(cmd);
         InputStream prcIn=proc.getInputStream();
         while (prcIn.read()>=0) ;
         proc.waitFor();
      }
      catch (IOException e) { ; }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
   }

   //----------------------------------- delRegistry -----------------------------------
   /**
   *     Deletes Registry-Values/Folder.
   *
   *     @param    path   Registry-Path z.B. "HKEY_CURRENT_USER\\xx"
   *     @param    name   Registry-Name  ("" -> complete folder)
   */
   public static void delRegistry (String path, String name) {
      String cmd;
      // An empty name deletes the whole key path rather than a single value.
      if (name.length()==0)
         cmd="registry -d -k "+path;
      else
         cmd="registry -d -k "+path+" -n "+name;
      try {
         Process proc=Runtime.getRuntime().exec(cmd);
         InputStream prcIn=proc.getInputStream();
      }
      catch (IOException e) { ; }
   }



}
