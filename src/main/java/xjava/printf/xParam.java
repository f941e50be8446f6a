/*
 * A singly linked ring of parameter nodes, each holding one value as text, long and double
 * together. A fresh node points to itself. put adds a new node right after the node it is called
 * on and returns it, so chained calls append in call order, and del unlinks the node after the
 * receiver.
 */
package xjava.printf;

public class xParam {

  /**
   * put sets this to the receiver's key plus one, so a chain from a head with key 0 numbers its
   * nodes 1, 2, 3. Inserting after a middle node can repeat a key.
   */
  public int  key;
  public String str;
  public long lng;
  public double  dbl;
  public xParam next;

  public xParam() {
    init();
  }

  public void init() {
    key = 0;
    str = "";
    lng = 0;
    dbl = 0;
    next= this;
  }

  public xParam put(boolean b) {
    xParam param = new xParam();
    param.key = this.key+1;
    if (b) {
      param.str = "true";
      param.lng = 1;
    } else {
      param.str = "false";
      param.lng = 0;
    }
    param.dbl = 0;
    // Splices the node in between this and its old successor. On a one-node ring this.next is
    // this, so the ring becomes this, then param, then back to this.
    param.next = this.next;
    this.next = param;
    return param;
  }

  public xParam put(char c) {
    xParam param = new xParam();
    param.key = this.key+1;
    param.str = String.valueOf(c);
    // Character.getNumericValue gives -1 for characters without a numeric value and 10 and up for
    // letters; for example, 'a' gives 10.
    param.lng = Character.getNumericValue(c);
    param.dbl = Character.getNumericValue(c);
    param.next = this.next;
    this.next = param;
    return param;
  }

  public xParam put(String s) {
    xParam param = new xParam();
    param.key  = this.key+1;
    param.str  = s;
    try {
      // For a string like "1.5", parseLong fails and lng stays 0, while dbl is still parsed. Only
      // integer text fills both fields.
      param.lng  = Long.parseLong(s);
    } catch (Exception e) {}
    try {
      // A null string leaves str null and both numbers 0, since both parse errors are caught.
      param.dbl  = Double.parseDouble(s);
    } catch (Exception e) {}
    param.next = this.next;
    this.next = param;
    return param;
  }

  public xParam put(byte l) {
    xParam param = new xParam();
    param.key  = this.key+1;
    param.str  = Byte.toString(l);
    param.lng  = l;
    param.dbl  = l;
    param.next = this.next;
    this.next = param;
    return param;
  }

  public xParam put(short l) {
    xParam param = new xParam();
    param.key  = this.key+1;
    param.str  = Short.toString(l);
    param.lng  = l;
    param.dbl  = l;
    param.next = this.next;
    this.next = param;
    return param;
  }

  public xParam put(int l) {
    xParam param = new xParam();
    param.key  = this.key+1;
    param.str  = Integer.toString(l);
    param.lng  = l;
    param.dbl  = l;
    param.next = this.next;
    this.next = param;
    return param;
  }

  public xParam put(long l) {
    xParam param = new xParam();
    param.key  = this.key+1;
    param.str  = Long.toString(l);
    param.lng  = l;
    param.dbl  = l;
    param.next = this.next;
    this.next = param;
    return param;
  }

  public xParam put(float l) {
    xParam param = new xParam();
    param.key  = this.key+1;
    param.str  = Float.toString(l);
    // The cast truncates toward zero, so 2.9f gives 2 and -2.9f gives -2, and NaN gives 0.
    param.lng  = (long)l;
    param.dbl  = l;
    param.next = this.next;
    this.next = param;
    return param;
  }

  public xParam put(double l) {
    xParam param = new xParam();
    param.key  = this.key+1;
    param.str  = Double.toString(l);
    param.lng  = (long)l;
    param.dbl  = l;
    param.next = this.next;
    this.next = param;
    return param;
  }

  /** Puts element i of the array arr, by the array's element type. */
  public xParam put(Object arr, int i) {
    if (arr instanceof int[])     return put(((int[]) arr)[i]);
    if (arr instanceof long[])    return put(((long[]) arr)[i]);
    if (arr instanceof short[])   return put(((short[]) arr)[i]);
    if (arr instanceof byte[])    return put(((byte[]) arr)[i]);
    if (arr instanceof float[])   return put(((float[]) arr)[i]);
    if (arr instanceof double[])  return put(((double[]) arr)[i]);
    if (arr instanceof char[])    return put(((char[]) arr)[i]);
    if (arr instanceof boolean[]) return put(((boolean[]) arr)[i]);
    // Any other argument is cast to Object[], and its element is stored as text, "null" for a null
    // element. A non-array argument throws ClassCastException.
    return put(String.valueOf(((Object[]) arr)[i]));
  }

  public void del() {
    // On a one-node ring this.next.next is this, so del changes nothing.
    this.next = this.next.next;
  }

}
