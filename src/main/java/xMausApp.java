/*
 * Window that paints a yellow background and draws a blue line from the last mouse-press point to
 * the current drag point, using AWT's old mouseDown and mouseDrag event methods.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

public class xMausApp extends Frame
{
  int X0,Y0;
  int X1,Y1;

  public xMausApp()
  {
    setTitle("MausApp");
  }

  public static void main(String args[])
  {
    xMausApp f=new xMausApp();
    f.setLocation(10,10);
    f.setSize(200,200);
    f.setVisible(true);
  }

  public void paint(Graphics g)
  {
    g.setColor(Color.yellow);
    g.fillRect(0,0,1000,1000);
    g.setColor(Color.blue);
    g.drawLine(X0,Y0,X1,Y1);
  }

  public boolean mouseDrag(Event e,int x,int y)
  {
    X1=x;
    Y1=y;  
    // Schedules paint, which redraws the line.
    repaint();
    return true;
  }
  public boolean mouseDown(Event e,int x,int y)
  {
    X0=x;
    Y0=y;
    return true;
  }
}
