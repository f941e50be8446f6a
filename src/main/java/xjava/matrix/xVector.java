package xjava.matrix;

/** <b>Vector implementation of class xMatrix.</b><p>
    As vector is 1-dimensional, array indexing is also 1-dimensional */
public class xVector extends xMatrix {

public static void main(String arg[]) {
    xMatrix m=new xMatrix(new double [][] {{1,.4,.3},{.2,2,.7},{.8,.1,3}});
    xVector v=new xVector(new double [] {0,1,0});
    System.out.println(m.mul(v.trn()));
    
    xVector vx = new xVector(new double [] {1,0,0});
System.out.println("\n"+v.vecProd3D(vx));

xVector v1=new xVector(new double[] {0,1}); 
xVector v2=new xVector(new double[] {.01,.99});

System.out.println("\n scal: "+v1.scalProd(v2));
System.out.println("\n  vec: "+v1.vecProd2D(v2));
    
}

    
    
/** allocate void vector */
public xVector(int n) {super(n,1);}
/** allocate vector */
public xVector(float v[]) {super(v.length,1,v);}
/** allocate vector */
public xVector(double v[]) {super(v.length,1,v);}
/** matrix needs to be vector i.e. 1 horizontal axis */
public xVector(xMatrix m) {super(m.getmatrix().length,1,m.getmatrix());}

/**get i vector component */
public double get (int i) {return matrix[i];}
/**get vector */
public float[] getvectF() {
    // An empty vector yields null rather than an empty array.
    if (matrix.length==0) return null; 
    float ds[]=new float[matrix.length];
    for (int i=0; i<matrix.length; i++) ds[i]=(float)matrix[i];
    return ds;
    }
public double[] getvect() {
    if (matrix.length==0) return null;
    // Returns the backing array itself, so writes to it change this vector.
    return matrix;
    }

/**set i vector component */
public void set (int i,double val) {matrix[i]=val;}
/** set vector */
public void setvect(double v[]) {
    if(v==null) throw new IllegalArgumentException("void vector");
    // nh holds the element count, nv the single column.
    nh=v.length; nv=1;
    matrix=new double[nh];
    for (int i=0; i<nh; i++) matrix[i]=v[i];
    }
/**return number of elements */
public int length() {return matrix.length;}  
/** deep copy */
public Object clone() {return new xVector(matrix);}



/** return subset  */
public xVector subset (int start,int stop) {
      // stop is inclusive: subset(2,4) returns three elements.
      getmatrix();
      double[] ds=new double[stop-start+1];
      for(int i=start; i<=stop; i++) ds[i-start]=matrix[i];
      return new xVector(ds);
}

/** a+b vector sum */
public xVector add(xVector SV) {
    // Both vectors must be non empty and of equal length.
    if (SV==null || nh==0 || nh!=SV.nh)
      throw new IllegalArgumentException("illegal vector dimensions");
    xVector s=(xVector)clone();
    for(int k=0; k<nh; k++) s.matrix[k]+=SV.matrix[k];
    return s;
}
/** a-b vector difference*/
public xVector sub(xVector SV) {
    if (SV==null || nh==0 || nh!=SV.nh)
      throw new IllegalArgumentException("illegal vector dimensions");
    xVector s=(xVector)clone();
    for(int k=0; k<nh; k++) s.matrix[k]-=SV.matrix[k];
    return s;
}
/** vector normalisation*/
public xVector norm() {
    // A zero vector divides by zero and gives NaN entries.
    double dist=abs();
    xVector s=new xVector(length());
    for(int k=0; k<length(); k++) s.matrix[k]=matrix[k]/dist;
    return s;
}
/** vector normalisation, divide by sum*/
public xVector normSum() {
    // If the entries sum to zero the result is infinite or NaN.
    double dist=0;
    for(int k=0; k<length(); k++) dist+=matrix[k];
    xVector s=new xVector(length());
    for(int k=0; k<length(); k++) s.matrix[k]=matrix[k]/dist;
    return s;
}

/**vector abs*/
public double abs() {
    double dist=0;
    for(int k=0; k<length(); k++) dist+=Math.pow(matrix[k],2);
    return Math.sqrt(dist);
}
/**scalar product*/
public double scalProd(xVector v) {
    double prod=0;
    // Iterates over this vector's length; v must be at least as long.
    for(int k=0; k<length(); k++) prod+=matrix[k]*v.matrix[k];
    return prod;
}
/**vector product in 2D space*/
public double vecProd2D(xVector v) {
    // Z component of the 3D cross product of two vectors in the plane; (0,1) x (.01,.99) gives
    // -0.01.
    return (matrix[0]*v.matrix[1]-matrix[1]*v.matrix[0]);
}
/**vector product in 3D space*/
public xVector vecProd3D(xVector v) {
    // Only the first three components of both vectors are used.
    xVector prod=new xVector(3);
    prod.matrix[0]=matrix[1]*v.matrix[2]-matrix[2]*v.matrix[1];
    prod.matrix[1]=matrix[2]*v.matrix[0]-matrix[0]*v.matrix[2];
    prod.matrix[2]=matrix[0]*v.matrix[1]-matrix[1]*v.matrix[0];
    return prod;
}


} // end class xVector
