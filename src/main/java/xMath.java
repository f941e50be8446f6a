class xMath
{

public static final double PI=3.14159265359;

public static double atan(double x, double y)
{
  //  atan(y/x) modified to return principal angle value in [0,2p] 
  // (and treat exceptions if tangent undefined)
  double val;
  // A zero x would make y/x undefined, so the vertical directions are set directly: pi/2 up, 3pi/2
  // down.
  if(x==0.0)
  {
    if(y>=0)
      val=xMath.PI/2;
    else
      val=3*xMath.PI/2;
  }
  else
  {
    val=Math.atan(y/x);
    // Math.atan gives (-pi/2,pi/2); adding pi for x<0 and 2pi for x>0,y<0 maps to [0,2pi), e.g.
    // (1,-1) gives 7pi/4.
    if(x<0.0)
      val+=xMath.PI;
    if(x>0.0&&y<0.0)
      val+=2*xMath.PI;
  }
  return val;
}

}
