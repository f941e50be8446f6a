package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

/** ***************************************************************************
 * 3D appearance.<br>
 * Return a Java 3D Appearance object fitting to a requested style
 * defined in idx = appearance:
 * <pre>
 *    case  0: Material
 *    case  1: ColoringAttributes
 *    case  2: no culling, LINE
 *    case  3: no culling, POINT
 *    case  4: NormalExpLine
 *    case  5: Color/transparency mapped pictures art
 *    case  6: ColorInterpText
 *    case  7: NormalExpFill
 *    case  8: axis
 *    case  9: AxisYellow
 *    default: green coloring
 * </pre>
 */
public class xAppearance {
   public static final Color3f BLACK= new Color3f( 0f, 0f, 0f);
   public static final Color3f WHITE= new Color3f( 1f, 1f, 1f);

   /** requested appearance style, see class description */
   public int idx= 0;

   /** color of object
    * <p>used to override defaults
    * in case of Material: ambient/diffuse/specular - color
    * (default in case of null for appearance 0: black emissive color)
    */
   public Color3f objColor= null;

   public xAppearance() {
   }

   public static void main(String[] args) {
   }

   /** returns a new 3D Appearance object suitable
     * for the idx'th method
     * @return Appearance appearance appropriate for idx
     */
    public Appearance newAppearance() {

       // Each call returns a new Appearance, but objColor may be shared across the results.
       Appearance appear= new Appearance();

       switch (idx) {
       case 0: { // Material
          { // create material of object in scene
             // * <pre>
             //  * <li>ambientColor
             //  *     - The material's ambient color. </li>
             //  * <li>emissiveColor
             //  *     - The light emitted by this material.</li>
             //  * <li>diffuseColor
             //  *     - The material's diffuse color.</li>
             //  * <li>specularColor
             //  *     - The material's specular color.</li>
             //  * <li>shininess
             //  *     - The material's shininess.</li>
             //   <pre>
             Color3f objectColorDarkBG= new Color3f(0.05f, 0.05f, 0.2f);
             // Material arguments are ambient, emissive, diffuse, specular, shininess. A given
             // objColor becomes the emissive color, otherwise black. The shininess of 110 lies in
             // Java 3D's 1..128 range.
             Color3f darkerColor = new Color3f( 0.25f, 0.25f, 0.25f);
             Color3f Specular    = new Color3f( 0.7f, 0.7f, 0.7f);
             Color3f cardinalRed = new Color3f( 0.9f, 0.9f, 0.9f);
             Material material;
             if (objColor != null) {
                 material = new Material(darkerColor
                                        , objColor
                                        , Specular, cardinalRed, 110.0f);
             } else {
                 material = new Material(darkerColor, BLACK
                                        , Specular, cardinalRed, 110.0f);
             }
             material.setLightingEnable( true );
             appear.setMaterial( material );
          }
          break;
       } case 1: { // ColoringAttributes
          // A default color is written into the objColor field, so this instance keeps that color
          // on later calls, even with another idx.
          if (objColor == null) { // standard color: deep pink
             objColor= new Color3f(1.0f, .20f, .40f);
          }
          ColoringAttributes ca= new ColoringAttributes();
          ca.setColor( objColor );
          appear.setColoringAttributes( ca );
          break;
       } case 2: { // no culling, LINE
          if (objColor == null) {
             objColor= new Color3f(1.0f, .80f, .80f); // light pink
          }
          ColoringAttributes ca= new ColoringAttributes();
          ca.setColor( objColor );
          appear.setColoringAttributes( ca );
          PolygonAttributes pa= new PolygonAttributes();
          pa.setPolygonMode( PolygonAttributes.POLYGON_LINE );
          pa.setCullFace( PolygonAttributes.CULL_NONE );
          appear.setPolygonAttributes( pa );
          break;
       }
       case 3: { // no culling, POINT
          if (objColor == null) {
             objColor= new Color3f(.20f, .20f, 1.0f); // blue points
          }
          ColoringAttributes ca= new ColoringAttributes();
          ca.setColor( objColor );
          appear.setColoringAttributes( ca );
          PolygonAttributes pa= new PolygonAttributes();
          pa.setPolygonMode( PolygonAttributes.POLYGON_POINT);
          pa.setCullFace( PolygonAttributes.CULL_NONE );
          appear.setPolygonAttributes( pa );
          PointAttributes pta= new PointAttributes();
          pta.setPointSize( 1.0f );
          appear.setPointAttributes( pta );
          break;
       }
       case 4: { // NormalExpLine
          if (objColor == null) { // red
             objColor= new Color3f(.80f, .0f, .0f);
          }
          // Ambient and diffuse are objColor and specular is white. Lines differ from the fill
          // style of case 7 only in that white highlight.
          appear.setMaterial(new Material(objColor, BLACK, objColor, WHITE, 80.0f));
          break;
       }
       case 5: { // ColorInterpText preset
          String textureName= "apimage.jpg";

          // applying texture color mapping rules
          TextureAttributes texAtt= new TextureAttributes();
          // MODULATE multiplies texture colors with the lit material color. No texture is attached
          // here.
          texAtt.setTextureMode (TextureAttributes.MODULATE);
          appear.setTextureAttributes( texAtt );
          // standard white material
          appear.setMaterial(
             new Material( WHITE, BLACK, WHITE, BLACK, 1.0f) );
          break;
       }
       case 6: { // ColorInterpText
          // transparency
          TransparencyAttributes ta= new TransparencyAttributes();
          // SCREEN_DOOR transparency draws about half of the pixels at 0.5 rather than blending
          // them.
          ta.setTransparencyMode(TransparencyAttributes.SCREEN_DOOR);
          ta.setTransparency( 0.5f );
          appear.setTransparencyAttributes( ta );
          // culling
          PolygonAttributes pa= new PolygonAttributes();
          pa.setCullFace( PolygonAttributes.CULL_NONE );
          appear.setPolygonAttributes( pa );
          if (objColor == null) { // shining blue
             objColor= new Color3f(0.7f, .80f, 1.0f);
          }
          appear.setMaterial(new Material(objColor, BLACK, objColor, BLACK, 1.0f));
          break;
       }
       case 7: { // NormalExpFill
          if (objColor == null) { // red
             objColor= new Color3f(.80f, .0f, .0f);
          }
          appear.setMaterial(new Material(objColor, BLACK, objColor, BLACK, 80.0f));
          break;
       }
       case 8: { // axis
          if (objColor == null) { // black nodes
             objColor= BLACK;
          }
          // Emissive is also objColor, so axis nodes stay visible without lighting.
          appear.setMaterial(new Material(objColor, objColor, objColor, WHITE, 80.0f));
          break;
       }
       case 9: { // axis/ cube yellow_orange
          if (objColor == null) { // yellow_orange nodes
             objColor= new Color3f(0.8f, .80f, 0f);
          }
          appear.setMaterial(new Material(objColor, BLACK, objColor, WHITE, 80.0f));
          break;
       }
       // Any idx outside 0..9 gives flat green with no material.
       default: { // in default just green coloring
          ColoringAttributes ca=new ColoringAttributes();
          ca.setColor(new Color3f(0.0f, 1.0f, 0.0f));    // green
          appear.setColoringAttributes(ca);
          break;
       }
    } // end switch
    return appear;
 } // end newAppearance()

} // end class xAppearance
