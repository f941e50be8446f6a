package xjava.topology;

import java.util.Arrays;
import java.util.Vector;

import javax.vecmath.Vector3f;

import xjava.printf.xFormat;
import xjava.printf.xParam;
import xjava.utilities.xSimplifyPath;

/**
 * 2D cone structures or other structures where cones can be connected
 * to the positive and negative side with cones.
 */

 /**
 * 2D Konusstrukturen oder andere Strukturen, in denen an der negativen und positiven Seite
 * Konusse angeschlossen werden koennen.
 */
public class xConeStruc {
    /**
     * Orders nodes by ascending id. The index field is stored but not used in the comparison.
     */
    private static class xSort implements Comparable {

        	public xNode node;
        	public int index;

        	public xSort(xNode node, int index) {
        	this.node = node;
        	this.index = index;
        	}

        	@Override
        	public int compareTo(Object obj) {
        		xSort xs = (xSort) obj;
        		if (node.id > xs.node.id) {
        			return 1;
        		} else if (node.id == xs.node.id) {
        			return 0;
        		} else {
        			return -1;
        		}
        	}

    }
    /**
     * Only the no-connection path of delete checks this flag; the other output is always printed.
     */
    public static final boolean DEBUG = true;
    public Vector3f pos;
    public float rr;
    public int id;
    /**
     * Predecessor cones. The links are meant to be mirrored in the other cone's ss, and
     * addPrec/addSucc keep both sides in step.
     */
    public Vector<xConeStruc> pp = new Vector<xConeStruc>();
    public Vector<xConeStruc> ss = new Vector<xConeStruc>();

    /*--------------------------------------------------------------------------------*/
public static void main(String[] args) {
        xConeStruc[] cones = new xConeStruc[17];
        cones[0] = new xConeStruc(new Vector3f(1f, 15f, 0f), 0f, 0);
        cones[1] = new xConeStruc(new Vector3f(4f, 15f, 0f), 1f, 1);
        cones[2] = new xConeStruc(new Vector3f(6f, 14f, 0f), 2f, 2);
        cones[3] = new xConeStruc(new Vector3f(2f, 13f, 0f), 3f, 3);
        cones[4] = new xConeStruc(new Vector3f(3f, 11f, 0f), 4f, 4);
        cones[5] = new xConeStruc(new Vector3f(2f, 8f, 0f), 5f, 5);
        cones[6] = new xConeStruc(new Vector3f(3f, 5f, 0f), 6f, 6);
        cones[7] = new xConeStruc(new Vector3f(2f, 2f, 0f), 7f, 7);
        cones[8] = new xConeStruc(new Vector3f(5f, 1f, 0f), 8f, 8);
        cones[9] = new xConeStruc(new Vector3f(8f, 4f, 0f), 9f, 9);
        cones[10] = new xConeStruc(new Vector3f(8f, 9f, 0f), 10f, 10);
        cones[11] = new xConeStruc(new Vector3f(10f, 11f, 0f), 11f, 11);
        cones[12] = new xConeStruc(new Vector3f(12f, 11f, 0f), 12f, 12);
        cones[13] = new xConeStruc(new Vector3f(9f, 14f, 0f), 13f, 13);
        cones[14] = new xConeStruc(new Vector3f(5f, 4f, 0f), 14f, 14);
        cones[15] = new xConeStruc(new Vector3f(5f, 3f, 0f), 15f, 15);
        cones[16] = new xConeStruc(new Vector3f(8f, 6f, 0f), 16f, 16);

        cones[1].addSucc(cones[0]);
        cones[1].addPrec(cones[2]);
        cones[1].addSucc(cones[3]);
        cones[4].addSucc(cones[3]);
        cones[5].addPrec(cones[4]);
        cones[10].addSucc(cones[4]);
        cones[5].addSucc(cones[6]);
        cones[6].addSucc(cones[7]);
        cones[6].addSucc(cones[10]);
        cones[16].addPrec(cones[9]);
        cones[10].addPrec(cones[16]);
        cones[15].addSucc(cones[9]);
        cones[15].addSucc(cones[7]);
        cones[7].addSucc(cones[8]);
        cones[10].addPrec(cones[11]);
        cones[11].addPrec(cones[12]);
        cones[11].addPrec(cones[13]);
        cones[14].addSucc(cones[13]);

        System.out.println("remaining cones: ");
        System.out.println();
        for (int i = 0; i < cones.length; i++) {
            if ((cones[i].pp.size() != 0) || (cones[i].ss.size() != 0)) {
                System.out.println(cones[i]);
            }
        }

        System.out.println();
        xConeStruc[] ccc = cones[10].getAll();
        System.out.print("collect cones:   ");
        for (int i = 0; i < ccc.length; i++) {
            System.out.print(ccc[i].id + " ");
        }
        System.out.println();

        System.out.println();
        System.out.println("Branches:");
        xConeStruc.printBranches(ccc);

        System.out.println();

        xNode[] ns;
        xBranch[] bs;
        Object[] objs = xConeStruc.cones2NodesBranches(ccc);
        ns = (xNode[]) objs[0];
        bs = (xBranch[]) objs[1];
        System.out.println("Nodes:");
        System.out.println("------");
        for (int i = 0; i < ns.length; i++) {
            System.out.println(ns[i]);
        }
        System.out.println();
        System.out.println("Branches:");
        System.out.println("---------");
        for (int i = 0; i < bs.length; i++) {
            System.out.println(bs[i]);
        }

        String[] spice = spiceNetwork(ccc, new double[]{0.2, 0.001, 1000, 9.81}, new int[]
        		{8, 9}, new int[]{0, 2, 14}, true);
        System.out.println();
        System.out.println("Spice network:");
        System.out.println("--------------");
        for (int i = 0; i < spice.length; i++) {
            System.out.println(spice[i]);
        }

    }

    /*--------------------------------------------------------------------------------*/
    /**
     * Constructor of class xConeStruc. Only the id is given
     *
     * Konstruktor der Klasse xConeStruc. Nur die Knoten-id wird uebergeben
     *
     * @param id id of node, must match this.id of other nodes / ID id des Knotens,
     * diese sollte einem this.id der anderen Knoten entsprechen
     */
    public xConeStruc(int id) { this.id = id; }

    /**
     * Constructor of class xConeStruc. The nodes radius and id are given
     *
     * Konstruktor der Klasse xConeStruc. Der Knotenradius und die id werden uebergeben
     *
     * @param rr  the nodes radius / Radius des Knotens
     * @param id  id of node, must match this.id of other nodes / ID id des Knotens,
     * diese sollte einem this.id der anderen Knoten entsprechen
     */
    public xConeStruc(float rr, int id) {
        this.rr = rr;
        this.id = id;
    }

    /**
     * Constructor of class xConeStruc. The positional vector, nodes radius, and id are given
     *
     * Konstruktor der Klasse xConeStruc. Positionsvektor, Knotenradius und id werden uebergeben
     *
     * @param pos   position vector of node / Positionsvektor des Knotens
     * @param rr    the nodes radius / Radius des Knotens
     * @param id    id of node, must match this.id of other nodes / ID id des Knotens,
     * diese sollte einem this.id der anderen Knoten entsprechen
     */
    public xConeStruc(Vector3f pos, float rr, int id) {
        this.pos = pos;
        this.rr = rr;
        this.id = id;
    }

    /**
     * Add a predecessor cone; this cone is added as its successor.
     *
     * Einen vorherigen Konus anhaengen; dieser Konus wird dort als Nachfolger eingetragen.
     *
     * @param s   the node / der Knoten
     */
    public void addPrec(xConeStruc s) {
        // Both sides are updated, so the predecessor and successor lists stay symmetric. Adding
        // the same pair twice creates duplicate entries.
        pp.add(s);
        s.ss.add(this);
    }

    /**
     * Add a successor cone; this cone is added as its predecessor.
     *
     * Einen folgenden Konus anhaengen; dieser Konus wird dort als Vorgaenger eingetragen.
     *
     * @param s   the node / der Knoten
     */
    public void addSucc(xConeStruc s) {
        ss.add(s);
        s.pp.add(this);
    }

    /*--------------------------------------------------------------------------------*/

    /**
     * Removes all connections of this cone in both directions.
     *
     * Entfernt alle Verbindungen dieses Konus in beide Richtungen.
     *
     * @return array of disconnected cones before / Feld der vormals verbundenen Konusstrucs
     */
    public xConeStruc[] delete() {
        // An unconnected cone returns an empty array, and only this path is controlled by DEBUG.
        if ((pp.size() == 0) && (ss.size() == 0)) {
            if (DEBUG) System.out.println("del: " + id);
            return new xConeStruc[0];
        }

        Vector v = new Vector();
        if (pp.size()>0){
            for (int i = 0; i < pp.size(); i++) {
                v.add(pp.get(i));
                boolean found = false;
                // Only the first back link to this cone is removed from each neighbour. Duplicate
                // links leave further entries behind.
                for (int j = 0; !found && j < pp.get(i).ss.size(); j++) {
                    if (pp.get(i).ss.get(j) == this) {
                        found = true;
                        pp.get(i).ss.removeElementAt(j);
                    }
                }
            }
        }   // IF

        if (ss.size()>0){
            for (int i = 0; i < ss.size(); i++) {
                v.add(ss.get(i));
                boolean found = false;
                for (int j = 0; !found && j < ss.get(i).pp.size(); j++) {
                    if (ss.get(i).pp.get(j) == this) {
                        found = true;
                        ss.get(i).pp.removeElementAt(j);
                    }
                }
            }
        }   // IF

        // The neighbour lists are replaced, not cleared, so the loops above have read the old
        // lists completely.
        this.pp = new Vector();
        this.ss = new Vector();

        Object[] objs = v.toArray();
        xConeStruc[] cons = new xConeStruc[objs.length];
        System.arraycopy(objs, 0, cons, 0, objs.length);
        System.out.print("del: " + id + "          ");
        for (int i = 0; i < cons.length; i++) {
            System.out.print(cons[i].id + " ");
        }
        System.out.println();
        return cons;
    }   /** delete() **/

    /**
     * Delete this cone if it has at most two connections, then repeatedly delete
     * the neighbouring cones that are left with at most one connection.
     *
     * L&ouml;scht diesen Konus (nur bei hoechstens zwei Verbindungen) und danach
     * fortlaufend alle Nachbarkonusse, die nur noch hoechstens eine Verbindung haben.
     */
    public void deleteBranch() {
        // Cones with more than two connections are branching points and are kept. Deletion then
        // spreads only through neighbours left with at most one connection, so a loose end is
        // pruned up to the next junction.
        if ((this.pp.size() + this.ss.size()) > 2) return;
        Vector v = new Vector();
        v.add(this);
        while (v.size() > 0) {
            xConeStruc[] cones = ((xConeStruc) v.get(0)).delete();   // delete first v
            v.removeElementAt(0);
            for (int i = 0; i < cones.length; i++) {
                if ((cones[i].pp.size() + cones[i].ss.size()) <= 1)
                v.add(cones[i]);
            }
        }
    }

    /**
     * Delete branch completely, i.e. 'erase all cones'
     */
    public void deleteAll() {
        Vector v = new Vector();
        v.add(this);
        while (v.size() > 0) {
            // A cone reached twice is simply deleted again; the second call returns an empty
            // array, so the loop ends.
            xConeStruc[] cones = ((xConeStruc) v.get(0)).delete();   // delete first v
            v.removeElementAt(0);
            for (int i = 0; i < cones.length; i++) {
                v.add(cones[i]);
            }
        }
    }

    /*--------------------------------------------------------------------------------*/

    /**
     * Collect all connected cones
     *
     * Sammelt alle an diesen Konus (Strukturpunkte) angeschlossenen Konusse
     *
     * @return array of collected cones   / Feld der gesammelten Konusstrucs
     */
    public xConeStruc[] getAll() {
        // Breadth-first search over both directions. Vector.contains uses equals, which here is
        // identity, so each cone is collected once. The cone itself is always first.
        Vector found = new Vector();
        Vector v = new Vector();
        found.add(this);
        v.add(this);
        while (v.size() > 0) {
            xConeStruc c = (xConeStruc) v.get(0);
            v.removeElementAt(0);
            for (int i = 0; i < c.pp.size(); i++) {
                if (!found.contains(c.pp.get(i))) {
                    found.add(c.pp.get(i));
                    v.add(c.pp.get(i));
                }
            }
            for (int i = 0; i < c.ss.size(); i++) {
                if (!found.contains(c.ss.get(i))) {
                    found.add(c.ss.get(i));
                    v.add(c.ss.get(i));
                }
            }
        }
        Object[] objs = found.toArray();
        xConeStruc[] cones = new xConeStruc[objs.length];
        System.arraycopy(objs, 0, cones, 0, objs.length);
        return cones;
    }

    /*--------------------------------------------------------------------------------*/

    public String toString() {
        String text;
        text = "id: " + id + ", rr: " + rr + ", pos: " + pos + "\r\n";
        text += pp.size() + " " + "pp:";
        for (int i = 0; i < pp.size(); i++) {
            text += " " + pp.get(i).id;
        }
        text += "\r\n";
        text += ss.size() + " " + "ss:";
        for (int i = 0; i < ss.size(); i++) {
            text += " " + ss.get(i).id;
        }
        text += "\r\n";
        return text;
    }

    /*--------------------------------------------------------------------------------*/
    /* VIEW CONESTRUC NETWORK                                                         */

    /**
     * Print connections, one line per connection:
     *   a  -->  b    (only b is successor of a)
     *   a  <-->  b   (reciprocally defined)
     *   a  <--  b    (only a is predecessor of b)
     *
     * Verbindungen ausgeben, eine Zeile je Verbindung (siehe oben).
     *
     * @param cons   cones, typically the output of getAll / ein Feld von Konussen
     * in der Regel das Ergebnis von getAll
     */
    public static void printBranches(xConeStruc[] cons) {
        for (int i = 0; i < cons.length; i++) {
            xConeStruc cc1 = cons[i];
            for (int j = 0; j < cc1.ss.size(); j++) {
                xConeStruc cc2 = cc1.ss.get(j);      // Quelle-->Senke
                // The index of cc1 in cc2's ss or pp is used to test the back link. It shows "-->"
                // when cc2's pp slot does not point back to cc1. Because the lower id is printed
                // first, each mutual link prints once from each side.
                int idx = cc2.checkForCone1(cc1)[1];
                if (idx < 0 || cc2.pp.get(idx).id != cc1.id) {                      // Senke-->Quelle
                    System.out.println(cc1.id + "  -->  " + cc2.id);
                } else if (cc1.id < cc2.id) {
                    System.out.println(cc1.id + "  <-->  " + cc2.id);
                } else {
                    System.out.println(cc2.id + "  <-->  " + cc1.id);
                }
            }
            for (int j = 0; j < cc1.pp.size(); j++) {
                xConeStruc cc2 = cc1.pp.get(j);      // Senke-->Quelle
                int idx = cc2.checkForCone1(cc1)[0];
                if (cc2.ss.get(idx).id != cc1.id) {                      // Quelle-->Senke
                    System.out.println(cc2.id + "  <--  " + cc1.id);
                }
            }
        }
    }

    /**
     * Compare cone ids and position in array
     *
     * Konus-id mit der im Array vergleichen
     *
     * @param id         cone id / Knoten-id
     * @return           1st position = position in array rows (successor),
     * 2nd position = position in list columns (predcessor) / 1. Wert: index der id in ss,
     * 2. Wert: index der id in pp
     */
    public int[] checkForId1(int id) {
        int[] indices = new int[]{-1, -1};
        boolean found = false;
        // The pp search runs only when the id is absent from ss, so at most one of the two indices
        // is set. A missing id gives {-1,-1}.
        for (int i = 0; !found && i < this.ss.size(); i++) {
            if (this.ss.get(i).id == id) {
                found = true;
                indices[0] = i;
            }
        }
        for (int i = 0; !found && i < this.pp.size(); i++) {
            if (this.pp.get(i).id == id) {
                found = true;
                indices[1] = i;
            }
        }
        return indices;
    }

    /**
     * Compare cone ids and position in array (one array only)
     *
     * Konus-id mit der im Array vergleichen (nur ein Array)
     *
     * @param id         cone id / Knoten-id
     * @return           first indices are in ss, then indices in pp / Indizes sind erst in ss, dann in pp
     */
    public int checkForId2(int id) {
        int index = -1;
        boolean found = false;
        for (int i = 0; !found && i < this.ss.size(); i++) {
            if (ss.get(i).id == id) {
                found = true;
                index = i;
            }
        }
        for (int i = 0; !found && i < this.pp.size(); i++) {
            if (this.pp.get(i).id == id) {
                found = true;
                // pp positions are offset by ss.size(). Example: with 2 successors, pp index 1
                // gives 3. A missing id gives -1.
                index = ss.size() + i;
            }
        }
        return index;
    }

    /**
     * Compare cones and position in array
     *
     * Konuse mit der im Array vergleichen
     *
     * @param con        cone / Knoten
     * @return           1st position = position in array rows (successor),
     * 2nd position = position in list columns (predcessor)
     * / 1. Wert: index der id in ss,
     * 2. Wert: index der id in pp
     */
    public int[] checkForCone1(xConeStruc con) {
        int[] indices = new int[]{-1, -1};
        boolean found = false;
        for (int i = 0; !found && i < this.ss.size(); i++) {
            if (this.ss.get(i) == con) {
                found = true;
                indices[0] = i;
            }
        }
        for (int i = 0; !found && i < this.pp.size(); i++) {
            if (this.pp.get(i) == con) {
                found = true;
                indices[1] = i;
            }
        }
        return indices;
    }

    /**
     * Compare cones and position in array (one aaray only)
     *
     * Konuse mit der im Array vergleichen (nur ein Array)
     *
     * @param con      cone / Knoten
     * @return         first indices are in ss, then indices in pp / Indizes sind erst in ss, dann in pp
     */
    public int checkForCone2(xConeStruc con) {
        int index = -1;
        boolean found = false;
        for (int i = 0; !found && i < this.ss.size(); i++) {
            if (this.ss.get(i) == con) {
                found = true;
                index = i;
            }
        }
        for (int i = 0; !found && i < this.pp.size(); i++) {
            if (this.pp.get(i) == con) {
                found = true;
                index = ss.size() + i;
            }
        }
        return index;
    }

    /**
     * Replace subchains of cones with straight lines between to cones.
     * tolerance==0.99 elliminates subcones with the direct line orientations
     * between the ends of the chain
     *
     * Ersetzt Konusfolgen durch eine kompakte Verbindung zwischen zwei Konussen. Dabei
     * wird das Produkt mehrerer Konusachsen mit der direkten (Ganz-)Linienorientierung
     * verglichen.
     *
     * @param tolerance  between 0 and 1, where 1 is complete congruency / Wertebereich [0 .. 1]
     * @return           number of deleted nodes / Zahl der gel&ouml;schten Knoten
     */
    public int simplify(double tolerance) {
        return xConeStruc.simplify(this.getAll(), tolerance, -1000);
    }

    /**
     * Replace subchains of cones with straight lines between to cones.
     * tolerance==0.99 elliminates subcones with the direct line orientations
     * between the ends of the chain
     * 'cmpValue' selects a radius + absolute value to delete nodes smaller 'cmpValue'
     * -1000 for deactivation of radius selection
     *
     * Ersetzt Konusfolgen durch eine kompakte Verbindung zwischen zwei Konussen. Dabei
     * wird das Produkt mehrerer Konusachsen mit der direkten (Ganz-)Linienorientierung
     * verglichen.
     * 'cmpValue' w&auml;hlt einen absoluten Wert nach welchem alle Knoten geringeren
     * Durchmessers gel&ouml;scht werden, -1000 f&uuml;r inaktive Auswahl des
     * Knotendurchmessers
     *
     * @param tolerance  between 0 and 1, where 1 is complete congruency / Wertebereich [0 .. 1]
     * @param cmpValue   for selection of nodes with a smaller radius than 'cmpValue' / Ausgewaehlt werden Knoten mit Radien kleiner 'cmpValue'
     * @return  number of deleted nodes / Zahl der gel&ouml;schten Knoten
     */
    public int simplify(double tolerance, double cmpValue) {
        return xConeStruc.simplify(this.getAll(), tolerance, cmpValue);
    }

    /**
     * Replace subchains of cones with straight lines between to cones.
     * tolerance==0.99 elliminates subcones with the direct line orientations
     * between the ends of the chain
     * 'cmpValue' selects a radius + absolute value to delete nodes smaller 'cmpValue'
     * -1000 for deactivation of radius selection
     *
     * Ersetzt Konusfolgen durch eine kompakte Verbindung zwischen zwei Konussen. Dabei
     * wird das Produkt mehrerer Konusachsen mit der direkten (Ganz-)Linienorientierung
     * verglichen.
     * 'cmpValue' w&auml;hlt einen absoluten Wert nach welchem alle Knoten geringeren
     * Durchmessers gel&ouml;scht werden, -1000 f&uuml;r inaktive Auswahl des
     * Knotendurchmessers
     *
     * @param strucs     array of cones / Eingabefeld der Konusse mit zyklischer Struktur
     * @param tolerance  between 0 and 1, where 1 is complete congruency / Wertebereich [0 .. 1]
     * @param cmpValue   value of minimum allowed cone radius, not smaller
     * @return           number of deleted cones / Zahl der gel&ouml;schten Knoten
     */
    public static int simplify(xConeStruc[] strucs, double tolerance, double cmpValue) {
        // suche maximale id aus strucs
        int gid = 0;
        for (int i = 0; i < strucs.length; i++) {
            gid = Math.max(gid, strucs[i].id);
        }
        // visited rows are indexed directly by id, so the ids must be non-negative. Example: ids
        // 0..16 need 17 rows.
        gid++;  // maximale id um 1 hoeher, bei Indeces wird 0 jedoch mit beruecksichtigt

        // One row per id, created lazily inside simpPath. Each row holds one flag per connection
        // slot, ss first and then pp, so that each chain is processed only once from each end.
        boolean[][] checkId = new boolean[gid][];
        int ddel = 0;
        for (int i = 0; i < strucs.length; i++) {
            xConeStruc cone = strucs[i];
            for (int t = 0; t < cone.ss.size(); t++) {
                ddel += simpPath(cone, cone.ss.get(t), checkId, tolerance, cmpValue);
            }
            for (int t = 0; t < cone.pp.size(); t++) {
                ddel += simpPath(cone, cone.pp.get(t), checkId, tolerance, cmpValue);
            }
        }
        return ddel;
    }

    /**
     * Aufbereitung fuer anschliessende Struktur, z.B. Spice, indem xNode und xBranch
     * erzeugt werden
     *
     * @param strucs array of xConeStruc objects with proper structure /
     * Eingabefeld der Konusobjekte mit zyklischer Struktur
     * @return  xNode und zugeh&ouml;rige xBranch aus den Konusdaten, zur&uuml;ckgegeben
     * in einem Feld, mit xNode auf Position 0 und xBranch auf Position 1.
     */
    public static Object[] cones2NodesBranches(xConeStruc[] strucs) {
        xNode[] ns = new xNode[strucs.length];
        int idx = 0;
        for (int i = 0; i < strucs.length; i++) {
            // Null slots are skipped, and the node array is shrunk to the non-null count.
            if (strucs[i] == null) continue;
            ns[idx++] = new xNode(strucs[i].id, strucs[i].pos, strucs[i].rr);
        }
        xNode[] nns = new xNode[idx];
        System.arraycopy(ns, 0, nns, 0, idx);
        ns = nns;
        // Nodes are sorted by id so that xNode.getNodeIndex can find them. Equal ids compare as 0,
        // so duplicate ids stay in the array.
        xSort[] xsort = new xSort[ns.length];
        for (int i = 0; i < ns.length; i++) {
            xsort[i] = new xSort(ns[i], i);
        }
        Arrays.sort(xsort);
        for (int i = 0; i < ns.length; i++) {
            ns[i] = xsort[i].node;
        }
        Vector v = new Vector();
        int i = 0;
        boolean reciproc = true;
        // One branch is created per ss entry only. A link held only in a pp list produces no
        // branch, and a link listed twice produces two branches.
        for (int t = 0; t < strucs.length; t++) {
            if (strucs[t] == null) continue;
            xConeStruc cc1 = strucs[t];
            for (int j = 0; j < cc1.ss.size(); j++) {
                xConeStruc cc2 = cc1.ss.get(j);      // Quelle-->Senke
                int[] idx2 = cc2.checkForCone1(cc1);
                // idx2[1] is only set when cc1 is absent from cc2.ss. If cc1 is in cc2.ss or in
                // neither list, idx2[1] is -1 and the flag is cleared. The flag is also cleared
                // when the back link points to another cone.
                if (idx2[1] < 0 || cc2.pp.get(idx2[1]).id != cc1.id) reciproc = false;
                // Branch radius is the mean of both end radii; radii 2 and 4 give 3.0.
                double r = (cc2.rr + cc1.rr)/2.0;
                xNode n1, n2;
                // The lower id always becomes n1, so every branch is oriented from the smaller to
                // the larger node id whatever its ss/pp direction.
                if (cc1.id < cc2.id) {
                    n1 = ns[xNode.getNodeIndex(ns, cc1.id)];
                    n2 = ns[xNode.getNodeIndex(ns, cc2.id)];
                } else {
                    n1 = ns[xNode.getNodeIndex(ns, cc2.id)];
                    n2 = ns[xNode.getNodeIndex(ns, cc1.id)];
                }
                // Euclidean distance between the cone positions. A null pos throws
                // NullPointerException here.
                double len = Math.sqrt(Math.pow(cc2.pos.x - cc1.pos.x, 2)+
                        Math.pow(cc2.pos.y - cc1.pos.y, 2)+Math.pow(cc2.pos.z - cc1.pos.z, 2));
                xBranch b = new xBranch(i++, n1, n2, r, len);
                v.add(b);
                n1.add(b);
                n2.add(b);
            }
        }
        if (!reciproc) System.out.println("Not all branches are reciprocally defined");
        xBranch[] bs = new xBranch[v.size()];
        for (i = 0; i < v.size(); i++) {
            bs[i] = (xBranch) v.get(i);
        }
        return new Object[] {ns,bs};
    }

    /**
     * Aufbereitung fuer anschliessende Struktur
     *
     * @param strucs  array of xConeStruc objects with proper structure /
     * Eingabefeld der Konusobjekte mit zyklischer Struktur
     * @return xNodeBranch, the source of the spice code
     */
    public static xNodeBranch coneStruc2nodeBranch(xConeStruc[] strucs) {
        xNode[] ns = new xNode[strucs.length];
        int idx = 0;
        for (int i = 0; i < strucs.length; i++) {
            if (strucs[i] == null) continue;
            ns[idx++] = new xNode(strucs[i].id, strucs[i].pos, strucs[i].rr);
        }
        xNode[] nns = new xNode[idx];
        System.arraycopy(ns, 0, nns, 0, idx);
        ns = nns;
        xSort[] xsort = new xSort[ns.length];
        for (int i = 0; i < ns.length; i++) {
            xsort[i] = new xSort(ns[i], i);
        }
        Arrays.sort(xsort);
        for (int i = 0; i < ns.length; i++) {
            ns[i] = xsort[i].node;
        }
        Vector v = new Vector();
        int i = 0;
        boolean reciproc = true;
        for (int t = 0; t < strucs.length; t++) {
            if (strucs[t] == null) continue;
            xConeStruc cc1 = strucs[t];
            for (int j = 0; j < cc1.ss.size(); j++) {
                xConeStruc cc2 = cc1.ss.get(j);      // Quelle-->Senke
                int[] idx2 = cc2.checkForCone1(cc1);
                if (idx2[1] < 0 || cc2.pp.get(idx2[1]).id != cc1.id) reciproc = false;
                double r = (cc2.rr + cc1.rr)/2.0;
                xNode n1, n2;
                // the node index equals the id if the ids are dense, otherwise search it
                if (cc1.id < cc2.id) {
                    // Shortcut for dense ids, where the node sorted at index id has that same id.
                    // If an id is not below ns.length, the search fallback is used instead.
                    int nodeIndex1 = (cc1.id < ns.length && cc1.id == ns[cc1.id].id)? cc1.id : xNode.getNodeIndex(ns,
                    		cc1.id);
                    int nodeIndex2 = (cc2.id < ns.length && cc2.id == ns[cc2.id].id)? cc2.id : xNode.getNodeIndex(ns,
                    		cc2.id);
                    n1 = ns[nodeIndex1];
                    n2 = ns[nodeIndex2];
                } else {
                    int nodeIndex2 = (cc2.id < ns.length && cc2.id == ns[cc2.id].id)? cc2.id : xNode.getNodeIndex(ns,
                    		cc2.id);
                    int nodeIndex1 = (cc1.id < ns.length && cc1.id == ns[cc1.id].id)? cc1.id : xNode.getNodeIndex(ns,
                    		cc1.id);
                    n1 = ns[nodeIndex2];
                    n2 = ns[nodeIndex1];
                }
                double len = Math.sqrt(Math.pow(cc2.pos.x - cc1.pos.x, 2)+
                		Math.pow(cc2.pos.y - cc1.pos.y, 2)+Math.pow(cc2.pos.z - cc1.pos.z, 2));
                xBranch b = new xBranch(i++, n1, n2, r, len);
                v.add(b);
                n1.add(b);
                n2.add(b);
            }
        }
        if (!reciproc) System.out.println("Not all branches are reciprocally defined");
        xBranch[] bs = new xBranch[v.size()];
        for (i = 0; i < v.size(); i++) {
            bs[i] = (xBranch) v.get(i);
        }
        return new xNodeBranch(ns, bs);
    }

    /**
     * Zusammenfassen der Pfade, wobei in jedem Fall doppelte Ketten kollabiert werden.
     * Hier muss die Behandlung von Fadenendknoten (ss.size() oder pp.size()==0) gesondert
     * betrachtet werden.
     *
     * @param strucs   Feld der Strukturen (Knoten)
     * @return  Anzahl der entfernten Knoten
     */

    public static int simplifyFull(xConeStruc[] strucs) {
        int ddel = 0;
        // suche maximale id aus strucs
        int gid = 0;
        for (int i = 0; i < strucs.length; i++) {
            gid = Math.max(gid, strucs[i].id);
        }
        gid++;  // maximale id um 1 hoeher, bei Indeces wird 0 jedoch mit beruecksichtigt

        boolean[][] checkId = new boolean[gid][];
        for (int i = 0; i < strucs.length; i++) {
            xConeStruc cone = strucs[i];
            for (int t = 0; t < cone.ss.size(); t++) {
                ddel += simpPathFull(cone, cone.ss.get(t), checkId);
            }
            for (int t = 0; t < cone.pp.size(); t++) {
                ddel += simpPathFull(cone, cone.pp.get(t), checkId);
            }
        }
        return ddel;
    }


    /**
     * Einzelner Pfad
     *
     * @param c0    Stammknoten
     * @param c1    vorderer Knoten oder der 0. Knoten der Kette
     * @param visited   Matrix der besuchten Knoten
     * @param tolerance   Wertebereich [0 .. 1]
     * @param cmpValue   Radiusgrenze, -1000 fuer inaktiv
     * @return  Anzahl der geloeschten Knoten
     */

    public static int simpPath(xConeStruc c0, xConeStruc c1, boolean[][] visited, double tolerance, double cmpValue) {
        double[] xs, ys, zs, rs;
        xConeStruc[] strucs;
        xConeStruc cStart, cIn, cEnd;
        cStart = c1;                             // walk back to the start of the chain
        // Walk away from c1 along cones with exactly two connections until a branching or end cone
        // is reached. That cone becomes c0, and c1 is its neighbour on the chain. cStart stops the
        // walk after a full turn round a closed ring.
        while ((cStart != c0) && ((c0.pp.size() + c0.ss.size()) == 2)) {      // alle Endkonusse zaehlen
            if (c0.ss.size() == 0) {
                if (c0.pp.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(0);
                } else if (c0.pp.get(1) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(1);
                }
            } else if (c0.ss.size() == 1) {
                if (c0.pp.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(0);
                } else if (c0.ss.get(0) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(0);
                }
            } else if (c0.ss.size() == 2) {
                if (c0.ss.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(0);
                } else if (c0.ss.get(1) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(1);
                }
            }
        }

        int[] idx = new int[]{-1, -1};
        // Slot of c1 in c0's combined ss+pp numbering. The row is sized from c0's current
        // connection count, so the count must not change between calls.
        idx[1] = c0.checkForId2(c1.id);         // erst die folgenden (ss), dann die vorherigen (pp) Knoten
        if (visited[c0.id] == null) {
            visited[c0.id] = new boolean[c0.pp.size() + c0.ss.size()];
        }
        // This end of the chain has already been handled, whether it was reached from the other
        // end or through a parallel duplicate chain.
        if (visited[c0.id][idx[1]]) return 0;        // bei doppelter Kette auch nichts loeschen
        visited[c0.id][idx[1]] = true;

        cEnd = c0;
        int vorCount = 1;
        // Walk forward to the other end of the chain. vorCount counts its cones, including both
        // ends after the final increment.
        while ((cEnd != c1) && ((c1.pp.size() + c1.ss.size()) == 2)) {      // alle Endkonusse zaehlen
            if (c1.ss.size() == 0) {
                if (c1.pp.get(0) != c0) {        // Endknoten
                    c0 = c1;
                    c1 = c1.pp.get(0);
                } else if (c1.pp.get(1) != c0) {   // Endknoten
                    c0 = c1;
                    c1 = c1.pp.get(1);
                }
            } else if (c1.ss.size() == 1) {
                if (c1.pp.get(0) != c0) {        // Endknoten
                    c0 = c1;
                    c1 = c1.pp.get(0);
                } else if (c1.ss.get(0) != c0) {   // Endknoten
                    c0 = c1;
                    c1 = c1.ss.get(0);
                }
            } else if (c1.ss.size() == 2) {
                if (c1.ss.get(0) != c0) {        // Endknoten
                    c0 = c1;
                    c1 = c1.ss.get(0);
                } else if (c1.ss.get(1) != c0) {   // Endknoten
                    c0 = c1;
                    c1 = c1.ss.get(1);
                }
            }
            vorCount++;
        }
        vorCount++;

        idx = new int[]{-1, -1};
        // The far end marks its own slot too, so a later walk from that side returns 0.
        idx[1] = c1.checkForId2(c0.id);         // erst die folgenden (ss), dann die vorherigen (pp) Knoten
        if (visited[c1.id] == null) {
            visited[c1.id] = new boolean[c1.pp.size() + c1.ss.size()];
        }
        if (visited[c1.id][idx[1]]) return 0;        // bei doppelter Kette auch nichts loeschen
        visited[c1.id][idx[1]] = true;

        strucs = new xConeStruc[vorCount];
        xs = new double[vorCount];
        ys = new double[vorCount];
        zs = new double[vorCount];
        rs = new double[vorCount];

        // collect the chain from its far end back to the start
        cStart = c1;
        int kk = 0;
        strucs[kk] = c1;
        if (c1.pos != null) {
            xs[kk] = c1.pos.x;
            ys[kk] = c1.pos.y;
            zs[kk] = c1.pos.z;
        }
        rs[kk++] = c1.rr;
        while ((cStart != c0) && ((c0.pp.size() + c0.ss.size()) == 2)) {
            if (c0.ss.size() == 0) {
                if (c0.pp.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(0);
                } else if (c0.pp.get(1) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(1);
                }
            } else if (c0.ss.size() == 1) {
                if (c0.pp.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(0);
                } else if (c0.ss.get(0) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(0);
                }
            } else if (c0.ss.size() == 2) {
                if (c0.ss.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(0);
                } else if (c0.ss.get(1) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(1);
                }
            }
            strucs[kk] = c1;
            if (c1.pos != null) {
                xs[kk] = c1.pos.x;
                ys[kk] = c1.pos.y;
                zs[kk] = c1.pos.z;
            }
            rs[kk++] = c1.rr;
        }
        strucs[kk] = c0;
        if (c0.pos != null) {
            xs[kk] = c0.pos.x;
            ys[kk] = c0.pos.y;
            zs[kk] = c0.pos.z;
        }
        rs[kk++] = c0.rr;

        boolean[] keep;
        int[] compressNumber = new int[1];
        // Values of -1000 or less switch off the radius criterion.
        if (cmpValue <= -1000) {
            keep = xSimplifyPath.geraden(xs, ys, zs, tolerance, compressNumber);
        } else {
            keep = xSimplifyPath.geraden(xs, ys, zs, tolerance, rs, cmpValue, compressNumber);
        }
        cIn = strucs[0];
        // The end points are never removed. cIn is the last kept cone, and each dropped cone is
        // bridged by linking cIn straight to strucs[i+1].
        for (int i = 1; i < keep.length - 1; i++) {

            // A true flag here marks the cone for removal. The link from strucs[i+1] back to
            // strucs[i] is dropped, and cIn's link is redirected while keeping its direction.
            if (keep[i] == true) {
                int[] idxIn = cIn.checkForCone1(strucs[i]);               // vorherige (vorne)
                // entfernen
                int[] idxOut = strucs[i + 1].checkForCone1(strucs[i]);     // folgende (hinten)

                if (idxOut[0] >= 0) {
                    strucs[i + 1].ss.remove(idxOut[0]);
                } else if (idxOut[1] >= 0) {
                    strucs[i + 1].pp.remove(idxOut[1]);
                }

                if (idxIn[0] >= 0) {
                    cIn.ss.set(idxIn[0], strucs[i + 1]);
                    strucs[i + 1].pp.add(cIn);
                } else if (idxIn[1] >= 0) {
                    cIn.pp.set(idxIn[1], strucs[i + 1]);
                    strucs[i + 1].ss.add(cIn);
                }
                // The removed cone is detached without updating its neighbours; their links were
                // already rewired above.
                strucs[i].ss = new Vector();
                strucs[i].pp = new Vector();

            } else {
                cIn = strucs[i];
            }

        }
        // Returns the count reported by xSimplifyPath, not the number of cones detached here.
        return compressNumber[0];
    }   /** simpPath() **/


    /**
     * Einzelner Pfad
     *
     * @param c0    Stammknoten
     * @param c1    vorderer Knoten oder der 0. Knoten der Kette
     * @param checkId   Matrix der besuchten Knoten
     * @return  Anzahl der geloeschten Knoten
     */
    public static int simpPathFull(xConeStruc c0, xConeStruc c1, boolean[][] checkId) {
        double[] xs, ys, zs, rs;
        xConeStruc[] strucs;
        xConeStruc cStart, cEnd;
        cStart = c1;
        while ((cStart != c0) && ((c0.pp.size() + c0.ss.size()) == 2)) {      // alle Endkonusse zaehlen
            if (c0.ss.size() == 0) {
                if (c0.pp.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(0);
                } else if (c0.pp.get(1) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(1);
                }
            } else if (c0.ss.size() == 1) {
                if (c0.pp.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(0);
                } else if (c0.ss.get(0) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(0);
                }
            } else if (c0.ss.size() == 2) {
                if (c0.ss.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(0);
                } else if (c0.ss.get(1) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(1);
                }
            }
        }

        int[] idx = {-1, -1};
        idx[1] = c0.checkForId2(c1.id);         // erst die folgenden (ss), dann die vorherigen (pp) Knoten

        if (checkId[c0.id] == null) {
            checkId[c0.id] = new boolean[c0.pp.size() + c0.ss.size()];
        }
        if (checkId[c0.id][idx[1]]) return 0;
        checkId[c0.id][idx[1]] = true;

        cEnd = c0;
        int vorCount = 1;
        while ((cEnd != c1) && ((c1.pp.size() + c1.ss.size()) == 2)) {      // alle Endkonusse zaehlen
            if (c1.ss.size() == 0) {
                if (c1.pp.get(0) != c0) {        // Endknoten
                    c0 = c1;
                    c1 = c1.pp.get(0);
                } else if (c1.pp.get(1) != c0) {   // Endknoten
                    c0 = c1;
                    c1 = c1.pp.get(1);
                }
            } else if (c1.ss.size() == 1) {
                if (c1.pp.get(0) != c0) {        // Endknoten
                    c0 = c1;
                    c1 = c1.pp.get(0);
                } else if (c1.ss.get(0) != c0) {   // Endknoten
                    c0 = c1;
                    c1 = c1.ss.get(0);
                }
            } else if (c1.ss.size() == 2) {
                if (c1.ss.get(0) != c0) {        // Endknoten
                    c0 = c1;
                    c1 = c1.ss.get(0);
                } else if (c1.ss.get(1) != c0) {   // Endknoten
                    c0 = c1;
                    c1 = c1.ss.get(1);
                }
            }
            vorCount++;
        }
        vorCount++;

        idx = new int[]{-1, -1};
        idx[1] = c1.checkForId2(c0.id);         // erst die folgenden (ss), dann die vorherigen (pp) Knoten

        if (checkId[c1.id] == null) {
            checkId[c1.id] = new boolean[c1.pp.size() + c1.ss.size()];
        }
        if (checkId[c1.id][idx[1]]) return 0;
        checkId[c1.id][idx[1]] = true;

        strucs = new xConeStruc[vorCount];
        xs = new double[vorCount];
        ys = new double[vorCount];
        zs = new double[vorCount];
        rs = new double[vorCount];

        // collect the chain from its far end back to the start
        cStart = c1;
        int kk = 0;
        strucs[kk] = c1;
        if (c1.pos != null) {
            xs[kk] = c1.pos.x;
            ys[kk] = c1.pos.y;
            zs[kk] = c1.pos.z;
        }
        rs[kk++] = c1.rr;
        while ((cStart != c0) && ((c0.pp.size() + c0.ss.size()) == 2)) {
            if (c0.ss.size() == 0) {
                if (c0.pp.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(0);
                } else if (c0.pp.get(1) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(1);
                }
            } else if (c0.ss.size() == 1) {
                if (c0.pp.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.pp.get(0);
                } else if (c0.ss.get(0) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(0);
                }
            } else if (c0.ss.size() == 2) {
                if (c0.ss.get(0) != c1) {        // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(0);
                } else if (c0.ss.get(1) != c1) {   // Endknoten
                    c1 = c0;
                    c0 = c0.ss.get(1);
                }
            }
            strucs[kk] = c1;
            if (c1.pos != null) {
                xs[kk] = c1.pos.x;
                ys[kk] = c1.pos.y;
                zs[kk] = c1.pos.z;
            }
            rs[kk++] = c1.rr;
        }
        strucs[kk] = c0;
        if (c0.pos != null) {
            xs[kk] = c0.pos.x;
            ys[kk] = c0.pos.y;
            zs[kk] = c0.pos.z;
        }
        rs[kk++] = c0.rr;

        // connect both chain ends directly and detach the inner cones
        if (kk > 2) {
            int[] idxIn = strucs[0].checkForCone1(strucs[1]);
            if (idxIn[0] >= 0) {
                strucs[0].ss.set(idxIn[0], strucs[kk - 1]);
                strucs[kk - 1].pp.add(strucs[0]);
            } else if (idxIn[1] >= 0) {
                strucs[0].pp.set(idxIn[1], strucs[kk - 1]);
                strucs[kk - 1].ss.add(strucs[0]);
            }
            // Drops the start end's old link to the first inner cone, because the new link from
            // strucs[0] has already been added.
            int[] idxOut = strucs[kk - 1].checkForCone1(strucs[kk - 2]);
            if (idxOut[0] >= 0) {
                strucs[kk - 1].ss.remove(idxOut[0]);
            } else if (idxOut[1] >= 0) {
                strucs[kk - 1].pp.remove(idxOut[1]);
            }

            for (int i = 1; i < kk - 1; i++) {
                strucs[i].ss = new Vector();
                strucs[i].pp = new Vector();
            }
        }
        // Number of inner cones removed. Example: a chain of five cones removes three.
        return kk - 2;
    }   /** simpPathFull() **/


    /*--------------------------------------------------------------------------------*/
    /* chain structure to spice network                                               */

    /**
     * Cone structure to spice network: nodes and branches are built from the cones,
     * the branch resistances are calculated, inline nodes are optionally contracted
     * and the spice lines are written (header, V1 source at the first extracted cone,
     * one line per branch, .op, .save I(V1), .backanno, .end).
     *
     * Aus der Struktur der angeschlossenen Konusse wird eine Spice-Netzliste erzeugt.
     *
     * @param strucs   array of cones with cyclic branch-&-tree structure / Eingabefeld
     * der Konusse mit zyklischer Struktur
     * @param params   material descriptions / Materialbeschreibung
     * @param fixedNodes   ids of fixed nodes / ids der festen Knoten
     * @param extractedCones  ids of extracted cones, the first one is fed by V1 /
     * ids der zu entnehmenden Konusse, der erste wird von V1 gespeist
     * @param contractNodes  true, if inline nodes shall be contracted / true, wenn
     * Folgeverbindungen ohne Abzweigung kollabiert werden sollen
     * @return           lines / zeilenweise Ausgabe
     */
    public static String[] spiceNetwork(xConeStruc[] strucs, double[] params, int[] fixedNodes,
    		int[] extractedCones, boolean contractNodes) {
        Object[] objs = xConeStruc.cones2NodesBranches(strucs);
        xNode[] ns = (xNode[]) objs[0];
        xBranch[] bs = (xBranch[]) objs[1];
        for (int i = 0; i < bs.length; i++) {
            // Resistances are computed before contraction, so contractNodes works with resistances
            // that are already set.
            bs[i].calcResistance(params);
        }
        int nn = 0, nnn = 0, inc = 1;
        int[] f = null;
        if ((fixedNodes != null) && (fixedNodes.length > 0)) {
            nn = fixedNodes.length;
        }
        if ((extractedCones != null) && (extractedCones.length > 0)) {
            nnn = extractedCones.length;
            // inc shifts the branch lines down by one so that s[1] holds the V1 source line.
            inc++;
        }
        if ((nn + nnn) > 0) {
            f = new int[nn + nnn];
        }
        if (nn > 0) {
            System.arraycopy(fixedNodes, 0, f, 0, nn);
        }
        if (nnn > 0) {
            System.arraycopy(extractedCones, 0, f, nn, nnn);
        }
        if (contractNodes) {
            // Both fixed and extracted ids are passed in f so that contraction keeps those nodes.
            // f stays null when neither list is given.
            objs = xNode.contractNodes(ns, bs, f);
            ns = (xNode[]) objs[0];
            bs = (xBranch[]) objs[1];
        }
        // Width of the zero-padded node numbers, from the larger of the node and branch counts.
        // Example: 17 nodes and 18 branches give ceil(log10 17)=2 and ceil(log10 18)=2, so nodes
        // print as N08. A count of exactly 10 gives 1 digit, and a count of 1 gives log 0, which
        // is 0 digits.
        int digits = (int) Math.max(Math.ceil(Math.log(ns.length) / Math.log(10)), Math.ceil(Math.log(bs.length) / Math.log(10)));
        // One slot for the header, one per branch, and four trailing lines (.op, .save, .backanno,
        // .end). inc is 1 without extracted cones and 2 with them, reserving s[1] for the V1 line.
        // Without extracted cones only three trailing lines are written, so the last element stays
        // null.
        String[] s = new String[bs.length + inc + 4];
        s[0] = "* xConeStruc.spiceNetwork";

        if (nnn > 0) {
            // The V1 line feeds the first extracted cone by its original id; this relies on that
            // id still being a node label after contraction.
            String str = xFormat.sprintf("N%0" + digits + "d", new xParam().put(extractedCones[0]));
            s[1] = "V1                                                            ";
            // Pads "V1" with blanks to a width of digits+2, the same as a node label such as
            // "N08", so the columns line up.
            s[1] = s[1].substring(0, digits + 2);
            s[1] += str + " 0 1";
        }
        for (int i = 0; i < bs.length; i++) {
            s[i + inc] = bs[i].toSpiceString(fixedNodes, extractedCones, digits);
        }

        s[bs.length + inc++] = ".op";
        if (nnn > 0) {
            s[bs.length + inc++] = ".save I(V1)";
        }
        s[bs.length + inc++] = ".backanno";
        s[bs.length + inc++] = ".end";

        return s;
    }
}
