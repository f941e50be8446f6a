/*
 * Java 3D behavior that turns mouse drags on a canvas into an accumulated transform for one
 * TransformGroup. initialize arms a wakeup on a mouse press or drag. Each press records the
 * button, the modifier keys and a pointer position normalized to the canvas centre. Each drag
 * turns the movement since the last event into a scale, rotation or translation that is
 * premultiplied into modelTrans and written to the group. processStimulus re-arms the same wakeup
 * at its end, so the behavior keeps reacting.
 */
import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.SceneGraphPath;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.Vector3f;

public class xPickDragBehavior extends Behavior {

  WakeupCriterion[] mouseEvents; 
  WakeupOr mouseCriterion;
  double scale; 
  double xx, yy, mx, my, x_last, y_last;
  double x_angle, y_angle, z_angle, x_factor,  y_factor,z_factor;   
  Transform3D modelTrans; 
  Transform3D transformX; 
  Transform3D transformY;
  Transform3D transformZ;
  Transform3D transformScale; 
  Transform3D transformT; 
  TransformGroup transformGroup;
  Canvas3D canvas3D;
  SceneGraphPath[] sceneGraphPath;
  boolean parallel;
  int butt = 0;
  boolean shift = false;
  boolean cntrl = false;
  boolean altdn = false;

  xPickDragBehavior(Canvas3D canvas3D, TransformGroup transformGroup)  {

    super();
    this.canvas3D = canvas3D;
    this.transformGroup = transformGroup;
    modelTrans = new Transform3D();
    transformX = new Transform3D();
    transformY = new Transform3D();
    transformZ = new Transform3D();
    transformScale = new Transform3D();
    transformT = new Transform3D();
    parallel = true;
  }

  public void initialize() {
 
    scale = 1.0; 
    xx = 0.0;
    yy = 0.0;
    x_last = 0; 
    y_last = 0; 
    x_angle = 0.0;
    y_angle = 0.0;
    z_angle = 0.0;

    mouseEvents = new WakeupCriterion[2];
    mouseEvents[0] = new WakeupOnAWTEvent(MouseEvent.MOUSE_DRAGGED);
    mouseEvents[1] = new WakeupOnAWTEvent(MouseEvent.MOUSE_PRESSED);
    mouseCriterion = new WakeupOr(mouseEvents);
    wakeupOn(mouseCriterion);
  }
  
  public void processStimulus(Enumeration criteria) {

    // Half the canvas size, so positions map to about -1 at the left or top edge, 0 at the centre
    // and 1 at the right or bottom, e.g. width 400 and x 300 give 0.5.
    mx = canvas3D.getWidth()/2;
    my = canvas3D.getHeight()/2;
    while (criteria.hasMoreElements()) {
      WakeupCriterion wakeup = (WakeupCriterion) criteria.nextElement();
      if (wakeup instanceof WakeupOnAWTEvent) {
        AWTEvent[] event = ((WakeupOnAWTEvent)wakeup).getAWTEvent();
        
        for (int i=0; i<event.length; i++) {
          int eventId = event[i].getID();
          
          if (eventId == MouseEvent.MOUSE_PRESSED) {
              // Button and modifiers are taken only at press time and apply to every drag until
              // the next press.
              butt  = ((MouseEvent)event[i]).getButton();
              shift = ((MouseEvent)event[i]).isShiftDown();
              cntrl = ((MouseEvent)event[i]).isControlDown();
              altdn = ((MouseEvent)event[i]).isAltDown();
              x_last = (((MouseEvent)event[i]).getX()-mx)/mx;
              y_last = (((MouseEvent)event[i]).getY()-my)/my;

          } else if (eventId == MouseEvent.MOUSE_DRAGGED) { 
              xx = (((MouseEvent)event[i]).getX()-mx)/mx;
              yy = (((MouseEvent)event[i]).getY()-my)/my;
              double x = xx-x_last;
              double y = yy-y_last;
              // Shift overrides the button: each drag event scales by 1.03 when moving right,
              // otherwise by 0.97.
              if (shift) {
                if (x > 0) 
                  scale = 1.03;
                else 
                  scale = 0.97;
                transformScale.set(scale);
                modelTrans.mul(transformScale, modelTrans);
              }
              else if (butt == 1) {
                // Vertical motion rotates about X and horizontal motion about Y, each damped by a
                // cosine toward the left/right or top/bottom edges; z_angle, the cross product of
                // position and motion, rolls the model when dragging around the centre.
                double x_factor = Math.cos(xx*Math.PI/2.0d);
                double y_factor = Math.cos(yy*Math.PI/2.0d);
                x_angle = x_factor * y;
                y_angle = y_factor * x;
                z_angle = (yy*x) - (xx*y);
                transformX.rotX(x_angle);
                transformY.rotY(y_angle);
                transformZ.rotZ(z_angle);
                // Premultiplying applies each new step on top of all earlier ones.
                modelTrans.mul(transformX, modelTrans);
                modelTrans.mul(transformY, modelTrans);
                modelTrans.mul(transformZ, modelTrans);
              } else if (butt == 3) {
                // Right button pans by 200 units per normalized unit; y is negated because screen
                // y grows downward.
                transformT.set(new Vector3f( 200.0f*(float)x, -200.0f*(float)y, 0.0f));
                modelTrans.mul(transformT, modelTrans);
              } else if (butt == 2) {
                // Middle button moves along z by the horizontal motion.
                transformT.set(new Vector3f( 0.0f, 0.0f, 200.0f*(float)x));
                modelTrans.mul(transformT, modelTrans);
              }
              
              transformGroup.setTransform(modelTrans);

              x_last = xx;
              y_last = yy;

          }
        }
      }
    }
    // A wakeup condition fires once, so it is re-armed for the next mouse event.
    wakeupOn(mouseCriterion);
  }
}
