/*
 * Runs seven fixed XYZ samples through the CIECAM97 model and back, printing each stage. Each
 * sample is converted to JCH with scene white xyz and view 0, then returned to XYZ with white
 * xyzd65 and view 2; the result replaces the sample in xyt.
 */
import zjava.CIECAM97.CIECAM97;
import zjava.CIECAM97.JCH;
import zjava.CIECAM97.SCENE;
import zjava.CIECAM97.VIEW;
import zjava.CIECAM97.XYZ;

public class xzCIECAM97 {
public static void main( String options[]) {

	int il;
	VIEW v = new VIEW();
	v.setView( 0);
	XYZ xyz = new XYZ();
	xyz.x = 98.02670946123854;
	xyz.y = 100;
	xyz.z = 117.98152335018044;

	XYZ xyzd65 = new XYZ();
	xyzd65.x = 96.42893092316473;
	xyzd65.y = 100;
	xyzd65.z = 82.46843181356357;

	SCENE s = new SCENE();
	s.La = 637;
	s.Yb = 20;
	s.w = xyz;

	XYZ[] xyt = new XYZ[6+1];
	for ( il=0; il<xyt.length; il++) xyt[il] = new XYZ();
	xyt[0].x = 96.42;
	xyt[0].y = 100;
	xyt[0].z = 82.49;
	xyt[1].x = 77.14;
	xyt[1].y = 80;
	xyt[1].z = 65.99;
	xyt[2].x = 57.85;
	xyt[2].y = 60;
	xyt[2].z = 49.49;
	xyt[3].x = 38.57;
	xyt[3].y = 40;
	xyt[3].z = 33.0;
	xyt[4].x = 19.28;
	xyt[4].y = 20;
	xyt[4].z = 16.5;
	xyt[5].x = 9.64;
	xyt[5].y = 10;
	xyt[5].z = 8.25;
	xyt[6].x = 4.82;
	xyt[6].y = 5;
	xyt[6].z = 4.12;

	for ( il=0; il<xyt.length; il++) {
		System.out.println();
		System.out.println( "xyz: "+xyt[il]);
		// White and view are reset on every pass because the back conversion switches both, and
		// the forward step must see the original settings.
		s.w = xyz;
		v.setView( 0);
		JCH j = CIECAM97.XYZtoJCH( xyt[il], v, s);
		System.out.println( "jch: "+j);
		s.w = xyzd65;
		v.setView( 2);
		xyt[il] = CIECAM97.JCHtoXYZ( j, v, s);
		System.out.println( "xyz: "+xyt[il]);
	}
} //main
}
