/*
 * Evaluates an infix string of numbers, +, -, *, /, sqrt and parentheses to a double. The input is
 * wrapped in one outer bracket pair. When the flag is set, spaces are removed, each * and / gets
 * extra brackets around its two operands so it binds tighter, and doubled brackets around
 * bracket-free content are reduced. The result is split into space-separated tokens and reduced
 * with an operator stack and a value stack, left to right within each bracket level.
 */
package xjava.utilities;

import java.util.Stack;

public class xEvaluate
{
	public static void main(String args[])
	{
		String exstr[]={"3+4","53/2/3","34/3","53/(2-34)/3",
		"(53/2-34/3)","((53/2))-(34/3)","(53/2)-(34/3)",
		"((53/2)-(34/3))","33.3+4.4","((3+4))", " ( ( 3 + 4 ) ) ", "1+((2+3)*(4*5))","sqrt(5)","(1+sqrt(5))/2.0","1((2 3+)(4 5*)*)+","1 2 3 + 4 5 * * +"};
		double erg[]={7,8.8333333333333335,11.333333333333334,-0.5520833333333334,15.166666666666666,15.166666666666666,15.166666666666666,15.166666666666666,37.699999999999996,7,7,101.0,2.23606797749979,1.618033988749895,101.0,7.777777E6};
		int i;
		for(i=0;i<exstr.length;i++)
	       {
		// Evaluates each sample twice: once to print the result and once to print its difference
		// from the expected value.
		System.out.println(i+": "+exstr[i]+" == "+evaluateExpression(exstr[i],true)+", Fehler "+((evaluateExpression(exstr[i],true)-erg[i])));
		}
	}

	public static double evaluateExpression(String str)
	{
		return evaluateExpression(str,true);
	}
	public static double evaluateExpression(String str0, boolean num)
	{
		int i,j,z,np,np1,np2;
		String s1,s2;
		String str;
		
		// The closing bracket added here also makes the tokenizer's letter and digit scans, which
		// only stop on some other character, end before the string does.
		str="("+str0.trim()+")";
		
		if(num)
		{
			s2=str.trim();
			for(i=0;i<s2.length();i++)
			{
				if(s2.charAt(i)==' ')
				{
					s2=s2.substring(0,i)+s2.substring(i+1); i--;//entferne zwischenraeume
				}
			}
			str=s2;
			for(i=0;i<str.length();i++)
			{
				if(str.charAt(i)=='*' || str.charAt(i)=='/')
				{
					// Walks left over the left operand, counting ')' up and '(' down, until an
					// operator or an unmatched '(' is met. For "(3*4+5)" it stops at the leading
					// '(', the right scan stops at '+', and the string becomes "((3*4)+5)".
					// Because letters are included, sqrt(5) counts as one operand.
					np1=i-1; np=0;
					do
					{
						//sieht zwar fuerchterlich aus, aber Sippschaft setzt sich nur aus klammern, zahlen, und buchstaben und nem dezimalpunkt zusammen
						while(np1>=0 && 
							(str.charAt(np1)==')' || np>0
							 || str.charAt(np1)=='.' || Character.isDigit(str.charAt(np1)) || Character.isLetter(str.charAt(np1)))
						     )
						{
							if(str.charAt(np1)==')')
							{
								np++;
							}
							else
							if(str.charAt(np1)=='(')
							{
								np--;
							}
							np1--;
						}
					}
					while(false);
					
					np1++;
					str=str.substring(0,np1)+"("+str.substring(np1);//setze nach links klammer auf
					i++;
					
					//skip Sippschaft
					np2=i+1;
					np=0;
					do
					{
						while(np2<str.length() && 
						      (str.charAt(np2)=='(' || np>0
						        || str.charAt(np2)=='.' || Character.isDigit(str.charAt(np2)) || Character.isLetter(str.charAt(np2)))
						     )
						{
							if(str.charAt(np2)=='(')
							{
								np++;
							}
							else
							if(str.charAt(np2)==')')
							{
								np--;
							}
							np2++;
						}
					}
					while(false);
					str=str.substring(0,np2)+")"+str.substring(np2);//setze nach rechts klammer zu
					i++;
				}
			}
			for(i=0;i<str.length()-1;i++)
			{
				if(str.charAt(i)==')' && str.charAt(i+1)==')')
				{
					// z is the bracket depth while scanning left, and np1 and np keep its lowest
					// and highest value. A "((" is collapsed only if everything up to the "))"
					// stayed at depth 2 and so held no brackets. Then the inner '(' and the first
					// ')' are cut and the scan restarts, so "((3+4))" becomes "(3+4)".
					np2=i; z=2; j=i-1; np1=Integer.MAX_VALUE; np=Integer.MIN_VALUE; //minimale und maximale klammertiefe
					while(j>0 && z>0)
					{
						if(str.charAt(j)=='(' && str.charAt(j-1)=='(')
						{
							z--;
							if(np1==2 && np<3)
							{
								str=str.substring(0,j)+str.substring(j+1,np2)+str.substring(np2+1);
								j=i=0;
							}
						}
						else
						if(str.charAt(j)=='(')
						{
							z--;
						}
						else
						if(str.charAt(j)==')')
						{
							z++;
						}
						np1=z<np1?z:np1;
						np=z>np?z:np;
						j--;
					}
				}
			}
		}
		str=str.trim();
		i=0;
		while(i<str.length())
		{
			if(str.charAt(i)=='(' || str.charAt(i)=='+' || str.charAt(i)=='-' || str.charAt(i)=='*' || str.charAt(i)=='/' || str.charAt(i)==')')
			{
				str=str.substring(0,i)+" "+str.substring(i); i+=2;
			}
			else
			if(Character.isLetter(str.charAt(i)))//buchstaben
			{
				s1=str.substring(0,i)+" "+str.substring(i); i++;
				while(Character.isLetter(s1.charAt(i))) { i++; }
				str=s1.substring(0,i)+" "+s1.substring(i);
				i++;
			}
			else
			if(Character.isDigit(str.charAt(i)) || str.charAt(i)=='.')
			{
				s1=str.substring(0,i)+" "+str.substring(i); i++;
				while(Character.isDigit(s1.charAt(i)) || s1.charAt(i)=='.') { i++; }
				str=s1.substring(0,i)+" "+s1.substring(i);
				i++;
			}
			else
			{
				i++;
			}
		}
		// Collapsing doubled spaces keeps split from producing empty tokens.
		while((i=str.indexOf("  "))>=0)//entferne mehrfachzwischenraeume
		{
			str=str.substring(0,i)+str.substring(i+1);//entferne zwischenraeume
		}
		
		String opstr[]=str.trim().split(" ");
		Stack op=new Stack();
		Stack ar=new Stack();
		double r2;
		String s;
		
		for(i=0;i<opstr.length;i++)
		{
			s=opstr[i];
			if(s.equals("("))
			{
				op.push(s);
			}
			else
			if(s.equals("+"))
			{
				op.push(s);
			}
			else
			if(s.equals("-"))
			{
				op.push(s);
			}
			else
			if(s.equals("*"))
			{
				op.push(s);
			}
			else
			if(s.equals("/"))
			{
				op.push(s);
			}
			else
			if(s.equals("sqrt"))
			{
				op.push(s);
			}
			else
			{
				// A number is pushed and a ")" drops its "("; then every pending operator above
				// the innermost "(" is applied, so one level is reduced from left to right.
				if(s.equals(")")) { if(!op.empty()) { op.pop(); } } else { ar.push(""+Double.parseDouble(s)); }
				// Binary operators pop the right operand first: for "( 3 - 1 )" r2 is 1 and the
				// result is 3 - 1 = 2, while sqrt uses only r2. Without the preprocessing, "2+3*4"
				// is applied strictly left to right and gives 20. Results go back onto the stack
				// as decimal strings.
				while(!op.empty() && !op.peek().equals("("))
				{
				s=(String)op.pop();
				r2=new Double((String)ar.pop()).doubleValue();
				if(s.equals("-"))
				{
					r2=new Double((String)ar.pop()).doubleValue() - r2;
				}
				else
				if(s.equals("+"))
				{
					r2=new Double((String)ar.pop()).doubleValue() + r2;
				}
				else
				if(s.equals("/"))
				{
					r2=new Double((String)ar.pop()).doubleValue() / r2;
				}
				else
				if(s.equals("sqrt"))
				{
					r2=Math.sqrt(r2);
				}
				else
				if(s.equals("*"))
				{
					r2=new Double((String)ar.pop()).doubleValue() * r2;
				}
				ar.push(""+r2);
				}
			}
		}
		return new Double((String)ar.pop()).doubleValue();
	}
}
