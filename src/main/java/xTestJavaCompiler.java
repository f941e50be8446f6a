/*
 * Times one arithmetic expression evaluated 1024 times through a BeanShell interpreter and through
 * a Janino expression evaluator, then compiles two class bodies with Janino and calls their static
 * methods by reflection. Each stage prints its result and the elapsed time formatted by xTimer.
 * Exceptions in every stage are swallowed, so a failed stage still prints its timing. The lazily
 * cached array classes are shared through classForName.
 */
import bsh.Interpreter;

import java.io.IOException;
import java.lang.reflect.Method;

import org.codehaus.janino.ClassBodyEvaluator;
import org.codehaus.janino.ExpressionEvaluator;

import xjava.utilities.xTimer;

public class xTestJavaCompiler {
   public static void main(String[] args) throws IOException {
      int repeat=1024;  // number of repetitions
      
      System.out.println("bean shell:");

      long start=System.currentTimeMillis();
      // The interpreter is built inside the timed section, so its setup cost is counted.
      Interpreter interpreter=new Interpreter();
      try {
         double result=0;
         for(int ii=0; ii<repeat; ii++) {
            interpreter.set("val1", 77.);
            // The script string is parsed again on every pass: (5+4*(7-15))/10. = -2.7, squared
            // 7.29, times 77 gives 561.33.
            interpreter.eval("result = val1*Math.pow((5+4*(7-15))/10., 2)");
            result=(Double)interpreter.get("result");
         }
         System.out.println("result: "+result);
      } catch (Exception ex) {
      }
      System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-start));
      System.out.println();
      
      System.out.println("Janino:");
      start=System.currentTimeMillis();
      ExpressionEvaluator ee=null;
      try {
         // The expression is compiled once before the loop, so the loop times only evaluate;
         // parameter names and types match by position.
         ee=new ExpressionEvaluator(
               "val1*Math.pow((5+4*(7-15))/10., 2)",
               double.class,
               new String[] {"val1"},
               new Class[] {double.class});
      } catch (Exception ex) {
      }

      double result=0;
      for(int ii=0; ii<repeat; ii++) {
         try {
            // If compilation failed, ee stays null, every call throws inside the try, and result
            // stays 0.
            result=((Double)ee.evaluate(new Object[]{new Double(77)})).doubleValue();
         } catch (Exception ex) {
         }
      }
      System.out.println("result: "+result);
      System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-start));
      System.out.println();
      
      System.out.println("Janino:");      
      start=System.currentTimeMillis();
      String text = 
         "import java.util.*;\n"+
         "\n"+
         "// Field declaration:\n"+
         "private static final String hello = \"World\";\n"+
         "\n"+
         "// Method declaration:\n"+
         "public static void main(String[] args) {\n"+
         "    System.out.println(hello + args.length);\n"+
         "}";

      Class cc;
      try {
         ClassBodyEvaluator cbe=new ClassBodyEvaluator(text);
         cc=cbe.getClazz();
         Method mm=cc.getMethod(
               "main",(stringArrayClass!=null)?stringArrayClass:(stringArrayClass=classForName("[Ljava.lang.String;")));
         // The compiled main returns void, so invoke yields null and the return-type check skips
         // printing.
         Integer rr=(Integer)mm.invoke(null, new Object[] { new String[] { "gaga", "gaga" }});
         if(mm.getReturnType()!=void.class)
            System.out.println(rr);
         
      } catch (Exception ex) {
      }
      System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-start));
      System.out.println();
      
      System.out.println("Janino:");      
      start=System.currentTimeMillis();
      String text2 = 
         "public static double xTest(double[] aa) {\n"+
         "    double ret = 0.;\n"+
         "    for (int ii = 0; ii < aa.length; ii++) ret += aa[ii];\n"+
         "    return ret;\n"+
         "}";
      try {
         ClassBodyEvaluator cbe=new ClassBodyEvaluator(text2);
         Class ccl=cbe.getClazz();
         Method mm=ccl.getMethod(
               "xTest",(doubleArrayClass!=null)?doubleArrayClass:(doubleArrayClass=classForName("[D")));
         // Sums the array: 1.2+2.3+3.4 gives about 6.9.
         Object rr=mm.invoke(null, new Object[] { new double[] {1.2,2.3,3.4}});
         System.out.println("result: "+(Double)rr);
      } catch (Exception ex) {
      }
      System.out.println("total processing time: "+xTimer.calcDHMS(System.currentTimeMillis()-start));
      
   }
   /**
    * Both stay null until their first lookup and are reused afterwards.
    */
   static Class stringArrayClass, doubleArrayClass;
   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch(ClassNotFoundException ex) {
         // An Error is not caught by the catch(Exception) blocks in main, so it ends the program.
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
