/*
 * Represents a graph vertex with a position, a radius rr (−1 when unset) and a list br of attached
 * branches, and keeps the two-way links with xBranch. toString and scanf round-trip a node as one
 * line. scanf keeps branch ids as Integers when no branch array is given, and adjBranchId later
 * swaps them for the xBranch objects. contractNodes merges series branches across degree-2 nodes.
 */
package xjava.topology;

import java.util.Vector;

import javax.vecmath.Vector3f;

import xjava.printf.xScanf;

public class xNode {
	public int id;
	public Vector3f pos;
	public double rr = -1;   // radius
	public Vector br;        // branches: xBranch objects, or Integer ids after scanf without branchs

	/**
	 * Round-trips a node and a branch, first without lookup arrays so the ids stay unresolved,
	 * then with them so the links are rebuilt.
	 */
	public static void main(String[] args) {

		int i;
		xNode n0,n01,n02;
		xBranch b,b1,b2;

		i = 77;
		Vector3f pos = new Vector3f(1f,2f,3f);
		double rr = Math.E;
		Vector br = new Vector();
		n0 = new xNode(i,pos,rr,br);

		i = 88;
		n01 = null;
		n02 = null;
		double ll = Math.E;
		double rr2 = 10.0;
		double[] dat = new double[]{.2,0.001,1e3,9.81};
		int[] ivox = new int[]{1,2,3};
		b = new xBranch(i,n01,n02,ll,rr2,dat,ivox);
		n0.br.add(b);
		b.startNode = n0;

		String string0 = n0.toString();
		String string1 = b.toString();

		System.out.println(string0);
		System.out.println(string1);

		n02 = xNode.scanf(string0, null);
		b2 = xBranch.scanf(string1, null);

		System.out.println();
		System.out.println(n02);
		System.out.println(b2);

		n01 = xNode.scanf(string0, new xBranch[]{b2});
		b1 = xBranch.scanf(string1, new xNode[]{n01});

		System.out.println();
		System.out.println(n01);
		System.out.println(b1);
	}

	// CONSTRUCTORS ******************************************************

	public xNode(int id) {
		this.id = id;
		br = new Vector();
	}

	public xNode(int id, double rr) {
		this.id = id;
		this.rr = rr;
		br = new Vector();
	}

	public xNode(int id, Vector3f pos) {
		this.id = id;
		this.pos = pos;
		br = new Vector();
	}

	public xNode(int id, Vector3f pos, double rr) {
		this.id = id;
		this.pos = pos;
		this.rr = rr;
		br = new Vector();
	}

	/**
	 * Constructors given a Vector store that same instance, so the caller and this node share one
	 * list; the others start with an empty list.
	 */
	public xNode(int id, Vector br) {
		this.id = id;
		this.br = br;
	}

	public xNode(int id, double rr, Vector br) {
		this.id = id;
		this.rr = rr;
		this.br = br;
	}

	public xNode(int id, Vector3f pos, Vector br) {
		this.id = id;
		this.pos = pos;
		this.br = br;
	}

	public xNode(int id, Vector3f pos, double rr, Vector br) {
		this.id = id;
		this.pos = pos;
		this.rr = rr;
		this.br = br;
	}

	// OTHER_METHODS *****************************************************

	public void add(xBranch branch) {
		// xBranch does not override equals, so contains compares references.
		if(!br.contains(branch))
			br.add(branch);
	}

	public xBranch[] remove() {
		// Removes each attached branch from the opposite node's list only; this node's own list is
		// left intact.
		xBranch[] b = new xBranch[br.size()];
		for(int i = 0; i < br.size(); i++) {
			b[i] = (xBranch)br.get(i);
			if(this == b[i].startNode) {
				b[i].endNode.remove(b[i]);
			} else if(this == b[i].endNode) {
				b[i].startNode.remove(b[i]);
			}
		}
		return b;
	}

	public void remove(xBranch branch) {
		br.remove(branch);
	}


	// TO_STRING *********************************************************

	public String toString() {
		String string = "node id: " + id + ", pos: " + pos + ", rr: " + rr + ", br: ";
		for(int i = 0; i < br.size(); i++)
			string = string + (br.get(i) instanceof xBranch ? ((xBranch)br.get(i)).id : br.get(i)) + " ";
		return string.trim();
	}

	public static xNode scanf(String str, xBranch[] branchs) {

		Object[] os;

		String s,format;
		int id,i,n;
		Vector3f pos;
		double rr = -1.0;   // radius
		double posx = 0.0,posy = 0.0,posz = 0.0;
		Vector br;        // branches

		// The template expects pos printed as "(x, y, z)". A null pos or other mismatch gives id
		// 0, position (0,0,0) and rr 0, not −1.
		os = xScanf.scanf("node id: %d, pos: (%f, %f, %f), rr: %f%s",str);

		n = 0;
		id = 0;
		posx = 0; posy = 0; posz = 0;
		rr = 0;
		if(os != null) {
			id = ((Integer)os[n++]).intValue();
			posx = ((Double)os[n++]).doubleValue();
			posy = ((Double)os[n++]).doubleValue();
			posz = ((Double)os[n++]).doubleValue();
			rr = ((Double)os[n++]).doubleValue();
		}
		pos = new Vector3f((float)posx,(float)posy,(float)posz);


		// Only tests whether anything follows "br:", which ends the line of a node without branches;
		// the parse below starts 4 past "br: ".
		s = str.substring(str.indexOf("br:")+3).trim();

		br = new Vector();
		if(s.length() > 0) {
			// count the space separated branch ids
			n = 1;
			while((i = s.indexOf(' ')) >= 0) {
				s = s.substring(i).trim();
				n++;
			}

			format = "%d";
			for(i = 1; i < n; i++)
				format = format + " %d";

			s = str.substring(str.indexOf("br: ")+4).trim();

			// e.g. "br: 4 9" gives n=2 and format "%d %d".
			os = xScanf.scanf(format,s);

			if(os != null) {
				int brInd;
				for(int j = 0; j < n; j++) {
					i = ((Integer)os[j]).intValue();
					// With a branch array, an unknown id is reported and dropped, so br can end up
					// shorter than n; without an array, the raw Integer is kept.
					if(branchs != null) {
						for(brInd = 0; brInd < branchs.length && branchs[brInd].id != i; brInd++);
						if(brInd < branchs.length) {
							br.add(branchs[brInd]);
						} else {
							System.out.println("******** error xNode: branch "+brInd+"not found ********");
						}
					} else {
						br.add(new Integer(i));
					}
				}
			}
		}

		return new xNode(id,pos,rr,br);
	}

	public static void adjBranchId(xNode a, xBranch[] branches) {
		for(int i = 0; i < a.br.size(); i++) {
			// Every entry must be an Integer id; an id with no match stays an Integer.
			int id = ((Integer)a.br.get(i)).intValue();
			int brInd;
			for(brInd = 0; brInd < branches.length && branches[brInd].id != id; brInd++) ;
			if(brInd < branches.length)
				a.br.set(i,branches[brInd]);
			else
				System.out.println("******** error xNode: branch "+brInd+"not found ********");
		}
	}


	public int getBranchIndex(xBranch b) {
		int i;
		// Casts each entry, so a list still holding Integer ids throws ClassCastException.
		for(i = 0; i < br.size() && (xBranch)br.get(i) != b; i++) ;
		if(i < br.size())
			return i;
		else
			return -1;
	}

	public static int getNodeIndex(xNode[] n, int id) {
		int i;
		for(i = 0; i < n.length && n[i].id != id; i++) ;
		if(i < n.length)
			return i;
		else
			return -1;
	}

	public static int getNodeIndex(xNode[] n, xNode n1) {
		int i;
		for(i = 0; i < n.length && n[i] != n1; i++) ;
		if(i < n.length)
			return i;
		else
			return -1;
	}


	// contracts all xNodes which connect exactly two branches, except the nodes whose ids are in ordered
	public static Object[] contractNodes(xNode[] nodes, xBranch[] branchs, int[] ordered) {

		boolean contract;
		int brInd;
		xBranch br0,br1;
		xNode n,n1;				// trace connecting branch(s)

		contract = false;
		int num = 0;

		for(int i = 0; i < nodes.length; i++) {
			contract = false;
			// Only nodes with exactly two branches and an id absent from ordered are contracted.
			if(nodes[i].br.size() == 2) {
				contract = true;
				// avoid contracting a node that is in the list
				int j = 0;
				while(contract && ordered != null && j < ordered.length) {
					if(ordered[j++] == nodes[i].id)
						contract = false;
				}
			} else {
				contract = false;
			}
			if(contract) {
				n = null;
				n1 = null;
				// n and n1 are the far ends of br0 and br1, so the merged branch runs from n to n1
				// whatever the original directions.
				br0 = (xBranch)nodes[i].br.get(0);
				if(br0.startNode == nodes[i]) {
					n = br0.endNode;
				} else if(br0.endNode == nodes[i]) {
					n = br0.startNode;
				} else {
					System.out.println("contractNodes: error in nodes and branches");
				}

				br1 = (xBranch)nodes[i].br.get(1);
				if(br1.startNode == nodes[i]) {
					n1 = br1.endNode;
				} else if(br1.endNode == nodes[i]) {
					n1 = br1.startNode;
				} else
					System.out.println("contractNodes: error in nodes and branches");

				nodes[i] = null;

				// merge both branches into the slot of br0, the slot of br1 is dropped
				brInd = xBranch.getBranchIndex(branchs, br0);
				// e.g. br0 (rr 1, ll 2, dat 3,4) and br1 (rr 3, ll 5, dat 1,6) give rr 2, ll 7,
				// dat 4,4 under br0's id. Resistances add in series, the smaller area is kept, and
				// ivox is not carried over.
				double r = (br0.rr + br1.rr)/2;
				double l = br0.ll + br1.ll;
				double[] dat = new double[]{ br0.dat[0] + br1.dat[0], Math.min(br0.dat[1], br1.dat[1]) };
				branchs[brInd] = new xBranch(br0.id,n,n1,r,l,dat);
				// Relinking both neighbours means a later degree-2 node on the same chain merges
				// this branch again.
				n.br.set(n.getBranchIndex(br0), branchs[brInd]);
				n1.br.set(n1.getBranchIndex(br1), branchs[brInd]);

				brInd = xBranch.getBranchIndex(branchs, br1);
				try {
					branchs[brInd] = null;
				} catch(Exception e) {
					System.out.println("brInd1: "+brInd);
					e.printStackTrace();
					System.exit(-1);
				}
				num++;
			}
		}

		// compact the nodes and branchs arrays
		xNode[] nds1 = new xNode[nodes.length-num];
		int nd1Inc = 0;
		for(int i = 0; i < nodes.length; i++)
			if(nodes[i] != null)
				nds1[nd1Inc++] = nodes[i];
		xBranch[] brs1 = new xBranch[branchs.length-num];
		int br1Inc = 0;
		for(int i = 0; i < branchs.length; i++)
			if(branchs[i] != null)
				brs1[br1Inc++] = branchs[i];

		return new Object[]{nds1,brs1};
	}
}
