/**
 * Allocates an n1 by 262144 int array, with n1 from the first argument, then prints its size and
 * the sum of its contents; without arguments it does nothing.
 */
public class xMemoTest {
	public static void main(String[] args) {
		int n2 = 256*1024;
		if (args.length > 0) {
			int n1 = Integer.parseInt(args[0]);
			long memlen = 4L*n2*n1;
			if (memlen < Math.pow(2, 10))
				System.out.println("memlen: " + (memlen) + " Bytes");
			else if (memlen < Math.pow(2, 20))
				System.out.println("memlen: " + (long)(memlen/Math.pow(2, 10)) + " kBytes");
			else if (memlen < Math.pow(2, 30))
				System.out.println("memlen: " + (long)(memlen/Math.pow(2, 20)) + " MBytes");
			else if (memlen < Math.pow(2, 40))
				System.out.println("memlen: " + (long)(memlen/Math.pow(2, 30)) + " GBytes");
			
			int[][] p = new int[n1][n2];
			long check = 0;
			for (int i = 0; i < n1; i++) {
				for (int j = 0; j < n2; j++) {
					// Each row repeats 0..255 1024 times, summing to 33423360, so n1 = 4 prints
					// 133693440.
					p[i][j] = j%256;
					check += p[i][j];
				}
			}
			System.out.println("sum: " + check);		
		}		
	}
}
