package xjava.polyfit;

import java.awt.Color;
import xjava.math.xMath;

/**
 * Static resampling between Cartesian images and polar or cylindrical layouts. Every image is a
 * row-major array, pixel (i,j) at i+j*width, and volumes add z*width*height. Each pixel value
 * comes from func.funcVal at a fractional source position.
 */
public class xTransformFuncF {
	// **************************************************************************************************************************************************************
	// transform cartesian <-> polar
	// **************************************************************************************************************************************************************
	public static Object cart2pol(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,Object srcPix,Object dstPix,xPolyfit2Df func) {
		// The int and float arrays pass straight through. The second array is a fill value, not an
		// output buffer; only its first element is used further down.
		if ((srcPix instanceof int[])&&((dstPix==null)||(dstPix instanceof int[])))      return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(int[])srcPix,(int[])dstPix,func);
		if ((srcPix instanceof float[])&&((dstPix==null)||(dstPix instanceof float[]))) return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(float[])srcPix,(float[])dstPix,func);
		// The double arrays are narrowed to float, so the result is always a float array and never
		// a double array.
		if ((srcPix instanceof double[])&&((dstPix==null)||(dstPix instanceof double[]))) {
			float[] srcPixF=new float[((double[])srcPix).length];
			for (int i=0;i<((double[])srcPix).length;++i) srcPixF[i]=(float)((double[])srcPix)[i];
			float[] dstPixF=null;
			if (dstPix!=null) { dstPixF=new float[((double[])dstPix).length];
				for (int i=0;i<((double[])dstPix).length;++i) dstPixF[i]=(float)((double[])dstPix)[i];
			}
			return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(float[])srcPixF,(float[])dstPixF,func);
		}
		// Any other source type, or a mismatched second array, ends here. A null srcPix throws
		// NullPointerException here instead.
		throw new IllegalArgumentException("invalid data type "+srcPix.getClass()+" for \"cart2pol\"");
	}
	
	public static float[] cart2pol(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit2Df func) {
		// The fill value is the mean of the four border lines. Corner pixels are added twice, and
		// the divisor 2*w+2*h matches that count. With w=h=0 the loops add nothing and 0f/0 gives
		// NaN.
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to edge pixels of source image
			for (int i=0;i<srcWidth;++i)               defaultVal[0]+=srcPix[i];
			for (int i=0;i<srcWidth;++i)               defaultVal[0]+=srcPix[i+(srcHeight-1)*srcWidth];
			for (int j=0;j<srcHeight;++j)              defaultVal[0]+=srcPix[j*srcWidth];
			for (int j=0;j<srcHeight;++j)              defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth];
			defaultVal[0]/=(2*srcWidth+2*srcHeight);
		}
		// An empty array reaches the overload with no fill, which samples every position through
		// func unchecked.
		if ((defaultVal!=null)&&(defaultVal.length>0)) return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func);
		else                                           return cart2pol(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix,func);
	}
	
	public static float[] cart2pol(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		// rMax is the distance from (x0,y0) to the farthest image corner, so the last column
		// reaches every source pixel. For 100x100 with x0=y0=50, rMax=sqrt(50^2+50^2)=70.71.
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			// Column i is the radius at its pixel centre, (i+0.5)*rMax/dstWidth, and row j is the
			// angle 2*pi*j/dstHeight. No row reaches 2*pi, so the seam is not duplicated.
			double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
			// Adding x0,y0 moves the polar origin to the centre. The -0.5 turns continuous
			// coordinates, where pixel centres sit at +0.5, into the index positions funcVal
			// receives.
			dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xy[0]+x0-0.5,xy[1]+y0-0.5);
		}
		return dstPix;
	}
	
	public static float[] cart2pol(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
			double xNew=xy[0]+x0-0.5;
			double yNew=xy[1]+y0-0.5;
			// Positions outside [0,width) x [0,height) take defaultVal and are never passed to
			// func.
			if ((xNew>=0)&&(xNew<srcWidth)&&(yNew>=0)&&(yNew<srcHeight)) dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xNew,yNew);
			else dstPix[i+j*dstWidth]=defaultVal;
		}
		return dstPix;
	}
	
	public static float[] cart2pol2(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		// rMax is doubled here because columns cover a whole diameter from -rMax/2 to +rMax/2, not
		// a radius.
		double rMax=2*Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			// i-dstWidth/2 gives a signed radius, so each row is a line through the centre. Angles
			// then only need to span [0,pi). dstWidth/2 is integer division: for odd widths the
			// zero radius is off by half a column.
			double[] xy=xMath.pol2Cart((i-dstWidth/2+0.5)*rMax/dstWidth,Math.PI*j/dstHeight);
			dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xy[0]+x0-0.5,xy[1]+y0-0.5);
		}
		return dstPix;
	}
	
	public static float[] cart2pol2(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=2*Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i-dstWidth/2+0.5)*rMax/dstWidth,Math.PI*j/dstHeight);
			double xNew=xy[0]+x0-0.5;
			double yNew=xy[1]+y0-0.5;
			if ((xNew>=0)&&(xNew<srcWidth)&&(yNew>=0)&&(yNew<srcHeight)) dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xNew,yNew);
			else dstPix[i+j*dstWidth]=defaultVal;
		}
		return dstPix;
	}
	
	/**
	 * Gray path: ints are widened to float, resampled, then rounded back. No clamping is applied,
	 * so results may fall outside the input range.
	 */
	public static int[] pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,int[] srcPix,int[] defaultVal,xPolyfit2Df func) {
		// gray
		float[] srcPix2=new float[srcWidth*srcHeight];
		for (int i=0;i<srcWidth*srcHeight;++i) srcPix2[i]=(float)srcPix[i];
		float[] dstPix2=null;
		// Unlike cart2pol, the fill here averages only the last column. In polar layout that
		// column is the largest radius. srcHeight=0 gives NaN.
		if (defaultVal==null) { float[] defV=new float[]{0}; // compute default value according to pixels of (width-1)-th column of source image
			for (int j=0;j<srcHeight;++j) defV[0]+=(float)srcPix2[srcWidth-1+j*srcWidth];
			defV[0]/=srcHeight;
			dstPix2=pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix2,defV,func);
		}
		else dstPix2=pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix2,new float[]{((float)defaultVal[0])},func);
		int[] dstPix=new int[dstWidth*dstHeight];
		for (int i=0;i<dstWidth*dstHeight;++i) dstPix[i]=Math.round(dstPix2[i]);
		return dstPix;
	}
	
	public static int[] pol2cartRGB(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,int[] srcPix,int[] defaultVal,xPolyfit2Df func) {
		float[][] srcPix2=new float[3][srcWidth*srcHeight];
		// Red, green and blue are unpacked into three float planes and resampled independently.
		// Alpha is dropped.
		for (int i=0;i<srcWidth*srcHeight;++i) { srcPix2[0][i]=(new Color(srcPix[i])).getRed(); srcPix2[1][i]=(new Color(srcPix[i])).getGreen(); srcPix2[2][i]=(new Color(srcPix[i])).getBlue(); }
		int avR=0; int avG=0; int avB=0;
		if (defaultVal==null) { // compute default value according to pixels of (width-1)-th column of source image
			for (int j=0;j<srcHeight;++j) { avR+=(new Color(srcPix[srcWidth-1+j*srcWidth])).getRed(); avG+=(new Color(srcPix[srcWidth-1+j*srcWidth])).getGreen(); avB+=(new Color(srcPix[srcWidth-1+j*srcWidth])).getBlue(); }
			// avR/srcHeight is integer division, so the average is truncated before Math.round
			// sees it. With srcHeight=0 this throws ArithmeticException.
			avR=Math.round(avR/srcHeight); avG=Math.round(avG/srcHeight); avB=Math.round(avB/srcHeight);
		}
		float[][] dstPix2=new float[3][];
		for (int c=0;c<3;++c) { float[] defV=null;
			if (defaultVal==null) { if (c==0) defV=new float[]{avR}; else if (c==1) defV=new float[]{avG}; else if (c==2) defV=new float[]{avB};
				dstPix2[c]=pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix2[c],defV,func);
			}
			else { if (c==0) defV=new float[]{((float)(new Color(defaultVal[0])).getRed())}; else if (c==1) defV=new float[]{((float)(new Color(defaultVal[0])).getGreen())}; else if (c==2) defV=new float[]{((float)(new Color(defaultVal[0])).getBlue())};
				dstPix2[c]=pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix2[c],defV,func);
			}
		}
		int[] dstPix=new int[dstWidth*dstHeight];
		for (int i=0;i<dstWidth*dstHeight;++i) { int r=Math.round(dstPix2[0][i]), g=Math.round(dstPix2[1][i]), b=Math.round(dstPix2[2][i]);
			// Interpolated channels can overshoot, so each is clamped to 0..255 before packing.
			// Color would throw on out-of-range values. The result is opaque.
			dstPix[i]=(new Color(((r>0)?((r<255)?r:255):0),((g>0)?((g<255)?g:255):0),((b>0)?((b<255)?b:255):0))).getRGB();
		}
		return dstPix;
	}
	
	/**
	 * Same type dispatch as cart2pol, including the double-to-float narrowing and a float result
	 * for double input.
	 */
	public static Object pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,Object srcPix,Object dstPix,xPolyfit2Df func) {
		if ((srcPix instanceof int[])&&((dstPix==null)||(dstPix instanceof int[])))      return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(int[])srcPix,(int[])dstPix,func);
		if ((srcPix instanceof float[])&&((dstPix==null)||(dstPix instanceof float[]))) return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(float[])srcPix,(float[])dstPix,func);
		if ((srcPix instanceof double[])&&((dstPix==null)||(dstPix instanceof double[]))) {
			float[] srcPixF=new float[((double[])srcPix).length];
			for (int i=0;i<((double[])srcPix).length;++i) srcPixF[i]=(float)((double[])srcPix)[i];
			float[] dstPixF=null;
			if (dstPix!=null) { dstPixF=new float[((double[])dstPix).length];
				for (int i=0;i<((double[])dstPix).length;++i) dstPixF[i]=(float)((double[])dstPix)[i];
			}
			return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,(float[])srcPixF,(float[])dstPixF,func);
		}
		throw new IllegalArgumentException("invalid data type "+srcPix.getClass()+" for \"cart2pol\"");
	}
	
	public static float[] pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit2Df func) {
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to pixels of (width-1)-th column of source image
			// The fill is the mean of the last column, the outermost radius in a polar source.
			for (int j=0;j<srcHeight;++j) defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth];
			defaultVal[0]/=srcHeight;
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func);
		else                                           return pol2cart(srcWidth,srcHeight,dstWidth,dstHeight,x0,y0,srcPix,func);
	}
	
	public static float[] pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		// rMax is measured on the destination, because here the Cartesian image is the output. It
		// must match the rMax used when the polar image was built from an image of this size.
		double rMax=Math.sqrt(Math.pow(Math.max(x0,dstWidth-x0),2)+Math.pow(Math.max(y0,dstHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			// Pixel centres are measured from (x0,y0). The angle is taken as returned by cart2Pol;
			// the range check below relies on it lying in [0,2*pi).
			double[] xy=xMath.cart2Pol(i-x0+0.5,j-y0+0.5);
			// Radius maps back to a column and angle to a row, inverting cart2pol. At 0.5*rMax
			// with srcWidth=200, x=99.5.
			dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,(xy[0]/rMax)*srcWidth-0.5,(srcHeight/(2*Math.PI))*xy[1]);
		}
		return dstPix;
	}
	
	public static float[] pol2cart(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,dstWidth-x0),2)+Math.pow(Math.max(y0,dstHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.cart2Pol(i-x0+0.5,j-y0+0.5);
			// The -0.5 appears only on the radius axis. The row is the angle scaled to srcHeight
			// rows, without a half-pixel shift.
			xy[0]=(xy[0]/rMax)*srcWidth-0.5;
			xy[1]=(srcHeight/(2*Math.PI))*xy[1];
			// Positions outside the polar image take defaultVal; this includes corners beyond rMax
			// and any angle outside [0,2*pi).
			if ((xy[0]>=0)&&(xy[0]<srcWidth)&&(xy[1]>=0)&&(xy[1]<srcHeight)) dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,xy[0],xy[1]);
			else dstPix[i+j*dstWidth]=defaultVal;
		}
		return dstPix;
	}
	
	public static float[] pol2cart2(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		double rMax=2*Math.sqrt(Math.pow(Math.max(x0,dstWidth-x0),2)+Math.pow(Math.max(y0,dstHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.cart2Pol(i-x0+0.5,j-y0+0.5);
			// This inverts cart2pol2. Radius maps to the offset from the middle column, with rMax
			// again doubled.
			double x=(xy[0]/rMax)*srcWidth+srcWidth/2-0.5;
			// Angles above pi are folded onto the opposite half-line. Mirroring x about the centre
			// column reproduces the negative radius used by cart2pol2.
			if (xy[1]>Math.PI) { xy[1]-=Math.PI; x=srcWidth-x; }
			// Rows span only pi, hence srcHeight/pi instead of srcHeight/(2*pi).
			dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,x,(srcHeight/Math.PI)*xy[1]);
		}
		return dstPix;
	}
	
	public static float[] pol2cart2(int srcWidth,int srcHeight,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=2*Math.sqrt(Math.pow(Math.max(x0,dstWidth-x0),2)+Math.pow(Math.max(y0,dstHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight];
		for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.cart2Pol(i-x0+0.5,j-y0+0.5);
			double x=(xy[0]/rMax)*srcWidth+srcWidth/2-0.5;
			if (xy[1]>Math.PI) { xy[1]-=Math.PI; x=srcWidth-x; }
			double y=(srcHeight/Math.PI)*xy[1];
			if ((x>=0)&&(x<srcWidth)&&(y>=0)&&(y<srcHeight)) dstPix[i+j*dstWidth]=func.funcVal(srcPix,srcWidth,x,y);
			else dstPix[i+j*dstWidth]=defaultVal;
		}
		return dstPix;
	}
	
	// **************************************************************************************************************************************************************
	// transform cartesian <-> cylindrical
	// **************************************************************************************************************************************************************
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit2Df func) {
		// Volume version of the border mean: each of the four border lines is summed over every
		// slice. The divisor counts 2*w*d+2*h*d samples, corners included twice.
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to edge pixels of source image
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+z*srcWidth*srcHeight];
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+(srcHeight-1)*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[j*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth+z*srcWidth*srcHeight];
			defaultVal[0]/=(2*srcWidth*srcDepth+2*srcHeight*srcDepth);
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return cart2cyl(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func);
		else                                           return cart2cyl(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,func);
	}
	
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		// The output keeps the source depth. Each z slice is transformed on its own with the same
		// centre and rMax.
		float[] dstPix=new float[dstWidth*dstHeight*srcDepth];
		for (int z=0;z<srcDepth;++z) {
			// Each slice is copied out because the 2-D funcVal indexes from the start of its array
			// with width only.
			float[] srcPix2=new float[srcWidth*srcHeight];
			for (int i=0;i<srcWidth*srcHeight;++i) srcPix2[i]=srcPix[i+z*srcWidth*srcHeight];
			for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
				double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
				dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=func.funcVal(srcPix2,srcWidth,xy[0]+x0-0.5,xy[1]+y0-0.5);
			}
		}
		return dstPix;
	}
	
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight*srcDepth];
		for (int z=0;z<srcDepth;++z) {
			float[] srcPix2=new float[srcWidth*srcHeight];
			for (int i=0;i<srcWidth*srcHeight;++i) srcPix2[i]=srcPix[i+z*srcWidth*srcHeight];
			for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
				double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
				double xNew=xy[0]+x0-0.5;
				double yNew=xy[1]+y0-0.5;
				if ((xNew>=0)&&(xNew<srcWidth)&&(yNew>=0)&&(yNew<srcHeight)) dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=func.funcVal(srcPix2,srcWidth,xNew,yNew);
				else dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=defaultVal;
			}
		}
		return dstPix;
	}
	
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit3Df func) {
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to edge pixels of source image
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+z*srcWidth*srcHeight];
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+(srcHeight-1)*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[j*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth+z*srcWidth*srcHeight];
			defaultVal[0]/=(2*srcWidth*srcDepth+2*srcHeight*srcDepth);
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return cart2cyl(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,defaultVal,func);
		else                                           return cart2cyl(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,func);
	}
	
	public static float[] cart2cyl(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,xPolyfit3Df func) {
		double rMax=Math.sqrt(Math.pow(Math.max(x0,srcWidth-x0),2)+Math.pow(Math.max(y0,srcHeight-y0),2));
		float[] dstPix=new float[dstWidth*dstHeight*srcDepth];
		// The 3-D interpolator reads the full volume directly, with integer z, so no slice copy is
		// needed.
		for (int z=0;z<srcDepth;++z) for (int j=0;j<dstHeight;++j) for (int i=0;i<dstWidth;++i) {
			double[] xy=xMath.pol2Cart((i+0.5)*rMax/dstWidth,2*Math.PI*j/dstHeight);
			dstPix[i+j*dstWidth+z*dstWidth*dstHeight]=func.funcVal(srcPix,srcWidth,srcHeight,xy[0]+x0-0.5,xy[1]+y0-0.5,z);
		}
		return dstPix;
	}
	
	public static float[] cart2cyl2(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float defaultVal,xPolyfit2Df func) {
			// The default call leaves both invertX and flipY false.
			return cart2cyl2(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,defaultVal,func,false,false);
	}
	
	public static float[] cart2cyl2(int srcWidth,int srcHeight,int srcDepth,int dstWidth,int dstHeight,double x0,double y0,float[] srcPix,float[] defaultVal,xPolyfit2Df func,boolean invertX,boolean flipY) {
		if (defaultVal==null) { defaultVal=new float[]{0}; // compute default value according to edge pixels of source image
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+z*srcWidth*srcHeight];
			for (int i=0;i<srcWidth;++i)             for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[i+(srcHeight-1)*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[j*srcWidth+z*srcWidth*srcHeight];
			for (int j=0;j<srcHeight;++j)            for (int z=0;z<srcDepth;++z)  defaultVal[0]+=srcPix[srcWidth-1+j*srcWidth+z*srcWidth*srcHeight];
			defaultVal[0]/=(2*srcWidth*srcDepth+2*srcHeight*srcDepth);
		}
		if ((defaultVal!=null)&&(defaultVal.length>0)) return cart2cyl2(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,defaultVal[0],func,invertX,flipY); 
		else                                           return cart2cyl2(srcWidth,srcHeight,srcDepth,dstWidth,dstHeight,x0,y0,srcPix,func,invertX,flipY);
	}

}
