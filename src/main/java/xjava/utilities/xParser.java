/*
 * Case-sensitive string scanning helpers. parseLine lists where an item starts, either as a raw
 * substring or as a whole delimiter-separated token; parseWords tests containment after stripping
 * the delimiter from both strings; parseStartEnd cuts out text between start and end markers such
 * as comment delimiters. main runs all three on a sample line under a column ruler.
 */
package xjava.utilities;

public class xParser{
	
    public static void main(String[] args){
		String s = "/*public */ */static /*void /*main( String    */st/*atic ";
		String s2 = "static void main ( String";
		String delimiter = " ";
        
        int[] a = parseLine(s, s2, delimiter);
		System.out.println(s);
		System.out.println("0         1         2         3         4");
		System.out.println("01234567890123456789012345678901234567890123456789");
		for (int i = 0; i < a.length; i++){
			System.out.println(a[i]);
		}
		
		System.out.println();
		boolean ex = parseWords(s, s2, delimiter);
		System.out.println("exists: " + ex);
		
		
		System.out.println();
		Object[] ret = parseStartEnd(s, "/*", "*/", true);
		System.out.println("startEnd: " + ((Boolean)ret[0]).booleanValue() + ", truncated text: |" + ret[1] + "|");
		
	}
	
	public static int[] parseLine(String s, String item, String delimiter){
		//parseLine returns the positions in s where item starts
		//CASE SENSITIVE
		int t = 0, temp, aux = 0;
		// A string cannot hold more matches than characters, so this bounds the count; the result
		// is trimmed below.
		int[] a = new int[s.length()];
		String sub;

		// Each match is cut off with everything before it, and aux keeps the consumed offset; for
		// "abab" and "ab" this yields 0 then 2, with no overlapping matches.
		if (delimiter == null || delimiter.length() == 0){
			do{
				temp = s.indexOf(item);
				if (temp >= 0){
					s = s.substring(temp + item.length());
				
					a[t++] = temp + aux;
					aux += temp + item.length();
				}
			}while (temp >= 0);
		}
		else{
			// aux is the start offset of the current token; for "a b a" with " " and item "a" the
			// tokens start at 0, 2 and 4, giving 0 and 4.
			do{
				sub = s;
				temp = s.indexOf(delimiter);
				if (temp >= 0){
					sub = sub.substring(0, temp);
					s = s.substring(temp + delimiter.length());
				}
				
				if (sub.equals(item)){
					a[t++] = aux;
				}
				
				aux += temp + delimiter.length();
			}while (s.length() > 0&& temp >= 0);
		}
		
		int[] b = new int[t];
		System.arraycopy(a, 0, b, 0, t);
		return b;
	}
	public static boolean parseWords(String s, String items, String delimiter){
		//CASE SENSITIVE
		String temp;
		boolean res;
		//remove "delimiter"
		while (delimiter.length() > 0 && s.indexOf(delimiter) >= 0){
			temp = s.substring(0,s.indexOf(delimiter));
			temp += s.substring(s.indexOf(delimiter) + delimiter.length());
			
			s = temp;
		}
		while  (delimiter.length() > 0 && items.indexOf(delimiter) >= 0){
			temp = items.substring(0,items.indexOf(delimiter));
			temp += items.substring(items.indexOf(delimiter) + delimiter.length());
			
			items = temp;
		}
		// The branches below both return res.
		res = s.indexOf(items) >= 0;
		if (res)
			return res;
		else
			return false;
	}
	
	// Removes the text between start and end; returns whether the text ends inside such a part, and the remaining text
	public static Object[] parseStartEnd(String s, String start, String end, boolean isTextComment){
		String temp = "";
		while (s.length() > 0){
			if (isTextComment){
				// With no end marker left, the rest is dropped and true is returned.
				if (s.indexOf(end) >= 0){
					s = s.substring(s.indexOf(end) + end.length());
					isTextComment = !isTextComment;
				}
				else
					return new Object[]{new Boolean(true), temp};
			}
			else{
				if (s.indexOf(start) >= 0){
					temp += s.substring(0, s.indexOf(start));
					s = s.substring(s.indexOf(start) + start.length());
					isTextComment = !isTextComment;
				}
				else
					return new Object[]{new Boolean(false), temp + s};
			}
		}
		// Reached when s runs out right after a marker.
		return new Object[]{new Boolean(isTextComment), temp};
	}
}
