/*
 * Holds eight vertex points and decides whether a point lies inside the solid they span by testing
 * it against six tetrahedra, each built from p1 and three other vertices. Because the tetrahedra
 * are fixed index combinations, the result depends on the order in which the vertices are
 * supplied.
 */
package xjava.geometry;

public class xCube {
  private xVect p1;
  private xVect p2;
  private xVect p3;
  private xVect p4;
  private xVect p5;
  private xVect p6;
  private xVect p7;
  private xVect p8;

  public xCube(xVect p1, xVect p2, xVect p3, xVect p4, xVect p5, xVect p6, xVect p7, xVect p8) {
    xsetVertex(p1, p2, p3, p4, p5, p6, p7, p8);
  }

  public void xsetVertex(xVect p1, xVect p2, xVect p3, xVect p4, xVect p5, xVect p6, xVect p7, xVect p8) {
    this.p1 = p1;
    this.p2 = p2;
    this.p3 = p3;
    this.p4 = p4;
    this.p5 = p5;
    this.p6 = p6;
    this.p7 = p7;
    this.p8 = p8;
  }

  /**
   * Vertex numbers are 1-based and match p1..p8; any n outside 1 to 8 yields null.
   */
  public xVect xgetVertex(int n) {
    switch (n) {
      case 1: return this.p1;
      case 2: return this.p2;
      case 3: return this.p3;
      case 4: return this.p4;
      case 5: return this.p5;
      case 6: return this.p6;
      case 7: return this.p7;
      case 8: return this.p8;
      default: return null;
    }
  }
  
  /**
   * Stops at the first tetrahedron that reports p inside, and builds a new xTetraeder for each
   * test on every call.
   */
  public boolean xisInside(xVect p) {
    if (new xTetraeder(this.p1, this.p2, this.p3, this.p6).xisInside(p)== true) return true;
    else if (new xTetraeder(this.p1, this.p3, this.p6, this.p7).xisInside(p)== true) return true;
    else if (new xTetraeder(this.p1, this.p6, this.p7, this.p5).xisInside(p)== true) return true;
    else if (new xTetraeder(this.p1, this.p3, this.p4, this.p8).xisInside(p)== true) return true;
    else if (new xTetraeder(this.p1, this.p3, this.p7, this.p8).xisInside(p)== true) return true;
    else if (new xTetraeder(this.p1, this.p7, this.p8, this.p5).xisInside(p)== true) return true;
    return false;
  }
  
}
