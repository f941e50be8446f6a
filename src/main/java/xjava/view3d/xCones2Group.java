package xjava.view3d;

import java.util.Random;

import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.vecmath.Vector3f;

import xjava.topology.xConeStruc;

/**
 * Class to add a colored group of cones, constructed from a set of vertices.
 *
 * Zu Testzwecken sind im Konstruktor Daten vorgegeben. Beim Ersetzten der
 * Vorgabe durch wirkliche Daten ist zu beachten, das die Punkte im gesamten
 * derartig zu Quader angeordnet sind, das Mittelpunkt des Quaders und der
 * Achsen ist identisch.
 * 
 * @see xConeStruc
 */
public class xCones2Group extends xGroups
{



    /** Declares a Appearance object for the cones. */
    Appearance coneAppear;

    /** Declares the level of quality of use. */
    public int quali=5;

    /** Declares if an axis is drawn. */
    public boolean displayAxis=true;

    /** Declares the bullets flag passed on to the cones. */
    public boolean bullets=false;

    /** Declares a basic set of vertex point of 3D of example data in form of an vector container. */
    public Vector3f [] point=null;

    /** Declares the values belonging to the vertex points. */
    public float [] value=null;

    /** Declares a specific specification for vertex of 3D in form of an vector container. */
    public xConeStruc [] coneStruc;

    /** Declares the axis radius relative to the largest dimension. */
    public float polerad=0.01f;






    /**
     * Constructor of this class.
     */
    public xCones2Group ()
    {
    }






    /**
     * Only the appearance is stored. No groups are built, so getGroups returns whatever the
     * superclass holds until a calc method is called.
     */
    public xCones2Group (Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        coneAppear=apLC;
    }








    public xCones2Group (boolean Default)
    {
        if (Default) init (-1);
        // point and value take precedence over coneStruc. A cone structure is only used if no
        // point data is present.
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }



    public xCones2Group (boolean Default, Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) --
        coneAppear=apLC;
	
        // -- Daten Initialisierung, groups ---------------
        if (Default) init (-1);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }





    public xCones2Group (boolean Default, int PG)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        quali=PG;

        // -- Daten Initialisierung, groups ----------------
        if (Default) init (-1);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }



    public xCones2Group (boolean Default, int PG, Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        quali=PG;
        coneAppear=apLC;

        // -- Daten Initialisierung, groups ----------------
        if (Default) init (-1);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }





    public xCones2Group (boolean Default, boolean b)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        bullets=b;

        // -- Daten Initialisierung, groups ----------------
        if (Default) init (-1);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }



    public xCones2Group (boolean Default, boolean b, Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        bullets=b;
        coneAppear=apLC;

        // -- Daten Initialisierung, groups ----------------
        if (Default) init (-1);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }






    public xCones2Group (boolean Default, boolean b, int PG)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        bullets=b;
        quali=PG;

        // -- Daten Initialisierung, groups ----------------
        if (Default) init (-1);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }



    public xCones2Group (boolean Default, boolean b, int PG, Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        bullets=b;
        quali=PG;
        coneAppear=apLC;

        // -- Daten Initialisierung, groups ----------------
        if (Default) init (-1);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }






    public xCones2Group (int decision)
    {
        // -- Daten Initialisierung, groups ----------------
        if (decision>0) init (decision);
        // Only a strictly positive decision loads example data, so 0 loads none here and nothing
        // is built unless fields were set before. The constructors that take an extra boolean
        // accept decision >= 0.
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }



    public xCones2Group (int decision, Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        coneAppear=apLC;

        // -- Daten Initialisierung, groups ----------------
        if (decision>0) init (decision);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }






    public xCones2Group (int decision, int PG)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        quali=PG;

        // -- Daten Initialisierung, groups ----------------
        if (decision>0) init (decision);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }



    public xCones2Group (int decision, int PG, Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        quali=PG;
        coneAppear=apLC;

        // -- Daten Initialisierung, groups ----------------
        if (decision>0) init (decision);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }






    public xCones2Group (int decision, boolean b)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        bullets=b;

        // -- Daten Initialisierung, groups ----------------
        if (decision>=0) init (decision);
        // Here decision >= 0 triggers init, unlike the int-only constructors, so 0 loads data set
        // 0.
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }



    public xCones2Group (int decision, boolean b, Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        bullets=b;
        coneAppear=apLC;

        // -- Daten Initialisierung, groups ----------------
        if (decision>=0) init (decision);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }






    public xCones2Group (int decision, boolean b, int PG)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        bullets=b;
        quali=PG;

        // -- Daten Initialisierung, groups ----------------
        if (decision>=0) init (decision);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }



    public xCones2Group (int decision, boolean b, int PG, Appearance apLC)
    {
        // -- Attribut Initialisierung (for the appearance of all cones) ---
        bullets=b;
        quali=PG;
        coneAppear=apLC;

        // -- Daten Initialisierung, groups ----------------
        if (decision>=0) init (decision);
        if (point!=null && value!=null) groups=groupsFromPoints(point,value,polerad,quali, 
            displayAxis, bullets);
        else if (coneStruc!=null) groups=groupsFromConeStruc(coneStruc,polerad,
            quali, displayAxis, bullets);
    }






    public xCones2Group (Vector3f [] p, float [] r)
    {
        // The arrays are kept by reference. groupsFromPoints recenters the vectors in p in place.
        point=p;
        value=r;

        // -- groups -------------------
        groups=groupsFromPoints(p,r,polerad,quali, displayAxis, bullets);
    }






    public xCones2Group (Vector3f [] p, float [] r, Appearance apLC)
    {
        point=p;
        value=r;
        coneAppear=apLC;

        // -- groups -------------------
        groups=groupsFromPoints(p,r,polerad,quali, displayAxis, bullets);
    }






    public xCones2Group (Vector3f [] p, float [] r, int PG)
    {
        // -- groups -------------------
        point=p;
        value=r;
        quali=PG;
        groups=groupsFromPoints(p,r,polerad,quali, displayAxis, bullets);
    }






    public xCones2Group (Vector3f [] p, float [] r, int PG, Appearance apLC)
    {
        // -- groups -------------------
        point=p;
        value=r;
        quali=PG;
        coneAppear=apLC;
        groups=groupsFromPoints(p,r,polerad,quali, displayAxis, bullets);
    }






    public xCones2Group (Vector3f [] p, float [] r, boolean b)
    {
        // -- groups -------------------
        point=p;
        value=r;
        bullets=b;
        groups=groupsFromPoints(p,r,polerad,quali, displayAxis, bullets);
    }






    public xCones2Group (Vector3f [] p, float [] r, boolean b, Appearance apLC)
    {
        // -- groups -------------------
        point=p;
        value=r;
        bullets=b;
        coneAppear=apLC;
        groups=groupsFromPoints(p,r,polerad,quali, displayAxis, bullets);
    }






    public xCones2Group (Vector3f [] p, float [] r, boolean b, int PG)
    {
        // -- groups -------------------
        point=p;
        value=r;
        bullets=b;
        quali=PG;
        groups=groupsFromPoints(p,r,polerad,quali, displayAxis, bullets);
    }






    public xCones2Group (Vector3f [] p, float [] r, boolean b, int PG, 
        Appearance apLC)
    {
        // -- groups -------------------
        point=p;
        value=r;
        bullets=b;
        quali=PG;
        coneAppear=apLC;
        groups=groupsFromPoints(p,r,polerad,quali, displayAxis, bullets);
    }






    /**
     *  Constructor from a cone structure. 
     */
    public xCones2Group (xConeStruc x)
    {
        // -- groups -------------------
        coneStruc=x.getAll();
        // quali, polerad, displayAxis and bullets are still at their field defaults here, because
        // this constructor sets none of them.
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc x, Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x.getAll();
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }






    /**
     *  Constructor from a cone structure. 
     */
    public xCones2Group (xConeStruc x, int PG)
    {
        // -- groups -------------------
        coneStruc=x.getAll();
        quali=PG;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc x, int PG, Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x.getAll();
        quali=PG;
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }






    /**
     *  Constructor from a cone structure. 
     */
    public xCones2Group (xConeStruc x, boolean b)
    {
        // -- groups -------------------
        coneStruc=x.getAll();
        bullets=b;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc x, boolean b, Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x.getAll();
        bullets=b;
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }






    /**
     *  Constructor from a cone structure. 
     */
    public xCones2Group (xConeStruc x, boolean b, int PG)
    {
        // -- groups -------------------
        coneStruc=x.getAll();
        bullets=b;
        quali=PG;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc x, boolean b, int PG, Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x.getAll();
        bullets=b;
        quali=PG;
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }






    /**
     *  Constructor from an array of cone structures. 
     */
    public xCones2Group (xConeStruc [] x)
    {
        // -- groups -------------------
        coneStruc=x;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc [] x, Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x;
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }






    /**
     *  Constructor from an array of cone structures. 
     */
    public xCones2Group (xConeStruc [] x, int PG)
    {
        // -- groups -------------------
        coneStruc=x;
        quali=PG;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc [] x, int PG, Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x;
        quali=PG;
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }






    /**
     *  Constructor from an array of cone structures. 
     */
    public xCones2Group (xConeStruc [] x, boolean b)
    {
        // -- groups -------------------
        coneStruc=x;
        bullets=b;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc [] x, boolean b, Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x;
        bullets=b;
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }






    /**
     *  Constructor from an array of cone structures. 
     */
    public xCones2Group (xConeStruc [] x, boolean b, int PG)
    {
        // -- groups -------------------
        coneStruc=x;
        bullets=b;
        quali=PG;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc [] x, boolean b, int PG, Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x;
        bullets=b;
        quali=PG;
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }








    /**
     *  Constructor from an array of cone structures. 
     */
    public xCones2Group (xConeStruc [] x, boolean b, int PG, boolean b2)
    {
        // -- groups -------------------
        coneStruc=x;
        bullets=b;
        quali=PG;
        displayAxis=b2;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }



    public xCones2Group (xConeStruc [] x, boolean b, int PG, boolean b2, 
        Appearance apLC)
    {
        // -- groups -------------------
        coneStruc=x;
        bullets=b;
        quali=PG;
        displayAxis=b2;
        coneAppear=apLC;
        groups=groupsFromConeStruc(coneStruc,polerad,quali, displayAxis, bullets);
    }





    /**
     * Returns the groups of this cone class.
     */
    public Group [] getGroups ()
    {
        return groups;
    }




    /**
     * The largest padded extent of the last build, i.e. the largest of the deltas.
     */
    public float getDimMax ()
    {
        return dimmax;
    }





    public float[] getMinCoord ()
    {
        // A new array is returned each time, so changing it does not touch the stored bounds.
        return new float[]{minx,miny,minz};
    }





    public float[] getMaxCoord ()
    {
        return new float[]{maxx,maxy,maxz};
    }




    /**
     * Just to get some <sourcecode> point </sourcecode> and 
     * <sourcecode> value </sourcecode> values or cone structures as test data.
     * Values outside 0 to 5 select the data set 3.
     */
    public void init (int decision)
    {
        // Any value outside 0..5, including the -1 that the boolean constructors pass, selects
        // data set 3.
        if (decision<0 || decision>5) {
            decision=3;
        }
        switch (decision)
        {
            case 0:
                Random zufall= new Random(1);
                // -- Datenanzahl, Datenorte, Datenwerte ----------
                if (point==null) {
                    int k=0;
                    // The first loop only counts the steps from -40 to 40 in steps of 20. That
                    // gives 5, which is the array size for the second loop.
                    for (int i=-40; i<=40; i=i+20) {
                        k++;
                    }
                    int nn=k;
                    Vector3f [] p=new Vector3f [nn];
                    float [] r=new float [nn];
                    k=0;
                    for (int i=-40; i<=40; i=i+20) {
                        p[k]=new Vector3f (i,(float)(300.0*Math.cos(i*Math.PI/
                            180)),(float)(50.0*Math.sin(i*Math.PI/180)));
                        // The seed is fixed at 1, so the pseudo-random values are the same in
                        // every run.
                        r[k]=20f*zufall.nextFloat();
                        k++;
                    }
                    point=p;
                    value=r;
                }
                break;
                
            case 1:
                // -- Example data: -------------------------------------------------
                Vector3f []p1=new Vector3f[2];
                float []r1=new float[2];

                // -- point coordinates: --------------------------------------------
                p1[0]=new Vector3f(0f,0f,0f);
                p1[1]=new Vector3f(1f,1f,1f);

                // -- values: -------------------------------------------------------
                r1[0]=0f;
                r1[1]=1f;

                point=p1;
                value=r1;
                break;
                
            case 2:
                // -- Example data: -------------------------------------------------
                Vector3f []p2=new Vector3f[3];
                float []r2=new float[3];
                // -- point coordinates: --------------------------------------------
                p2[0]=new Vector3f(-1f,-1f,-1f);
                p2[1]=new Vector3f(0f,0f,0f);
                p2[2]=new Vector3f(1f,-2f,1f);

                // -- values: -------------------------------------------------------
                r2[0]=0.2f;
                r2[1]=0.5f;
                r2[2]=0.2f;

                point=p2;
                value=r2;
                break;
                
            case 3:
                Vector3f[] nodes={ new Vector3f(3,10,15), new Vector3f(0,20,10), 
                    new Vector3f(11,30,3), new Vector3f(13,19,11), new Vector3f(17,21,12), 
                    new Vector3f(24,25,9), new Vector3f(29,22,24), new Vector3f(37,23,15), 
                    new Vector3f(36,30,17), new Vector3f(34,11,12), new Vector3f(22,15,13), 
                    new Vector3f(19,10,10), new Vector3f(14,3,8), new Vector3f(23,2,12), 
                    new Vector3f(28,7,14), new Vector3f(33,5,16), new Vector3f(5,4,10), 
                    new Vector3f(0,0,5), new Vector3f(40,15,15), new Vector3f(0,35,10)};

                // This local array hides the value field. In this case only coneStruc is set, so
                // point and value keep their previous state.
                float []value={0,4,2,1,3,2,1,3,1,1,2,3,5,4,2,4,3,5,3,2};
          
                xConeStruc []xCSl2=new xConeStruc [nodes.length];
                for (int i=0; i<xCSl2.length; i++) {
                    xCSl2[i]=new xConeStruc(nodes[i], value[i],i);
                }
                xCSl2[1].addSucc(xCSl2[0]);
                xCSl2[1].addSucc(xCSl2[3]);
                xCSl2[3].addSucc(xCSl2[2]);
                xCSl2[4].addSucc(xCSl2[3]);

                // Links are set both through addSucc and through addPrec. How each one is stored
                // is up to xConeStruc.
                xCSl2[5].addPrec(xCSl2[4]);
                xCSl2[10].addSucc(xCSl2[4]);
                xCSl2[5].addSucc(xCSl2[6]);
                xCSl2[6].addSucc(xCSl2[7]);
                xCSl2[6].addSucc(xCSl2[10]);
                xCSl2[10].addPrec(xCSl2[9]);
                xCSl2[7].addSucc(xCSl2[8]);
                xCSl2[10].addPrec(xCSl2[11]);
                xCSl2[11].addPrec(xCSl2[12]);
                xCSl2[11].addPrec(xCSl2[13]);
                xCSl2[14].addSucc(xCSl2[13]);
                xCSl2[15].addPrec(xCSl2[14]);
                xCSl2[12].addSucc(xCSl2[16]);
                xCSl2[17].addSucc(xCSl2[16]);
                xCSl2[7].addSucc(xCSl2[18]);
                xCSl2[18].addSucc(xCSl2[9]);
                xCSl2[1].addSucc(xCSl2[19]);
                xCSl2[19].addSucc(xCSl2[2]);
                coneStruc=xCSl2;
                break;
                
            case 4:
                // -- Example data: -------------------------------------------------
                // -- point coordinates: --------------------------------------------
                Vector3f []t1=new Vector3f[4];
                // -- 0 --
                t1[0]=new Vector3f(0.0f,0.0f,0.0f);
                // -- 1 --
                t1[1]=new Vector3f(10.0f,0.0f,0.0f);
                // -- 2 --
                t1[2]=new Vector3f(5.0f,10.0f,0.0f);
                // -- 3 --
                t1[3]=new Vector3f(5.0f,5.0f,10.0f);

                // -- values: -------------------------------------------------------
                float []r4={1f,1f,1f,1f,1f,1f};
                xConeStruc []xCSl=new xConeStruc [t1.length];
                for (int i=0; i<xCSl.length; i++) {
                    xCSl[i]=new xConeStruc(t1[i], r4[i],i);
                }
                xCSl[0].addSucc(xCSl[1]);
                xCSl[1].addSucc(xCSl[2]);
                // The successor links close the cycle 0→1→2→0. Each of these three also points to
                // vertex 3.
                xCSl[2].addSucc(xCSl[0]);
                xCSl[0].addSucc(xCSl[3]);
                xCSl[1].addSucc(xCSl[3]);
                xCSl[2].addSucc(xCSl[3]);
                coneStruc=xCSl;
                break;

            case 5:
                // -- Example data: -------------------------------------------------
                // -- point coordinates: --------------------------------------------
                Vector3f []s1=new Vector3f[6];

                // -- 0 --
                s1[0]=new Vector3f(0.0f,3f,0.0f);
                // -- 1 --
                s1[1]=new Vector3f(2.0f,0f,0.0f);
                // -- 2 --
                s1[2]=new Vector3f(5.0f,0f,0.0f);
                // -- 3 --
                s1[3]=new Vector3f(7f,3f,0.0f);
                // -- 4 --
                s1[4]=new Vector3f(5.0f,6f,0.0f);
                // -- 5 --
                s1[5]=new Vector3f(2.0f,6f,0.0f);

                // -- values: -------------------------------------------------------
                float []r5={1f,1f,1f,1f,1f,1f};
                xConeStruc []xCSl1=new xConeStruc [s1.length];
                for (int i=0; i<xCSl1.length; i++) {
                    xCSl1[i]=new xConeStruc(s1[i], r5[i],i);
                }
                xCSl1[0].addSucc(xCSl1[1]);
                xCSl1[1].addSucc(xCSl1[2]);
                xCSl1[2].addSucc(xCSl1[3]);
                xCSl1[3].addSucc(xCSl1[4]);
                xCSl1[4].addSucc(xCSl1[5]);
                // The links form a closed ring 0→1→…→5→0.
                xCSl1[5].addSucc(xCSl1[0]);
                coneStruc=xCSl1;
                break;

            default : break;
        }
    }




    /**
     * This rebuilds from the current fields. point is shifted again each time it is called.
     */
    public void calcGroupsFromPoints()
    {
        groups=groupsFromPoints(point,value,polerad,quali, 
                    displayAxis, bullets);
    }


    public void calcGroupsFromConeStruc()
    {
        groups=groupsFromConeStruc(coneStruc,polerad,
                    quali, displayAxis, bullets);
    }


    /**
     * Method to calculate the groups dependent on a given set of vertex 
     * points and corresponding values and a level of quality of use.
     * The points are shifted so that the center of their bounding box is
     * the origin.
     *
     * @param p Vector with the vertex points.
     * @param r Array with the values of the vertex points.
     * @param rel Relative radius of the axis (default 0.01f).
     * @param pg Level of quality of use.
     * @param axis Use value false if you don't want to display the axis with this
     *                       cone group.
     * @param bullets Bullets flag passed on to the cones.
     *
     * @return The groups of this cone class.
     */
    public Group [] groupsFromPoints(Vector3f []p,float []r, float rel, int pg, 
        boolean axis, boolean bullets)
    {

        // -- Example data: -------------------------------------------------
        Vector3f []point=p;
        float []value=r;

        // -- Axes behaviour: -----------------------------------------------
        float minx,maxx;
        float miny,maxy;
        float minz,maxz;
        float dimmax;

        // -- x Achse -----------------------------------
        minx=Float.MAX_VALUE;
        maxx=-Float.MAX_VALUE;
        // -- y Achse -----------------------------------
        miny=Float.MAX_VALUE;
        maxy=-Float.MAX_VALUE;
        // -- z Achse --------------------------
        minz=Float.MAX_VALUE;
        maxz=-Float.MAX_VALUE;

        for (int i=0; i<point.length; i++) {
            minx=((point[i].x<minx)?point[i].x:minx);
            maxx=((point[i].x>maxx)?point[i].x:maxx);
            miny=((point[i].y<miny)?point[i].y:miny);
            maxy=((point[i].y>maxy)?point[i].y:maxy);
            minz=((point[i].z<minz)?point[i].z:minz);
            maxz=((point[i].z>maxz)?point[i].z:maxz);
        }
        // The +1 keeps every delta at least 1, even when all points share one coordinate. dimmax
        // therefore never drops to zero, and the axis radius dimmax*rel stays positive. With an
        // empty point array the min and max stay at ±Float.MAX_VALUE, and the deltas overflow to
        // infinity.
        float deltax=(maxx-minx)+1f, deltay=(maxy-miny)+1f, deltaz=(maxz-minz)+1f;
        float max1=(deltax>deltay)?deltax:deltay;
        dimmax=(deltaz>max1)? deltaz: max1;

        /** @achtung Korrektes Positionieren der Punkte, in dem
            * jeder um den Mittelpunkt der Achse verschoben wird. */
        for (int i=0; i<point.length; i++) {
            // Each coordinate is moved by min plus floor(delta/2), where delta is the extent plus
            // 1. Example: x from 0 to 40 gives deltax 41 and floor 20, so x is shifted by 20 and
            // the points land in -20..20. This changes the caller's Vector3f objects in place, so
            // passing the same array twice shifts it twice.
            point[i].x -= minx+Math.floor(deltax/2.0f);
            point[i].y -= miny+Math.floor(deltay/2.0f);
            point[i].z -= minz+Math.floor(deltaz/2.0f);
        }

        // The stored bounds are symmetric about the origin and set to ±floor(delta/2). Because of
        // the floor and the +1 padding, they can differ slightly from the shifted extremes when
        // the coordinates are not integers.
        minx=-(float) Math.floor(deltax/2.0f);
        maxx=+(float) Math.floor(deltax/2.0f);
        miny=-(float) Math.floor(deltay/2.0f);
        maxy=+(float) Math.floor(deltay/2.0f);
        minz=-(float) Math.floor(deltaz/2.0f);
        maxz=+(float) Math.floor(deltaz/2.0f);


        // -- Default appearance for each cone: ---------------------------
        if (coneAppear==null) coneAppear=new xAppearance().newAppearance ();

        Group [] groups=null;
        // The array has one slot for the cones and a second one, placed first, for the axis when
        // it is drawn.
        if (axis) groups=new Group [2];
        else groups=new Group [1];

        int i=0;

        if (axis) {
            // -- Create axis: ------------------------------------------------
            xAxis3D axis3D=new xAxis3D (minx,maxx,miny,maxy,minz,maxz,
                dimmax*rel,coneAppear,pg);
            // The axis goes first, so the cones are always the last element of the array.
            groups[i++]=axis3D.getChild ();
        }
        // -- Create cones: ---------------------------------------------------
        xCones cones=new xCones(point,coneAppear,value,pg, bullets);
        groups[i++]=cones.getChild();

        // -- Zum speichern:
        this.minx=minx;
        this.maxx=maxx;
        this.miny=miny;
        this.maxy=maxy;
        this.minz=minz;
        this.maxz=maxz;
        this.dimmax=dimmax;
        this.groups=groups;
        return groups;
    }





    /**
     * Method to calculate the groups dependent on a given set of cone 
     * structures and a level of quality of use. The positions of the
     * structures are shifted so that the center of their bounding box is
     * the origin.
     *
     * @param xcs Object with all vertex point, specific values and also their
     *            relation to each other.
     * @param rel Relative radius of the axis.
     * @param pg Level of quality of use.
     * @param axis Use value false if you don't want to display the axis with this
     *                       cone group.
     * @param bullets Bullets flag passed on to the cones.
     *
     * @return The groups of this cone class.
     */
    public Group [] groupsFromConeStruc(xConeStruc [] xcs,float rel, int pg, 
        boolean axis, boolean bullets)
    {

        // -- Example data: -------------------------------------------------
        Vector3f [] point=new Vector3f[xcs.length];
        float [] value=new float[xcs.length];
        for (int i=0; i<xcs.length; i++) {
            point[i]=xcs[i].pos;
            value[i]=xcs[i].rr;
        }


        // -- Axes behaviour: -----------------------------------------------
        float minx,maxx;
        float miny,maxy;
        float minz,maxz;
        float dimmax;

        // -- x Achse-----------------------------------
        minx=Float.MAX_VALUE;
        maxx=-Float.MAX_VALUE;
        // -- y Achse-----------------------------------
        miny=Float.MAX_VALUE;
        maxy=-Float.MAX_VALUE;
        // -- z Achse --------------------------
        minz=Float.MAX_VALUE;
        maxz=-Float.MAX_VALUE;

        for (int i=0; i<point.length; i++) {
            minx=((point[i].x<minx)?point[i].x:minx);
            maxx=((point[i].x>maxx)?point[i].x:maxx);
            miny=((point[i].y<miny)?point[i].y:miny);
            maxy=((point[i].y>maxy)?point[i].y:maxy);
            minz=((point[i].z<minz)?point[i].z:minz);
            maxz=((point[i].z>maxz)?point[i].z:maxz);
        }
        // Same +1 padding as in groupsFromPoints, so a flat or single-point set still gives a
        // dimmax of at least 1.
        float deltax=(maxx-minx)+1f, deltay=(maxy-miny)+1f, deltaz=(maxz-minz)+1f;
        float max1=(deltax>deltay)?deltax:deltay;
        dimmax=(deltaz>max1)? deltaz: max1;

        /**
         * @achtung Korrektes Positionieren der Punkte, in dem
         * jeder um den Mittelpunkt der Achse verschoben wird.
         */
        for (int i=0; i<point.length; i++) {
            // These are the same objects as the xConeStruc pos fields, so the cone structures
            // themselves get shifted. Calling this twice on one array moves them again.
            point[i].x -= minx+Math.floor(deltax/2.0f);
            point[i].y -= miny+Math.floor(deltay/2.0f);
            point[i].z -= minz+Math.floor(deltaz/2.0f);
        }

        // The bounds are symmetric, ±floor(delta/2), and are passed to the axis and kept for
        // getMinCoord and getMaxCoord.
        minx=-(float) Math.floor(deltax/2.0f);
        maxx=+(float) Math.floor(deltax/2.0f);
        miny=-(float) Math.floor(deltay/2.0f);
        maxy=+(float) Math.floor(deltay/2.0f);
        minz=-(float) Math.floor(deltaz/2.0f);
        maxz=+(float) Math.floor(deltaz/2.0f);


        // -- Default appearance for each cone: ---------------------------
        if (coneAppear==null) coneAppear=new xAppearance().newAppearance ();

        if (axis) groups=new Group [2];
        else groups=new Group [1];

        int i=0;


        if (axis) {
            // -- Create axis: ------------------------------------------------
            xAxis3D axis3D=new xAxis3D (minx,maxx,miny,maxy,minz,maxz,
                dimmax*rel,coneAppear,pg);
            groups[i++]=axis3D.getChild ();
        }
        // -- Create cones: ---------------------------------------------------
        xCones cones=new xCones(xcs,coneAppear,pg, bullets);
        groups[i++]=cones.getChild();

        this.minx=minx;
        this.maxx=maxx;
        this.miny=miny;
        this.maxy=maxy;
        this.minz=minz;
        this.maxz=maxz;
        this.dimmax=dimmax;
        this.groups=groups;
        return groups;
    }

}
