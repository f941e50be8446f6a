/**
 * Converts between Cartesian and polar coordinates, with the angle found by a quadrant-aware
 * arctangent.
 */
class xCartPol{

    /**
     * Takes x first, unlike Math.atan2. The origin gives π/2.
     */
    public static double atan(double x, double y){
        // angle in [0, 2*pi) over all four quadrants
        double fi;
        if(x==0){
            if((y)>=0){fi=Math.PI/2.0;}
            else      {fi=3*Math.PI/2.0;}
        }else{
            // For (-1,-1): π/4 + π = 5π/4. For (1,-1): -π/4 + 2π = 7π/4.
            fi=Math.atan(y/x);
            //   2. und 3. quadrant
            if(x      <0){fi+=Math.PI;}
            //   4. quadrant
            if(x>0 && y<0){fi+=2*Math.PI;}
        }
        return fi;
    }


    /**
     * Returns {radius, angle}; Pol2Cart takes the same pair back.
     */
    public static double[] Cart2Pol(double x, double y){
        double ai=Math.sqrt(x*x+y*y);
        double bi=atan(x,y);
        return new double[]{ai, bi};
    }

    public static double[] Pol2Cart(double ai, double bi){
        double x=ai*Math.cos(bi);
        double y=ai*Math.sin(bi);
        return  new double[]{x, y};
    }
}
