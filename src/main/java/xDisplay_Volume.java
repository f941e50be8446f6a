/*
 * An ImageJ plugin that opens the current image stack in an orthogonal-slice volume viewer, or
 * closes that viewer when it is already open for the image. Running it reads all slices into an
 * 8-bit-style int volume, plus raw float values for 16-, 32-bit and double data. It hides the
 * image window and shows the viewer centred where the window was. Static arrays keyed by ImageJ
 * image IDs remember the viewer frame and its last size for each open image, so the next run can
 * reopen at the same size or close the right frame. Listeners keep the viewer and the image in
 * step: focus changes sync the slice, the plugin's own shortcut key closes the viewer, and changed
 * images are reloaded. Package-level static accessors give the canvas the current position and
 * volume size.
 */
import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Menus;
import ij.WindowManager;
import ij.gui.ImageWindow;
import ij.gui.StackWindow;
import ij.plugin.PlugIn;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JPanel;

import xjava.display.xDispVol;
import xjava.file.xImageVolIO;
import xjava.utilities.xIJprintln;

public class xDisplay_Volume implements PlugIn, ImageListener
{    
    private JPanel jPanel=null;
    private String titel;
    /**
     * One int array per slice, holding mx*my values in ImageJ's row-major pixel order.
     */
    private int[][]vol;
    /**
     * Raw values for 16-bit, float and double stacks. It stays null for 8-bit and RGB stacks.
     */
    private float[][]fvol;
    private int mx,my,mz;
    private double[]dxyz;
    private int stackID=0;
    ImageWindow win;
    ImagePlus ima;
    xDisplay_Volume thisClass=this;
    xDispVol dsp;
    private xIJprintln ijps=null;    
    /**
     * These three static arrays run in parallel by index and outlive a single run. They hold image
     * IDs, the viewer size saved when each viewer closed, and the viewer frame itself.
     */
    static int[]openStackList=null;
    static int[][]openStackWinSiz=null;
    private static Frame[] openStackFrames=null;
    /**
     * Key code of the menu shortcut bound to this command. It is set during run and compared in
     * the viewer's key listener. It stays -1 if no shortcut matches.
     */
    static int dispShortcut=-1;
    
    /**
     * @see ij.plugin.PlugIn#run(java.lang.String)
     */
    
    public void run(String arg)
    {
        ima=WindowManager.getCurrentImage();
        if(ima==null)
        {
            IJ.noImage();
            return;
        }
        
        // Check if the current image has already an open OrthoSlicer Frame
        int openFrNum=-1;
        // If the image appears more than once, the last match wins. openFrNum stays -1 for an
        // image never shown before, and then siz stays null.
        if(openStackList!=null)
        {
            for(int i=0;i<openStackList.length;i++)
            {
                ImagePlus imp=ij.WindowManager.getImage(openStackList[i]);
                if(imp!=null && imp==ima)
                {
                    openFrNum=i;
                }
            }
        }
        
        int[]siz=null;
        if(openFrNum>=0)
        {
            siz=openStackWinSiz[openFrNum];
        }
        
        win=ima.getWindow();
        
        
        if (win instanceof StackWindow || win instanceof ImageWindow)
        {
            // A hidden image window means a viewer for it is already open. This run then acts as a
            // toggle: it shows the window again and posts a closing event to the stored frame, so
            // the same cleanup as a manual close runs.
            if (!win.isShowing())
            {
                // image window is hidden by an open volume display: close that display
                win.show();
                WindowEvent we=new WindowEvent(openStackFrames[openFrNum],WindowEvent.WINDOW_CLOSING);
                Toolkit tk=Toolkit.getDefaultToolkit();
                EventQueue eq=tk.getSystemEventQueue();
                eq.postEvent(we);
                return;
            }
        }
        
        ImagePlus.addImageListener(this);
        
        // calculate the key event for Displaying via keyPressed
        Hashtable table=Menus.getShortcuts();
        Enumeration en=table.keys();
        while(en.hasMoreElements())
        {
            Object key=en.nextElement();
            String dspName=(String)table.get(key);
            if(dspName.indexOf("Display Volume")>=0)
            {
                dispShortcut=((Integer)key).intValue();
            }
        }
        
        // Rebuilds the static lists from ImageJ's current window IDs. IDs whose image is gone are
        // skipped, so only the first nextImNum entries are filled. openFrWin records where the
        // current image sits, so its new frame can be stored there below.
        int[] wl=WindowManager.getIDList();
        if(wl==null)
        {
            wl=new int[0];
        }
        int[]newOpenStackList=new int[wl.length];
        
        int openFrWin=-1;
        int nextImNum=0;
        for(int i=0;i<wl.length;i++)
        {
            ImagePlus imp=ij.WindowManager.getImage(wl[i]);
            if(imp!=null)
            {
                newOpenStackList[nextImNum++]=wl[i];
                if(imp==ima)
                {
                    // remember the index of the current image
                    openFrWin=i;
                }
            }
        }
        
        int[][] newOpenStackWinSiz=new int[newOpenStackList.length][];
        Frame[]newOpenStackFrames=new Frame[newOpenStackList.length];
        
        // take over the openStackWinSiz and the Frames from the old list of open stacks
        
        if(openStackList!=null)
        {
            for(int i=0;i<newOpenStackList.length;i++)
            {
                for(int j=0;j<openStackList.length;j++)
                {
                    if(openStackList[j]==newOpenStackList[i])
                    {
                        newOpenStackWinSiz[i]=openStackWinSiz[j];
                        newOpenStackFrames[i]=openStackFrames[j];
                    }
                }
            }
        }
        
        openStackList=newOpenStackList;
        openStackWinSiz=newOpenStackWinSiz;
        openStackFrames=newOpenStackFrames;
               
        // Only the first run on this instance builds a viewer. stackID just counts later runs.
        if(stackID==0)
        {
            getVol();
            IJ.showStatus("Set up orthogonal slicer...");
            IJ.showProgress(0.5);
            
            // bit tells the viewer how many channels each voxel carries: 3 for packed RGB, 1
            // otherwise.
            int bit;
            if(ima.getType()==ImagePlus.COLOR_RGB)
            {
                bit=3;
            }
            else
            {
                bit=1;
            }
            
            int gamma=0;
            boolean uncruncher=true;
            ijps=new xIJprintln("DispVol: ");
            xDispVol.ps=ijps;
            dsp=new xDispVol(mx,my,mz,vol,dxyz,bit,gamma,titel,uncruncher);
            dsp.setDisplaySize(siz);
            
            if(openFrWin>=0)
            {
                openStackFrames[openFrWin]=dsp.mainFrame;
            }
            
            // ImageJ slice numbers start at 1, while the viewer's z index starts at 0.
            dsp.setPosZ(ima.getSlice()-1);
            
            win=ima.getWindow();
            if(win instanceof StackWindow)
            {
                win.hide();
            }
            else
            {
                if(win instanceof ImageWindow)
                {
                    win.hide();
                }
            }
            
            // center the volume display on the image window
            Point pos=win.getLocation();
            Dimension siz1=win.getSize();
            Dimension siz2=dsp.mainFrame.getSize();
            
            double x=pos.getX()+siz1.getWidth()/2.-siz2.getWidth()/2.;
            double y=pos.getY()+siz1.getHeight()/2.-siz2.getHeight()/2.;
            
            dsp.mainFrame.setLocation((int)x,(int)y);
            
            dsp.mainFrame.addWindowListener
            (
                new WindowAdapter()
            {
                // Reverses the centring done at open time: the image window is placed centred on
                // the viewer's last location and shown again. Then the viewer's size is saved
                // under this image's entry so the next run reopens at that size. Last, the image
                // listener is removed so later edits no longer reload this volume.
                public void windowClosing(WindowEvent we)
                {
                    dsp.mainFrame.dispose();
                    
                    Point pos=dsp.mainFrame.getLocation();
                    Dimension siz1=win.getSize();
                    Dimension siz2=dsp.mainFrame.getSize();
                    
                    double x=pos.getX()+siz2.getWidth()/2.-siz1.getWidth()/2.;
                    double y=pos.getY()+siz2.getHeight()/2.-siz1.getHeight()/2.;
                    
                    win.setLocation((int)x,(int)y);
                    if((win instanceof StackWindow) || (win instanceof ImageWindow))
                    {
                        win.show();
                    }
                    
                    // find the number of the open Frame window
                    // save the new display size, this is needed if the Window should be opened again
                    
                    for(int i=0;i<openStackList.length;i++)
                    {
                        ImagePlus imp=ij.WindowManager.getImage(openStackList[i]);
                        if(imp!=null)
                        {
                            if(imp==ima)
                            {
                                openStackWinSiz[i]=dsp.getDisplaySize();
                            }
                        }
                    }
                    ij.ImagePlus.removeImageListener(thisClass);
                }
            }
            );
            dsp.mainFrame.addFocusListener
            (
                new FocusListener()
            {
                // Gaining focus selects this image in ImageJ. Losing focus moves the stack to the
                // viewer's z position (+1 for ImageJ's 1-based slices), so the image window shows
                // the slice last viewed.
                public void focusGained(FocusEvent fe)
                {
                    IJ.selectWindow(ima.getID());
                }
                
                public void focusLost(FocusEvent fe)
                {
                    int[]p=dsp.getPos();
                    ima.setSlice(p[2]+1);
                }
            }
            );
            
            dsp.mainFrame.addKeyListener
            (
                new KeyAdapter()
            {
                public void keyPressed(KeyEvent e)
                {
                    // Pressing the plugin's own shortcut posts a closing event, so the viewer
                    // closes through the same windowClosing path.
                    if(e.getKeyCode()==dispShortcut)
                    {
                        WindowEvent we=new WindowEvent(dsp.mainFrame,WindowEvent.WINDOW_CLOSING);
                        Toolkit tk=Toolkit.getDefaultToolkit();
                        EventQueue eq=tk.getSystemEventQueue();
                        eq.postEvent(we);
                    }
                }
            }
            );

            dsp.fvol=this.fvol;
            
            dsp.mainFrame.setVisible(true);			
            
            IJ.showStatus("");
            IJ.showProgress(1.0);
        }
        stackID++;
    }

    /**
     * Fills mx, my, mz, the voxel size, the short title, vol and, for deeper data, fvol from the
     * current image. It runs once at set-up and again from imageUpdated. Each call allocates new
     * arrays.
     */
    public void getVol()
    {
        mx=ima.getWidth();
        my=ima.getHeight();
        mz=ima.getStackSize();
        dxyz=xImageVolIO.readVoxSiz(getRootDir(ima));
        // Keeps only the last path segment after turning backslashes into slashes and dropping one
        // trailing slash: "a\b\stack/" becomes "stack".
        titel=ima.getTitle().replace('\\','/');
        if(titel.charAt(titel.length()-1)=='/')
        {
            titel=titel.substring(0,titel.length()-1);
        }
        if(titel.indexOf('/')>=0)
        {
            titel=titel.substring(titel.lastIndexOf('/')+1);
        }
        IJ.showStatus("Read full image stack...");
        IJ.showProgress(0.);
        
        ImageStack stack=ima.getImageStack();
        Object[]slic=stack.getImageArray();
        
        vol=new int[mz][mx*my];
        fvol=null;
        int i,i0;
        double v;
        byte[]sl;
        short[]ss;
        int[]si;
        float[]fs=null;
        
        // for 16 bit and 32 bit images the data are also loaded into fvol
        // with their raw values, without the min/max mapping
        
        if(slic[0] instanceof byte[])
        {
            for (i0=0;i0<stack.getSize();i0++)
            {
                sl=(byte[])slic[i0];
                if(sl.length!=mx*my)
                {
                    IJ.error("Error images in the stack are not all of the same size!");
                }
                for(i=0;i<sl.length;i++)
                {
                    if(sl[i]>=0)
                    {
                        vol[i0][i]=sl[i];
                    }
                    else
                    {
                        vol[i0][i]=256+sl[i];
                    }
                }
            }
        }
        else if(slic[0] instanceof short[])
        {
            // For either sign of the signed short, h equals the unsigned value minus 32768. Raw
            // 100 gives -32668, and raw -1 (unsigned 65535) gives 32767. The first pass only finds
            // the smallest and largest of these shifted values.
            double mi=32767.;
            double ma=-32767.;
            double h;
            for (i0=0;i0<stack.getSize();i0++)
            {
                ss=(short[])slic[i0];
                if(ss.length!=mx*my)
                {
                    IJ.error("Error images in the stack are not all of the same size!");
                }
                for(i=0;i<ss.length;i++)
                {
                    v=ss[i];
                    if(v>=0)
                    {
                        h=v-32768;
                    }
                    else
                    {
                        h=v+32768;
                    }
                    if(h<mi)
                    {
                        mi=h;
                    }
                    if(h>ma)
                    {
                        ma=h;
                    }
                }
            }
            
            fvol=new float[mz][mx*my];
            for(i0=0;i0<stack.getSize();i0++)
            {
                ss=(short[])slic[i0];
                for(i=0;i<ss.length;i++)
                {
                    v=ss[i];
                    if(v<0)
                    {
                        v=65536.+v;
                    }
                    // The unsigned value is mapped linearly so the stack minimum gives 0 and the
                    // maximum gives 255. For raw values from 100 to 1100, 600 maps to 255*500/1000
                    // = 127.5, which rounds to 128. fvol keeps the unsigned value itself.
                    vol[i0][i]=(int)Math.round(255.*(v-32768.-mi)/(ma-mi));
                    if(vol[i0][i]<0)
                    {
                        vol[i0][i]=0;
                    }
                    fvol[i0][i]=(float)v;
                }
            }
        }
        else if(slic[0] instanceof int[])
        {
            // Int slices, which is how ImageJ stores RGB, are copied unchanged. The packed colors
            // reach the viewer together with bit=3.
            for (i0=0;i0<stack.getSize();i0++)
            {
                si=(int[])slic[i0];
                if(si.length!=mx*my)
                {
                    IJ.error("Error images in the stack are not all of the same size!");
                }
                for(i=0;i<si.length;i++)
                {
                    vol[i0][i]=si[i];
                }
            }
        }
        else if(slic[0] instanceof float[])
        {
            float mi=Float.MAX_VALUE;
            float ma=-Float.MAX_VALUE;
            for (i0=0;i0<stack.getSize();i0++)
            {
                fs=(float[])slic[i0];
                for(i=0;i<fs.length;i++)
                {
                    if(fs[i]<mi)
                    {
                        mi=fs[i];
                    }
                    if(fs[i]>ma)
                    {
                        ma=fs[i];
                    }
                }
            }
            fvol=new float[mz][];
            for (i0=0;i0<stack.getSize();i0++)
            {
                fs=(float[])slic[i0];
                if(fs.length!=mx*my)
                {
                    IJ.error("Error images in the stack are not all of the same size!");
                }
                for(i=0;i<fs.length;i++)
                {
                    // Float data are scaled by the stack maximum alone: with maximum 2.0, a value
                    // of 1.0 gives 127.5, which rounds to 128. Negative results are clamped to 0.
                    vol[i0][i]=(int)Math.round(255.*fs[i]/ma);
                    if(vol[i0][i]<0)
                    {
                        vol[i0][i]=0;
                    }
                }
                // fvol takes the stack's own slice array, not a copy, so it reflects the image
                // pixels directly.
                fvol[i0]=fs;
            }
        }
        else if(slic[0] instanceof double[])
        {
            double mi=Double.MAX_VALUE;
            double ma=-Double.MAX_VALUE;
            for (i0=0;i0<stack.getSize();i0++)
            {
                double dd[]=(double[])slic[i0];
                if(dd.length!=mx*my)
                {
                    IJ.error("Error images in the stack are not all of the same size!");
                }
                for(i=0;i<dd.length;i++)
                {
                    if(dd[i]<mi)
                    {
                        mi=dd[i];
                    }
                    if(dd[i]>ma)
                    {
                        ma=dd[i];
                    }
                }
            }
            fvol=new float[mz][mx*my];
            for(i0=0;i0<stack.getSize();i0++)
            {
                double dd[]=(double[])slic[i0];
                for(i=0;i<dd.length;i++)
                {
                    v=dd[i];
                    // Double data are scaled like float data, by the maximum alone with negatives
                    // clamped to 0. fvol receives a float copy of each value.
                    vol[i0][i]=(int)Math.round(255.*(v)/(ma));
                    if(vol[i0][i]<0)
                    {
                        vol[i0][i]=0;
                    }
                    fvol[i0][i]=(float)dd[i];
                }
            }
        }
    }
    
    public void windowActivated(WindowEvent e)
    {
        // Writes the viewer's position string through the prefixed ImageJ printer, once both have
        // been created by run.
        if(ijps!=null && dsp !=null)
        {
            ijps.println(dsp.strPos);
        }
    }
    
    /**
     * Chooses the directory where the voxel size is looked up. It prefers the original file's
     * directory, then the image title, then the current file info's directory. A non-empty result
     * uses forward slashes and ends with one: "C:\data\vol" becomes "C:/data/vol/".
     */
    private static String getRootDir(ImagePlus image)
    {
        if(image==null)
        {
            return null;
        }
        String dirandname=null;
        if(image.getOriginalFileInfo() != null && image.getOriginalFileInfo().directory != null)
        {
            dirandname=image.getOriginalFileInfo().directory;
        }
        else
        {
            if(image.getTitle() != null)
            {
                dirandname=image.getTitle();
            }
            else
            {
                if(image.getFileInfo() != null)
                {
                    dirandname=image.getFileInfo().directory;
                }
            }
        }
        String s1=dirandname.trim();
        if(s1!=null&&s1.length()>0)
        {
            s1=s1.replace('\\','/');
            if(!s1.endsWith("/"))
            {
                s1=s1+"/";
            }
        }
        return s1;
    }
    
    public void imageOpened(ImagePlus imp)
    {}
    
    public void imageClosed(ImagePlus imp)
    {}
    
    /**
     * Fires for every image, but reloads only when the updated image reports unsaved changes. It
     * then re-reads the stack of this plugin's image and hands the new int volume to the viewer.
     */
    public void imageUpdated(ImagePlus imp)
    {
        if (imp.changes)
        {
            int bit;
            if(ima.getType()==ImagePlus.COLOR_RGB)
            {
                bit=3;
            }
            else
            {
                bit=1;
            }
            getVol();
            dsp.updateVol(vol,bit);
        }
    }        
    
    /**
     * These accessors read the viewer's current position array (x, y, z at indices 0, 1, 2) and
     * the stack's dimensions from the given instance. They are the only link the canvas uses to
     * place its crosshair.
     */
    static int getPosX(xDisplay_Volume owner)
    {
        return owner.dsp.getPos()[0];
    }
    
    static int getSizeX(xDisplay_Volume owner)
    {
        return owner.mx;
    }

    static int getPosY(xDisplay_Volume owner)
    {
        return owner.dsp.getPos()[1];
    }
    
    static int getSizeY(xDisplay_Volume owner)
    {
        return owner.my;
    }
    
    static int getPosZ(xDisplay_Volume owner)
    {
        return owner.dsp.getPos()[2];
    }
    
    static int getSizeZ(xDisplay_Volume owner)
    {
        return owner.mz;
    }
    
    
    /**
     * The canvas draws its long crosshair lines with the viewer's dotted stroke and its short
     * marker with the solid one.
     */
    static Stroke getThinStroke()
    {
        return xDispVol.DOTTEDSTROKE;
    }

    static Stroke getThickStroke()
    {
        return xDispVol.SOLIDSTROKE;
    }
    
}
