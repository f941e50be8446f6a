/*
 * Builds one Group holding a chain of xCylinder shapes, one between each pair of consecutive
 * points, so n points give n-1 segments and fewer than two points give an empty group.
 */
import javax.media.j3d.Appearance;
import javax.media.j3d.Group;
import javax.vecmath.Vector3f;

//*****************************************************************************
//Class xPoles
//---------------------------------------------------------------------------------------------------

public class xPoles {

    private Group group = new Group(); 

    //---------------------------------------------------
    //Cons
    public xPoles(Vector3f[] vector, Appearance apiece, float radius) {
      for (int k=0; k<vector.length-1; k++) {
        xCylinder seg = new xCylinder(vector[k], vector[k+1], radius, 10, apiece);
        group.addChild(seg.getShape());
      }
    }
    
    /**
     * Same chain, but segment k takes its appearance from app[appind[k]], so appind needs at least
     * vector.length-1 entries.
     */
    public xPoles(Vector3f[] vector, Appearance[] app, int[] appind, float radius) {
      for (int k=0; k<vector.length-1; k++) {
        xCylinder seg = new xCylinder(vector[k], vector[k+1], radius, 10, app[appind[k]]);
        group.addChild(seg.getShape());
      }
    }


    //---------------------------------------------------
    public Group getChild() {return group;}

}
