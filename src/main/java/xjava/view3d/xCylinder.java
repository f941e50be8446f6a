/*
 * Builds a Java 3D Shape3D that approximates a tube by a ring of flat quads, one per side. Each
 * constructor lays out two rings of vertices and radial normals along a local y axis, turns them
 * into world space with a matrix whose columns are a perpVec direction, the tube axis and their
 * cross product, then packs them four vertices per quad into verts and normals. Those arrays feed
 * a QuadArray wrapped in shape, which getShape returns. The point-triple forms build the tube at
 * the middle point, rotate it onto the second segment and can add a band that bridges the bend;
 * the twisted form also records the frame twist in nphi.
 */
package xjava.view3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

public class xCylinder {
  /**
   * Flat x, y, z coordinates, 12 floats per quad: with 4 sides one tube uses 48 floats, and the
   * 'a' option doubles that.
   */
  float[] verts;
  /**
   * Per-vertex unit normals in the same order and length as verts.
   */
  float[] normals;
  QuadArray quad = null;
  Shape3D shape;
  /**
   * Set only by the twisted constructor, in radians in [-π, π]; the other constructors leave it at
   * the field default 0.
   */
  float nphi;

  /**************************************************
   * xCylinder(..)
   * Creates a cylinder from pt1 to pt2 with radius r and
   * with the number of sides in the cylinder approximation.
   * The resulting Shape3D uses the given appearance and is
   * available through getShape().
   *************************************************/

  public xCylinder(Vector3f pt1, Vector3f pt2, float r, int sides, Appearance app) {
    // The length is read before normalize, so len keeps the pt1 to pt2 distance while tempVec
    // becomes the unit axis.
    Vector3f tempVec = new Vector3f();
    tempVec.sub(pt2, pt1);
    float len = tempVec.length();
    tempVec.normalize();

    //
    // initialize frame matrix and global variables
    //
    Vector3f tempVec2 = perpVec(tempVec);
    // tempVec3 = tempVec2 × axis completes an orthonormal frame; with columns (tempVec2, axis,
    // tempVec3) the determinant is +1, so the matrix rotates without mirroring the tube.
    Vector3f tempVec3 = new Vector3f();
    tempVec3.cross(tempVec2, tempVec);

    // Fewer than three sides cannot enclose an area, so 0, 1 or 2 all become a triangular tube.
    if (sides < 3) {
      sides = 3;
    }

    // Even slots hold the bottom ring at h_0 and odd slots the top ring at h_1, so vect[2*i] and
    // vect[2*i+1] share an angle.
    Vector3f[] vect = new Vector3f[2 * sides];
    Vector3f[] normal = new Vector3f[sides];

    //
    // Create cylinder to be transformed
    //
    double angle = 2.0 * Math.PI / sides;
    double theta = 0;
    float r_x = 0.0f;
    float r_z = 0.0f;
    float h_0 = 0.0f;
    // The top ring sits at height len so that after the frame transform and the pt1 offset it
    // surrounds pt2.
    float h_1 = len;
    float n_x = 0.0f;
    float n_y = 0.0f;
    float n_z = 0.0f;

    // Example with sides = 4, r = 2: i = 1 gives theta = π/2, so the vertices are (0, 0, 2) and
    // (0, len, 2).
    for (int i = 0; i < sides; i++) {
      theta = i * angle;
      r_x = r * (float) Math.cos(theta);
      r_z = r * (float) Math.sin(theta);

      vect[2 * i + 0] = new Vector3f(r_x, h_0, r_z);
      vect[2 * i + 1] = new Vector3f(r_x, h_1, r_z);

      // With n_y zero the square root is 1, so each normal is the unit radial (cos θ, 0, sin θ),
      // independent of r.
      n_y = 0.0f;
      n_x = (float) (Math.cos(theta) * Math.sqrt(1.0f - n_y * n_y));
      n_z = (float) (Math.sin(theta) * Math.sqrt(1.0f - n_y * n_y));
      normal[i] = new Vector3f(n_x, n_y, n_z);

    }

    //
    //   Transform cylinder
    //
    Matrix3f mat = new Matrix3f();
    // Local x maps to tempVec2, local y to the axis and local z to tempVec3, so the local y extent
    // becomes pt1 to pt2.
    mat.setColumn(0, tempVec2);
    mat.setColumn(1, tempVec);
    mat.setColumn(2, tempVec3);

    // Vertices are rotated and then shifted by pt1; normals below are only rotated, since a
    // direction must not be translated.
    for (int i = 0; i < vect.length; i++) {
      mat.transform(vect[i]);
      vect[i].add(pt1);
    }
    for (int i = 0; i < normal.length; i++) {
      mat.transform(normal[i]);
      // Renormalizing removes small drift left by the float matrix product.
      normal[i].normalize();
    }

    //
    //  Create Vectors to initialize QuadArray
    //
    verts = new float[12 * sides];
    normals = new float[12 * sides];
    int k, knext;
    // Side i fills floats 12*i to 12*i+11 with four vertices.
    for (int i = 0; i < sides; i++) {
      k = 12 * i;
      // The modulo wraps the last side back to angle 0, closing the tube; with 4 sides, i = 3
      // gives knext = 0.
      knext = (i + 1) % sides;

      // Order is bottom i, top i, top next, bottom next, so neighbouring quads share their long
      // edges exactly.
      verts[k + 0] = vect[2 * i + 0].x;
      verts[k + 1] = vect[2 * i + 0].y;
      verts[k + 2] = vect[2 * i + 0].z;
      verts[k + 3] = vect[2 * i + 1].x;
      verts[k + 4] = vect[2 * i + 1].y;
      verts[k + 5] = vect[2 * i + 1].z;
      verts[k + 6] = vect[2 * knext + 1].x;
      verts[k + 7] = vect[2 * knext + 1].y;
      verts[k + 8] = vect[2 * knext + 1].z;
      verts[k + 9] = vect[2 * knext + 0].x;
      verts[k + 10] = vect[2 * knext + 0].y;
      verts[k + 11] = vect[2 * knext + 0].z;

      // Each edge takes the normal of its own angle rather than a face normal, so shading runs
      // smoothly around the tube.
      normals[k + 0] = normal[i].x;
      normals[k + 1] = normal[i].y;
      normals[k + 2] = normal[i].z;
      normals[k + 3] = normal[i].x;
      normals[k + 4] = normal[i].y;
      normals[k + 5] = normal[i].z;
      normals[k + 6] = normal[knext].x;
      normals[k + 7] = normal[knext].y;
      normals[k + 8] = normal[knext].z;
      normals[k + 9] = normal[knext].x;
      normals[k + 10] = normal[knext].y;
      normals[k + 11] = normal[knext].z;
    }
    // Four vertices per side; format 3 is GeometryArray.COORDINATES (1) combined with NORMALS (2),
    // matching the two arrays set next.
    quad = new QuadArray(sides * 4, 3);
    quad.setCoordinates(0, verts);
    quad.setNormals(0, normals);
    shape = new Shape3D(quad, app);
  }

  /**************************************************
   * xCylinder(..)
   * Creates a tube of radius r starting at pt2 with the length of
   * pt2 to pt3. It is built along the pt1 to pt2 axis and then
   * rotated about pt2 onto the pt2 to pt3 direction. The final
   * parameter selects the parts: 'c' gives only the rotated tube,
   * 'j' gives only the joining band between the unrotated and the
   * rotated base rings, and 'a' gives both.
   *************************************************/

  public xCylinder(Vector3f pt1, Vector3f pt2, Vector3f pt3, float r, int sides, Appearance app, char closed) {
    // Unit direction of the first segment; the tube is built along it before being turned.
    Vector3f tempVec = new Vector3f();

    // Main Cylinder Axis
    tempVec.sub(pt2, pt1);
    float len_12 = tempVec.length();
    tempVec.normalize();

    //
    // initialize frame matrix and global variables
    //

    Vector3f tempVec2 = perpVec(tempVec);
    Vector3f tempVec3 = new Vector3f();
    tempVec3.cross(tempVec2, tempVec);

    // Direction and length of the second segment; len_23 sets the tube length and tempVec4 is the
    // direction it is turned onto.
    Vector3f tempVec4 = new Vector3f();
    tempVec4.sub(pt3, pt2);
    float len_23 = tempVec4.length();
    tempVec4.normalize();

    // Same floor of three sides as the single-segment form.
    if (sides < 3) {
      sides = 3;
    }

    Vector3f[] vect = new Vector3f[2 * sides];
    Vector3f[] normal_1 = new Vector3f[sides];
    Vector3f[] normal_2 = new Vector3f[sides];

    //
    // Create cylinder to be transformed
    //
    double angle = 2.0 * Math.PI / sides;
    double theta = 0;
    float r_x = 0.0f;
    float r_z = 0.0f;
    float h_0 = 0.0f;
    // The tube takes the second segment's length but is laid out along the first axis, so its top
    // ring starts beyond pt2 on the line from pt1.
    float h_1 = len_23;
    float n_x = 0.0f;
    float n_y = 0.0f;
    float n_z = 0.0f;
    for (int i = 0; i < sides; i++) {
      theta = i * angle;
      r_x = r * (float) Math.cos(theta);
      r_z = r * (float) Math.sin(theta);

      vect[2 * i + 0] = new Vector3f(r_x, h_0, r_z);
      vect[2 * i + 1] = new Vector3f(r_x, h_1, r_z);

      n_y = 0.0f;
      n_x = (float) (Math.cos(theta) * Math.sqrt(1.0f - n_y * n_y));
      n_z = (float) (Math.sin(theta) * Math.sqrt(1.0f - n_y * n_y));
      normal_1[i] = new Vector3f(n_x, n_y, n_z);

      // normal_2 repeats normal_1; normal_1 is later copied and rotated into normal2, while
      // normal_2 keeps the unrotated orientation for the band's first ring.
      n_y = 0.0f;
      n_x = (float) (Math.cos(theta) * Math.sqrt(1.0f - n_y * n_y));
      n_z = (float) (Math.sin(theta) * Math.sqrt(1.0f - n_y * n_y));
      normal_2[i] = new Vector3f(n_x, n_y, n_z);

    }

    //
    //   Transform cylinder vertices and main axis normals.
    //
    Matrix3f mat = new Matrix3f();

    mat.setColumn(0, tempVec2);
    mat.setColumn(1, tempVec);
    mat.setColumn(2, tempVec3);

    // The offset is pt2, not pt1, so the base ring surrounds the middle point.
    for (int i = 0; i < vect.length; i++) {
      mat.transform(vect[i]);
      vect[i].add(pt2);
    }
    for (int i = 0; i < normal_1.length; i++) {
      mat.transform(normal_1[i]);
      normal_1[i].normalize();
    }

    for (int i = 0; i < normal_2.length; i++) {
      mat.transform(normal_2[i]);
      normal_2[i].normalize();
    }

    //
    // Compute rotation matrix
    //

    Vector3f rot = new Vector3f();
    // The cross product is zero when the segments are parallel or opposite; the fallback axis lets
    // an opposite pair still turn by π, and a parallel pair turns by angle 0 around any axis.
    rot.cross(tempVec, tempVec4);
    if (rot.length() == 0) {
      rot.set(perpVec(tempVec));
    }
    // Vector3f.angle yields [0, π]; for example tempVec (0,1,0) and tempVec4 (1,0,0) give π/2
    // about rot (0,0,-1), which carries (0,1,0) onto (1,0,0).
    float anglerot = tempVec.angle(tempVec4);

    Matrix3f rotmat = new Matrix3f();
    rotmat.set(new AxisAngle4f(rot, anglerot));

    //
    // Rotate cylinder vertices and normals about pt2
    //
    Vector3f[] vect2 = new Vector3f[4 * sides];
    Vector3f[] normal2 = new Vector3f[4 * sides];

    // Shifting to pt2, rotating and shifting back turns the tube about pt2, so the base ring tilts
    // in place and the top ring lands on pt3.
    for (int i = 0; i < vect.length; i++) {
      vect2[i] = new Vector3f(vect[i]);
      vect2[i].sub(pt2);
      rotmat.transform(vect2[i]);
      vect2[i].add(pt2);
    }

    // Normals are rotated without the pt2 shift because they are directions.
    for (int i = 0; i < normal_1.length; i++) {
      normal2[i] = new Vector3f(normal_1[i]);
      rotmat.transform(normal2[i]);
      normal2[i].normalize();
    }

    //
    //  Create vertice vectors to initialize QuadArray
    //
    if (closed == 'a') {
      verts = new float[24 * sides];
      normals = new float[24 * sides];
    }
    else {
      verts = new float[12 * sides];
      normals = new float[12 * sides];
    }

    int k, knext;
    for (int i = 0; i < sides; i++) {
      // Tube quads fill the first 12*sides floats, side by side.
      k = 12 * i;
      knext = (i + 1) % sides;

      // Rotated tube, skipped for 'j'
      if (closed != 'j') {
        verts[k + 0] = vect2[2 * i + 0].x;
        verts[k + 1] = vect2[2 * i + 0].y;
        verts[k + 2] = vect2[2 * i + 0].z;
        verts[k + 3] = vect2[2 * i + 1].x;
        verts[k + 4] = vect2[2 * i + 1].y;
        verts[k + 5] = vect2[2 * i + 1].z;
        verts[k + 6] = vect2[2 * knext + 1].x;
        verts[k + 7] = vect2[2 * knext + 1].y;
        verts[k + 8] = vect2[2 * knext + 1].z;
        verts[k + 9] = vect2[2 * knext + 0].x;
        verts[k + 10] = vect2[2 * knext + 0].y;
        verts[k + 11] = vect2[2 * knext + 0].z;

        normals[k + 0] = normal2[i].x;
        normals[k + 1] = normal2[i].y;
        normals[k + 2] = normal2[i].z;
        normals[k + 3] = normal2[i].x;
        normals[k + 4] = normal2[i].y;
        normals[k + 5] = normal2[i].z;
        normals[k + 6] = normal2[knext].x;
        normals[k + 7] = normal2[knext].y;
        normals[k + 8] = normal2[knext].z;
        normals[k + 9] = normal2[knext].x;
        normals[k + 10] = normal2[knext].y;
        normals[k + 11] = normal2[knext].z;

        // Moves k past all tube quads so the band for 'a' lands in the second half; for 'j' the
        // tube block is skipped, k stays 12*i and the band fills the first half.
        k = 12 * (sides + i);
      }

      // Joining band between the base rings, skipped for 'c'
      if (closed != 'c') {
        // The band joins the unrotated base ring vect to the rotated base ring vect2 at the same
        // angles, covering the wedge opened by the bend.
        verts[k + 0] = vect[2 * i].x;
        verts[k + 1] = vect[2 * i].y;
        verts[k + 2] = vect[2 * i].z;
        verts[k + 3] = vect2[2 * i].x;
        verts[k + 4] = vect2[2 * i].y;
        verts[k + 5] = vect2[2 * i].z;

        verts[k + 6] = vect2[2 * knext].x;
        verts[k + 7] = vect2[2 * knext].y;
        verts[k + 8] = vect2[2 * knext].z;
        verts[k + 9] = vect[2 * knext].x;
        verts[k + 10] = vect[2 * knext].y;
        verts[k + 11] = vect[2 * knext].z;

        // Normals follow the rings they came from: unrotated normal_2 on the vect corners and
        // rotated normal2 on the vect2 corners.
        normals[k + 0] = normal_2[i].x;
        normals[k + 1] = normal_2[i].y;
        normals[k + 2] = normal_2[i].z;
        normals[k + 3] = normal2[i].x;
        normals[k + 4] = normal2[i].y;
        normals[k + 5] = normal2[i].z;

        normals[k + 6] = normal2[knext].x;
        normals[k + 7] = normal2[knext].y;
        normals[k + 8] = normal2[knext].z;
        normals[k + 9] = normal_2[knext].x;
        normals[k + 10] = normal_2[knext].y;
        normals[k + 11] = normal_2[knext].z;
      }
    }

    // Vertex count is four per quad: 8*sides for tube plus band, 4*sides for one part alone.
    int ns = 0;
    if (closed == 'a') {
      ns = 8 * sides;
    }
    else {
      ns = 4 * sides;
    }

    quad = new QuadArray(ns, 3);
    quad.setCoordinates(0, verts);
    quad.setNormals(0, normals);

    shape = new Shape3D(quad, app);
  }

  /**************************************************
   * xCylinder(...)
   *
   * Same as the preceding form, but the base frame is first twisted
   * by the given angle about the p1 to p2 axis. The twist angle
   * between the base frame rotated onto the extension axis and the
   * extension frame is stored in nphi.
   *************************************************/

  public xCylinder(Vector3f p1, Vector3f p2, Vector3f p3,
                   float r, int sides, Appearance app, char closed, float twist) {
    // Unit direction of p1 to p2; it is modified later, after the geometry has been built from it.
    Vector3f g1 = new Vector3f();

    // Main Cylinder Axis
    g1.sub(p2, p1);
    float len_12 = g1.length();
    g1.normalize();

    //
    // Initialize frame matrix and global variables
    //
    Vector3f v1 = perpVec(g1);
    Vector3f u1 = new Vector3f();
    u1.cross(v1, g1);

    // Twist frame as required

    if (twist != 0.0) {
      Matrix3f mat2 = new Matrix3f();
      mat2.set(new AxisAngle4f(g1, twist));
      mat2.transform(v1);
      mat2.transform(u1);
    }

    // Main Cylinder Extension Axis
    Vector3f g2 = new Vector3f();
    g2.sub(p3, p2);
    float len_23 = g2.length();
    g2.normalize();

    //
    // initialize frame matrix and global variables
    //
    Vector3f v2 = perpVec(g2);
    // The extension frame v2, g2, u2 is built the same way as the base frame but only feeds the
    // twist measurement below.
    Vector3f u2 = new Vector3f();
    u2.cross(v2, g2);

    if (sides < 3) {
      sides = 3;
    }

    Vector3f[] vect = new Vector3f[2 * sides];
    Vector3f[] normal_1 = new Vector3f[sides];
    Vector3f[] normal_2 = new Vector3f[sides];

    //
    // Create cylinder to be transformed
    //
    double angle = 2.0 * Math.PI / sides;
    double theta = 0;
    float r_x = 0.0f;
    float r_z = 0.0f;
    float h_0 = 0.0f;
    float h_1 = len_23;
    float n_x = 0.0f;
    float n_y = 0.0f;
    float n_z = 0.0f;
    for (int i = 0; i < sides; i++) {
      theta = i * angle;
      r_x = r * (float) Math.cos(theta);
      r_z = r * (float) Math.sin(theta);

      vect[2 * i + 0] = new Vector3f(r_x, h_0, r_z);
      vect[2 * i + 1] = new Vector3f(r_x, h_1, r_z);

      n_y = 0.0f;
      n_x = (float) (Math.cos(theta) * Math.sqrt(1.0f - n_y * n_y));
      n_z = (float) (Math.sin(theta) * Math.sqrt(1.0f - n_y * n_y));
      normal_1[i] = new Vector3f(n_x, n_y, n_z);

      n_y = 0.0f;
      n_x = (float) (Math.cos(theta) * Math.sqrt(1.0f - n_y * n_y));
      n_z = (float) (Math.sin(theta) * Math.sqrt(1.0f - n_y * n_y));
      normal_2[i] = new Vector3f(n_x, n_y, n_z);

    }

    //
    //   Transform cylinder vertices and main axis normals.
    //
    Matrix3f mat1 = new Matrix3f();

    // Using the twisted v1 as column 0 starts ring vertex 0 at the twisted angle, turning every
    // quad about the axis.
    mat1.setColumn(0, v1);
    mat1.setColumn(1, g1);
    mat1.setColumn(2, u1);

    for (int i = 0; i < vect.length; i++) {
      mat1.transform(vect[i]);
      vect[i].add(p2);
    }

    for (int i = 0; i < normal_1.length; i++) {
      mat1.transform(normal_1[i]);
      normal_1[i].normalize();
    }

    for (int i = 0; i < normal_2.length; i++) {
      mat1.transform(normal_2[i]);
      normal_2[i].normalize();
    }

    //
    // Compute rotation matrix
    //
    Vector3f rot = new Vector3f();
    // The same rotation as the untwisted form, including the fallback axis for parallel or
    // opposite segments.
    rot.cross(g1, g2);
    if (rot.length() == 0) {
      rot.set(perpVec(g1));
    }
    float anglerot = g1.angle(g2);
    Matrix3f rotmat = new Matrix3f();
    rotmat.set(new AxisAngle4f(rot, anglerot));

    //
    // Rotate cylinder vertices and normals about p2
    //
    Vector3f[] vect2 = new Vector3f[4 * sides];
    Vector3f[] normal2 = new Vector3f[4 * sides];

    // The tube is turned about p2 exactly as in the untwisted form.
    for (int i = 0; i < vect.length; i++) {
      vect2[i] = new Vector3f(vect[i]);
      vect2[i].sub(p2);
      rotmat.transform(vect2[i]);
      vect2[i].add(p2);
    }

    for (int i = 0; i < normal_1.length; i++) {
      normal2[i] = new Vector3f(normal_1[i]);
      rotmat.transform(normal2[i]);
      normal2[i].normalize();
    }

    // Determine twist angle needed to align axial frames.
    // The extension frame v2, g2, u2 is in mat2; the base frame
    // rotated onto the extension axis is in mat1.

    Matrix3f mat2 = new Matrix3f();
    mat2.setColumn(0, v2);
    mat2.setColumn(1, g2);
    mat2.setColumn(2, u2);

    // v1, g1 and u1 are overwritten only now, after every vertex and normal has been transformed
    // with the unrotated frame; moving this earlier would change the geometry.
    rotmat.transform(v1);
    rotmat.transform(g1);
    rotmat.transform(u1);

    mat1.setColumn(0, v1);
    mat1.setColumn(1, g1);
    mat1.setColumn(2, u1);

    // mat3 = mat2⁻¹ · mat1; as both frames share axis g2 it is a turn about local y, and element
    // (0,0) is v2 · v1 after rotation.
    Matrix3f mat3 = new Matrix3f(mat2);
    mat3.invert();
    mat3.mul(mat3, mat1);

    // min caps rounding just above 1, which would make acos return NaN; a v1 that matches v2 gives
    // nphi = 0.
    nphi = (float) Math.acos(Math.min(mat3.getElement(0, 0), 1.0f));
    // The sign comes from v2 · u1: if the rotated v1 equals u2, then u1 = -v2, element (0,0) is 0
    // and (0,2) is -1, so nphi = -π/2.
    if (mat3.getElement(0, 2) < 0.0f) {
      nphi *= -1.0f;
    }

    //
    //  Create vertice vectors to initialize QuadArray
    //
    if (closed == 'a') {
      verts = new float[24 * sides];
      normals = new float[24 * sides];
    }
    else {
      verts = new float[12 * sides];
      normals = new float[12 * sides];
    }
    int k, knext;
    for (int i = 0; i < sides; i++) {
      k = 12 * i;
      knext = (i + 1) % sides;

      // Rotated tube, skipped for 'j'
      if (closed != 'j') {
        verts[k + 0] = vect2[2 * i + 0].x;
        verts[k + 1] = vect2[2 * i + 0].y;
        verts[k + 2] = vect2[2 * i + 0].z;
        verts[k + 3] = vect2[2 * i + 1].x;
        verts[k + 4] = vect2[2 * i + 1].y;
        verts[k + 5] = vect2[2 * i + 1].z;
        verts[k + 6] = vect2[2 * knext + 1].x;
        verts[k + 7] = vect2[2 * knext + 1].y;
        verts[k + 8] = vect2[2 * knext + 1].z;
        verts[k + 9] = vect2[2 * knext + 0].x;
        verts[k + 10] = vect2[2 * knext + 0].y;
        verts[k + 11] = vect2[2 * knext + 0].z;

        normals[k + 0] = normal2[i].x;
        normals[k + 1] = normal2[i].y;
        normals[k + 2] = normal2[i].z;
        normals[k + 3] = normal2[i].x;
        normals[k + 4] = normal2[i].y;
        normals[k + 5] = normal2[i].z;
        normals[k + 6] = normal2[knext].x;
        normals[k + 7] = normal2[knext].y;
        normals[k + 8] = normal2[knext].z;
        normals[k + 9] = normal2[knext].x;
        normals[k + 10] = normal2[knext].y;
        normals[k + 11] = normal2[knext].z;

        k = 12 * (sides + i);
      }

      // Joining band between the base rings, skipped for 'c'
      if (closed != 'c') {
        verts[k + 0] = vect[2 * i].x;
        verts[k + 1] = vect[2 * i].y;
        verts[k + 2] = vect[2 * i].z;
        verts[k + 3] = vect2[2 * i].x;
        verts[k + 4] = vect2[2 * i].y;
        verts[k + 5] = vect2[2 * i].z;

        verts[k + 6] = vect2[2 * knext].x;
        verts[k + 7] = vect2[2 * knext].y;
        verts[k + 8] = vect2[2 * knext].z;
        verts[k + 9] = vect[2 * knext].x;
        verts[k + 10] = vect[2 * knext].y;
        verts[k + 11] = vect[2 * knext].z;

        normals[k + 0] = normal_2[i].x;
        normals[k + 1] = normal_2[i].y;
        normals[k + 2] = normal_2[i].z;
        normals[k + 3] = normal2[i].x;
        normals[k + 4] = normal2[i].y;
        normals[k + 5] = normal2[i].z;

        normals[k + 6] = normal2[knext].x;
        normals[k + 7] = normal2[knext].y;
        normals[k + 8] = normal2[knext].z;
        normals[k + 9] = normal_2[knext].x;
        normals[k + 10] = normal_2[knext].y;
        normals[k + 11] = normal_2[knext].z;
      }
    }

    int ns = 0;
    if (closed == 'a') {
      ns = 8 * sides;
    }
    else {
      ns = 4 * sides;
    }

    quad = new QuadArray(ns, 3);
    quad.setCoordinates(0, verts);
    quad.setNormals(0, normals);

    shape = new Shape3D(quad, app);
  }

  /**
   * Returns a unit vector perpendicular to v1 by swapping two components, negating one and zeroing
   * the third, so the dot product cancels; signed comparisons choose the pair, so (1,0,0) gives
   * (0,1,0) and (0,0,1) gives (-1,0,0).
   */
  public static Vector3f perpVec(Vector3f v1) {
    Vector3f v0 = null;
    if (v1.x > v1.y) {
      if (v1.x > v1.z) {
        if (v1.y > v1.z) {
          v0 = new Vector3f(-v1.z, 0, v1.x);
        }
        else {
          v0 = new Vector3f( -v1.y, v1.x, 0);
        }
      }
      else {
        v0 = new Vector3f(0, -v1.z, v1.y);
      }
    }
    else {
      if (v1.y > v1.z) {
        if (v1.x > v1.z) {
          v0 = new Vector3f(0, -v1.z, v1.y);
        }
        else {
          v0 = new Vector3f( -v1.y, v1.x, 0);
        }
      }
      else {
        v0 = new Vector3f( -v1.z, 0, v1.x);
      }
    }

    // The components taken from v1 change the length, so the result is scaled back to unit length
    // for use as a frame column.
    v0.normalize();

    return v0;
  }

  /**
   * Returns the shape built in the constructor; every constructor assigns it, so it is never null
   * after construction.
   */
  public Shape3D getShape() {
    return shape;
  }

}
