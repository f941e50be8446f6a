/*
 * Builds 3D color solids from several sources and shows their cross-sections at evenly spaced
 * parallel planes. The sources are an optimal-color set, a text file of points, or RGB working
 * spaces. Each source's point set is converted to Lab, quantized and wrapped in a convex hull. A
 * first pass over all hulls finds the lowest and highest hull point along one axis, so every
 * source is cut at the same levels. A second pass cuts each hull at those levels. It draws every
 * cut in a shared 3D view and a translucent copy in its own cell of a 2D grid view.
 */
import java.awt.Color;
import java.io.IOException;
import java.util.Calendar;

import xjava.colorimetry.xChromRGB;
import xjava.colorimetry.xColorimetry;
import xjava.display.xGeomView;
import xjava.geometry.xShape;
import xjava.pointxd.xPoint3D;
import xjava.qhull.xQuickHull;


public class xDisplayShapes2D
{
    private static final boolean DISPPOINTS=false;
    private static final int ALF=32;
    private static final int RGBRES=2;
    
    private static String LIGHTSRC="D50";
    
    public static void main(String[] argv)
    throws IOException
    {
        System.out.println("start at "+Calendar.getInstance().getTime());		
        int numSlices=20;
        int rgbRes=5;
        // The six arrays run in parallel by index. Index 0 is the optimal-color set, index 1 is a
        // point file already in Lab, and indices 2 to 5 are RGB spaces given only through rgb, so
        // their col entry is null.
        String[]src={"XYZ","Lab","XYZ","XYZ","XYZ","XYZ"};
        String[]col={"Optimal","../MaxChroma/KarlHeubergerNeu",null,null,null,null};
        xChromRGB[]rgb={null,null,xColorimetry.sRGB_IEC61966_2_1,xColorimetry.RGB_ColorMatch,
            xColorimetry.RGB_Adobe1998,xColorimetry.RGB_ECI};
        Color[]cols=new Color[]{Color.yellow,Color.green,Color.blue,Color.cyan,Color.magenta,Color.orange};
        // Only the sRGB entry gets a gamma of 1.0 before its colors are generated.
        rgb[2].setGamma(1.0);
        displayShapes2D(numSlices,rgbRes,src,col,rgb,cols,ALF);
        System.out.println("ready at "+Calendar.getInstance().getTime());	
    }
    
    private static int numi=0;				

/**
 * dieser befehl interpoliert in allen gewählten flächen die durchstosspunkte mit 
 * einem parallelen Schnitt einer auswählbaren Ebene (hier: feste Helligkeit)
 * und stellt diese Schnittfiguren dar.
 *
 */
    
    public static void displayShapes2D(int numSlices,int rgbRes,String[]src,String[]col,xChromRGB[]rgb,
    Color[]cols,int alf)
    {
        double minZ=1.e38;
        double maxZ=-1.e38;
        xPoint3D minPnt=null;
        xPoint3D maxPnt=null;
        xQuickHull[]q=new xQuickHull[col.length];
        
        xPoint3D xAchse=new xPoint3D(1.0,0,0);
        
        for(int i=0;i<col.length;i++)
        {
            System.out.println();
            q[i]=null;
            xPoint3D[]lab=null;
            // A non-null col entry wins over rgb: "Optimal" generates optimal colors at resolution
            // RGBRES, and any other string is read as a point file. Only a null entry falls back
            // to sampling the RGB space at rgbRes steps.
            if(col[i]!=null)
            {
                if(col[i].equals("Optimal"))
                {
                    lab=xHullUtilities.makeOptCols(LIGHTSRC,RGBRES,0.0,null);
                }							
                else
                {
                    System.out.println("read colors from text file");
                    lab=xHullUtilities.readAllPkte(col[i]);
                }
            }			
            else	
            {
                // colors given by rgb triples
                if(rgb[i]!=null)
                {
                    System.out.println("color space is RGB");
                    lab=xHullUtilities.makeRGBCols(rgb[i],-1.0,rgbRes);
                }
            }		
                    
            // Every set is converted from its own source space (src[i]) to Lab under the D50 light
            // source, so all hulls share one coordinate system before they are compared.
            lab=xHullUtilities.any2any(lab,LIGHTSRC,src[i],"Lab",0.0,0.0);

            System.out.println("Number of points before quantization: "+lab.length);
            lab=xHullUtilities.quantizePoints(lab,6);
            System.out.println("Number of points after quantization: "+lab.length);
            
            System.out.println("calculate hull of the maximal color set");
            
            q[i]=xHullUtilities.quickHullThatShit3D(lab);
            
            // extent of all hulls along xAchse
            
            xPoint3D[]pk=q[i].getPnts3D();
            // minZ/maxZ and the points that reach them span all sources, not one. The later
            // cutting planes are placed from minPnt, so every source is sliced at identical
            // levels.
            for(int j=0;j<pk.length;j++)
            {
                xPoint3D pk1=pk[j].transform(xAchse);		
                
                if(pk1.z<minZ)
                {
                    minZ=pk1.z;
                    minPnt=pk[j];
                }	
                if(pk1.z>maxZ)
                {
                    maxZ=pk1.z;
                    maxPnt=pk[j];
                }		
            }		
        }
                        
        // distance between the slices
        double deltaZ=(maxZ-minZ)/(double)numSlices;
        System.out.println();
        
        xGeomView gvf=new xGeomView("2D",true,false);
        // The grid is about square: for 20 slices, mx=rint(4.47)=4 columns and my=ceil(20/4)=5
        // rows.
        int mx=(int)Math.rint(Math.sqrt((double)numSlices));
        int my=(int)Math.ceil((double)numSlices/(double)mx);			
        gvf.setRel(true);
        gvf.setNumXY(mx,my);

        xGeomView gvd=new xGeomView("3D",true,false);
        gvd.setRel(true);
        
        for(int i=0;i<col.length;i++)
        {
            System.out.println("No."+i);
            // offset from the lowest hull point along xAchse
            double level=0.5*deltaZ;
            boolean inclxAchse=true;
            double[]lev=new double[numSlices];
            // The array returned here only supplies the slots. Each element is replaced in the
            // loop below by the cut nschnitt computes through the hull shape gs.
            xShape[]shp=xHullUtilities.slice2D(q[i],inclxAchse,xAchse,numSlices,lev);
            xShape gs=new xShape(q[i].getPnts3D(),q[i].getHull());
            for(int j=0;j<numSlices;j++)
            {
                // The label uses the level before it is advanced; level grows after every cut,
                // empty or not, so each slice gets its own plane.
                lev[j]=minZ+level;
                // The plane passes through the lowest hull point moved by level along the unit
                // axis, and its normal is the axis itself.
                shp[j]=gs.nschnitt(minPnt.add(xAchse.norm().scal(level)),xAchse);
                gvd.setColor(cols[i]);
                gvd.setThick(1);
                if(shp[j]!=null)
                {
                    gvd.addShape(shp[j]);
                    
                    // The 2D copy is cloned so that its alpha-faded color (alf out of 255) does
                    // not change the opaque shape already added to the 3D view.
                    xShape s=(xShape)shp[j].clone();					
                    Color[]c={cols[i]};
                    c[0]=new Color(c[0].getRed(),c[0].getGreen(),c[0].getBlue(),alf);
                    s.setColors(c);
                    // Slice j fills the grid row by row: with mx=4, slice 6 goes to column 2, row
                    // 1.
                    gvf.setPosXY(j%mx,j/mx);
                    gvf.setTitle("maximal colors at "+lev[j]);
                    gvf.setColor(cols[i]);
                    gvf.setThick(1);
                    if(s!=null)
                    {
                        gvf.addShape(s);
                    }
                }
                level+=deltaZ;
            }
        }

        gvf.setVisible(true);		
        gvd.setVisible(true);
    }
    
}
