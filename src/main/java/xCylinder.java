/*
 * Builds the curved wall of a cylinder between points a and b as a Java 3D QuadArray, one quad per
 * side with per-vertex normals, held in a Shape3D with the given Appearance. Each ring point is a
 * combination of a unit frame plus the midpoint: p2 runs along the axis, and xaxis and yaxis run
 * across it.
 */
import javax.media.j3d.Appearance;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Vector3f;

public class xCylinder{
float[]verts;
float[]normals;
QuadArray quad = null;    
float div=3;
Shape3D shape;

public xCylinder(Vector3f a, Vector3f b, float radi, int sides,Appearance ap){
   int i;
     if(sides<3)sides=3;
      div = sides;
     // Each side quad has four vertices of three floats, giving 12 floats per side.
     verts = new float[sides*12];
     normals = new float[sides*12];

Vector3f center=new Vector3f();
center.add(a,b);
center.scale(.5f);
Vector3f p2=new Vector3f();

p2.sub(a,b);
 float leng=p2.length();
 Vector3f p =new Vector3f(0,leng/2f,0);
   p2=new Vector3f();
p2.sub(b,center);

    double r=Math.sqrt(p2.x*p2.x + p2.y*p2.y + p2.z*p2.z);


    // find some vector orthoganal to p2
  Vector3f xaxis =new Vector3f();
    // Both choices are orthogonal to p2 and nonzero for any nonzero p2.
    if(Math.abs(p2.x) > Math.abs(p2.z))  xaxis=new Vector3f(-p2.y,p2.x, 0);
    else            xaxis=new Vector3f( 0,   p2.z,-p2.y);

    xaxis.normalize();

    xaxis.scale((float)r);

    // third axis: cross product of xaxis and p2
   Vector3f yaxis=new Vector3f();
yaxis.x=( xaxis.y * p2.z) - ( xaxis.z * p2.y);
yaxis.y=( xaxis.z * p2.x) - ( xaxis.x * p2.z);
yaxis.z=( xaxis.x * p2.y) - ( xaxis.y * p2.x);
  yaxis.normalize();

yaxis.scale((float)r);   



// Since r is leng/2, scaling by 2/leng makes all three axes unit length: with leng 4, xaxis goes
// from 2 to 1.
xaxis.scale(2/leng);
p2.scale(2/leng);
yaxis.scale(2/leng);


    double i3 = 2d*Math.PI/div;
    for( i = 0; i < sides; i++)    
{
    float x = radi*(float)Math.cos( i*i3 );
   float y = -leng/2f;
    float z =  radi*(float)Math.sin( i*i3 );

   float x2 = radi*(float) Math.cos( (i+1)*i3);
    float y2 = leng/2f;
    float z2 = radi*(float)Math.sin( (i+1)*i3 );


// Corners run bottom at angle i, top at i, top at i+1, then bottom at i+1.
verts[12*i]   = xaxis.x*x+p2.x*y+yaxis.x*z+center.x;
verts[12*i+1] = xaxis.y*x+p2.y*y+yaxis.y*z+center.y;
verts[12*i+2] = xaxis.z*x+p2.z*y+yaxis.z*z+center.z;

verts[12*i+3] = xaxis.x*x+p2.x*y2+yaxis.x*z+center.x;
verts[12*i+4] = xaxis.y*x+p2.y*y2+yaxis.y*z+center.y;
verts[12*i+5] = xaxis.z*x+p2.z*y2+yaxis.z*z+center.z;

verts[12*i+6] = xaxis.x*x2+p2.x*y2+yaxis.x*z2+center.x;
verts[12*i+7] = xaxis.y*x2+p2.y*y2+yaxis.y*z2+center.y;
verts[12*i+8] = xaxis.z*x2+p2.z*y2+yaxis.z*z2+center.z;

verts[12*i+9] = xaxis.x*x2+p2.x*y+yaxis.x*z2+center.x;
verts[12*i+10] = xaxis.y*x2+p2.y*y+yaxis.y*z2+center.y;
verts[12*i+11] = xaxis.z*x2+p2.z*y+yaxis.z*z2+center.z;

// Normals point radially, with cos along xaxis plus sin along yaxis as in the vertex placement; y
// and z now hold sin and cos.
y = (float)Math.sin( i*i3 );
z = (float)Math.cos( i*i3 );

y2 = (float)Math.sin( (i+1)*i3 );
z2 = (float)Math.cos( (i+1)*i3 );

normals[12*i  ] = xaxis.x*z+yaxis.x*y;
normals[12*i+1] = xaxis.y*z+yaxis.y*y;
normals[12*i+2] = xaxis.z*z+yaxis.z*y;

normals[12*i+3] = normals[12*i];
normals[12*i+4] = normals[12*i+1];
normals[12*i+5] = normals[12*i+2];

normals[12*i+6] = xaxis.x*z2+yaxis.x*y2;
normals[12*i+7] = xaxis.y*z2+yaxis.y*y2;
normals[12*i+8] = xaxis.z*z2+yaxis.z*y2;

normals[12*i+9] = normals[12*i+6];
normals[12*i+10]= normals[12*i+7];
normals[12*i+11]= normals[12*i+8];
  
	}


  quad = new QuadArray(sides*4, QuadArray.COORDINATES|QuadArray.NORMALS );
	quad.setCoordinates(0, verts);
	quad.setNormals(0,normals);


    shape = new Shape3D( quad, ap );

}
Shape3D getShape(){return shape;}
 }
