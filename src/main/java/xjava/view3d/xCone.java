/*
 * Builds Java 3D quad meshes for tapered tubes. Each constructor lays out ring corners and
 * per-vertex normals in a local frame whose y axis runs along the tube, and turns them into world
 * space with a matrix built from the axis and perpVec. It then packs them into the flat verts and
 * normals arrays and wraps those in a QuadArray inside the Shape3D that getShape returns. The
 * two-point constructor draws the side of one frustum; the three-point constructors build the
 * mid-to-end segment along the start-to-mid axis, rotate it about mid onto the mid-to-end
 * direction, and may add joint quads at mid, as chosen by oneFacet. The last constructor can also
 * twist the rings around the first axis and records a frame angle in nphi.
 */
package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

/**
 * Holds one tessellated tube surface; every field is filled inside a constructor, so an instance
 * is complete as soon as it is built.
 */
public class xCone {
    /**
     * Flat xyz arrays, 3 floats per vertex and 4 vertices per quad, in the order the QuadArray
     * reads them; normals[k] belongs to the vertex at verts[k].
     */
    float[] verts, normals;
    QuadArray quad = null;
    Shape3D shape;
    float nphi;  // twist of the first segment's frame relative to the second segment's frame

    /**
     * Side surface of a frustum from start (radius startR) to end (radius endR), split into slices
     * quads around the axis; no end caps are made.
     */
    public
    xCone (Vector3f start,Vector3f end,
        float startR,float endR,int slices,
           Appearance app)
    {
          Vector3f axis = new Vector3f();
          axis.sub(end,start);
          float height = axis.length();
          axis.normalize();
          // Every branch of perpVec returns a vector with zero dot product with axis, so perp,
          // axis and perp2 form an orthonormal frame.
          Vector3f perp = perpVec(axis); // arbitrary perp vector
          Vector3f perp2 = new Vector3f();
          perp2.cross(perp,axis);
          //
           if (slices<3) slices=3; // at least triangle
           Vector3f[] corner = new Vector3f[2*slices];
           Vector3f[] cornerN = new Vector3f[slices];  // slice-corner normals
           // Angle step per slice, e.g. slices=8 gives pi/4, so corners sit at 0, 45, 90 ... 315
           // degrees.
           double dphi = 2.0*Math.PI/(double)slices;
           for (int i=0; i<slices; i++) 
              {
                float x1=startR*(float)Math.cos(i*dphi);
                float y1=0.0f;
                float z1=startR*(float)Math.sin(i*dphi);
                float x2=endR*(float)Math.cos(i*dphi);
                float y2=height;
                float z2=endR*(float)Math.sin(i*dphi);
                // Even entries are the bottom ring (radius startR at local y=0), odd entries the
                // top ring (radius endR at local y=height), both for the same angle i*dphi.
                corner[2*i+0] = new Vector3f(x1,y1,z1);
                corner[2*i+1] = new Vector3f(x2,y2,z2);
                // dr is the radius difference over the slant length of the side; with startR=2,
                // endR=1, height=2 it is 1/sqrt(5), so each normal gets axis component 1/sqrt(5)
                // and radial length 2/sqrt(5). Its magnitude never exceeds 1; a zero slant length
                // (height 0 and equal radii) divides by zero.
                float dr = (startR-endR)/(float)Math.sqrt(height*height+(startR-endR)*(startR-endR));
                // Scaling the radial part by sqrt(1-dr*dr) makes each normal unit length before
                // rotation, since cos^2+sin^2 = 1.
                float nx1 = (float)(Math.cos(i*dphi)*Math.sqrt(1.0f-dr*dr));
                float nz1 = (float)(Math.sin(i*dphi)*Math.sqrt(1.0f-dr*dr));
                cornerN[i] = new Vector3f(nx1,dr,nz1);
               }
         //
         Matrix3f mtrx = new Matrix3f();
              // Column 0 receives local x, column 1 local y and column 2 local z, so local y, the
              // height direction, lands on the world axis.
              mtrx.setColumn(0,perp);
              mtrx.setColumn(1,axis);
              mtrx.setColumn(2,perp2);
         // 
           for (int i=0; i<corner.length; i++)
                {
                  // Rotation must come before the translation by start; adding start first would
                  // rotate the offset as well and move the tube away from start.
                  mtrx.transform(corner[i]);
                  corner[i].add(start);
                }
           //
          for (int i=0; i<cornerN.length; i++)
                {
                  // Normals are directions, so they are rotated but never shifted by start;
                  // normalize only absorbs float rounding, since the frame is orthonormal.
                  mtrx.transform(cornerN[i]);
                  cornerN[i].normalize();
                }
          //
        verts = new float[4*3*slices];   // slice-facets with 4 corners
        normals = new float[4*3*slices];   // slice-facets with 4 corners
        //
         for (int i=0; i<slices; i++)
            {
            // n1 is the first float of quad i; n2 wraps the last slice back to corner 0, e.g.
            // slices=4, i=3 gives n2=0 and closes the ring.
            int n1 = 3*4*i;
            int n2 = (i+1)%slices;
                 // side facet
                 verts[n1+ 0] = corner[2*i+0].x;
                 verts[n1+ 1] = corner[2*i+0].y;
                 verts[n1+ 2] = corner[2*i+0].z;
                 verts[n1+ 3] = corner[2*i+1].x;   // top-left
                 verts[n1+ 4] = corner[2*i+1].y; 
                 verts[n1+ 5] = corner[2*i+1].z; 
                 verts[n1+ 6] = corner[2*n2+1].x;  // top-right
                 verts[n1+ 7] = corner[2*n2+1].y;
                 verts[n1+ 8] = corner[2*n2+1].z;
                 verts[n1+ 9] = corner[2*n2+0].x;  // bot-right
                 verts[n1+10] = corner[2*n2+0].y;
                 verts[n1+11] = corner[2*n2+0].z;
                 //
                 normals[n1+ 0] = cornerN[i].x;
                 normals[n1+ 1] = cornerN[i].y;
                 normals[n1+ 2] = cornerN[i].z;
                 normals[n1+ 3] = cornerN[i].x;     // top-left
                 normals[n1+ 4] = cornerN[i].y; 
                 normals[n1+ 5] = cornerN[i].z; 
                 normals[n1+ 6] = cornerN[n2].x;  // top-right
                 normals[n1+ 7] = cornerN[n2].y;
                 normals[n1+ 8] = cornerN[n2].z;
                 normals[n1+ 9] = cornerN[n2].x;  // bot-right
                 normals[n1+10] = cornerN[n2].y;
                 normals[n1+11] = cornerN[n2].z;
              }
//
         quad = new QuadArray(slices*4,GeometryArray.COORDINATES
                                      |GeometryArray.NORMALS);
         // The vertex count, 4*slices, matches the array lengths divided by 3.
         quad.setCoordinates(0,verts);
         quad.setNormals(0,normals);
         shape = new Shape3D(quad,app);
    }

    /**
     * Builds the mid-to-end segment and/or the joint at mid; the start-to-mid segment itself is
     * not drawn here, start only fixes the first axis and the slope of the joint's lower normals.
     */
    public  
    xCone (Vector3f start,Vector3f mid,Vector3f end,
           float startR,float midR,float endR,int slices, Appearance app,
         char oneFacet // 'a': segment and joint, 'c': segment only, 'j': joint only
       )
    {
          Vector3f axis = new Vector3f();
          axis.sub(mid,start);
          float height = axis.length();
          axis.normalize();
          Vector3f perp = perpVec(axis); // arbitrary perp vector
          Vector3f perp2 = new Vector3f();
          perp2.cross(perp,axis);
          //
          Vector3f axis2 = new Vector3f();
          // axis2 supplies only the second direction and height2; the ring corners are still laid
          // out in the first segment's frame and turned onto axis2 later.
          axis2.sub(end,mid);
          float height2 = axis2.length();
          axis2.normalize();
          //
           if (slices<3) slices=3;
           Vector3f[] corner = new Vector3f[2*slices];
           Vector3f[] cornerN = new Vector3f[slices];  // slice-corner normals
           Vector3f[] cornerN2 = new Vector3f[slices];  // 2: slice-corner normals
           double dphi = 2.0*Math.PI/(double)slices;
           for (int i=0; i<slices; i++) 
              {
                // The second segment (midR to endR over height2) is first built as if it continued
                // straight along axis from mid.
                float x1=midR*(float)Math.cos(i*dphi);
                float y1=0.0f;
                float z1=midR*(float)Math.sin(i*dphi);
                float x2=endR*(float)Math.cos(i*dphi);
                float y2=height2;
                float z2=endR*(float)Math.sin(i*dphi);
                corner[2*i+0] = new Vector3f(x1,y1,z1);
                corner[2*i+1] = new Vector3f(x2,y2,z2);
                float dr = (midR-endR)/(float)Math.sqrt(height2*height2+(midR-endR)*(midR-endR));
                float nx1 = (float)(Math.cos(i*dphi)*Math.sqrt(1.0f-dr*dr));
                float nz1 = (float)(Math.sin(i*dphi)*Math.sqrt(1.0f-dr*dr));
                cornerN[i] = new Vector3f(nx1,dr,nz1);
                // cornerN2 holds the normals of the first segment's slope (startR to midR over
                // height), used only at the unrotated ring of the joint.
                dr = (startR-midR)/(float)Math.sqrt(height*height+(startR-midR)*(startR-midR));
                float nx1b = (float)(Math.cos(i*dphi)*Math.sqrt(1.0f-dr*dr));
                float nz1b = (float)(Math.sin(i*dphi)*Math.sqrt(1.0f-dr*dr));
                cornerN2[i] = new Vector3f(nx1b,dr,nz1b);
               }
          //
         Matrix3f mtrx = new Matrix3f();
              mtrx.setColumn(0,perp);
              mtrx.setColumn(1,axis);
              mtrx.setColumn(2,perp2);
         // 
           for (int i=0; i<corner.length; i++)
                {
                  mtrx.transform(corner[i]);
                  // Anchoring at mid (not start) makes the bottom ring of corner the first
                  // segment's end ring at mid.
                  corner[i].add(mid);
                }
           //
          for (int i=0; i<cornerN.length; i++)
                {
                  mtrx.transform(cornerN[i]);
                  cornerN[i].normalize();
                }
           //
          for (int i=0; i<cornerN2.length; i++)
                {
                  mtrx.transform(cornerN2[i]);
                  cornerN2[i].normalize();
                }
          //
          Vector3f pout = new Vector3f();
          // pout = axis x axis2 is the turn axis and theta the angle between them. Example: start
          // (0,0,0), mid (0,1,0), end (1,1,0) gives axis (0,1,0), axis2 (1,0,0), pout (0,0,-1),
          // theta pi/2, and this rotation sends (0,1,0) to (1,0,0).
          pout.cross(axis,axis2);
          // A zero cross product means the axes are parallel or opposite; any perpendicular then
          // serves, giving identity for theta 0 and a half turn for theta pi.
          if (pout.length()==0)
              {
                pout.set(perpVec(axis));
              }
          float theta = axis.angle(axis2);
          Matrix3f mtrx2 = new Matrix3f();
              mtrx2.set(new AxisAngle4f(pout,theta)); // create rot matrix
          //
          Vector3f[] corner2 = new Vector3f[2*2*slices];
          // Rotating about mid keeps the mid ring centred on mid; in the example above the top
          // ring moves from (0,2,0) to (1,1,0), which is end.
          for (int i=0; i<corner.length; i++)
                {
                  corner2[i] = new Vector3f(corner[i]);
                  corner2[i].sub(mid);
                  mtrx2.transform(corner2[i]);
                  corner2[i].add(mid);
                 }
          //
          Vector3f[] cornerN3 = new Vector3f[2*2*slices];
          // Only the first slices entries of cornerN3 are filled; they are the segment normals
          // turned onto axis2 and are reused by the joint's upper edge.
          for (int i=0; i<cornerN.length; i++)
                 {
                  cornerN3[i] = new Vector3f(cornerN[i]);
                  mtrx2.transform(cornerN3[i]);
                  cornerN3[i].normalize();
                 }
           // 
            if (oneFacet=='a') { verts = new float[4*2*3*slices];
                                 normals = new float[4*2*3*slices]; 
                                }
            else  { verts = new float[4*3*slices];
                    normals = new float[4*3*slices]; 
                  }
          //
         for (int i=0; i<slices; i++)
            {  
            int n1 = 3*4*i;
            int n2 = (i+1)%slices;
            
            // Segment quads take slots 0..slices-1; for 'a', n1 then moves so the joint quad of
            // the same slice lands in slot slices+i, while for 'j' the joint keeps slot i.
            if (oneFacet!='j')
             {
                 // segment turned onto axis2
                 verts[n1+ 0] = corner2[2*i+0].x;
                 verts[n1+ 1] = corner2[2*i+0].y;
                 verts[n1+ 2] = corner2[2*i+0].z;
                 verts[n1+ 3] = corner2[2*i+1].x;   // top-left
                 verts[n1+ 4] = corner2[2*i+1].y;
                 verts[n1+ 5] = corner2[2*i+1].z;
                 verts[n1+ 6] = corner2[2*n2+1].x;  // top-right
                 verts[n1+ 7] = corner2[2*n2+1].y;
                 verts[n1+ 8] = corner2[2*n2+1].z;
                 verts[n1+ 9] = corner2[2*n2+0].x;  // bot-right
                 verts[n1+10] = corner2[2*n2+0].y;
                 verts[n1+11] = corner2[2*n2+0].z ;
                 //
                 normals[n1+ 0] = cornerN3[i].x;
                 normals[n1+ 1] = cornerN3[i].y;
                 normals[n1+ 2] = cornerN3[i].z;
                 normals[n1+ 3] = cornerN3[i].x;     // top-left
                 normals[n1+ 4] = cornerN3[i].y;
                 normals[n1+ 5] = cornerN3[i].z;
                 normals[n1+ 6] = cornerN3[n2].x;  // top-right
                 normals[n1+ 7] = cornerN3[n2].y;
                 normals[n1+ 8] = cornerN3[n2].z;
                 normals[n1+ 9] = cornerN3[n2].x;  // bot-right
                 normals[n1+10] = cornerN3[n2].y;
                 normals[n1+11] = cornerN3[n2].z ;
                 n1 = 3*4*(slices+i);
             }
             //
           if (oneFacet!='c')
               {  // joint
                 // Joint quad: bottom edge on the unrotated mid ring (perpendicular to axis), top
                 // edge on the rotated mid ring (perpendicular to axis2), both of radius midR,
                 // filling the wedge between the two segments.
                 verts[n1+ 0] = corner[2*i+0].x;
                 verts[n1+ 1] = corner[2*i+0].y;
                 verts[n1+ 2] = corner[2*i+0].z;
                 verts[n1+ 3] = corner2[2*i+0].x;   // top-left
                 verts[n1+ 4] = corner2[2*i+0].y;
                 verts[n1+ 5] = corner2[2*i+0].z;
                 verts[n1+ 6] = corner2[2*n2+0].x;  // top-right
                 verts[n1+ 7] = corner2[2*n2+0].y;
                 verts[n1+ 8] = corner2[2*n2+0].z;
                 verts[n1+ 9] = corner[2*n2+0].x;  // bot-right
                 verts[n1+10] = corner[2*n2+0].y;
                 verts[n1+11] = corner[2*n2+0].z ;
                 //
                 normals[n1+ 0] = cornerN2[i].x;
                 normals[n1+ 1] = cornerN2[i].y;
                 normals[n1+ 2] = cornerN2[i].z;
                 normals[n1+ 3] = cornerN3[i].x;     // top-left
                 normals[n1+ 4] = cornerN3[i].y;
                 normals[n1+ 5] = cornerN3[i].z;
                 normals[n1+ 6] = cornerN3[n2].x;  // top-right
                 normals[n1+ 7] = cornerN3[n2].y;
                 normals[n1+ 8] = cornerN3[n2].z;
                 normals[n1+ 9] = cornerN2[n2].x;  // bot-right
                 normals[n1+10] = cornerN2[n2].y;
                 normals[n1+11] = cornerN2[n2].z;
               }
              }
//
          int ntri = (oneFacet=='a')?8*slices:4*slices;
         //
         quad = new QuadArray(ntri,GeometryArray.COORDINATES
                                      |GeometryArray.NORMALS);
         quad.setCoordinates(0,verts);
         quad.setNormals(0,normals);
         shape = new Shape3D(quad,app);  
    }

    /**
     * Same geometry as the previous constructor, with the rings twisted by rotAngle about the
     * first axis, and the twist of the first frame against the second frame stored in nphi.
     */
    public  
    xCone(Vector3f start,Vector3f mid,Vector3f end,
           float startR,float midR,float endR,int slices,  Appearance app,
           char oneFacet,float rotAngle // 'a': segment and joint, 'c': segment only, 'j': joint only
           )
    {
          Vector3f axis = new Vector3f();
          axis.sub(mid,start);
          float height = axis.length();
          axis.normalize();
          Vector3f perp = perpVec(axis); // arbitrary perp vector
          Vector3f perp2 = new Vector3f();
          perp2.cross(perp,axis);
          // twist
          if (rotAngle!=0) 
             {
                Matrix3f mrot1 = new Matrix3f();
                mrot1.set(new AxisAngle4f(axis,rotAngle));
                mrot1.transform(perp);
                mrot1.transform(perp2);
             }
          //
          Vector3f axis2 = new Vector3f();
          axis2.sub(end,mid);
          float height2 = axis2.length();
          axis2.normalize();
          // perp3 and perp4 form the second segment's own frame, built the same way from axis2;
          // they serve only for nphi and not for any vertex.
          Vector3f perp3 = perpVec(axis2); // arbitrary perp vector
          Vector3f perp4 = new Vector3f();
          perp4.cross(perp3,axis2);
          //
           if (slices<3) slices=3;
           Vector3f[] corner = new Vector3f[2*slices];
           Vector3f[] cornerN = new Vector3f[slices];  // slice-corner normals
           Vector3f[] cornerN2 = new Vector3f[slices];  // 2: slice-corner normals
           double dphi = 2.0*Math.PI/(double)slices;
           for (int i=0; i<slices; i++) 
              {
                float x1=midR*(float)Math.cos(i*dphi);
                float y1=0.0f;
                float z1=midR*(float)Math.sin(i*dphi);
                float x2=endR*(float)Math.cos(i*dphi);
                float y2=height2;
                float z2=endR*(float)Math.sin(i*dphi);
                corner[2*i+0] = new Vector3f(x1,y1,z1);
                corner[2*i+1] = new Vector3f(x2,y2,z2);
                float dr = (midR-endR)/(float)Math.sqrt(height2*height2+(midR-endR)*(midR-endR));
                float nx1 = (float)(Math.cos(i*dphi)*Math.sqrt(1.0f-dr*dr));
                float nz1 = (float)(Math.sin(i*dphi)*Math.sqrt(1.0f-dr*dr));
                cornerN[i] = new Vector3f(nx1,dr,nz1);
                dr = (startR-midR)/(float)Math.sqrt(height*height+(startR-midR)*(startR-midR));
                float nx1b = (float)(Math.cos(i*dphi)*Math.sqrt(1.0f-dr*dr));
                float nz1b = (float)(Math.sin(i*dphi)*Math.sqrt(1.0f-dr*dr));
                cornerN2[i] = new Vector3f(nx1b,dr,nz1b);
               }
          //
         Matrix3f mtrx = new Matrix3f();
              mtrx.setColumn(0,perp);
              mtrx.setColumn(1,axis);
              mtrx.setColumn(2,perp2);
         // 
           for (int i=0; i<corner.length; i++)
                {
                  mtrx.transform(corner[i]);
                  corner[i].add(mid);
                }
           //
          for (int i=0; i<cornerN.length; i++)
                {
                  mtrx.transform(cornerN[i]);
                  cornerN[i].normalize();
                }
           //
          for (int i=0; i<cornerN2.length; i++)
                {
                  mtrx.transform(cornerN2[i]);
                  cornerN2[i].normalize();
                }
          //
          Vector3f pout = new Vector3f();
          pout.cross(axis,axis2);
          if (pout.length()==0)
              {
                pout.set(perpVec(axis));
              }
          float theta = axis.angle(axis2);
          Matrix3f mtrx2 = new Matrix3f();
              mtrx2.set(new AxisAngle4f(pout,theta));
          //
          Vector3f[] corner2 = new Vector3f[2*2*slices];
          for (int i=0; i<corner.length; i++)
                {
                  corner2[i] = new Vector3f(corner[i]);
                  corner2[i].sub(mid);
                  mtrx2.transform(corner2[i]);
                  corner2[i].add(mid);
                 }
          //
          Vector3f[] cornerN3 = new Vector3f[2*2*slices];
          for (int i=0; i<cornerN.length; i++)
                 {
                  cornerN3[i] = new Vector3f(cornerN[i]);
                  mtrx2.transform(cornerN3[i]);
                  cornerN3[i].normalize();
                 }
           // frame of the second segment
          Matrix3f mtrx3 = new Matrix3f();
             mtrx3.setColumn(0,perp3);
             mtrx3.setColumn(1,axis2);
             mtrx3.setColumn(2,perp4);
         //
          mtrx2.transform(perp);
          mtrx2.transform(axis);
          mtrx2.transform(perp2);
         //
          mtrx.setColumn(0,perp); mtrx.setColumn(1,axis); mtrx.setColumn(2,perp2);
          mtrx3 = new Matrix3f(mtrx3); // clone
          // For this orthonormal frame the inverse equals the transpose.
          mtrx3.invert();            // get inverse
          //
          mtrx3.mul(mtrx3,mtrx);
          // The min keeps float rounding above 1 from reaching acos, which returns NaN there.
          // Example: if the carried perp equals perp4, element (0,0) is 0 and nphi starts at pi/2.
          nphi = (float)Math.acos(Math.min(mtrx3.getElement(0,0),(float)1.0));
          // Sign from perp3 . perp2: in the example perp2 becomes perp4 x axis2 = -perp3, the dot
          // is -1, and nphi ends as -pi/2.
          if (mtrx3.getElement(0,2)<0) nphi = -nphi;
          //
            if (oneFacet=='a') { verts = new float[4*2*3*slices];
                                 normals = new float[4*2*3*slices]; 
                                 }
            else  { verts = new float[4*3*slices];
                    normals = new float[4*3*slices]; 
                  }
          //
         for (int i=0; i<slices; i++)
            {  
            int n1 = 3*4*i;
            int n2 = (i+1)%slices;
            // Same slot layout as the previous constructor: segment in slot i, joint in slot
            // slices+i for 'a' or slot i for 'j'.
            if (oneFacet!='j')
             {
                 // segment turned onto axis2
                 verts[n1+ 0] = corner2[2*i+0].x;
                 verts[n1+ 1] = corner2[2*i+0].y;
                 verts[n1+ 2] = corner2[2*i+0].z;
                 verts[n1+ 3] = corner2[2*i+1].x;   // top-left
                 verts[n1+ 4] = corner2[2*i+1].y;
                 verts[n1+ 5] = corner2[2*i+1].z;
                 verts[n1+ 6] = corner2[2*n2+1].x;  // top-right
                 verts[n1+ 7] = corner2[2*n2+1].y;
                 verts[n1+ 8] = corner2[2*n2+1].z;
                 verts[n1+ 9] = corner2[2*n2+0].x;  // bot-right
                 verts[n1+10] = corner2[2*n2+0].y;
                 verts[n1+11] = corner2[2*n2+0].z ;
                 //
                 normals[n1+ 0] = cornerN3[i].x;
                 normals[n1+ 1] = cornerN3[i].y;
                 normals[n1+ 2] = cornerN3[i].z;
                 normals[n1+ 3] = cornerN3[i].x;   // top-left
                 normals[n1+ 4] = cornerN3[i].y;
                 normals[n1+ 5] = cornerN3[i].z;
                 normals[n1+ 6] = cornerN3[n2].x;   // top-right
                 normals[n1+ 7] = cornerN3[n2].y;
                 normals[n1+ 8] = cornerN3[n2].z;
                 normals[n1+ 9] = cornerN3[n2].x; // bot-right
                 normals[n1+10] = cornerN3[n2].y;
                 normals[n1+11] = cornerN3[n2].z ;
                 n1 = 3*4*(slices+i);
             }
             //
           if (oneFacet!='c')
               {  // joint
                 verts[n1+ 0] = corner[2*i+0].x;
                 verts[n1+ 1] = corner[2*i+0].y;
                 verts[n1+ 2] = corner[2*i+0].z;
                 verts[n1+ 3] = corner2[2*i+0].x;   // top-left
                 verts[n1+ 4] = corner2[2*i+0].y;
                 verts[n1+ 5] = corner2[2*i+0].z;
                 verts[n1+ 6] = corner2[2*n2+0].x;  // top-right
                 verts[n1+ 7] = corner2[2*n2+0].y;
                 verts[n1+ 8] = corner2[2*n2+0].z;
                 verts[n1+ 9] = corner[2*n2+0].x;  // bot-right
                 verts[n1+10] = corner[2*n2+0].y;
                 verts[n1+11] = corner[2*n2+0].z ;
                 //
                 normals[n1+ 0] = cornerN2[i].x;
                 normals[n1+ 1] = cornerN2[i].y;
                 normals[n1+ 2] = cornerN2[i].z;
                 normals[n1+ 3] = cornerN3[i].x;   // top-left
                 normals[n1+ 4] = cornerN3[i].y;
                 normals[n1+ 5] = cornerN3[i].z;
                 normals[n1+ 6] = cornerN3[n2].x;   // top-right
                 normals[n1+ 7] = cornerN3[n2].y;
                 normals[n1+ 8] = cornerN3[n2].z;
                 normals[n1+ 9] = cornerN2[n2].x; // bot-right
                 normals[n1+10] = cornerN2[n2].y;
                 normals[n1+11] = cornerN2[n2].z ;
               }
              }
//
          int ntri = (oneFacet=='a')?8*slices:4*slices;
         //
         quad = new QuadArray(ntri,GeometryArray.COORDINATES
                                      |GeometryArray.NORMALS);
         quad.setCoordinates(0,verts);
         quad.setNormals(0,normals);
         shape = new Shape3D(quad,app);
    }

    /**
     * Returns a unit vector perpendicular to vec. Each branch swaps two components with one sign
     * change and zeroes the third, so the dot product with vec is zero. The branch is chosen by
     * signed comparisons, not magnitudes. Example: (0,1,0) takes the (-y,x,0) branch and gives
     * (-1,0,0).
     */
    public static
    Vector3f perpVec (Vector3f vec)
    {
     Vector3f ret;
     if (vec.x > vec.y) 
           if (vec.x > vec.z) 
                 if (vec.y > vec.z) 
                       ret = new Vector3f(-vec.z,0,vec.x);
                 else ret = new Vector3f(-vec.y,vec.x,0);
           else ret = new Vector3f(0,-vec.z,vec.y);
     else 
           if (vec.y > vec.z) 
                 if (vec.x > vec.z) 
                       ret = new Vector3f(0,-vec.z,vec.y);
                 else ret = new Vector3f(-vec.y,vec.x,0);
           else ret = new Vector3f(-vec.z,0,vec.x);
     //
     ret.normalize();
     return ret;
    }
    
    /**
     * Returns the Shape3D built in the constructor, with the Appearance passed in.
     */
    public Shape3D getShape ()  {  return shape; }
    
    
}
