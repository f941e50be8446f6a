/*
 * Loads each class named on the command line through a URL class loader rooted at a fixed
 * directory. It makes two instances of each class, treats them as xComplex values and prints them,
 * then prints the result of the first one's calc applied to the second.
 */
import java.net.URL;
import java.net.URLClassLoader;

public class xTestClassLoader {


   public static void main(String[] args) throws Exception {
      URL url = new URL("file:/E:/Data/user/xjava/xTests/classLoader/");
      URLClassLoader clsLoader = URLClassLoader.newInstance(new URL[]{url});

      Class cls;
      Object obj1, obj2;
      Object result;
      xComplex c1, c2;

      for(int i = 0; i < args.length; i++){
         String className = args[i];

         System.out.println("---------------- " + className + ":");

         // URLClassLoader first asks its parent loader, so a class of the same name on the
         // application class path takes precedence over the directory.
         cls = clsLoader.loadClass(className);
         // newInstance needs a no-argument constructor the caller can access.
         obj1 = cls.newInstance();
         obj2 = cls.newInstance();

         c1 = (xComplex) obj1;
         c2 = (xComplex) obj2;

         c1.set(Math.PI, Math.exp(1));
         // The parts of c2 are π−3.1 and e−2, so each part differs from the matching part of c1 by
         // a round number.
         c2.set(0.04159265358979303, Math.exp(1)-2);

         System.out.println("c1:   " + c1);
         System.out.println("c2:   " + c2);

         xCmpInterface ci = (xCmpInterface) c1;

         result = ci.calc(c2);

         System.out.println("calc: " + result + "\n");
      }
   }
}
