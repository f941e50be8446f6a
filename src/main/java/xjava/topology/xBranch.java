/*
 * Models one edge of a node graph: a branch joining a start and an end xNode, with radius rr,
 * length ll, a data array dat and an int array ivox. toString writes a one-line text form, and
 * scanf parses that same form back, resolving node ids against a node array when one is given. The
 * calcResistance methods fill dat from rr and ll. The toSpiceString variants turn a branch into a
 * SPICE netlist line, so dat must be filled before they are called.
 */
package xjava.topology;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.printf.xScanf;

public class xBranch {
	public int id;
	public xNode startNode, endNode;
	public double rr;   // radius
	public double ll;   // length
	/**
	 * dat[0] is what the SPICE writers emit as the resistor value; dat[1] is set to the
	 * cross-section area π·rr².
	 */
	public double[] dat;
	public int[] ivox;

	public static void main(String[] args) {
	}


	// CONSTRUCTORS ******************************************************

	public xBranch(int id, xNode startNode, xNode endNode, double rr, double ll) {
		this.id = id;
		this.startNode = startNode;
		this.endNode = endNode;
		this.rr = rr;
		this.ll = ll;
	}

	public xBranch(int id, xNode startNode, xNode endNode, double rr, double ll, double[] dat) {
		this.id = id;
		this.startNode = startNode;
		this.endNode = endNode;
		this.rr = rr;
		this.ll = ll;
		this.dat = dat;
	}

	public xBranch(int id, xNode startNode, xNode endNode, double rr, double ll, double[] dat, int[] ivox) {
		this.id = id;
		this.startNode = startNode;
		this.endNode = endNode;
		this.rr = rr;
		this.ll = ll;
		this.dat = dat;
		this.ivox = ivox;
	}


	// OTHER_METHODS *****************************************************

	public xNode[] remove() {
		// Both endpoint nodes must be non-null. The branch keeps its own node references, and the
		// nodes are returned as {start, end}.
		xNode[] nodes = new xNode[2];
		nodes[0] = startNode;
		nodes[0].remove(this);
		nodes[1] = endNode;
		nodes[1].remove(this);
		return nodes;
	}

	// resistance
	public void calcResistanceOLD(double mu) {
		dat = new double[2];
		dat[0] = mu * ll / Math.pow(rr,4);
		dat[1] = Math.PI * Math.pow(rr,2);
	}

	public void calcResistance(double[] data) {
		dat = new double[2];
		// Has the Hagen–Poiseuille form 8·data[1]·ll/(π·rr⁴) and reads only data[1]; e.g.
		// data[1]=π, ll=2, rr=1 gives 16.
		dat[0] = 8 * data[1] / Math.PI * ll / Math.pow(rr,4);
		dat[1] = Math.PI * Math.pow(rr,2);
	}

	// writes into the existing dat array
	public void calcResistanceNEW(double[] data) {
		// Needs dat already allocated with at least two entries, and data with at least four.
		double rho = data[0];
		double vel = data[1];
		double Pa = data[2];
		double mu = data[3];
		double le = ll;
		double ri = rr;

		// With vel=0 this reduces to π·rr²·√(2·mu·rho), independent of Pa; Pa=0 gives NaN or
		// Infinity.
		double res = Math.PI*(Math.sqrt(64*Math.pow(vel,2)*Math.pow(le,2)+2*mu*rho*Math.pow(Pa,2)*Math.pow(ri,4))-8*vel*le)/Pa;

		dat[0] = res;
		dat[1] = Math.PI * Math.pow(rr,2);
	}


	// TO_STRING *********************************************************

	public String toString() {
		String s;
		// A missing node prints as the word null, e.g. "branch id: 5, 1 -- null, rr: 0.5, ll: 3.0,
		// dat: 1.0 2.0, ivox: 7 8"; scanf depends on this exact layout.
		if(startNode != null) {
			if(endNode != null)
				s = "branch id: " + id + ", " + startNode.id + " -- " + endNode.id + ", rr: " + rr + ", ll: " + ll + ", dat: ";
			else
				s = "branch id: " + id + ", " + startNode.id + " -- " + endNode + ", rr: " + rr + ", ll: " + ll + ", dat: ";
		} else {
			if(endNode != null)
				s = "branch id: " + id + ", " + startNode + " -- " + endNode.id + ", rr: " + rr + ", ll: " + ll + ", dat: ";
			else
				s = "branch id: " + id + ", " + startNode + " -- " + endNode + ", rr: " + rr + ", ll: " + ll + ", dat: ";
		}
		if(dat != null)
			for(int i = 0; i < dat.length; i++)
				s = s + dat[i] + " ";
		else
			s = s + "null";
		s = s.trim();
		if(ivox != null) {
			s = s + ", ivox: ";
			for(int i = 0; i < ivox.length; i++)
				s = s + ivox[i] + " ";
		} else {
			s = s + ", ivox: null";
		}
		s = s.trim();
		return s;
	}

	public static xBranch scanf(String str, xNode[] nodes) {

		Object[] o;

		String strtmp,s;
		int id,i,n,k;
		xNode startNode,endNode;
		double rr,ll;
		double[] dat;
		int[] ivox;

		n = 0;
		startNode = null;
		endNode = null;
		dat = null;
		ivox = null;

		// The template is chosen by which ends are written as null, since a missing node has no %d
		// to match; dat and ivox are parsed separately below.
		if(str.indexOf("null -- null") >= 0) {
			s = "branch id: %d, null -- null, rr: %f, ll: %f%s";
		} else if(str.indexOf("null -- ") >= 0) {
			s = "branch id: %d, null -- %d, rr: %f, ll: %f%s";
		} else if(str.indexOf(" -- null") >= 0) {
			s = "branch id: %d, %d -- null, rr: %f, ll: %f%s";
		} else {
			s = "branch id: %d, %d -- %d, rr: %f, ll: %f%s";
		}

		o = xScanf.scanf(s,str);

		// A line that does not match yields a placeholder branch with id 0 and nothing else set,
		// rather than null.
		if(o == null)
			return new xBranch(0,null,null,0,0,null,null);

		n = 0;
		id = ((Integer)o[n++]).intValue();
		// o holds the id, then only the node ids that were present, then rr and ll, so n steps
		// past a node id only when one was parsed. If nodes is null, or an id is not found in it,
		// that end stays null.
		if(str.indexOf("null --") < 0) {
			i = ((Integer)o[n]).intValue();
			if(nodes != null) {
				for(k = 0; k < nodes.length && nodes[k].id != i; k++);
				if(k < nodes.length) {
					startNode = nodes[k];
				} else {
					startNode = null;
					System.out.println("******** error xBranch: start node "+k+"not found ********");
				}
			}
			n++;
		}
		if(str.indexOf("-- null") < 0) {
			i = ((Integer)o[n]).intValue();
			if(nodes != null) {
				for(k = 0; k < nodes.length && nodes[k].id != i; k++);
				if(k < nodes.length) {
					endNode = nodes[k];
				} else {
					endNode = null;
					System.out.println("******** error xBranch: end node "+k+"not found ********");
				}
			}
			n++;
		}
		rr = ((Double)o[n++]).doubleValue();
		ll = ((Double)o[n++]).doubleValue();

		i = str.indexOf("dat: ");
		n = str.indexOf(", ivox: ");
		strtmp = str.substring(i+4,n).trim();

		if(strtmp.length() > 0 && !strtmp.equals("null")) {

			// count the space separated values
			n = 1;
			// Each pass cuts at the next space, so "1.0 2.0 3.0" counts n=3 and builds "%f %f %f";
			// if that parse fails, dat keeps n zeros.
			while((i = strtmp.indexOf(' ')) >= 0) {
				strtmp = strtmp.substring(i).trim();
				n++;
			}

			s = "%f";
			for(i = 1; i < n; i++)
				s = s + " %f";
			o = xScanf.scanf(s,str.substring(str.indexOf("dat: ")+4,str.indexOf(", ivox: ")).trim());

			dat = new double[n];
			if(o != null)
				for(i = 0; i < n; i++)
					dat[i] = ((Double)o[i]).doubleValue();
		}

		strtmp = str.substring(str.indexOf("ivox: ")+5).trim();
		if(strtmp.length() > 0 && !strtmp.equals("null")) {

			n = 1;
			while((i = strtmp.indexOf(' ')) >= 0) {
				strtmp = strtmp.substring(i).trim();
				n++;
			}

			s = "%d";
			for(i = 1; i < n; i++)
				s = s + " %d";
			o = xScanf.scanf(s,str.substring(str.indexOf("ivox: ")+5).trim());

			ivox = new int[n];
			if(o != null)
				for(i = 0; i < n; i++)
					ivox[i] = ((Integer)o[i]).intValue();
		}

		return new xBranch(id,startNode,endNode,rr,ll,dat,ivox);
	}


	// FORMAT: * SENSITIVE ***********************************************

	// skipIds: node ids that are reported as node 0
	// replaceIds: node ids that all merge into the first of replaceIds
	// width: number of digits of the formatted ids

	public String toSpiceString(int[] skipIds, int[] replaceIds, int width) {

		String strId,strStartNode,strEndNode,strDat,strReplace;

		// Builds "R<id> N<start> N<end> <dat[0]>" with ids zero-padded to width digits, e.g. width
		// 4, id 7, nodes 12 and 3 give "R0007 N0012 N0003 …".
		strId = xFormat.sprintf("R%0"+width+"d",(new xParam()).put(id));

		strStartNode = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(startNode.id));

		strEndNode = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(endNode.id));

		strDat = "%f";
		strDat = xFormat.sprintf(strDat,(new xParam()).put(dat[0]));

		strReplace = "0                                                            ";
		// The ground label "0" is padded to width+1 characters, matching "N" plus width digits.
		// width+1 must not exceed the literal's length.
		strReplace = strReplace.substring(0,width+1);

		// skip connected components
		if(skipIds != null) {
			for(int i = 0; i < skipIds.length; i++) {
				if(startNode.id == skipIds[i])
					strStartNode = strReplace;
				if(endNode.id == skipIds[i])
					strEndNode = strReplace;
			}
		}

		// replace connected components
		if(replaceIds != null) {
			// This pass runs after the skip pass, so an id in both lists ends as the merged node.
			// replaceIds must be non-empty.
			strReplace = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(replaceIds[0]));
			for(int i = 0; i < replaceIds.length; i++) {
				if(startNode.id == replaceIds[i])
					strStartNode = strReplace;
				if(endNode.id == replaceIds[i])
					strEndNode = strReplace;
			}
		}

		return strId+" "+strStartNode+" "+strEndNode+" "+strDat;
	}

	public String toSpiceString(xNode sourceNode, xNode sinkNode, int width) {

		String strId,strStartNode,strEndNode,strDat,strReplace;

		strId = xFormat.sprintf("R%0"+width+"d",(new xParam()).put(id));

		strStartNode = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(startNode.id));

		strEndNode = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(endNode.id));

		strDat = "%f";
		strDat = xFormat.sprintf(strDat,(new xParam()).put(dat[0]));

		// report branchs connected to sourceNode with node0
		if(sourceNode != null) {
			strReplace = "0                                                          ";
			strReplace = strReplace.substring(0,width+1);
			// Nodes are matched by reference. If both ends are sourceNode, the else-if grounds
			// only the start.
			if(startNode == sourceNode)
				strStartNode = strReplace;
			else if(endNode == sourceNode)
				strEndNode = strReplace;
		}

		// report branchs connected to sinkNode with original sink node id
		if(sinkNode != null) {
			strReplace = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(sinkNode.id));
			if(startNode == sinkNode)
				strStartNode = strReplace;
			else if(endNode == sinkNode)
				strEndNode = strReplace;
		}

		return strId+" "+strStartNode+" "+strEndNode+" "+strDat;
	}

	public String toSpiceString(xNode[] cns, xNode[] pns, int width) {

		String strId,strStartNode,strEndNode,strDat,strReplace;

		strId = xFormat.sprintf("R%0"+width+"d",(new xParam()).put(id));

		strStartNode = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(startNode.id));

		strEndNode = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(endNode.id));

		strDat = "%f";
		strDat = xFormat.sprintf(strDat,(new xParam()).put(dat[0]));

		// report 0 for branchs connected to cns
		strReplace = "0                                                            ";
		strReplace = strReplace.substring(0,width+1);
		// A branch with both ends in cns would run from ground to ground, so null is returned and
		// the caller must skip it.
		if(cns != null) {
			for(int i = 0; i < cns.length; i++) {
				if(startNode == cns[i])
					strStartNode = strReplace;
				if(endNode == cns[i])
					strEndNode = strReplace;
			}
			if(strStartNode.equals(strEndNode))
				return null;
		}

		// replace connected components pns
		if(pns != null) {
			// Every pns node is written as N<pns[0].id>, so a branch from pns[1] to pns[2]
			// collapses to a self-loop and also returns null.
			strReplace = xFormat.sprintf("N%0"+width+"d",(new xParam()).put(pns[0].id));
			for(int i = 0; i < pns.length; i++) {
				if(startNode == pns[i])
					strStartNode = strReplace;
				if(endNode == pns[i])
					strEndNode = strReplace;
			}
			if(strStartNode.equals(strEndNode))
				return null;
		}

		return strId+" "+strStartNode+" "+strEndNode+" "+strDat;
	}


	public static int getBranchIndex(xBranch[] b, int id) {
		int i;
		// Every entry must be non-null; the first id match wins, and -1 means not found.
		for(i = 0; i < b.length && b[i].id != id; i++) ;
		if(i < b.length)
			return i;
		else
			return -1;
	}

	public static int getBranchIndex(xBranch[] b, xBranch b1) {
		int i;
		// Compares references only, so null slots are passed over; contractNodes calls this on an
		// array that already holds nulled slots.
		for(i = 0; i < b.length && b[i] != b1; i++) ;
		if(i < b.length)
			return i;
		else
			return -1;
	}

}
