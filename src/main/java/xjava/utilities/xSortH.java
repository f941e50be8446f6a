/*
 * Holds a byte array with two indices. compareTo orders by the signed bytes from the last element
 * to the first, the last being most significant.
 */
package xjava.utilities;

class xSortH  implements Comparable{
    public byte[] vals;
    public int indxy;
    public int indz;
    public xSortH(byte[] v, int i, int j){vals=v; indxy=i; indz=j;}
    public int compareTo(Object obj){
        xSortH FD = (xSortH) obj;
        for (int i=vals.length-1;i>=0;i--){
            if (this.vals[i]>(FD).vals[i]) return 1;
            else if (this.vals[i]<(FD).vals[i]) return -1;
        }
        return 0;
    }
}
