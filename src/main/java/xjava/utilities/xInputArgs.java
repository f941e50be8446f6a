/*
 * Parses command-line options out of a String array and turns their values into String, int, long
 * or double arrays. getParam finds an option's value, either in the next element or attached to
 * the option, and can join several following elements with spaces. The getN*Params methods split
 * that joined text into a caller-sized array, using truncArg and startsWithArg to stop at the next
 * option. The *Udef wrappers fill a large sentinel-marked buffer, call those methods and keep only
 * the filled prefix, while parseNvariables expands comma lists with ranges and getInputParam falls
 * back to console input.
 */
package xjava.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import xjava.printf.xParam;

/**
 * All members are static and the class has no fields, so calls share no state and need no order.
 */
public class xInputArgs {
	/**
	 * With a real command line such as "-c 1,2:4", the first block prints 1, 2, 3 and 4 from the
	 * expanded list before System.exit ends the program.
	 */
	public static void main(String args[]){

		double [][] a=new double[1][];
		
		parseNDoubleParamsUdef(args, "-c", a);
		for (int i=0; i<a[0].length; i++)
			System.out.println(a[0][i]);
		
		System.exit(0);
		
		
		double [][] b=new double[1][];
		
		parseNDoubleParamsUdef(args, "-c", b);
		double []c=b[0];
		for (int i=0; i<c.length; i++)
			System.out.println(c[i]);
		
		System.exit(0);
		
		
		
		System.out.println(getParam(args, "-a", 3));		
		
		
		double[][] inInd2=new double[1][];
		xInputArgs.getNDoubleParamsUdef(args, "-i", inInd2);
		double []inInd=inInd2[0]; 
		for (int x=0; x<inInd.length; x++)
        {
            System.out.println("getNDoubleParamsUdef: " + inInd[x]);
        }

		
		
		// Traced through getParam: "-I" gives "88" from the attached form, "-F" gives null because
		// "filinami" starts with a letter, and "-b", the last element, gives the empty string, so
		// its != null test prints true.
		String []args2={"-i", "77", "-I88", "-d", "3.14159", "-D2.71828", "-f", "fili nami", "-Ffilinami", "-b"};
		System.out.println(getParam(args2, "-a"));
		System.out.println(getParam(args2, "-f"));
		System.out.println(getParam(args2, "-F"));
		System.out.println(Integer.parseInt(getParam(args2, "-i")));
		System.out.println(Integer.parseInt(getParam(args2, "-I")));
		System.out.println(Double.parseDouble(getParam(args2, "-d")));
		System.out.println(Double.parseDouble(getParam(args2, "-D")));
		System.out.println(getParam(args2, "-b")!=null);
		System.out.println(getParam(args2, "-B")!=null);
		
		
		
		String []str=xInputArgs.getInputParam(args, new xParam().put("a:").put("b:").put("c:").put("d:"));
		for (int i=0; i<str.length; i++)
			System.out.println(str[i]);
		
		
	}

    /**
     * Prints the prompt without a newline and returns one line read from standard input, or null
     * at end of input.
     */
    public static String getFromConsole(String message){
    	
    	InputStreamReader fr=new InputStreamReader(System.in);
    	BufferedReader br=new BufferedReader(fr);
    	
    	System.out.print(message);
    	String tmp=null;
    	try{
    		tmp=br.readLine();
    	}catch(IOException e){
    		// An I/O failure is returned as text in angle brackets instead of being thrown, so
    		// callers always get a string back.
    		tmp="<"+e+">";
    	}
    	
		return tmp;
    	
    }

	/**
	 * Returns one string per entry of the xParam chain, from xp.next.next up to the entry with key
	 * 0, filled by position from args.
	 */
	public static String[] getInputParam(String[] args, xParam xp){

        int i = 1;
        int k = 0;
        int n = 0;
        xParam xpi = null;

        // the parameter list ends at the element with key 0
        for (xParam xpam = xp.next.next; xpam.key!=0; xpam=xpam.next )
            k++;

        String[] s = new String[k];
        
        for (xParam xpam = xp.next.next; xpam.key!=0; xpam=xpam.next ){
            // With two args and four entries, the first two slots come from args[0] and args[1],
            // and the last two are typed at the console after the entry's str is printed.
            if (n<args.length)
                s[n] = args[n];
            else
            	s[n] = xInputArgs.getFromConsole(xpam.str);
            
            n++;
        }
    
        return s;
    }

	
	 /**
	  * Returns the first match found while scanning from the left, either the element after an
	  * exact "opt" or the text after an attached prefix such as "-I88".
	  */
	 public static String getParam(String []args,String opt){

	        for (int x = 0; x < args.length; x++){
	            // When opt is the last element, this test fails and the else branch sees an empty
	            // remainder, so the result is "", which lets flags be tested with != null.
	            if (args[x].equals(opt) && args.length>x+1)
	                return args[x+1];
	            else if  (args[x].startsWith(opt) ){
	            	char[] c=args[x].substring(opt.length()).toCharArray();
	            	// Only an empty or digit-led remainder counts, so "-Ffilinami" does not match
	            	// "-F" and "-ab" does not match "-a".
	            	if (c.length==0 || Character.getType(c[0])==Character.DECIMAL_DIGIT_NUMBER)
	            		return args[x].substring(opt.length());
	            }
	        }
	        return null;
	    }
	
	

	
	 /**
	  * Like the two-argument form, but joins up to i values with single spaces, stopping early at
	  * the end of args; i of 0 or 1 gives just the first value.
	  */
	 public static String getParam(String []args,String opt,int i){

	        for (int x = 0; x < args.length; x++){
	            if (args[x].equals(opt) && args.length>x+1){
	                String ret=args[x+1];

	                // For args {"-c","1","2","3"} and i=2 the result is "1 2"; the joined elements
	                // can include later options, which the callers cut off with truncArg.
	                for (int y=1; y<i; y++){
	                    if (args.length>(x+y+1) )
	                        ret=ret+" "+args[x+1+y];
	                }

	                return ret;
	            }else if  (args[x].startsWith(opt) ){
	            	char[] c=args[x].substring(opt.length()).toCharArray();
	                if (c.length==0 || Character.getType(c[0])==Character.DECIMAL_DIGIT_NUMBER) {
	                	String ret=args[x].substring(opt.length());
	                	
	                    // The attached value already counts as the first one, so the extra values
	                    // start at args[x+1]: "-c1","2" with i=3 gives "1 2".
	                    for (int y=1; y<i; y++){
	                    	 if (args.length>(x+y) )
	                             ret=ret+" "+args[x+y];
	                    }
	                    
	                    return ret;
	                }
	            }
	        }
	        
	        return null;
	    }
	
	 /**
	  * Splits the value of opt into dati, whose length caps how many elements getParam joins; it
	  * does nothing if the option is missing, empty or directly followed by another option.
	  */
	 public static void getNParams(String []args, String opt, String[] dati){

	        if (  xInputArgs.getParam(args, opt, dati.length) != null &&
	                            !xInputArgs.getParam(args, opt).equals("") &&
	              !xInputArgs.startsWithArg(xInputArgs.getParam(args, opt)) )
	        {

	            String a = xInputArgs.getParam(args, opt, dati.length);


	            // With a single value, dati[0] gets it and only slots that were already non-null
	            // get a copy, so a buffer of nulls keeps just one entry.
	            if ( a.indexOf(' ')<0 ){
	           		
	           	 	dati[0] = a.trim();
	           	 
	                for (int x=0; x<dati.length; x++)
	                    if ( dati[x]!=null )
	                        dati[x] = dati[0];
	            }else{
	           		
	           		dati[0] = a.substring(0, a.indexOf(' ')).trim();
	           		// The rest is cut before the next "-x" style option, so "-s a b -t c" yields
	           		// "a" and "b" only.
	           		a = truncArg(a.substring(a.indexOf(' ')).trim());
		           
		           
		            	if (a.equals("") || xInputArgs.startsWithArg(a)){
		            		for (int x=1; x<dati.length; x++)
		                        if (dati[x]!=null)
		                        	dati[x] = dati[0];
		            	}
		            	else{
				            int ct=1;
				            // The last slot keeps whatever text is left: with dati of length 3 and
				            // the joined text "a b c d", the slots become "a", "b" and "c d".
				            while (ct<dati.length-1 && a.indexOf(' ')>=0 ){
				               dati[ct] = a.substring(0, a.indexOf(' ')).trim();
				               a=a.substring(a.indexOf(' ')).trim();
				               ct++;
				            }
				            dati[ct] = a;
		            	}
		            }
	            }
	       
	    }
	 
	 /**
	  * Same splitting as getNParams, but each word is parsed with Integer.parseInt and a bad word
	  * raises IllegalArgumentException naming the word and the option.
	  */
	 public static void getNIntParams(String []args, String opt, int[] dati){

	        if (  xInputArgs.getParam(args, opt, dati.length) != null &&
	                            !xInputArgs.getParam(args, opt).equals("") &&
	              !xInputArgs.startsWithArg(xInputArgs.getParam(args, opt)) )
	        {

	            String a = xInputArgs.getParam(args, opt, dati.length);


	            if ( a.indexOf(' ')<0 ){
	            	try{
	            		dati[0] = Integer.parseInt(a); 
	            	}catch(Exception e){
	            		throw new IllegalArgumentException("parameter '"+a+"' for option "+opt+" not allowed");
	            	}
	            	
	                // A slot counts as used unless it holds Integer.MAX_VALUE, so a plain int[3]
	                // of zeros with "-n 5" becomes {5,5,5}, while a sentinel-filled buffer keeps a
	                // single 5.
	                for (int x=0; x<dati.length; x++)
	                    if ( dati[x]!=Integer.MAX_VALUE )
	                        dati[x] = dati[0];
	            }else{
	            	try{
	            		dati[0] = Integer.parseInt(a.substring(0, a.indexOf(' '))); 
	            	}catch(Exception e){
	            		throw new IllegalArgumentException("parameter '"+a.substring(0, a.indexOf(' '))+"' for option "+opt+" not allowed");
	            	}
	           		a = truncArg(a.substring(a.indexOf(' ')).trim());
		           
		           
		           if (a.equals("") || xInputArgs.startsWithArg(a)){
		            		for (int x=1; x<dati.length; x++)
		                        if (dati[x]!=Integer.MAX_VALUE)
		                        	dati[x] = dati[0];
		           }
		           else{
		            	
				          int ct=1;
				            // For "-i 1 2 -j 3" with a large buffer, the joined text "1 2 -j 3" is
				            // cut to "2" by truncArg, so this loop is skipped and the final parse
				            // stores 2.
				            while (ct<dati.length-1 && a.indexOf(' ')>=0 ){
				            	try{
				            		dati[ct] = Integer.parseInt(a.substring(0, a.indexOf(' '))); 
				            	}catch(Exception e){
				            		throw new IllegalArgumentException("parameter '"+a.substring(0, a.indexOf(' '))+"' for option "+opt+" not allowed");
				            	}
				               
				               a=a.substring(a.indexOf(' ')).trim();
				               ct++;
				            }
				            try{
				               // If the slots ran out while spaces remain, the text here still
				               // holds several words and the parse fails with
				               // IllegalArgumentException.
				               dati[ct] = Integer.parseInt(a); 
				            }catch(Exception e){
			            		throw new IllegalArgumentException("parameter '"+a+"' for option "+opt+" not allowed");
				            }

		            	}
		            }
	            }
	       
	    }
	 
	 /**
	  * Mirrors getNIntParams with Long.parseLong; the unused-slot test compares each long with
	  * Integer.MAX_VALUE, the sentinel that getNLongParamsUdef writes.
	  */
	 public static void getNLongParams(String []args, String opt, long[] dati){

	        if (  xInputArgs.getParam(args, opt, dati.length) != null &&
	                            !xInputArgs.getParam(args, opt).equals("") &&
	              !xInputArgs.startsWithArg(xInputArgs.getParam(args, opt)) )
	        {

	            String a = xInputArgs.getParam(args, opt, dati.length);


	            if ( a.indexOf(' ')<0 ){
	            	try{
	            		dati[0] = Long.parseLong(a); 
	            	}catch(Exception e){
	            		throw new IllegalArgumentException("parameter '"+a+"' for option "+opt+" not allowed");
	            	}
	            	
	                for (int x=0; x<dati.length; x++)
	                    if ( dati[x]!=Integer.MAX_VALUE )
	                        dati[x] = dati[0];
	            }else{
	            	try{
	            		dati[0] = Long.parseLong(a.substring(0, a.indexOf(' '))); 
	            	}catch(Exception e){
	            		throw new IllegalArgumentException("parameter '"+a.substring(0, a.indexOf(' '))+"' for option "+opt+" not allowed");
	            	}
	           		a = truncArg(a.substring(a.indexOf(' ')).trim());
		           
		           
		           if (a.equals("") || xInputArgs.startsWithArg(a)){
		            		for (int x=1; x<dati.length; x++)
		                        if (dati[x]!=Integer.MAX_VALUE)
		                        	dati[x] = dati[0];
		           }
		           else{
		            	
				          int ct=1;
				            while (ct<dati.length-1 && a.indexOf(' ')>=0 ){
				            	try{
				            		dati[ct] = Long.parseLong(a.substring(0, a.indexOf(' '))); 
				            	}catch(Exception e){
				            		throw new IllegalArgumentException("parameter '"+a.substring(0, a.indexOf(' '))+"' for option "+opt+" not allowed");
				            	}
				               
				               a=a.substring(a.indexOf(' ')).trim();
				               ct++;
				            }
				            try{
				               dati[ct] = Long.parseLong(a); 
				            }catch(Exception e){
			            		throw new IllegalArgumentException("parameter '"+a+"' for option "+opt+" not allowed");
				            }

		            	}
		            }
	            }
	       
	    }
	 
	 /**
	  * Mirrors getNIntParams with Double.parseDouble and Double.MAX_VALUE as the unused-slot
	  * marker, but it also stops the split when a word looks like an option.
	  */
	 public static void getNDoubleParams(String []args, String opt, double[] dati){

	        if (  xInputArgs.getParam(args, opt, dati.length) != null &&
	                            !xInputArgs.getParam(args, opt).equals("") &&
	              !xInputArgs.startsWithArg(xInputArgs.getParam(args, opt)) )
	        {

	            String a = xInputArgs.getParam(args, opt, dati.length);

	            if ( a.indexOf(' ')<0 ){
	            	try{
	            		dati[0] = Double.parseDouble(a); 
	            	}catch(Exception e){
	            		throw new IllegalArgumentException("parameter '"+a+"' for option "+opt+" not allowed");
	            	}
	            	
	                for (int x=0; x<dati.length; x++)
	                    if ( dati[x]!=Double.MAX_VALUE )
	                        dati[x] = dati[0];
	            }else{
	            	try{
	            		dati[0] = Double.parseDouble(a.substring(0, a.indexOf(' '))); 
	            	}catch(Exception e){
	            		throw new IllegalArgumentException("parameter '"+a.substring(0, a.indexOf(' '))+"' for option "+opt+" not allowed");
	            	}
	           		a = truncArg(a.substring(a.indexOf(' ')).trim());
		           
		           
		           if (a.equals("") || xInputArgs.startsWithArg(a)){
		            		for (int x=1; x<dati.length; x++)
		                        if (dati[x]!=Double.MAX_VALUE)
		                        	dati[x] = dati[0];
		           }
		           else{
		            	
				          int ct=1;
				            // The extra startsWithArg test ends the split as soon as the remaining
				            // text begins with an option such as "-x".
				            while (ct<dati.length-1 && a.indexOf(' ')>=0 && !xInputArgs.startsWithArg(a) ){
				            	try{
				            		dati[ct] = Double.parseDouble(a.substring(0, a.indexOf(' '))); 
				            	}catch(Exception e){
				            		throw new IllegalArgumentException("parameter '"+a.substring(0, a.indexOf(' '))+"' for option "+opt+" not allowed");
				            	}
				               
				               a=a.substring(a.indexOf(' ')).trim();
				               ct++;
				            }
				            // Remaining text that begins with an option is left unparsed, so that
				            // slot keeps its previous value.
				            if (!xInputArgs.startsWithArg(a))
				            	try{
				            		dati[ct] = Double.parseDouble(a); 
				            	}catch(Exception e){
				            		throw new IllegalArgumentException("parameter '"+a+"' for option "+opt+" not allowed");
				            	}
				            else
				            	ct--;
						 

		            	}
		            }
	            }
	       
	    }
	 

	 /**
	  * Parses into a 128-slot buffer of nulls; if the last slot gets filled, the buffer grows once
	  * to 256 and the parse is repeated.
	  */
	 public static void getNParamsUdef(String []args, String opt, String [][] dati){
	    	
	 		String [] a=new String[128];
	 		xInputArgs.getNParams(args, opt, a);
	 		if (a[a.length-1]!=null){
		    		a=new String[2*a.length];
		    		xInputArgs.getNParams(args, opt, a);
	 		}
    		// The result is the prefix before the first null, so "-s a b" gives a two-element
    		// array and a missing option gives an empty one.
    		int x=0; while (x<a.length && a[x]!=null) x++;
    		dati[0]=new String[x];
    		System.arraycopy(a, 0, dati[0], 0, x);
	 		
	    }
	 
	   
	 /**
	  * Returns through dati[0] an array that is exactly as long as the number of values found, for
	  * example {1,2} for "-i 1 2 -j 3".
	  */
	 public static void getNIntParamsUdef(String []args, String opt, int[][] dati){
	    	
	 		// Integer.MAX_VALUE marks unused slots; the buffer grows while the last slot gets filled
	 		int [] a=new int[128]; for (int i=0; i<a.length; i++) a[i]=Integer.MAX_VALUE;
	 		xInputArgs.getNIntParams(args, opt, a);
	 		if (a[a.length-1]!=Integer.MAX_VALUE)
	 			while (a[a.length-1]!=Integer.MAX_VALUE){
		    		a=new int[2*a.length]; for (int i=0; i<a.length; i++) a[i]=Integer.MAX_VALUE;
		    		xInputArgs.getNIntParams(args, opt, a);
	 			}
    		int x=0; while (x<a.length && a[x]!=Integer.MAX_VALUE) x++;
    		dati[0]=new int[x];
    		System.arraycopy(a, 0, dati[0], 0, x);
	 		
	    }
	 
	 /**
	  * Same sizing as getNIntParamsUdef over a long buffer, with Integer.MAX_VALUE widened to long
	  * as the unused-slot marker.
	  */
	 public static void getNLongParamsUdef(String []args, String opt, long[][] dati){
	    	
	 		long [] a=new long[128]; for (int i=0; i<a.length; i++) a[i]=Integer.MAX_VALUE;
	 		xInputArgs.getNLongParams(args, opt, a);
	 		if (a[a.length-1]!=Integer.MAX_VALUE)
	 			while (a[a.length-1]!=Integer.MAX_VALUE){
		    		a=new long[2*a.length]; for (int i=0; i<a.length; i++) a[i]=Integer.MAX_VALUE;
		    		xInputArgs.getNLongParams(args, opt, a);
	 			}
    		int x=0; while (x<a.length && a[x]!=Integer.MAX_VALUE) x++;
    		dati[0]=new long[x];
    		System.arraycopy(a, 0, dati[0], 0, x);
	 		
	    }
	 
	 /**
	  * Same sizing as getNIntParamsUdef with Double.MAX_VALUE as the unused-slot marker; the
	  * values come from getNDoubleParams.
	  */
	 public static void getNDoubleParamsUdef(String []args, String opt, double [][] dati){
	    	
	 		double [] a=new double[128]; for (int i=0; i<a.length; i++) a[i]=Double.MAX_VALUE;
	 		xInputArgs.getNDoubleParams(args, opt, a);
	 		if (a[a.length-1]!=Double.MAX_VALUE)
	 			while (a[a.length-1]!=Double.MAX_VALUE){
		    		a=new double[2*a.length]; for (int i=0; i<a.length; i++) a[i]=Double.MAX_VALUE;
		    		xInputArgs.getNDoubleParams(args, opt, a);
	 			}
	 		
    		int x=0; while (x<a.length && a[x]!=Double.MAX_VALUE) x++;
    		dati[0]=new double[x];
    		System.arraycopy(a, 0, dati[0], 0, x);
    		
	 		
	    }
	 
	 /**
	  * Reads a single element after opt, so a list like "1,3:5" must be one argument, and it
	  * stores the expanded values in dati[0].
	  */
	 public static void parseNDoubleParamsUdef(String []args, String opt, double [][] dati){
	 	
		 // getParam returns null when the option is absent, which gives an empty array.
		 String p=xInputArgs.getParam(args, opt);
		 
		 // If opt is the last element, p is "" and parseNvariables throws NumberFormatException on
		 // the empty item.
		 double [] a=(p==null)? new double[0]: parseNvariables(p); 	
		
		 dati[0]=new double[a.length];
		 System.arraycopy(a, 0, dati[0], 0, a.length);
	    		
	 		
	    }
	 
	 // parses a comma separated list of values and ranges "start:end" or "start:step:end"
	 public static double[] parseNvariables(String s){
		 
		 // All spaces are removed, so "1, 2 : 4" is read as "1,2:4".
		 s=s.trim();
		 while (s.indexOf(' ')>=0)
			 s=s.substring(0,s.indexOf(' '))+s.substring(s.indexOf(' ')+1);
		 
		 double []x=new double[128]; 
		 int i=0;
		
		 // A trailing comma makes every item end in a comma, so one loop handles them all; an
		 // input already ending in a comma gets no extra, empty item.
		 if (!s.endsWith(",")) s=s+",";
		 
		 while (s.indexOf(',')>=0){
			 String a=s.substring(0, s.indexOf(','));
			 s=s.substring(s.indexOf(',')+1);
			 
			 // With two colons the middle number is the step, so "0:0.5:1" gives 0, 0.5 and 1.
			 if (a.indexOf(':')>=0){
				 double start=Double.parseDouble(a.substring(0, a.indexOf(':')));
				 double sign=1;
				 double end;
				 
				 String b=a.substring(a.indexOf(':')+1);
				 if (b.indexOf(':')>=0){
					 sign=Double.parseDouble(b.substring(0, b.indexOf(':')));
					 b=b.substring(b.indexOf(':')+1);
				 }
				 end=Double.parseDouble(b);
				  
				 int y=0;
				 // Multiplying both sides by the step lets a negative step count down: "5:-2:1"
				 // gives 5, 3 and 1, then stops at -1 because 2 > -2; each value is start+y*step
				 // rather than a running sum.
				 for (double tmp_x=start; sign*tmp_x<=sign*end; y++, tmp_x=start+y*sign){
					 x[i++]=tmp_x;
					 // Growing right after each write keeps a free slot for the next one, so no
					 // write ever runs past the end.
					 if (i>=x.length){
						 double []x1=new double[2*x.length];
						 System.arraycopy(x, 0, x1, 0, x.length);
						 x=x1;
					 }
				 }
			 }
			 else{
				 x[i++]=Double.parseDouble(a); 
				 if (i>=x.length){
					 double []x1=new double[2*x.length];
					 System.arraycopy(x, 0, x1, 0, x.length);
					 x=x1;
				 }
			 }
			  
		 }
		 
		 double[] ret=new double[i];
		 System.arraycopy(x, 0, ret, 0, i);
		 
		 return ret;
		 
	 }
	 
	 /**
	  * Integer version of parseNvariables with the same list, range and step rules, for example
	  * "10:-3:1,20" gives 10, 7, 4, 1 and 20.
	  */
	 public static int [] parseNvariablesInt(String s){
		 
		 s=s.trim();
		 while (s.indexOf(' ')>=0)
			 s=s.substring(0,s.indexOf(' '))+s.substring(s.indexOf(' ')+1);
		 
		 int []x=new int[128]; 
		 int i=0;
		
		 if (!s.endsWith(",")) s=s+",";
		 
		 while (s.indexOf(',')>=0){
			 String a=s.substring(0, s.indexOf(','));
			 s=s.substring(s.indexOf(',')+1);
			 
			 if (a.indexOf(':')>=0){
				 int start=Integer.parseInt(a.substring(0, a.indexOf(':')));
				 int sign=1;
				 int end;
				 
				 String b=a.substring(a.indexOf(':')+1);
				 if (b.indexOf(':')>=0){
					 sign=Integer.parseInt(b.substring(0, b.indexOf(':')));
					 b=b.substring(b.indexOf(':')+1);
				 }
				 end=Integer.parseInt(b);
				  
				 int y=0;
				 // The step is an int here, so ranges move only in whole steps and
				 // Integer.parseInt rejects fractional input.
				 for (int tmp_x=start; sign*tmp_x<=sign*end; y++, tmp_x=start+y*sign){
					 x[i++]=tmp_x;
					 if (i>=x.length){
						 int []x1=new int[2*x.length];
						 System.arraycopy(x, 0, x1, 0, x.length);
						 x=x1;
					 }
				 }
			 }
			 else{
				 x[i++]=Integer.parseInt(a); 
				 if (i>=x.length){
					 int []x1=new int[2*x.length];
					 System.arraycopy(x, 0, x1, 0, x.length);
					 x=x1;
				 }
			 }
			  
		 }
		 
		 int[] ret=new int[i];
		 System.arraycopy(x, 0, ret, 0, i);
		 
		 return ret;
		 
	 }
	
	 /**
	  * True for "-x" but false for "-5" and for a lone "-", so negative numbers are read as values
	  * and not as options.
	  */
	 public static boolean startsWithArg(String s){
	        return ((s.length()>1) && s.startsWith("-") && !Character.isDigit(s.charAt(1) ) );
	 }

	 // cuts the string before the first " -" that is not followed by a digit
	 public static String truncArg(String a){

		 boolean ct=false;
		 int x=0;

		 // Scans each " -" in turn and stops at the first one whose next character is not a digit,
		 // so "2 -5 -j" keeps "-5" as a value.
		 while (!ct && a.substring(x).indexOf(" -")>=0){
			 if (!Character.isDigit(a.substring(x).charAt(a.substring(x).indexOf(" -")+2)))
				 ct=true;
			 // x moves just past the matched "-", so x-1 is the position of that dash.
			 x+=a.substring(x).indexOf(" -")+2;
		 }

		 if (ct)
			 a=a.substring(0,x-1).trim();

		 return a;

	 }
	
}
