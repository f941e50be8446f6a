/*
 * Shows a form holding a picture box filled with the bitmap resource "pictureBox1_image", a red
 * label reading "Bild" and an OK button; main hands the form to Application.run.
 */
import com.ms.wfc.app.Application;
import com.ms.wfc.core.Container;
import com.ms.wfc.core.Event;
import com.ms.wfc.core.EventHandler;
import com.ms.wfc.core.IResourceManager;
import com.ms.wfc.core.ResourceManager;
import com.ms.wfc.ui.Bitmap;
import com.ms.wfc.ui.Button;
import com.ms.wfc.ui.Color;
import com.ms.wfc.ui.Control;
import com.ms.wfc.ui.Form;
import com.ms.wfc.ui.Label;
import com.ms.wfc.ui.PictureBox;
import com.ms.wfc.ui.Point;

public class xJTest1 extends Form
{  Container components= new Container();
   PictureBox pictureBox1= new PictureBox();
   Label label1= new Label();
   Button button1= new Button();
   private void pictureBox1_click(Object source, Event e)
   {

   }

   public xJTest1()
   {  initForm();
   }
   private void initForm()
   {  IResourceManager resources= new ResourceManager(this, "xJTest1");
      this.setText("xJTest1");
      this.setAutoScaleBaseSize(new Point(7, 16));
      this.setClientSize(new Point(638, 479));
      pictureBox1.setSize(new Point(640, 480));
      pictureBox1.setTabIndex(0);
      pictureBox1.setTabStop(false);
      pictureBox1.setText("pictureBox1");
      pictureBox1.setImage((Bitmap)resources.getObject("pictureBox1_image"));
      // The handler is bound by its method name as a string, so renaming pictureBox1_click needs
      // the same change here.
      pictureBox1.addOnClick(new EventHandler(this, "pictureBox1_click"));
      label1.setBackColor(Color.RED);
      label1.setLocation(new Point(8, 8));
      label1.setSize(new Point(24, 16));
      label1.setTabIndex(1);
      label1.setTabStop(false);
      label1.setText("Bild");
      button1.setLocation(new Point(592, 8));
      button1.setSize(new Point(40, 23));
      button1.setTabIndex(2);
      button1.setText("OK");
      this.setNewControls(new Control[] {
         button1,
         label1,
         pictureBox1});
   }

   public static void main(String[] args)
   {  Application.run(new xJTest1());
   }

   /**
    * Disposes the form first, then the components container.
    */
   public void dispose()
   {  super.dispose();
      components.dispose();
   }
}
