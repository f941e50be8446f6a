/*
 * Paints one orthogonal slice image of a volume, stretched to fill the component, and overlays a
 * red crosshair at the volume's current position. The position and the volume size come from the
 * owning xDisplay_Volume through its static accessors on every repaint, so the cross follows the
 * owner with no extra state here. The normal character selects which two volume axes map to the
 * horizontal and vertical screen directions, and which blue edge lines mark the view. Any other
 * character draws only the image.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JComponent;

class xCanvas extends JComponent
{    
    private Image ima;
    private char normal;
    private final xDisplay_Volume owner;
    
    public xCanvas(xDisplay_Volume o,Image img, char norm)
    {
        this.owner=o;
        this.ima=img;
        this.normal=norm;
    }
    
    public void setImage(Image i)
    {
        ima=i;
    }
    
    public void paintComponent(Graphics g)
    {
        Graphics2D g2=(Graphics2D)g;
        g2.drawImage(ima,0,0,getWidth(),getHeight(),this);

        g2.setColor(Color.red);
        
        // draw cross lines at the current position
        
        if(normal=='z')
        {		
            // Voxel index is scaled to pixels by integer math, multiplying first so small indices
            // keep their precision; e.g. position 50 of 200 voxels on a 400-pixel-wide canvas
            // gives x=100.
            int x=xDisplay_Volume.getPosX(owner)*getWidth()/xDisplay_Volume.getSizeX(owner);
            int y=xDisplay_Volume.getPosY(owner)*getHeight()/xDisplay_Volume.getSizeY(owner);
            
            // A thin full-length line spans the whole canvas, then a thick 16-pixel cross (8
            // either side) marks the exact point on top of it.
            g2.setStroke(xDisplay_Volume.getThinStroke());	
            g2.drawLine(0,y,getWidth(),y);
            g2.drawLine(x,0,x,getHeight());
            g2.setStroke(xDisplay_Volume.getThickStroke());
            
            g2.drawLine(x-8,y,x+8,y);
            g2.drawLine(x,y-8,x,y+8);
            
            // draw two blue border lines in the upper left corner
            
            g2.setColor(Color.blue);
            
            g2.drawLine(0,0,getWidth(),0);
            g2.drawLine(0,0,0,getHeight());

        }
        
        else if(normal=='y')
        {		
            // With normal 'y' the vertical screen axis shows the volume's z index instead of y.
            int x=xDisplay_Volume.getPosX(owner)*getWidth()/xDisplay_Volume.getSizeX(owner);
            int y=xDisplay_Volume.getPosZ(owner)*getHeight()/xDisplay_Volume.getSizeZ(owner);
            
            g2.setStroke(xDisplay_Volume.getThinStroke());	
            g2.drawLine(0,y,getWidth(),y);
            g2.drawLine(x,0,x,getHeight());
            g2.setStroke(xDisplay_Volume.getThickStroke());
            
            g2.drawLine(x-8,y,x+8,y);
            g2.drawLine(x,y-8,x,y+8);
            
            // draw a blue border line at the left
            
            g2.setColor(Color.blue);
            
            g2.drawLine(0,0,0,getHeight());
            
        }
        else if(normal=='x')
        {
            // With normal 'x' the horizontal screen axis shows z and the vertical shows y.
            int x=xDisplay_Volume.getPosZ(owner)*getWidth()/xDisplay_Volume.getSizeZ(owner);
            int y=xDisplay_Volume.getPosY(owner)*getHeight()/xDisplay_Volume.getSizeY(owner);
            
            g2.setStroke(xDisplay_Volume.getThinStroke());	
            g2.drawLine(0,y,getWidth(),y);
            g2.drawLine(x,0,x,getHeight());
            
            g2.setStroke(xDisplay_Volume.getThickStroke());
            g2.drawLine(x-8,y,x+8,y);
            g2.drawLine(x,y-8,x,y+8);
            
            // draw a blue border line at the top
            
            g2.setColor(Color.blue);

            g2.drawLine(0,0,getWidth(),0);
        }
    }
}
