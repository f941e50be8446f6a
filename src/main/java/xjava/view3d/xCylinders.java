/*
 * Builds a Java 3D Group of tube geometry from either an ordered array of points or a graph of
 * xConeStruc nodes linked through their pp and ss lists. Each constructor picks one of two styles
 * with its bullet flag and stores the result in the group field, which getChild hands out. The
 * bullet style adds a separate xCylinder for each link plus an xPositions child at the points. The
 * joint style chains xCylinder pieces through shared interior points and passes each piece's nphi
 * rotation on to the next, so neighbouring pieces line up. For graphs it walks every run of
 * two-link nodes with followPath, and the per-node drawn and per-link drawn2 flags stop any
 * geometry being added twice.
 */
package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.vecmath.Vector3f;

import xjava.topology.xConeStruc;

/**
 * All geometry is built inside the constructor, and getChild is the only way to read it out; the
 * public builder methods can also be called again to add more to another Group.
 */
public class xCylinders {

    // Private variables
    private Group group;
    /**
     * Assigned only by the multi-appearance cylsBullets over an xConeStruc array; every other path
     * leaves it null.
     */
    private xConeStruc[] cylel;

    // Constructors
    public xCylinders(Vector3f[] points, Appearance appearance, float rad, int sides, boolean bullet) {
        if (bullet) group = cylsBullets(points, appearance, rad, sides, group);
        else group = cylsJuncts(points, appearance, rad, sides, group);
    }
    /**
     * index maps each point or segment position to an entry of appearances; the bullet and joint
     * builders read it differently, as noted at each.
     */
    public xCylinders(Vector3f[] points, Appearance[] appearances, int[] index, float rad, int sides, boolean bullet) {
        if (bullet) group = cylsBullets(points, appearances, index, rad, sides, group);
        else group = cylsJuncts(points, appearances, index, rad, sides, group);
    }
    public xCylinders(xConeStruc cone, Appearance appearance, int sides, boolean bullet) {
        if (bullet) group = cylsBullets(cone, appearance, sides, group);
        else group = cylsJuncts(cone, appearance, sides, group);
    }
    public xCylinders(xConeStruc[] cones, Appearance appearance, int sides, boolean bullet) {
        if (bullet) group = cylsBullets(cones, appearance, sides, group);
        else group = cylsJuncts(cones, appearance, sides, group);
    }
    public xCylinders(xConeStruc cone, Appearance[] appearances, int[] index, int sides, boolean bullet) {
        if (bullet) group = cylsBullets(cone, appearances, index, sides, group);
        else group = cylsJuncts(cone, appearances, index, sides, group);
    }
    public xCylinders(xConeStruc[] cones, Appearance[] appearances, int[] index, int sides, boolean bullet) {
        if (bullet) group = cylsBullets(cones, appearances, index, sides, group);
        else group = cylsJuncts(cones, appearances, index, sides, group);
    }

    // Draws cylinders as a group of distinct closed cylinders between points - bullets style
    public Group cylsBullets(Vector3f[] points, Appearance appearance, float rad, int sides, Group group) {
        // A null group makes a new one; a non-null group gets the new children appended and is
        // returned.
        if (group == null) group = new Group();
        // Segment i joins points[i] and points[i+1], so 4 points give 3 cylinders; with 0 or 1
        // point the loop adds nothing.
        for (int i=0; i<points.length-1; ++i) {
            xCylinder cyl = new xCylinder(points[i], points[i+1], rad, sides, appearance);
            group.addChild(cyl.getShape());
        }
        // A single xPositions child covering every point is added after all the cylinders.
        group.addChild(new xPositions(points, appearance, rad).getChild());
        return(group);
    }
    // Draws cylinders as a group of distinct closed cylinders between points - bullets style - multi appearance
    public Group cylsBullets(Vector3f[] points, Appearance[] appearances, int[] index, float rad, int sides, Group group) {
        if (group == null) group = new Group();
        for (int i=0; i<points.length-1; ++i) {
            // index[i] picks the appearance of the segment that starts at point i, and the same
            // index array is passed on to xPositions with the points.
            xCylinder cyl = new xCylinder(points[i], points[i+1], rad, sides, appearances[index[i]]);
            group.addChild(cyl.getShape());
        }
        group.addChild(new xPositions(points, appearances, index, rad).getChild());
        return(group);
    }
    // Draws cylinders as a group of distinct closed cylinders between points - bullets style by xCone struc
    public Group cylsBullets(xConeStruc cone, Appearance appearance, int sides, Group group) {
        // Flattens the structure with getAll and reuses the array version.
        return(cylsBullets(cone.getAll(), appearance, sides, group));
    }
    // Draws cylinders as a group of distinct closed cylinders between points - bullets style by xCone struc
    public Group cylsBullets(xConeStruc[] cylel, Appearance appearance, int sides, Group group) {

        if (group == null) group = new Group();
        for (int i=0; i<cylel.length; ++i) {
            // Only ss lists are walked here, never pp, and each cylinder takes the radius rr of
            // the node it starts from.
            for (int j=0; j<cylel[i].ss.size(); ++j) {
                xCylinder cyl = new xCylinder(cylel[i].pos, cylel[i].ss.get(j).pos, cylel[i].rr, sides, appearance);
                group.addChild(cyl.getShape());
            }
        }

        // pos and rad run in step with cylel, so xPositions gets one position and radius per node.
        Vector3f[] pos = new Vector3f[cylel.length];
        float[] rad = new float[cylel.length];
        for (int i=0; i<cylel.length; ++i) {
            pos[i] = cylel[i].pos;
            rad[i] = cylel[i].rr;
        }
        group.addChild(new xPositions(pos, appearance, rad).getChild());
        return(group);
    }
    // Draws cylinders as a group of distinct closed cylinders between points - bullets style by xCone struc - multi appearance
    public Group cylsBullets(xConeStruc cone, Appearance[] appearances, int[] index, int sides, Group group) {
        return(cylsBullets(cone.getAll(), appearances, index, sides, group));
    }
    // Draws cylinders as a group of distinct closed cylinders between points - bullets style by xCone struc - multi appearance
    public Group cylsBullets(xConeStruc[] cylel, Appearance[] appearances, int[] index, int sides, Group group) {

        if (group == null) group = new Group();
        for (int i=0; i<cylel.length; ++i) {
            for (int j=0; j<cylel[i].ss.size(); ++j) {
                // Appearances are picked by the node's position in the array, not by its id,
                // unlike the joint-style graph builder.
                xCylinder cyl = new xCylinder(cylel[i].pos, cylel[i].ss.get(j).pos, cylel[i].rr, sides, appearances[index[i]]);
                group.addChild(cyl.getShape());
            }
        }

        // The node array is kept in the cylel field here only.
        this.cylel = cylel;

        Vector3f[] pos = new Vector3f[cylel.length];
        float[] rad = new float[cylel.length];
        for (int i=0; i<cylel.length; ++i) {
            pos[i] = cylel[i].pos;
            rad[i] = cylel[i].rr;
        }
        group.addChild(new xPositions(pos, appearances, index, rad).getChild());
        return(group);
    }

    // Draws cylinders as a group of closed cylinders between points - joints style
    public Group cylsJuncts(Vector3f[] points, Appearance appearance, float rad, int sides, Group group) {
        if (group == null) group = new Group();
        // At least two points are required; the first segment is a plain cylinder with no joint
        // before it.
        xCylinder cyl = new xCylinder(points[0], points[1], rad, sides, appearance);
        group.addChild(cyl.getShape());
        // phi0 is the rotation handed from one joint piece to the next; it starts at 0 to match
        // the plain first segment.
        float phi0 = 0.0f;
        // Interior point i yields the piece from points[i] to points[i+1], shaped by points[i-1]
        // as well. With 4 points, i = 1 and 2 add segments 1-2 and 2-3, which together with
        // segment 0-1 cover all 3 links.
        for (int i=1; i<points.length-1; ++i) {
            cyl = new xCylinder(points[i-1], points[i], points[i+1], rad, sides, appearance, 'a', phi0);
            phi0 = cyl.nphi;
            group.addChild(cyl.getShape());
        }
        // Closing circles cap both ends, each facing away from its neighbour; the last one takes
        // the final phi0 so its edges match the last piece.
        Vector3f dir = new Vector3f();
        dir.sub(points[0], points[1]);
        group.addChild(new xCircle(points[0], dir, rad, sides, appearance).getShape());
        dir.sub(points[points.length-1], points[points.length-2]);
        group.addChild(new xCircle(points[points.length-1], dir, rad, sides, appearance, phi0).getShape());
        return(group);
    }
    // Draws cylinders as a group of closed cylinders between points - joints style - multi appearance
    public Group cylsJuncts(Vector3f[] points, Appearance[] appearances, int[] index, float rad, int sides, Group group) {
        if (group == null) group = new Group();
        // The first plain segment and the start cap both use index[0].
        xCylinder cyl = new xCylinder(points[0], points[1], rad, sides, appearances[index[0]]);
        group.addChild(cyl.getShape());
        float phi0 = 0.0f;
        for (int i=1; i<points.length-1; ++i) {
            cyl = new xCylinder(points[i-1], points[i], points[i+1], rad, sides, appearances[index[i]], 'a', phi0);
            phi0 = cyl.nphi;
            group.addChild(cyl.getShape());
        }
        Vector3f dir = new Vector3f();
        dir.sub(points[0], points[1]);
        group.addChild(new xCircle(points[0], dir, rad, sides, appearances[index[0]]).getShape());
        dir.sub(points[points.length-1], points[points.length-2]);
        // The end cap reads index[points.length-1], so index needs one entry per point here, one
        // more than the bullet style reads for its cylinders.
        group.addChild(new xCircle(points[points.length-1], dir, rad, sides, appearances[index[points.length-1]], phi0).getShape());
        return(group);
    }
    // Draws cylinders as a group of closed cylinders between points - joints style - by xConeStruc
    public Group cylsJuncts(xConeStruc cone, Appearance appearance, int sides, Group group) {
        return(cylsJuncts(cone.getAll(), appearance, sides, group));
    }
    // Draws cylinders as a group of closed cylinders between points - joints style - by xConeStruc
    public Group cylsJuncts(xConeStruc[] cones, Appearance appearance, int sides, Group group) {
        if (group == null) group = new Group();
        // The flag arrays are indexed directly by node id, so they are sized to the largest id
        // plus one. Ids 0, 3 and 5 give length 6, and ids must not be negative.
        int maxid = 0;
        for (int i=0; i<cones.length; ++i) {
            maxid = Math.max(maxid, cones[i].id);
        }
        ++maxid;
        boolean[] drawn = new boolean[maxid];
        // Each inner array holds one flag per link of that node; it is allocated the first time
        // the node is reached, with length pp.size()+ss.size().
        boolean[][] drawn2 = new boolean[maxid][];
        xConeStruc tmp;
        // Every link is handed to followPath from both of its ends, through ss on one side and pp
        // or ss on the other. followPath uses the flags so that only the first visit adds
        // geometry.
        for (int i=0; i<cones.length; ++i) {
            tmp = cones[i];
            for (int j=0; j<tmp.ss.size(); ++j) followPath(tmp, tmp.ss.get(j), appearance, drawn, drawn2, sides, group);
            for (int j=0; j<tmp.pp.size(); ++j) followPath(tmp, tmp.pp.get(j), appearance, drawn, drawn2, sides, group);
        }
        return(group);
    }
    // Draws cylinders as a group of closed cylinders between points - joints style - by xConeStruc - multi appearance
    public Group cylsJuncts(xConeStruc cone, Appearance[] appearances, int[] index, int sides, Group group) {
        return(cylsJuncts(cone.getAll(), appearances, index, sides, group));
    }
    // Draws cylinders as a group of closed cylinders between points - joints style - by xConeStruc - multi appearance
    public Group cylsJuncts(xConeStruc[] cones, Appearance[] appearances, int[] index, int sides, Group group) {

        // Maps node ids to appearance indices so followPath can look them up by id. With cones ids
        // {4, 1} and index {0, 2}, ind2[4] = 0 and ind2[1] = 2. ind2 has index.length entries, so
        // every id must be smaller than that.
        int[] ind2 = new int[index.length];
        for (int i=0; i<cones.length; ++i) ind2[cones[i].id] = index[i];

        if (group == null) group = new Group();
        int maxid = 0;
        for (int i=0; i<cones.length; ++i) maxid = Math.max(maxid, cones[i].id);
        ++maxid;
        boolean[] drawn = new boolean[maxid];
        boolean[][] drawn2 = new boolean[maxid][];
        xConeStruc tmp;
        for (int i=0; i<cones.length; ++i) {
            tmp = cones[i];
            for (int j=0; j<tmp.ss.size(); ++j) followPath(tmp, tmp.ss.get(j), appearances, ind2, drawn, drawn2, sides, group);
            for (int j=0; j<tmp.pp.size(); ++j) followPath(tmp, tmp.pp.get(j), appearances, ind2, drawn, drawn2, sides, group);
        }
        return(group);
    }

    // follow cylinders path (using the same appearance)
    private void followPath(xConeStruc prv, xConeStruc cur, Appearance appearance, boolean[] drawn, boolean[][] drawn2, int sides, Group group) {
        
        // go over short-paths
        xConeStruc temp = cur;
        // Walks backwards, away from cur, through nodes with exactly two links until it reaches an
        // end, a branch, or the starting cur again on a closed loop. For A-B-C-A entered as (A,
        // B), the walk moves to (C, A) and then stops at (B, C), so B becomes the start of the
        // loop.
        while (temp != prv && (prv.pp.size()+prv.ss.size() == 2)) {
            if (prv.ss.size() == 0) {
                if (prv.pp.get(0) != cur) {
                    cur = prv;
                    prv = prv.pp.get(0);
                } else if (prv.pp.get(1) != cur) {
                    cur = prv;
                    prv = prv.pp.get(1);
                }
            } else if (prv.ss.size() == 1) {
                if (prv.pp.get(0) != cur) {
                    cur = prv;
                    prv = prv.pp.get(0);
                } else if (prv.ss.get(0) != cur) {
                    cur = prv;
                    prv = prv.ss.get(0);
                }
            } else if (prv.ss.size() == 2) {
                if (prv.ss.get(0) != cur) {
                    cur = prv;
                    prv = prv.ss.get(0);
                } else if (prv.ss.get(1) != cur) {
                    cur = prv;
                    prv = prv.ss.get(1);
                }
            }
        }

        // The start node gets geometry once. An end node with a single link gets a closing circle
        // facing away from its neighbour, and any other node gets an xPositions marker.
        if (!drawn[prv.id]) {
            drawn[prv.id] = true;
            if (prv.pp.size()+prv.ss.size() == 1) { // Draw closing circle at the end of the path
                if (prv.pp.size() == 1) cur = prv.pp.get(0); else cur = prv.ss.get(0);
                Vector3f dir = new Vector3f();
                dir.sub(prv.pos, cur.pos);
                group.addChild(new xCircle(prv.pos, dir, prv.rr, sides, appearance).getShape());
            } else {
                group.addChild(new xPositions(prv.pos, appearance, prv.rr).getChild());
            }
        }

        // draw the first segment only if it has not been drawn from either end yet
        int x1, x2;
        // checkForId2 gives the slot of the other node within each node's links, and that slot
        // indexes the node's drawn2 array.
        x1 = prv.checkForId2(cur.id);
        x2 = cur.checkForId2(prv.id);
        if (drawn2[prv.id] == null) drawn2[prv.id] = new boolean[prv.pp.size()+prv.ss.size()];
        if (drawn2[cur.id] == null) drawn2[cur.id] = new boolean[cur.pp.size()+cur.ss.size()];
        // A link is drawn if either end's flag is still clear, and both flags are then set, so
        // visiting it again from the far end adds nothing.
        if (!drawn2[prv.id][x1] || !drawn2[cur.id][x2]) {
            drawn2[prv.id][x1] = true;
            drawn2[cur.id][x2] = true;
            // The first segment of a run is a plain cylinder, so phi0 below starts again at 0.
            group.addChild(new xCylinder(prv.pos, cur.pos, cur.rr, sides, appearance).getShape());
        }

        // Walks forwards while cur has two links, adding one joint piece per step, and stops at an
        // end, a branch, or back at the start of a closed loop.
        temp = prv;
        float phi0 = 0;
        xCylinder cyl = null;
        // For chain A-B-C-D entered as (A, B), the steps add B-C and then C-D, and the walk stops
        // at D. Entering later as (B, A) walks back to D, finds every link flagged, and adds
        // nothing.
        while (cur != temp && (cur.pp.size()+cur.ss.size() == 2)) {
            // Nodes inside the run are flagged here so that no later run adds a marker for them.
            drawn[cur.id] = true;
            if (cur.ss.size() == 0) {
                if (cur.pp.get(0) == prv) {
                    cyl = drawCylinder(cur.pp.get(0), cur, cur.pp.get(1), phi0, appearance, drawn2, sides);
                    prv = cur;
                    cur = cur.pp.get(1);
                } else if (cur.pp.get(1) == prv) {
                    cyl = drawCylinder(cur.pp.get(1), cur, cur.pp.get(0), phi0, appearance, drawn2, sides);
                    prv = cur;
                    cur = cur.pp.get(0);
                } else {
                    System.out.println("there is something wrong in xCylinders, followPath 0");
                }
            } else if (cur.ss.size() == 1) {
                if (cur.pp.get(0) == prv) {
                    cyl = drawCylinder(cur.pp.get(0), cur, cur.ss.get(0), phi0, appearance, drawn2, sides);
                    prv = cur;
                    cur = cur.ss.get(0);
                } else if (cur.ss.get(0) == prv) {
                    cyl = drawCylinder(cur.ss.get(0), cur, cur.pp.get(0), phi0, appearance, drawn2, sides);
                    prv = cur;
                    cur = cur.pp.get(0);
                } else {
                    System.out.println("there is something wrong in xCylinders, followPath 1");
                }
            } else if (cur.ss.size() == 2) {
                if (cur.ss.get(0) == prv) {
                    cyl = drawCylinder(cur.ss.get(0), cur, cur.ss.get(1), phi0, appearance, drawn2, sides);
                    prv = cur;
                    cur = cur.ss.get(1);
                } else if (cur.ss.get(1) == prv) {
                    cyl = drawCylinder(cur.ss.get(1), cur, cur.ss.get(0), phi0, appearance, drawn2, sides);
                    prv = cur;
                    cur = cur.ss.get(0);
                } else {
                    System.out.println("there is something wrong in xCylinders, followPath 2");
                }
            }
            // A null result means the link was already drawn; phi0 then keeps its earlier value.
            if (cyl != null) {
                phi0 = cyl.nphi;
                group.addChild(cyl.getShape());
            }
        }
        // The far end of the run gets a cap or a marker unless it already has one. Its cap uses
        // phi0 so that it lines up with the last joint piece.
        if (!drawn[cur.id]) {
            drawn[cur.id] = true;
            if (cur.pp.size()+cur.ss.size() == 1) { // Draw closing circle at the end of the path
                xConeStruc nxt;
                if (cur.pp.size() == 1) nxt = cur.pp.get(0); else nxt = cur.ss.get(0);
                Vector3f dir = new Vector3f();
                dir.sub(cur.pos, nxt.pos);
                group.addChild(new xCircle(cur.pos, dir, cur.rr, sides, appearance, phi0).getShape());
            } else {
                group.addChild(new xPositions(cur.pos, appearance, cur.rr).getChild());
            }
        }
    }
    // follow cylinders path (using different appearances)
    private void followPath(xConeStruc prv, xConeStruc cur, Appearance[] appearances, int[] index, boolean[] drawn, boolean[][] drawn2, int sides, Group group) {

        // go over short-paths
        xConeStruc temp = cur;
        // Same backward walk as the single-appearance version; only the appearance lookups differ.
        while (temp != prv && (prv.pp.size()+prv.ss.size() == 2)) {
            if (prv.ss.size() == 0) {
                if (prv.pp.get(0) != cur) {
                    cur = prv;
                    prv = prv.pp.get(0);
                } else if (prv.pp.get(1) != cur) {
                    cur = prv;
                    prv = prv.pp.get(1);
                }
            } else if (prv.ss.size() == 1) {
                if (prv.pp.get(0) != cur) {
                    cur = prv;
                    prv = prv.pp.get(0);
                } else if (prv.ss.get(0) != cur) {
                    cur = prv;
                    prv = prv.ss.get(0);
                }
            } else if (prv.ss.size() == 2) {
                if (prv.ss.get(0) != cur) {
                    cur = prv;
                    prv = prv.ss.get(0);
                } else if (prv.ss.get(1) != cur) {
                    cur = prv;
                    prv = prv.ss.get(1);
                }
            }
        }

        if (!drawn[prv.id]) {
            drawn[prv.id] = true;
            if (prv.pp.size()+prv.ss.size() == 1) { // Draw closing circle at the end of the path
                if (prv.pp.size() == 1) cur = prv.pp.get(0); else cur = prv.ss.get(0);
                Vector3f dir = new Vector3f();
                dir.sub(prv.pos, cur.pos);
                // index here is the id-based table built by the caller, so appearances are looked
                // up by node id.
                group.addChild(new xCircle(prv.pos, dir, prv.rr, sides, appearances[index[prv.id]]).getShape());
            } else {
                group.addChild(new xPositions(prv.pos, appearances[index[prv.id]], prv.rr).getChild());
            }
        }

        // draw the first segment only if it has not been drawn from either end yet
        int x1, x2;
        x1 = prv.checkForId2(cur.id);
        x2 = cur.checkForId2(prv.id);
        if (drawn2[prv.id] == null) drawn2[prv.id] = new boolean[prv.pp.size()+prv.ss.size()];
        if (drawn2[cur.id] == null) drawn2[cur.id] = new boolean[cur.pp.size()+cur.ss.size()];
        if (!drawn2[prv.id][x1] || !drawn2[cur.id][x2]) {
            drawn2[prv.id][x1] = true;
            drawn2[cur.id][x2] = true;
            // The first segment takes the appearance of its start node prv.
            group.addChild(new xCylinder(prv.pos, cur.pos, cur.rr, sides, appearances[index[prv.id]]).getShape());
        }

        temp = prv;
        xCylinder cyl = null;
        float phi0 = 0.0f;
        while (cur != temp && (cur.pp.size()+cur.ss.size() == 2)) {
            drawn[cur.id] = true;
            if (cur.ss.size() == 0) {
                if (cur.pp.get(0) == prv) {
                    // Each joint piece takes the appearance of the node it starts from.
                    cyl = drawCylinder(cur.pp.get(0), cur, cur.pp.get(1), phi0, appearances[index[cur.id]], drawn2, sides);
                    prv = cur;
                    cur = cur.pp.get(1);
                } else if (cur.pp.get(1) == prv) {
                    cyl = drawCylinder(cur.pp.get(1), cur, cur.pp.get(0), phi0, appearances[index[cur.id]], drawn2, sides);
                    prv = cur;
                    cur = cur.pp.get(0);
                } else {
                    System.out.println("there is something wrong in xCylinders, followPath 0");
                }
            } else if (cur.ss.size() == 1) {
                if (cur.pp.get(0) == prv) {
                    cyl = drawCylinder(cur.pp.get(0), cur, cur.ss.get(0), phi0, appearances[index[cur.id]], drawn2, sides);
                    prv = cur;
                    cur = cur.ss.get(0);
                } else if (cur.ss.get(0) == prv) {
                    cyl = drawCylinder(cur.ss.get(0), cur, cur.pp.get(0), phi0, appearances[index[cur.id]], drawn2, sides);
                    prv = cur;
                    cur = cur.pp.get(0);
                } else {
                    System.out.println("there is something wrong in xCylinders, followPath 1");
                }
            } else if (cur.ss.size() == 2) {
                if (cur.ss.get(0) == prv) {
                    cyl = drawCylinder(cur.ss.get(0), cur, cur.ss.get(1), phi0, appearances[index[cur.id]], drawn2, sides);
                    prv = cur;
                    cur = cur.ss.get(1);
                } else if (cur.ss.get(1) == prv) {
                    cyl = drawCylinder(cur.ss.get(1), cur, cur.ss.get(0), phi0, appearances[index[cur.id]], drawn2, sides);
                    prv = cur;
                    cur = cur.ss.get(0);
                } else {
                    System.out.println("there is something wrong in xCylinders, followPath 2");
                }
            }
            if (cyl != null) {
                phi0 = cyl.nphi;
                group.addChild(cyl.getShape());
            }
        }
        if (!drawn[cur.id]) {
            drawn[cur.id] = true;
            if (cur.pp.size()+cur.ss.size() == 1) { // Draw closing circle at the end of the path
                xConeStruc nxt;
                if (cur.pp.size() == 1) nxt = cur.pp.get(0); else nxt = cur.ss.get(0);
                Vector3f dir = new Vector3f();
                dir.sub(cur.pos, nxt.pos);
                // The closing cap takes the appearance of the end node itself.
                group.addChild(new xCircle(cur.pos, dir, cur.rr, sides, appearances[index[cur.id]], phi0).getShape());
            } else {
                group.addChild(new xPositions(cur.pos, appearances[index[cur.id]], cur.rr).getChild());
            }
        }
    }

    // Returns a joint cylinder between cur and nxt, or null if that segment was already drawn from both ends
    private xCylinder drawCylinder(xConeStruc prv, xConeStruc cur, xConeStruc nxt, float phi0, Appearance appearance, boolean[][] drawn2, int sides) {
        xCylinder cyl = null;
        int x1, x2;
        // These checks apply to the link from cur to nxt, which is the part this piece draws; prv
        // only shapes the joint at cur.
        x1 = cur.checkForId2(nxt.id);
        x2 = nxt.checkForId2(cur.id);
        if (drawn2[cur.id] == null) drawn2[cur.id] = new boolean[cur.pp.size()+cur.ss.size()];
        if (drawn2[nxt.id] == null) drawn2[nxt.id] = new boolean[nxt.pp.size()+nxt.ss.size()];
        // Both flags are set together, so a link seen earlier from either end yields null here and
        // no geometry.
        if (!drawn2[cur.id][x1] || !drawn2[nxt.id][x2]) {
            drawn2[cur.id][x1] = true;
            drawn2[nxt.id][x2] = true;
            // Radius comes from cur, and phi0 keeps the piece rotated to line up with the previous
            // one.
            cyl = new xCylinder(prv.pos, cur.pos, nxt.pos, cur.rr, sides, appearance, 'a', phi0);
        }
        return(cyl);
    }

    // Returns the group including all cylinders and positions
    public Group getChild() {
        // Returns the Group built by the constructor, including any children the builders added to
        // it.
        return(group);
    }

}
