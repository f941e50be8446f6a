package xjava.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Date;
import java.util.Vector;

import xjava.environment.xEnv;
import xjava.printf.xParam;

/**********************************************************************************************/

public class xUtil
{

// recupera un parametro di testo da tastiera
public static String getFromConsole(String e) {
  BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
  System.out.print(e);
  String s=null;
  try{s=in.readLine();}catch(IOException ex){s="<"+ex+">";}
  return s;
}

// recupera un array di parametri di testo dalla righe di comando e, se necessario, da tastiera
public static String[] getInputParam(String[] args, xParam e) {
  int j=0;
  int p=0;
  String[] s=null;
  // Counting and filling both start two nodes past e and stop at the first node whose key is 0, so
  // the result holds one slot per parameter after those first two.
  for (xParam x=e.next.next; x.key!=0; x=x.next) p++;
  s=new String[p];
  for (xParam x=e.next.next; x.key!=0; x=x.next) {
    // Command-line values fill the slots in order. Any slot beyond args.length is read from the
    // console, prompting with that parameter's str.
    if (j<args.length) s[j]=args[j];
    else s[j]=getFromConsole(x.str);
    j++;
  }
  return s;
}

// ritorna la lista dei file partendo da un path
public static String[] listFiles(String startpath, FileFilter filter) {
  String[] s;
  Vector v=xListFiles(startpath, filter, true);
  s=new String[v.size()];
  for (int i=0;i<v.size();i++) s[i]=v.get(i).toString();
  return s;
}

// ritorna la lista dei file partendo da un path, scendendo nelle sottodirectory se richiesto
public static String[] listFiles(String startpath, FileFilter filter, boolean recursive) {
  String[] s;
  Vector v=xListFiles(startpath, filter, recursive);
  s=new String[v.size()];
  for (int i=0;i<v.size();i++) s[i]=v.get(i).toString();
  return s;
}

// ritorna la lista dei file partendo da un path, scendendo nelle sottodirectory se richiesto
public static Vector xListFiles(String startpath, FileFilter filter, boolean recursive) {
  return xListFiles(startpath, filter, null, recursive);
}

// ritorna la lista dei file partendo da un path
public static Vector xListFiles(String startpath, FileFilter filter, Vector v) {
  return xListFiles(startpath, filter, v, true);
}

// ritorna la lista dei file partendo da un path, scendendo nelle sottodirectory se richiesto
public static Vector xListFiles(String startpath, FileFilter filter, Vector v, boolean recursive) {
  int i;
  File f=null;
  File[] g=null;
  if (v==null) v=new Vector();
  f=new File(startpath);
  // The filter also applies to subdirectories, so a filter that rejects directories stops the
  // descent at startpath.
  g=f.listFiles(filter);
  // A plain file given as startpath is returned alone, as its absolute path, without applying the
  // filter.
  if (f.isFile()) {
    v.add(f.getAbsolutePath());
    return v;
  }
  if (g==null) return v;
  for (i=0;i<g.length;i++) {
    if (g[i].isFile()) v.add(g[i].getAbsolutePath());
    // The three-argument overload always recurses, which matches this branch because it is only
    // reached when recursive is true.
    if (g[i].isDirectory() && recursive) xListFiles(g[i].getAbsolutePath(), filter, v);
  }
  return v;
}

// recupera il valore del parametro s presente nelle righe di comando
public static String getParam(String[] p, String s) {
  for (int i=0;i<p.length;i++) {
    // An exact match takes the next token ("-i","77" gives "77"). Otherwise a prefix match takes
    // the rest of the token ("-I88" gives "88"). An exact match in the last position falls to the
    // prefix branch and returns "".
    if (p[i].equals(s)&&p.length>i+1) 
        return p[i+1];
    else if (p[i].startsWith(s)) 
        return p[i].substring(s.length());
  }
  return null;
}

// recupera fino a maxpar valori del parametro s presente nelle righe di comando, separati da spazi
public static String getParam(String[] p, String s, int maxpar) {
  int j;
  String t;
  for (int i=0;i<p.length;i++) {
    if (p[i].equals(s)&&p.length>i+1) 
      {t=p[i+1]; for (j=1;j<maxpar;j++) if (p.length>i+j+1) t+=" "+p[i+1+j]; return t;}
    else if (p[i].startsWith(s))
      {t=p[i].substring(s.length()); for (j=1;j<maxpar;j++) if (p.length>i+j) t+=" "+p[i+j]; return t;}
  }
  return null;
}

// recupera i valori interi del parametro s presente nelle righe di comando
public static void getNIntParams(String[] p, String s, int[] j) {
  // j is left untouched if the option is absent, has an empty value, or is followed by a token
  // starting with "-", which is taken as the next option.
  if (getParam(p, s, j.length)==null) return;
  if (getParam(p, s).equals("")) return;
  if (getParam(p, s).startsWith("-")) return;
  String n=getParam(p, s, j.length);
  // A single value fills every slot. For example, "-n","5" with j.length 3 gives {5,5,5}.
  if (n.indexOf(' ')<0) {
    j[0]=Integer.parseInt(n);
    for (int i=0;i<j.length;i++) { j[i]=j[0]; }
  }
  else {
    j[0]=Integer.parseInt(n.substring(0, n.indexOf(' ')));
    n=n.substring(n.indexOf(' ')).trim();
    if (n.equals("")) {
      for (int i=1;i<j.length;i++) { j[i]=j[0]; }
    }
    else if (n.startsWith("-")) {
      for (int i=1;i<j.length;i++) { j[i]=j[0]; }
    }
    else {
      // The middle slots are filled from space-separated tokens and the next slot from the
      // remainder. For example, "1 2 3" with j.length 3 gives {1,2,3}. Fewer numbers, ended by
      // the next option or the end of the arguments, leave the later slots untouched.
      int i=1;
      for (;i<j.length-1 && n.indexOf(' ')>=0 && !n.startsWith("-");i++) 
        { j[i]=Integer.parseInt(n.substring(0, n.indexOf(' '))); n=n.substring(n.indexOf(' ')).trim(); }
      if (!n.startsWith("-")) j[i]=Integer.parseInt(n);
    }
  }
}

// recupera i valori reali del parametro s presente nelle righe di comando
public static void getNDoubleParams(String[] p, String s, double[] j) {
  // The same rules apply as for getNIntParams, parsing doubles instead of ints.
  if (getParam(p, s, j.length)==null) return;
  if (getParam(p, s).equals("")) return;
  if (getParam(p, s).startsWith("-")) return;
  String n=getParam(p, s, j.length);
  if (n.indexOf(' ')<0) {
    j[0]=Double.parseDouble(n);
    for (int i=0;i<j.length;i++) { j[i]=j[0]; }
  }
  else {
    j[0]=Double.parseDouble(n.substring(0, n.indexOf(' ')));
    n=n.substring(n.indexOf(' ')).trim();
    if (n.equals("")) {
      for (int i=1;i<j.length;i++) { j[i]=j[0]; }
    }
    else if (n.startsWith("-")) {
      for (int i=1;i<j.length;i++) { j[i]=j[0]; }
    }
    else {
      int i=1;
      for (;i<j.length-1 && n.indexOf(' ')>=0 && !n.startsWith("-");i++) 
        { j[i]=Double.parseDouble(n.substring(0, n.indexOf(' '))); n=n.substring(n.indexOf(' ')).trim(); }
      if (!n.startsWith("-")) j[i]=Double.parseDouble(n);
    }
  }
}

// lancia un processo esterno passando una stringa in ingresso e leggendo il programma con una stringa in uscita
public static String runProcessOLD(String e, String s) {
  BufferedReader in2;
  try {
    Process pr=Runtime.getRuntime().exec(xProcess.words(e));
    BufferedWriter out=new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));
    // Stdin is closed before any output is read, so the child sees end of input. Stdout is drained
    // fully before stderr is read.
    out.write(s);
    out.flush();
    out.close();
    BufferedReader in=new BufferedReader(new InputStreamReader(pr.getInputStream()));
    Vector v=new Vector();
    String x;
    s="";
    while ((x=in.readLine())!=null) v.add(x);
    for (int i=0;i<v.size();i++) s=s+(String)v.get(i)+"\n";
    in2=new BufferedReader(new InputStreamReader(pr.getErrorStream()));
    String s1=""; while ((x=in2.readLine())!=null) s1=s1+x;
    in2.close();
    // Any text on stderr becomes an IllegalArgumentException, even when stdout produced output.
    if (s1.length()>0) throw new IllegalArgumentException(s1);
    return s;
  } catch (IOException ex) {System.out.println(ex); return null;}
}

// lancia un processo esterno passando un array di stringhe in ingresso e leggendo il programma con un array di stringhe in uscita
public static String[] runProcessOLD(String e, String[] s) {
  BufferedReader in2;
  try {
    Process pr=Runtime.getRuntime().exec(xProcess.words(e));
    BufferedWriter out=new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));
    for (int i=0;i<s.length;i++) out.write(s[i]+"\n");
    out.flush();
    out.close();
    BufferedReader in=new BufferedReader(new InputStreamReader(pr.getInputStream()));
    Vector v=new Vector();
    String x;
    while ((x=in.readLine())!=null) v.add(x);
    s=new String[v.size()];
    for (int i=0;i<v.size();i++) s[i]=(String)v.get(i);
    in2=new BufferedReader(new InputStreamReader(pr.getErrorStream()));
    String s1=""; while ((x=in2.readLine())!=null) s1=s1+x;
    in2.close();
    if (s1.length()>0) throw new IllegalArgumentException(s1);
    return s;
  } catch (IOException ex) {System.out.println(ex); return null;}
}

// lancia un processo esterno passando un vettore di ingresso e leggendo il programma con un vettore in uscita
public static Vector runProcessOLD(String e, Vector v) {
  BufferedReader in2;
  try {
    Process pr=Runtime.getRuntime().exec(xProcess.words(e));
    BufferedWriter out=new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));
    for (int i=0;i<v.size();i++) out.write(v.get(i)+"\n");
    out.flush();
    out.close();
    BufferedReader in=new BufferedReader(new InputStreamReader(pr.getInputStream()));
    Vector q=new Vector();
    String x;
    while ((x=in.readLine())!=null) q.add(x);
    in2=new BufferedReader(new InputStreamReader(pr.getErrorStream()));
    String s1=""; while ((x=in2.readLine())!=null) s1=s1+x;
    in2.close();
    if (s1.length()>0) throw new IllegalArgumentException(s1);
    return q;
  } catch (IOException ex) {System.out.println(ex); return null;}
}

// lancia un processo esterno passando una stringa in ingresso e leggendo il programma con una stringa in uscita
public static String runProcess(String e, String s) {
  xoReaderThread rt1;
  xoReaderThread rt2;
  try {
    Process pr=Runtime.getRuntime().exec(xProcess.words(e));
    // A null input sends nothing, but stdin is still never written or closed in that case.
    if (s!=null) {
      BufferedWriter out=new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));
      out.write(s);
      out.flush();
      out.close();
    }
    // Stdout and stderr are drained on separate threads, so the child cannot stall on a full pipe
    // while the other stream is being read.
    rt1=new xoReaderThread(pr.getInputStream());
    rt1.start();
    rt2=new xoReaderThread(pr.getErrorStream());
    rt2.start();
    // An interrupt while waiting is ignored, and the readers' collected lines are used as they
    // stand.
    try {rt1.join(); rt2.join();} catch (InterruptedException ex) {;}
    rt1.buffRea.close();
    rt2.buffRea.close();
    // The call only fails when stdout is empty and stderr is not. Stderr text that comes alongside
    // normal output is dropped. The message frames each stderr line between dashed rules.
    if (rt1.outdat.size()<=0 && rt2.outdat.size()>0) {
      String es="\n--------------------------------\n";
      for (int i=0;i<rt2.outdat.size();i++) es=es+"\t"+rt2.outdat.get(i)+"\n";
      es=es+"--------------------------------";
      throw new IllegalArgumentException(es);
    }
    s="";
    for (int i=0;i<rt1.outdat.size();i++) s=s+(String)rt1.outdat.get(i)+"\n";
    // An IOException from starting or talking to the process is printed, and the method returns
    // null.
    return s;
  } catch (IOException ex) {System.out.println(ex); return null;}
}

// lancia un processo esterno passando un array di stringhe in ingresso e leggendo il programma con un array di stringhe in uscita
public static String[] runProcess(String e, String[] s) {
  xoReaderThread rt1;
  xoReaderThread rt2;
  try {
    Process pr=Runtime.getRuntime().exec(xProcess.words(e));
    if (s!=null) {
      // Each array element is written as one line, followed by a newline.
      BufferedWriter out=new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));
      for (int i=0;i<s.length;i++) out.write(s[i]+"\n");
      out.flush();
      out.close();
    }
    rt1=new xoReaderThread(pr.getInputStream());
    rt1.start();
    rt2=new xoReaderThread(pr.getErrorStream());
    rt2.start();
    try {rt1.join(); rt2.join();} catch (InterruptedException ex) {;}
    rt1.buffRea.close();
    rt2.buffRea.close();
    if (rt1.outdat.size()<=0 && rt2.outdat.size()>0) {
      String es="\n--------------------------------\n";
      for (int i=0;i<rt2.outdat.size();i++) es=es+"\t"+rt2.outdat.get(i)+"\n";
      es=es+"--------------------------------";
      throw new IllegalArgumentException(es);
    }
    s=new String[rt1.outdat.size()];
    for (int i=0;i<rt1.outdat.size();i++) s[i]=(String)rt1.outdat.get(i);
    return s;
  } catch (IOException ex) {System.out.println(ex); return null;}
}

// lancia un processo esterno passando un vettore di ingresso e leggendo il programma con un vettore in uscita
public static Vector runProcess(String e, Vector v) {
  xoReaderThread rt1;
  xoReaderThread rt2;
  try {
    Process pr=Runtime.getRuntime().exec(xProcess.words(e));
    if (v!=null) {
      BufferedWriter out=new BufferedWriter(new OutputStreamWriter(pr.getOutputStream()));
      for (int i=0;i<v.size();i++) out.write(v.get(i)+"\n");
      out.flush();
      out.close();
    }
    rt1=new xoReaderThread(pr.getInputStream());
    rt1.start();
    rt2=new xoReaderThread(pr.getErrorStream());
    rt2.start();
    try {rt1.join(); rt2.join();} catch (InterruptedException ex) {;}
    rt1.buffRea.close();
    rt2.buffRea.close();
    if (rt1.outdat.size()<=0 && rt2.outdat.size()>0) {
      String es="\n--------------------------------\n";
      for (int i=0;i<rt2.outdat.size();i++) es=es+"\t"+rt2.outdat.get(i)+"\n";
      es=es+"--------------------------------";
      throw new IllegalArgumentException(es);
    }
    // The reader thread's own line vector is returned directly.
    return rt1.outdat;
  } catch (IOException ex) {System.out.println(ex); return null;}
}

// legge uno stdin da tastiera
public static String readInput(InputStream in) {
  String s="";
  int b=0;
  // Bytes are read until end of stream, and each byte is appended as one char. Any read exception
  // returns null.
  while (b!=-1) {
    try {b=in.read();} catch (Exception e) {return null;} 
    if(b!=-1) s=s+new Character((char)b).toString();
  }
  return s;
}

// ritorna il vecchio e il nuovo collegamento a System.in reindirizzato a un file
public static InputStream[] redirectStdIn(String s) {
  InputStream[] in=new InputStream[2];
  in[0]=System.in;
  FileInputStream fin=null;
  // If the file cannot be opened, the method returns null and System.in is left unchanged. On
  // success, index 0 holds the previous stream and index 1 holds the new one.
  try {fin=new FileInputStream(s);} catch (Exception e) {return null;}
  System.setIn(fin);
  in[1]=fin;
  return in;
}

// ritorna il vecchio e il nuovo collegamento a System.out reindirizzato a un file
public static PrintStream[] redirectStdOut(String s) {
  PrintStream[] out=new PrintStream[2];
  out[0]=System.out;
  PrintStream fout=null;
  try {
    // The file is opened in append mode. Each redirection writes a dashed separator and the
    // current date before System.out is switched.
    fout=new PrintStream(new FileOutputStream(s, true));
    fout.print("--------------------------------------------------------\r\n");
    fout.print(new Date(System.currentTimeMillis())+"\r\n");
    fout.flush();
  } catch (Exception e) {return null;}
  System.setOut(fout);
  out[1]=fout;
  return out;
}

// ritorna il vecchio e il nuovo collegamento a System.err reindirizzato a un file
public static PrintStream[] redirectStdErr(String s) {
  PrintStream[] out=new PrintStream[2];
  out[0]=System.err;
  PrintStream fout=null;
  try {
    // This works like redirectStdOut, but for System.err.
    fout=new PrintStream(new FileOutputStream(s, true));
    fout.print("--------------------------------------------------------\r\n");
    fout.print(new Date(System.currentTimeMillis())+"\r\n");
    fout.flush();
  } catch (Exception e) {return null;}
  System.setErr(fout);
  out[1]=fout;
  return out;
}
  
public static void main(String[] arg) {
  String s=xEnv.getEnv("XDATA");  
  // Backslashes are turned into slashes so the path can be embedded in the sh -c command line.
  s=s.replace('\\','/');
  
  String stdin;
  String[] sstdin;
  Vector vstdin;
  
  stdin="2 rbox c D2\n4\n-1  -1\n-1   1\n 1  -1\n 1   1\n";
  sstdin=new String[6];
  sstdin[0]="2 rbox c D2";
  sstdin[1]="4";
  sstdin[2]="-1  -1";
  sstdin[3]="-1   1";
  sstdin[4]=" 1  -1";
  sstdin[5]=" 1   1";
  vstdin=new Vector();
  vstdin.add("2 rbox c D2");
  vstdin.add("4");
  vstdin.add("-1  -1");
  vstdin.add("-1   1");
  vstdin.add(" 1  -1");
  vstdin.add(" 1   1");

  // The command runs through sh -c, so the single-quoted string is parsed by the shell.
  String path="sh -c '"+s+"/qhull/qhull2002.1/qconvex FA'";
  
  System.out.println(path);
  
  System.out.println(stdin);
  
  // Only case 0 runs, because the loop stops after i equals 0.
  for (int i=0;i<1;i++) {
  
  switch(i) {
  case 0:
    stdin=runProcess(path, stdin);
    System.out.println(stdin);
    break;
  case 1:
    sstdin=runProcess(path, sstdin);
    for (i=0;i<sstdin.length;i++) System.out.println(sstdin[i]);
    break;
  default:
    vstdin=runProcess(path, vstdin);
    for (i=0;i<vstdin.size();i++) System.out.println(vstdin.get(i));
    break;
  }
  
  }

  // The process exits here, before the getParam and listFiles checks below.
  if (true) System.exit(0);

  // testa i get************************************** INIZIO
  String[] v={"-i", "77", "-I88", "-d", "3.14159", "-D2.71828", "-f", "fili nami", "-Ffilinami", "-b"};
  int[] i={0};

  System.out.println(getParam(v, "-a") );
  System.out.println(getParam(v, "-f") );
  System.out.println(getParam(v, "-F") );
  
  System.out.println(Integer.parseInt(getParam(v, "-i")));
  System.out.println(Integer.parseInt(getParam(v, "-I")));

  System.out.println(Double.parseDouble(getParam(v, "-d")));
  System.out.println(Double.parseDouble(getParam(v, "-D")));

  System.out.println(getParam(v, "-b")!=null); 
  System.out.println(getParam(v, "-B")!=null);
  // testa i get************************************** FINE

  if (true) System.exit(0);

  // testa listFiles************************************** INIZIO
  String[] a;
  a=listFiles(".", null); 
  for (i[0]=0; i[0]<a.length; i[0]++) System.out.println(a[i[0]]);
  // testa listFiles************************************** FINE

  // recupera i parametri di ingresso
  xParam p=new xParam().put("a:").put("b:").put("c:").put("d:");
  a=getInputParam(arg, p);
  for (i[0]=0; i[0]<a.length; i[0]++) System.out.println(a[i[0]]);
}
  
}

/**********************************************************************************************/
