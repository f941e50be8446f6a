/*
 * Builds a Java3D Group of tube geometry from either an ordered array of points with radii or a
 * graph of xConeStruc nodes linked through their pp and ss lists. Each constructor picks one of
 * two modes. Bullet mode adds a plain xCone per edge and xPositions objects for the nodes.
 * Junction mode chains xCone pieces so each passes its nphi angle to the next, and closes
 * degree-one ends with xCircle discs. For graphs, junction mode calls followPath from every node
 * toward every neighbour, and visited-node and visited-edge flags indexed by node id keep nodes
 * and edges from being drawn twice.
 */
package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.vecmath.Vector3f;

import xjava.topology.xConeStruc;

/**
 * Builds a Java3D group of cones connecting a chain or a graph of nodes.
 * With bullets set, the nodes are drawn as spheres; otherwise the cones are
 * joined smoothly and the ends are closed with circles.
 */
public class xCones {

    /**
     * The Group every builder fills. The constructors pass it in while it is still null, so each
     * builder creates a fresh Group and the constructor stores the one returned.
     */
    private Group group;
    /**
     * Set only by the per-node-appearance graph version of conesBullets, to the node array it
     * drew.
     */
    private xConeStruc[] conel;

    /**
     * Picks bullet or junction mode for an ordered chain where pos[i] has radius rr[i]; rr needs
     * at least pos.length entries.
     */
    public xCones(Vector3f[] pos, Appearance app, float[] rr, int tess, boolean bullets) {
        if (bullets) {
            group = conesBullets(pos, app, rr, tess, group);
        } else {
            group = conesJuncts(pos, app, rr, tess, group);
        }
    }

    /**
     * @param app Array of Appearance objects
     * @param iapp Array of indices, linking pos to app
     */
    public xCones(Vector3f[] pos, Appearance[] app, int iapp[], float[] rr, int tess, boolean bullets) {
        // Same dispatch as above, but the appearance for point i is app[iapp[i]].
        if (bullets) {
            group = conesBullets(pos, app, iapp, rr, tess, group);
        } else {
            group = conesJuncts(pos, app, iapp, rr, tess, group);
        }
    }

    /**
     * Draws the graph as returned by topnode.getAll().
     */
    public xCones(xConeStruc topnode, Appearance app, int tess, boolean bullets) {
        if (bullets) {
            group = conesBullets(topnode, app, tess, group);
        } else {
            group = conesJuncts(topnode, app, tess, group);
        }
    }

    /**
     * Draws the node array as given, without calling getAll.
     */
    public xCones(xConeStruc[] topnode, Appearance app, int tess, boolean bullets) {
        if (bullets) {
            group = conesBullets(topnode, app, tess, group);
        } else {
            group = conesJuncts(topnode, app, tess, group);
        }
    }

    /**
     * @param app Array of Appearance objects
     * @param iapp Array of indices, linking the nodes to app
     */
    public xCones(xConeStruc topnode, Appearance[] app, int iapp[], int tess, boolean bullets) {
        // iapp is read in the order of the array returned by topnode.getAll(), so entry i belongs
        // to the i-th node of that array, not to the node with id i.
        if (bullets) {
            group = conesBullets(topnode, app, iapp, tess, group);
        } else {
            group = conesJuncts(topnode, app, iapp, tess, group);
        }
    }

    /**
     * @param app Array of Appearance objects
     * @param iapp Array of indices, linking the nodes to app
     */
    public xCones(xConeStruc[] topnode, Appearance[] app, int iapp[], int tess, boolean bullets) {
        if (bullets) {
            group = conesBullets(topnode, app, iapp, tess, group);
        } else {
            group = conesJuncts(topnode, app, iapp, tess, group);
        }
    }

    /**
     * Draws n-1 separate cones for n points, each from pos[i] to pos[i+1] with its two end radii,
     * then one xPositions object over all points. Example with 3 points: cones 0-1 and 1-2, plus
     * one xPositions for points 0, 1 and 2. With a single point no cone is drawn. A non-null group
     * gets the children appended.
     */
    public Group conesBullets(Vector3f[] pos, Appearance myApp, float[] rr, int tess, Group group) {
        if (group == null) {
            group = new Group();
        }

        for (int i = 0; i < pos.length - 1; i++) {
            xCone thecone = new xCone(pos[i], pos[i + 1], rr[i], rr[i + 1], tess, myApp);
            group.addChild(thecone.getShape());
        }

        // All points go into one xPositions object rather than one object per point.
        xPositions thepolyhedron = new xPositions(pos, myApp, rr);

        group.addChild(thepolyhedron.getChild());
        return group;
    }

    public Group conesBullets(Vector3f[] pos, Appearance[] app, int iapp[], float[] rr, int tess, Group group) {
        if (group == null) {
            group = new Group();
        }

        for (int i = 0; i < pos.length - 1; i++) {
            // Cone i takes the appearance of its start point, so the last point's appearance index
            // is used only by xPositions.
            xCone thecone = new xCone(pos[i], pos[i + 1], rr[i], rr[i + 1], tess, app[iapp[i]]);
            group.addChild(thecone.getShape());
        }

        xPositions thepolyhedron = new xPositions(pos, app, iapp, rr);

        group.addChild(thepolyhedron.getChild());
        return group;
    }


    public Group conesBullets(xConeStruc topnode, Appearance myApp, int tess, Group group) {
        return conesBullets(topnode.getAll(), myApp, tess, group);
    }

    /**
     * Only each node's ss list is walked, so one cone is drawn per ss entry; pp links are not used
     * in this method.
     */
    public Group conesBullets(xConeStruc[] allnodes, Appearance myApp, int tess, Group group) {

        if (group == null) {
            group = new Group();
        }

        for (int i = 0; i < allnodes.length; i++) {

            for (int j = 0; j < allnodes[i].ss.size(); j++)
            {
                xCone thecone = new xCone(allnodes[i].pos, allnodes[i].ss.get(j).pos, allnodes[i].rr, allnodes[i].ss.get(j).rr, tess, myApp);
                group.addChild(thecone.getShape());
            }
        }

        // Positions and radii are copied into parallel arrays so xPositions can be built exactly
        // as in the chain version.
        Vector3f[] pos = new Vector3f[allnodes.length];
        float[] rr = new float[allnodes.length];
        for (int i = 0; i < allnodes.length; i++) {
            pos[i] = allnodes[i].pos;
            rr[i] = allnodes[i].rr;
        }
        xPositions thepolyhedron = new xPositions(pos, myApp, rr);

        group.addChild(thepolyhedron.getChild());

        return group;
    }

    public Group conesBullets(xConeStruc topnode, Appearance[] app, int iapp[], int tess, Group group) {
        return conesBullets(topnode.getAll(), app, iapp, tess, group);
    }

    public Group conesBullets(xConeStruc[] conel, Appearance[] app, int iapp[], int tess, Group group) {
        if (group == null) {
            group = new Group();
        }

        for (int i = 0; i < conel.length; i++) {

            for (int j = 0; j < conel[i].ss.size(); j++)
            {
                // iapp is indexed by the node's position i in conel, not by its id, and each cone
                // takes the appearance of its source node.
                xCone thecone = new xCone(conel[i].pos, conel[i].ss.get(j).pos, conel[i].rr, conel[i].ss.get(j).rr, tess, app[iapp[i]]);
                group.addChild(thecone.getShape());
            }
        }

        this.conel = conel;

        Vector3f[] pos = new Vector3f[conel.length];
        float[] rr = new float[conel.length];

        for (int i = 0; i < conel.length; i++) {
            pos[i] = conel[i].pos;
            rr[i] = conel[i].rr;
        }

        xPositions thepolyhedron = new xPositions(pos, app, iapp, rr);

        group.addChild(thepolyhedron.getChild());

        return group;
    }


    /**
     * Needs at least two points, since pos[1] is read. Draws a plain first cone, then one joined
     * three-point cone per interior point, then closes both ends with discs. Example with 4
     * points: plain cone 0-1, joined cones for a=1 (points 0,1,2) and a=2 (points 1,2,3), circles
     * at points 0 and 3. With 2 points only the plain cone and the two circles are made.
     */
    public Group conesJuncts(Vector3f[] pos, Appearance myApp, float[] rr, int tess, Group group) {

        if (group == null) {
            group = new Group();
        }

        xCone thecone = new xCone(pos[0], pos[1], rr[0], rr[1], tess, myApp);
        group.addChild(thecone.getShape());

        int a = 1;
        float tmpphi = 0;
        while (a < pos.length - 1) {
            thecone = new xCone(pos[a - 1], pos[a], pos[a + 1], rr[a - 1], rr[a], rr[a + 1], tess, myApp, 'a', tmpphi);
            // The nphi of the cone just built becomes the start phase of the next one, so
            // consecutive pieces line up in rotation; tmpphi starts at 0 for the first joined
            // cone.
            tmpphi = thecone.nphi;
            group.addChild(thecone.getShape());
            a++;
        }
        // close both ends of the chain
        Vector3f bvec = new Vector3f();
        // The normal points from the second point to the first, outward from the chain end; this
        // circle is built without a phase argument.
        bvec.sub(pos[0], pos[1]);
        xCircle theonecircle = new xCircle(pos[0], bvec, rr[0], tess, myApp);
        group.addChild(theonecircle.getShape());

        bvec.sub(pos[pos.length - 1], pos[pos.length - 2]);
        // The far-end normal likewise points outward, and the circle takes the phase left by the
        // last joined cone, or 0 if there were only two points.
        theonecircle = new xCircle(pos[pos.length - 1], bvec, rr[pos.length - 1], tess, myApp, tmpphi);
        group.addChild(theonecircle.getShape());

        return group;
    }

    public Group conesJuncts(Vector3f[] pos, Appearance[] app, int iapp[], float[] rr, int tess, Group group) {

        if (group == null) {
            group = new Group();
        }

        // The plain first cone and the first circle use point 0's appearance; each joined cone
        // uses the appearance of its middle point a.
        xCone thecone = new xCone(pos[0], pos[1], rr[0], rr[1], tess, app[iapp[0]]);
        group.addChild(thecone.getShape());

        int a = 1;
        float tmpphi = 0;
        while (a < pos.length - 1) {
            thecone = new xCone(pos[a - 1], pos[a], pos[a + 1], rr[a - 1], rr[a], rr[a + 1], tess, app[iapp[a]], 'a', tmpphi);
            tmpphi = thecone.nphi;
            group.addChild(thecone.getShape());
            a++;
        }

        // close both ends of the chain
        Vector3f bvec = new Vector3f();
        bvec.sub(pos[0], pos[1]);
        xCircle theonecircle = new xCircle(pos[0], bvec, rr[0], tess, app[iapp[0]]);
        group.addChild(theonecircle.getShape());

        bvec.sub(pos[pos.length - 1], pos[pos.length - 2]);
        theonecircle = new xCircle(pos[pos.length - 1], bvec, rr[pos.length - 1], tess, app[iapp[pos.length - 1]], tmpphi);
        group.addChild(theonecircle.getShape());

        return group;
    }

    public Group conesJuncts(xConeStruc topnode, Appearance myApp, int tess, Group group) {
        return conesJuncts(topnode.getAll(), myApp, tess, group);
    }

    /**
     * Node ids index every bookkeeping array, so they must be non-negative, and the arrays are
     * sized highest id plus one. Every node calls followPath toward each of its ss and pp
     * neighbours, so each edge is reached from both ends. The shared flags vn and ve ensure each
     * node's cap or junction shape and each edge's cone are created once.
     */
    public Group conesJuncts(xConeStruc[] allnodes, Appearance myApp, int tess, Group group) {

        if (group == null) {
            group = new Group();
        }

        int maxnode = 0;
        for (int i = 0; i < allnodes.length; i++) {
            if (allnodes[i].id > maxnode) {
                maxnode = allnodes[i].id;
            }
        }

        maxnode++;

        // visited nodes and visited edges (per node, per neighbour index)
        boolean[] vn = new boolean[maxnode];
        // Inner arrays stay null until followPath first touches a node; each then gets one flag
        // per neighbour, in the slot order returned by checkForId2.
        boolean[][] ve = new boolean[maxnode][];

        for (int i = 0; i < allnodes.length; i++) {

            xConeStruc current = allnodes[i];
            for (int j = 0; j < current.ss.size(); j++) {
                followPath(current, current.ss.get(j), myApp, vn, ve, tess, group);
            }

            for (int j = 0; j < current.pp.size(); j++) {
                followPath(current, current.pp.get(j), myApp, vn, ve, tess, group);
            }

        }


        return group;
    }

    public Group conesJuncts(xConeStruc topnode, Appearance[] app, int iapp[], int tess, Group group) {
        return conesJuncts(topnode.getAll(), app, iapp, tess, group);
    }

    public Group conesJuncts(xConeStruc[] allnodes, Appearance[] app, int iapp[], int tess, Group group) {
        if (group == null) {
            group = new Group();
        }

        int maxnode = 0;
        for (int i = 0; i < allnodes.length; i++) {
            if (allnodes[i].id > maxnode) {
                maxnode = allnodes[i].id;
            }
        }

        maxnode++;

        // re-index the appearance indices by node id
        int[] iiapp = new int[maxnode];
        // iapp arrives in array order; this copies it into id order because followPath looks
        // appearances up by node id. Ids absent from the array keep index 0.
        for (int i = 0; i < allnodes.length; i++) {
            iiapp[allnodes[i].id] = iapp[i];
        }

        // visited nodes and visited edges (per node, per neighbour index)
        boolean[] vn = new boolean[maxnode];
        boolean[][] ve = new boolean[maxnode][];

        for (int i = 0; i < allnodes.length; i++) {

            xConeStruc current = allnodes[i];
            for (int j = 0; j < current.ss.size(); j++) {
                followPath(current, current.ss.get(j), app, iiapp, vn, ve, tess, group);
            }

            for (int j = 0; j < current.pp.size(); j++) {
                followPath(current, current.pp.get(j), app, iiapp, vn, ve, tess, group);
            }

        }


        return group;
    }

    /**
     * Draws the run of degree-two nodes that passes through the edge tmp-last, from one node of
     * another degree (a tip or branch point) to the next. It walks away from last to the run's
     * start and caps or marks that start. It then draws the first edge as a plain cone, walks
     * forward drawing joined cones, and caps the far end.
     */
    private void followPath(xConeStruc tmp, xConeStruc last, Appearance myApp, boolean[] vn, boolean[][] ve, int tess, Group group) {

        // walk backwards through nodes with exactly two neighbours to the start of the path
        xConeStruc start = last;
        // Each step moves tmp to its degree-two neighbour other than last. The walk stops at a
        // node with one or three-plus neighbours, or when it reaches the original neighbour again
        // on a closed ring; tmp is then the run start and last its neighbour on the run. Example:
        // for a ring A-B-C called as (A, B), tmp goes A, C, B and stops with tmp=B, last=C.
        while (start != tmp && tmp.pp.size() + tmp.ss.size() == 2) {
            if (tmp.ss.size() == 0) {
                if (tmp.pp.get(0) != last) {
                    last = tmp;
                    tmp = tmp.pp.get(0);
                } else if (tmp.pp.get(1) != last) {
                    last = tmp;
                    tmp = tmp.pp.get(1);
                }
            } else if (tmp.ss.size() == 1) {
                if (tmp.pp.get(0) != last) {
                    last = tmp;
                    tmp = tmp.pp.get(0);
                } else if (tmp.ss.get(0) != last) {
                    last = tmp;
                    tmp = tmp.ss.get(0);
                }
            } else if (tmp.ss.size() == 2) {
                if (tmp.ss.get(0) != last) {
                    last = tmp;
                    tmp = tmp.ss.get(0);
                } else if (tmp.ss.get(1) != last) {
                    last = tmp;
                    tmp = tmp.ss.get(1);
                }
            }
        }

        // A start node is finished once. A degree-one tip gets a disc facing away from its
        // neighbour; any other node, such as a branch point or the node where a ring walk stopped,
        // gets an xPositions object.
        if (!vn[tmp.id]) {
            vn[tmp.id] = true;

            if (tmp.pp.size() + tmp.ss.size() == 1) {
                // end node: close with a circle
                if (tmp.pp.size() == 1) {
                    last = tmp.pp.get(0);
                } else {
                    last = tmp.ss.get(0);

                }

                Vector3f bvec = new Vector3f();
                bvec.sub(tmp.pos, last.pos);
                xCircle theonecircle = new xCircle(tmp.pos, bvec, tmp.rr, tess, myApp);
                group.addChild(theonecircle.getShape());


            } else {
                xPositions thepolyhedron = new xPositions(tmp.pos, myApp, tmp.rr);
                group.addChild(thepolyhedron.getChild());

            }
        }
        // checkForId2 gives each node's slot for the other, and both directions of the edge are
        // flagged so the edge is skipped when reached from its other end.
        int numid = last.checkForId2(tmp.id);
        int revnumid = tmp.checkForId2(last.id);

        boolean[] tmpve = ve[last.id];
        boolean[] revtmpve = ve[tmp.id];
        if (tmpve == null) {
            tmpve = new boolean[last.pp.size() + last.ss.size()];
            ve[last.id] = tmpve;

        }
        if (revtmpve == null) {
            revtmpve = new boolean[tmp.pp.size() + tmp.ss.size()];
            ve[tmp.id] = revtmpve;
        }

        // A cone is made if either direction is still unflagged, and then both flags are set. The
        // first edge of a run is a plain two-point cone; only later edges are joined.
        if (!tmpve[numid] || !revtmpve[revnumid]) {

            tmpve[numid] = true;

            revtmpve[revnumid] = true;


            xCone thecone = new xCone(tmp.pos, last.pos, tmp.rr, last.rr, tess, myApp);
            group.addChild(thecone.getShape());

        }


        float tmpphi = 0;
        xCone thecone = null;
        // rlast keeps the run start so a ring walk stops when it comes back around.
        xConeStruc rlast = tmp;

        // walk forwards along the path, joining the cones
        while (rlast != last && last.pp.size() + last.ss.size() == 2) {


            // Inner degree-two nodes are marked visited here and get no cap or junction shape of
            // their own. Each branch finds which neighbour is the node just left and passes the
            // other as the next point, so the joined cone spans previous-middle-next.
            vn[last.id] = true;
            if (last.ss.size() == 0) {
                if (last.pp.get(0) == tmp) {
                    thecone = drawCone(last.pp.get(0), last, last.pp.get(1), tmpphi, myApp, ve, tess);
                    tmp = last;
                    last = last.pp.get(1);
                } else if (last.pp.get(1) == tmp) {
                    thecone = drawCone(last.pp.get(1), last, last.pp.get(0), tmpphi, myApp, ve, tess);
                    tmp = last;
                    last = last.pp.get(0);
                } else {
                    System.out.println("there is something wrong in xCones, followPath 0");
                }
            } else if (last.ss.size() == 1) {
                if (last.pp.get(0) == tmp) {
                    thecone = drawCone(last.pp.get(0), last, last.ss.get(0), tmpphi, myApp, ve, tess);
                    tmp = last;
                    last = last.ss.get(0);
                } else if (last.ss.get(0) == tmp) {
                    thecone = drawCone(last.ss.get(0), last, last.pp.get(0), tmpphi, myApp, ve, tess);
                    tmp = last;
                    last = last.pp.get(0);
                } else {
                    System.out.println("there is something wrong in xCones, followPath 1");
                }
            } else if (last.ss.size() == 2) {
                if (last.ss.get(0) == tmp) {
                    thecone = drawCone(last.ss.get(0), last, last.ss.get(1), tmpphi, myApp, ve, tess);
                    tmp = last;
                    last = last.ss.get(1);
                } else if (last.ss.get(1) == tmp) {
                    thecone = drawCone(last.ss.get(1), last, last.ss.get(0), tmpphi, myApp, ve, tess);
                    tmp = last;
                    last = last.ss.get(0);
                } else {
                    System.out.println("there is something wrong in xCones, followPath 2");
                }
            }

            // drawCone returns null for an edge already drawn; the phase is then not updated and
            // nothing is added.
            if (thecone != null) {
                tmpphi = thecone.nphi;
                group.addChild(thecone.getShape());
            }
        }
        // The far end is capped like the start, and a tip disc takes the phase of the last joined
        // cone. Example on chain A-B-C called from A: disc at A, plain cone A-B, joined cone
        // A-B-C, disc at C. The later call from B walks back to C, finds every flag set and adds
        // nothing.
        if (!vn[last.id]) {
            vn[last.id] = true;
            if (last.pp.size() + last.ss.size() == 1) {
                // end node: close with a circle
                xConeStruc next;
                if (last.pp.size() == 1) {
                    next = last.pp.get(0);
                } else {
                    next = last.ss.get(0);

                }

                Vector3f bvec = new Vector3f();
                bvec.sub(last.pos, next.pos);
                xCircle theonecircle = new xCircle(last.pos, bvec, last.rr, tess, myApp, tmpphi);
                group.addChild(theonecircle.getShape());


            } else {
                xPositions thepolyhedron = new xPositions(last.pos, myApp, last.rr);
                group.addChild(thepolyhedron.getChild());

            }
        }

    }

    /**
     * Same walk as the single-appearance version; appearances come from myApp[iap[id]], with iap
     * in node-id order.
     */
    private void followPath(xConeStruc tmp, xConeStruc last, Appearance[] myApp, int[] iap, boolean[] vn, boolean[][] ve, int tess, Group group) {

        // walk backwards through nodes with exactly two neighbours to the start of the path
        xConeStruc start = last;
        while (start != tmp && tmp.pp.size() + tmp.ss.size() == 2) {
            if (tmp.ss.size() == 0) {
                if (tmp.pp.get(0) != last) {
                    last = tmp;
                    tmp = tmp.pp.get(0);
                } else if (tmp.pp.get(1) != last) {
                    last = tmp;
                    tmp = tmp.pp.get(1);
                }
            } else if (tmp.ss.size() == 1) {
                if (tmp.pp.get(0) != last) {
                    last = tmp;
                    tmp = tmp.pp.get(0);
                } else if (tmp.ss.get(0) != last) {
                    last = tmp;
                    tmp = tmp.ss.get(0);
                }
            } else if (tmp.ss.size() == 2) {
                if (tmp.ss.get(0) != last) {
                    last = tmp;
                    tmp = tmp.ss.get(0);
                } else if (tmp.ss.get(1) != last) {
                    last = tmp;
                    tmp = tmp.ss.get(1);
                }
            }
        }

        if (!vn[tmp.id]) {
            vn[tmp.id] = true;

            if (tmp.pp.size() + tmp.ss.size() == 1) {
                // end node: close with a circle
                if (tmp.pp.size() == 1) {
                    last = tmp.pp.get(0);
                } else {
                    last = tmp.ss.get(0);

                }

                Vector3f bvec = new Vector3f();
                bvec.sub(tmp.pos, last.pos);
                xCircle theonecircle = new xCircle(tmp.pos, bvec, tmp.rr, tess, myApp[iap[tmp.id]]);
                group.addChild(theonecircle.getShape());


            } else {
                xPositions thepolyhedron = new xPositions(tmp.pos, myApp[iap[tmp.id]], tmp.rr);
                group.addChild(thepolyhedron.getChild());

            }
        }
        int numid = last.checkForId2(tmp.id);
        int revnumid = tmp.checkForId2(last.id);

        boolean[] tmpve = ve[last.id];
        boolean[] revtmpve = ve[tmp.id];
        if (tmpve == null) {
            tmpve = new boolean[last.pp.size() + last.ss.size()];
            ve[last.id] = tmpve;

        }
        if (revtmpve == null) {
            revtmpve = new boolean[tmp.pp.size() + tmp.ss.size()];
            ve[tmp.id] = revtmpve;
        }

        if (!tmpve[numid] || !revtmpve[revnumid]) {

            tmpve[numid] = true;

            revtmpve[revnumid] = true;


            // The plain first cone takes the appearance of the run's start node.
            xCone thecone = new xCone(tmp.pos, last.pos, tmp.rr, last.rr, tess, myApp[iap[tmp.id]]);
            group.addChild(thecone.getShape());

        }


        float tmpphi = 0;
        xCone thecone = null;
        xConeStruc rlast = tmp;

        // walk forwards along the path, joining the cones
        while (rlast != last && last.pp.size() + last.ss.size() == 2) {


            vn[last.id] = true;
            if (last.ss.size() == 0) {
                if (last.pp.get(0) == tmp) {
                    // Each joined cone takes the appearance of its middle node.
                    thecone = drawCone(last.pp.get(0), last, last.pp.get(1), tmpphi, myApp[iap[last.id]], ve, tess);
                    tmp = last;
                    last = last.pp.get(1);
                } else if (last.pp.get(1) == tmp) {
                    thecone = drawCone(last.pp.get(1), last, last.pp.get(0), tmpphi, myApp[iap[last.id]], ve, tess);
                    tmp = last;
                    last = last.pp.get(0);
                } else {
                    System.out.println("there is something wrong in xCones, followPath 0");
                }
            } else if (last.ss.size() == 1) {
                if (last.pp.get(0) == tmp) {
                    thecone = drawCone(last.pp.get(0), last, last.ss.get(0), tmpphi, myApp[iap[last.id]], ve, tess);
                    tmp = last;
                    last = last.ss.get(0);
                } else if (last.ss.get(0) == tmp) {
                    thecone = drawCone(last.ss.get(0), last, last.pp.get(0), tmpphi, myApp[iap[last.id]], ve, tess);
                    tmp = last;
                    last = last.pp.get(0);
                } else {
                    System.out.println("there is something wrong in xCones, followPath 1");
                }
            } else if (last.ss.size() == 2) {
                if (last.ss.get(0) == tmp) {
                    thecone = drawCone(last.ss.get(0), last, last.ss.get(1), tmpphi, myApp[iap[last.id]], ve, tess);
                    tmp = last;
                    last = last.ss.get(1);
                } else if (last.ss.get(1) == tmp) {
                    thecone = drawCone(last.ss.get(1), last, last.ss.get(0), tmpphi, myApp[iap[last.id]], ve, tess);
                    tmp = last;
                    last = last.ss.get(0);
                } else {
                    System.out.println("there is something wrong in xCones, followPath 2");
                }
            }

            if (thecone != null) {
                tmpphi = thecone.nphi;
                group.addChild(thecone.getShape());
            }
        }
        if (!vn[last.id]) {
            vn[last.id] = true;
            if (last.pp.size() + last.ss.size() == 1) {
                // end node: close with a circle
                xConeStruc next;
                if (last.pp.size() == 1) {
                    next = last.pp.get(0);
                } else {
                    next = last.ss.get(0);

                }

                Vector3f bvec = new Vector3f();
                bvec.sub(last.pos, next.pos);
                // The far-end disc uses the end node's appearance.
                xCircle theonecircle = new xCircle(last.pos, bvec, last.rr, tess, myApp[iap[last.id]], tmpphi);
                group.addChild(theonecircle.getShape());


            } else {
                xPositions thepolyhedron = new xPositions(last.pos, myApp[iap[last.id]], last.rr);
                group.addChild(thepolyhedron.getChild());

            }
        }

    }

    /**
     * Creates the joined cone last-tmp-post, unless the edge tmp-post was already drawn.
     * @return the new cone, or null if the edge was already visited
     */
    private xCone drawCone(xConeStruc last, xConeStruc tmp, xConeStruc post, float tmpphi, Appearance myApp, boolean[][] ve, int tess) {

        xCone thecone = null;

        // Only the forward edge tmp-post is checked; the edge last-tmp was handled by the previous
        // step or by the first plain cone.
        int numid = tmp.checkForId2(post.id);
        int revnumid = post.checkForId2(tmp.id);

        boolean[] tmpve = ve[tmp.id];
        boolean[] revtmpve = ve[post.id];
        if (tmpve == null) {
            tmpve = new boolean[tmp.pp.size() + tmp.ss.size()];
            ve[tmp.id] = tmpve;

        }
        if (revtmpve == null) {
            revtmpve = new boolean[post.pp.size() + post.ss.size()];
            ve[post.id] = revtmpve;
        }

        if (!tmpve[numid] || !revtmpve[revnumid]) {

            tmpve[numid] = true;

            revtmpve[revnumid] = true;


            // The previous phase is passed in so this piece lines up with the one before it.
            thecone = new xCone(last.pos, tmp.pos, post.pos, last.rr, tmp.rr, post.rr, tess, myApp, 'a', tmpphi);


        }
        return thecone;
    }

    /**
     * Returns the Group the constructor built; the builder methods can also be called directly
     * with another Group to append to it.
     */
    public Group getChild() {
        return group;
    }
}
