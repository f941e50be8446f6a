/** This class contains basic implementations of string queues. */
class xstrqueue {
public int key = 0;
public String str = "";
public xstrqueue next = this;

public xstrqueue() {}
/**
 * Inserts the string right after this node, with a key one higher, and returns the new node.
 */
public xstrqueue put( String st) {
	xstrqueue n = new xstrqueue();
	n.key = this.key+1;
	n.str = st;

	n.next = this.next;
	this.next = n;

	return( n);
}
/**
 * Unlinks the node after this one; on a lone node it stays linked to itself.
 */
public void del() { this.next = this.next.next; }
} //xstrqueue
