package xjava.geometry;

/**
 * Klasse zum Rechnen bzw Vektoroperationen
 *
 */
public class xVect {
  private double xx;
  private double yy;
  private double zz;

  public static void main(String[] args) {
    double r2g = 57.29577951308232;
    System.out.println("angle: " + new xVect(0, -1, 0).angle(new xVect(0, -1, 0)) * r2g);
    System.out.println("angle: " + new xVect(1, 1, 0).angle(new xVect(2, 2, 0)) * r2g);
    System.out.println("angle: " + new xVect(1, 0, 0).angle(new xVect(2, 2, 0)) * r2g);
    System.out.println("angle: " + new xVect(1, 0, 0).angle(new xVect(-2, 2, 0)) * r2g);
    System.out.println("angle: " + new xVect(1, 0, 0).angle(new xVect(-2, -2, 0)) * r2g);
    System.out.println("angle: " + new xVect(1, 0, 0).angle(new xVect(2, -2, 0)) * r2g);
  }

  public xVect(double x, double y, double z) {
    set(x, y, z);
  }

  public void set(double x, double y, double z) {
    this.xx = x;
    this.yy = y;
    this.zz = z;
  }

  public void setX(double x) {
    this.xx = x;
  }

  public void setY(double y) {
    this.yy = y;
  }

  public void setZ(double z) {
    this.zz = z;
  }

  /**
   * @param i Index der Variable: 0->X, 1->Y,2->Z
   * @param val Wert, der gesetzt werden soll
   */
  public void set(int i, double val) {
    switch (i) {
      case 0:
        this.xx = val;
        break;
      case 1:
        this.yy = val;
        break;
      case 2:
        this.zz = val;
        break;
    }
  }

  public double getX() {
    return this.xx;
  }

  public double getY() {
    return this.yy;
  }

  public double getZ() {
    return this.zz;
  }

  /**
   * @param i Index der Variable: 0->X, 1->Y,2->Z
   * @return Wert in Double
   */
  public double get(int i) {
    switch (i) {
      case 0:
        return this.xx;
      case 1:
        return this.yy;
      case 2:
        return this.zz;
      default:
        // An index outside 0..2 returns -1, which cannot be told apart from a real coordinate of
        // -1.
        return -1;
    }
  }

  public double[] getD() {
    return new double[] { this.xx, this.yy, this.zz };
  }

  public float[] getF() {
    return new float[] { (float) this.xx, (float) this.yy, (float) this.zz };
  }

  /**
   * Addition this + b
   */
  public xVect add(xVect b) {
    return new xVect(this.xx + b.xx, this.yy + b.yy, this.zz + b.zz);
  }

  /**
   * Subtraktion this - b
   */
  public xVect sub(xVect b) {
    return new xVect(this.xx - b.xx, this.yy - b.yy, this.zz - b.zz);
  }

  /**
   * Multiplikation mit einem Skalar
   */
  public xVect mul(double a) {
    return new xVect(this.xx * a, this.yy * a, this.zz * a);
  }

  /**
   * Vektorprodukt
   */
  public xVect mul(xVect b) {
    // Cross product this x b, not an element-wise product.
    return new xVect(this.yy * b.zz - this.zz * b.yy, this.zz * b.xx - this.xx * b.zz, this.xx * b.yy
        - this.yy * b.xx);
  }

  public double scalar(xVect b) {
    return this.xx * b.xx + this.yy * b.yy + this.zz * b.zz;
  }

  public double len() {
    return Math.sqrt(this.xx * this.xx + this.yy * this.yy + this.zz * this.zz);
  }

  /**
   * Normieren des Vektors
   */
  public xVect norm() {
    // A zero vector has length 0, so every component becomes NaN or infinite.
    return this.mul(1d / this.len());
  }

  public static double spatProd(xVect a, xVect b, xVect c) {
    // Triple product (a x b)·c. It is the signed volume of the parallelepiped spanned by a, b and
    // c, and its sign gives their orientation.
    return a.mul(b).scalar(c);
  }

  /**
   * Ausgabe xVect als String
   */
  public String toStr() {
    return "(" + this.xx + ", " + this.yy + ", " + this.zz + ")";
  }

  /**
   * Ausgabe xVect als String
   */
  public String toString() {
    return "(" + this.xx + ", " + this.yy + ", " + this.zz + ")";
  }

  /**
   * Winkel zwischen this-Vektor und a-Vektor
   */
  public double angle(xVect a) {
    xVect b = this.norm();
    a = a.norm();
    // Rounding can push the dot product of unit vectors slightly past ±1, so it is clamped before
    // acos, for example with parallel inputs like those in main.
    double w = Math.acos(Math.max(-1d, Math.min(1d, b.scalar(a))));
    
    // jetzt muessen wir noch pruefen, ob wir nur einen halben Kreis haben
    // oder bereits rundherum
    if (b.mul(a).norm().getZ() < 0) {
      w = 2 * Math.PI - w;
    }
    
    return w;
  }

}
