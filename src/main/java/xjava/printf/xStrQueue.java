/*
 * Circular singly linked list of keyed strings: a new node links to itself, put splices a node in
 * after the one it is called on, and del unlinks the node after it.
 */
package xjava.printf;

// =============================================
// ==         STACK OF MESSAGES               ==
// =============================================

class xStrQueue {

  //===========================

  public int key;
  public String str;
  public xStrQueue next;

  //===========================

  public xStrQueue() {
    super();
    key = 0;
    str = "";

    // head of queue
    next = this;
  } // xStrQueue() //

  //===========================

  public xStrQueue put(String S) {
    xStrQueue item = new xStrQueue();
    item.key = key+1;
    item.str = S;
    item.next = next;

    next = item;
    return item;
  } // put() //

  //===========================

  public void del() {
    // On a lone node next is itself, so del leaves it unchanged.
    next = next.next;
  } // del() //

  //===========================

} // xStrQueue //
