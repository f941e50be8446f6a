/*
 * Builds a surface model from a cropped stack of greyscale slices and shows it in an interactive
 * 3D window. main reads the first slice only to learn the slice size. It then chains the instance
 * methods: reader3D crops the volume and moves it to the origin, masker3D turns it into a smoothed
 * binary mask, calc3DVol extracts, reduces and optionally saves the isosurface, and plot3DVol
 * renders it. Each method returns a VTK pipeline object whose output feeds the next one, so data
 * flows when an Update or Render pulls it. viewer2D is a separate 2D image display.
 */
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import vtk.vtkActor;
import vtk.vtkActor2D;
import vtk.vtkDataSetMapper;
import vtk.vtkDecimate;
import vtk.vtkExtractVOI;
import vtk.vtkImageGaussianSmooth;
import vtk.vtkImageIslandRemoval2D;
import vtk.vtkImageMapper;
import vtk.vtkImageReslice;
import vtk.vtkImageShrink3D;
import vtk.vtkImageSource;
import vtk.vtkImageThreshold;
import vtk.vtkImageViewer;
import vtk.vtkLight;
import vtk.vtkMarchingCubes;
import vtk.vtkOutlineFilter;
import vtk.vtkPNMReader;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkPolyDataSource;
import vtk.vtkPolyDataWriter;
import vtk.vtkProperty;
import vtk.vtkRenderWindow;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkSmoothPolyDataFilter;
import vtk.vtkStripper;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;
import vtk.vtkVectorNorm;

public class xBeton {
    public xBeton(){
    }

    static{
        // The VTK Java wrappers need these native libraries loaded before any vtk class is
        // created; each one backs a group of the vtk classes imported above. The vtk stand-in
        // (stubs/vtk) has none and runs without them.
        try {
        System.loadLibrary("vtkCommonJava");
        System.loadLibrary("vtkFilteringJava");
        System.loadLibrary("vtkIOJava");
        System.loadLibrary("vtkImagingJava");
        System.loadLibrary("vtkGraphicsJava");
        System.loadLibrary("vtkRenderingJava");
        System.loadLibrary("vtkPatentedJava");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("xBeton: no VTK native libraries (" + e.getMessage() + ")");
        }
    }

    /**
     * The settings below crop x 250..350, y 150..250 and slices 1..105, keep every voxel (step 1),
     * and smooth with sigma 2.5 voxels on each axis.
     */
    public static void main(String[] args){
        int[] step={1, 1, 1};
        double[] diffuseColor={0.9412, 1.0, 1.0};

        double[] stdDeviations={2.5, 2.5, 2.5};
        double[] radiusFactors={2, 2, 2};
        int[] voiStart={250, 150, 1};
        int[] voiEnd={350, 250, 105};

        RenderedOp bild=null;

        String dataFilePath="E:/Data/User/Matlab/Probe/Bilder/x/rr";

        try{
            // JAI loads the first slice only to get width and height for the reader's data extent;
            // the name is the reader prefix plus ".1", the first slice number. If JAI rejects the
            // file, the message is printed and the program exits with status 0.
            bild=JAI.create("fileload", "E:/Data/User/Matlab/Probe/Bilder/x/rr"+".1");
        }catch(IllegalArgumentException err2){
            System.out.println(err2);
            System.exit(0);
        }

        int width=bild.getWidth();
        int height=bild.getHeight();

        xBeton x3DLes=new xBeton();

        vtkImageSource reader3D=x3DLes.reader3D(dataFilePath, 1., 1.5, width, height, voiStart, voiEnd, step);

        // These are index differences: 350-250=100, 250-150=100 and 105-1=104. They are the
        // highest output indices, so each axis holds one sample more than the number.
        int dimX=(voiEnd[0]-voiStart[0]);
        int dimY=(voiEnd[1]-voiStart[1]);
        int dimZ=(voiEnd[2]-voiStart[2]);

        // Grey values 120..255 become foreground 255, and foreground islands and background holes
        // under 8 pixels are removed. foreground2 of -1 skips the second island pass, so its area
        // 60 is unused.
        vtkImageSource masker3D=x3DLes.masker3D(120, 255, 255, 8,-1, 60, step, stdDeviations, radiusFactors, reader3D);

        // Adding 2 gives 102, 102, 106, so calc3DVol's reslice reaches past the mask on the high
        // side of each axis. The call below decimates with 5 iterations toward a 95% reduction and
        // skips smoothing (0 iterations). It contours at 127.5, writes xBeton1.vtk as ASCII (type
        // 1) and plots the surface as solid, not wireframe.
        dimX+=2;
        dimY+=2;
        dimZ+=2;

//dec iter frei wählen, reduk, , Error glätt faktor     ,  featureAngle
        x3DLes.plot3DVol(diffuseColor, 50, 0.5, 0.8, false, x3DLes.calc3DVol(dimX, dimY, dimZ, 5, 60, 0.95, 0.0002, 0.0002, 0, 0.01, 60, 60, "xBeton1", 1, 127.5, masker3D));
    }

    /**
     * pX is the in-plane spacing and pY the slice spacing, so main's 1 and 1.5 stretch z by 1.5.
     * The reslice is returned without being updated.
     */
    public vtkImageSource reader3D(String name, double pX, double pY, int width, int height, int[] voiStart, int[] voiEnd, int[] step)
    {
        vtkPNMReader istRdr=new vtkPNMReader();
        // vtkPNMReader reads files named prefix.N, so the slice range 1..105 in main selects rr.1
        // to rr.105.
        istRdr.SetFilePrefix(name);

        istRdr.SetDataSpacing(pX,pX,pY);
        // The reader delivers whole slices and limits only the z range; the x/y crop happens in
        // vtkExtractVOI.
        istRdr.SetDataVOI(0, width-1, 0, height-1, voiStart[2], voiEnd[2]);

        istRdr.GetOutput().SetOrigin(0.0, 0.0, 0.0);
        // ReleaseDataFlagOn lets the full slices be freed once the crop has consumed them.
        istRdr.GetOutput().ReleaseDataFlagOn();

        vtkExtractVOI extr=new vtkExtractVOI();
        extr.SetInput(istRdr.GetOutput());
        extr.SetVOI(voiStart[0], voiEnd[0], voiStart[1], voiEnd[1], voiStart[2], voiEnd[2]);
        // A value n on an axis keeps every n-th voxel along it; main's 1,1,1 keeps all of them.
        extr.SetSampleRate(step);
        // Update executes the reader and the crop at this point.
        extr.Update();

        int xdim= voiEnd[0]-voiStart[0];
        int ydim= voiEnd[1]-voiStart[1];
        int zdim= voiEnd[2]-voiStart[2];

        vtkImageReslice reslice=new vtkImageReslice();
        // Output extent and origin start at 0 and the reslice axes start at the first cropped
        // sample, so with the crop starting at 250/150/1 this shifts the volume to the origin.
        reslice.SetResliceAxesOrigin(voiStart[0]*pX, voiStart[1]*pX, voiStart[2]*pY);
        reslice.SetOutputOrigin(0.0, 0.0, 0.0);
        // In main's call the extent is 0..100, 0..100, 0..104, the crop's index range shifted to
        // start at zero.
        reslice.SetOutputExtent(0, xdim, 0, ydim, 0, zdim);
        reslice.SetInput(extr.GetOutput());
        return reslice;
    }

    /**
     * The mask is built in stages: threshold to foreground or 0, drop small foreground islands,
     * fill small background holes, and optionally recolour islands of foreground2. It then
     * thresholds again on the foreground value, shrinks by step with averaging and applies
     * Gaussian smoothing. The result is updated before it is returned.
     */
    public vtkImageSource masker3D(int minTresh, int maxTresh, int foreground, int areaTresh,int foreground2, int areaTresh2, int[] step, double[] stdDeviations, double[] radiusFactors, vtkImageSource reader3D)
    {

        vtkImageSource ausgang=reader3D;
        vtkImageThreshold istTrsh=new vtkImageThreshold();

        // With 120..255 a voxel of 120 becomes foreground and one of 119 becomes 0. Both replace
        // flags are on, so no voxel keeps its grey value.
        istTrsh.ThresholdBetween(minTresh, maxTresh);
        istTrsh.ReplaceInOn();
        istTrsh.ReplaceOutOn();
        istTrsh.SetInValue(foreground);
        istTrsh.SetOutValue(0.0);

        istTrsh.SetInput(ausgang.GetOutput());
        ausgang=istTrsh;
        // now ausgang holds a binary image

        // remove small foreground islands
        vtkImageIslandRemoval2D iRmvr=new vtkImageIslandRemoval2D();

        // vtkImageIslandRemoval2D works slice by slice. A foreground region smaller than areaTresh
        // pixels (8 in main) within one slice becomes 0, even if it continues into neighbouring
        // slices.
        iRmvr.SetAreaThreshold(areaTresh);
        iRmvr.SetIslandValue(foreground);
        iRmvr.SetReplaceValue(0.0);
        iRmvr.SetInput(ausgang.GetOutput());
        ausgang=iRmvr;

        // fill small background holes
        vtkImageIslandRemoval2D iRmvr1=new vtkImageIslandRemoval2D();
        // The same area limit applies with the roles swapped: enclosed background regions under
        // areaTresh pixels are set to foreground.
        iRmvr1.SetAreaThreshold(areaTresh);
        iRmvr1.SetIslandValue(0.0);
        iRmvr1.SetReplaceValue(foreground);
        iRmvr1.SetInput(ausgang.GetOutput());
        ausgang=iRmvr1;

        // A negative foreground2 disables this pass. Otherwise islands of value foreground2
        // smaller than areaTresh2 are set to foreground.
        if(foreground2>=0){
            vtkImageIslandRemoval2D iRmvr2=new vtkImageIslandRemoval2D();
            iRmvr2.SetAreaThreshold(areaTresh2);
            iRmvr2.SetIslandValue(foreground2);
            iRmvr2.SetReplaceValue(foreground);
            iRmvr2.SetInput(ausgang.GetOutput());
            ausgang=iRmvr2;
        }
        vtkImageThreshold istTrsh1=new vtkImageThreshold();
        istTrsh1.ThresholdBetween(foreground, foreground);
        istTrsh1.SetInValue(255.0);
        istTrsh1.SetOutValue(0.0);
        istTrsh1.SetInput(ausgang.GetOutput());
        ausgang=istTrsh1;

        vtkImageShrink3D shrink=new vtkImageShrink3D();
        shrink.SetInput(ausgang.GetOutput());
        // Factors 1,1,1 leave the size unchanged; a factor 2 would average two voxels into one
        // along that axis.
        shrink.SetShrinkFactors(step);
        shrink.AveragingOn();
        vtkImageSource gausian=shrink;

        // Smoothing runs only when all three deviations are nonzero, so a single zero skips it. It
        // turns the 0/255 steps into ramps that the iso value later cuts through.
        if(stdDeviations[0]!=0.0&&stdDeviations[1]!=0.0&&stdDeviations[2]!=0.0){
            vtkImageGaussianSmooth gausianH=new vtkImageGaussianSmooth();
            gausianH.SetStandardDeviations(stdDeviations);
            // The kernel radius is the radius factor times the deviation: 2 × 2.5 = 5 voxels here.
            gausianH.SetRadiusFactors(radiusFactors);
            gausianH.SetInput(gausian.GetOutput());
            gausian=gausianH;
        }
        gausian.Update();

        return gausian;

    }

    /**
     * A dec_Iter_ or smooth_Iter_ of zero or less skips that stage, and a null or empty
     * outFileName skips writing. The returned filter is the end of the chain that plot3DVol
     * renders.
     */
    public vtkPolyDataSource calc3DVol(int dimX, int dimY, int dimZ, int dec_Iter_, int decimFeature, double red,double errorD,double errorID, int smooth_Iter_, double smoothFac, int smoothFeature, int normalFeature, String outFileName, int outFileType, double isoVal, vtkImageSource gausian)
    {
        vtkImageSource ausgang=gausian;

        vtkImageReslice reslice=new vtkImageReslice();
        // The output extent is 2 larger per axis than the mask's, on the high side only. Voxels
        // outside the input get the reslice background level, 0 by default, so foreground touching
        // those faces gets a closed surface.
        reslice.SetOutputExtent(0, dimX, 0, dimY, 0, dimZ);
        reslice.SetInput(ausgang.GetOutput());
        ausgang=reslice;

        vtkMarchingCubes surfc=new vtkMarchingCubes();
        surfc.SetInput(ausgang.GetOutput());
        surfc.ComputeScalarsOff();
        surfc.ComputeGradientsOff();
        surfc.ComputeNormalsOn();

        // Contour number 0 sits at isoVal; main's 127.5 is halfway between the mask values 0 and
        // 255.
        surfc.SetValue(0, isoVal);
        surfc.GetOutput().ReleaseDataFlagOn();
        vtkPolyDataSource konture=surfc;

        vtkTransform transform=new vtkTransform();
        // RotateX(180) negates y and z and the concatenated matrix negates y again, so the net
        // transform mirrors only z: (x, y, z) becomes (x, y, -z).
        transform.RotateX(180.0);
        transform.Concatenate(new double[]{1., 0., 0., 0., 0., -1., 0., 0., 0., 0., 1., 0., 0., 0., 0., 1.});

        vtkTransformPolyDataFilter transformFil=new vtkTransformPolyDataFilter();
        transformFil.SetInput(konture.GetOutput());
        transformFil.SetTransform(transform);

        konture=transformFil;

        // decimator

        if(dec_Iter_>0){
            int dec_Iter=dec_Iter_;
            int decimFeatureAngle=decimFeature;
            double decimMaxError=1.;
            double decimFraction=red;
            double errorIncreas=errorD;
            double initErrorD=errorID;

            // With main's values, up to 5 iterations aim to remove 95% of the triangles. The error
            // starts at 0.0002 and rises by 0.0002 per iteration, with feature angle 60 and edges
            // preserved.
            vtkDecimate dimateDMess=new vtkDecimate();
            dimateDMess.SetInput(konture.GetOutput());

            dimateDMess.SetInitialFeatureAngle(decimFeatureAngle);
            dimateDMess.SetMaximumIterations(dec_Iter);
            dimateDMess.SetMaximumSubIterations(0);
            dimateDMess.PreserveEdgesOn();
            dimateDMess.SetMaximumError(decimMaxError);
            dimateDMess.SetTargetReduction(decimFraction);
            dimateDMess.SetInitialError(initErrorD);
            dimateDMess.SetErrorIncrement(errorIncreas);

            dimateDMess.GetOutput().ReleaseDataFlagOn();

            konture=dimateDMess;
        }

        // smooth

        if(smooth_Iter_>0){
            // main passes 0 iterations, so its factor 0.01 and angle 60 are unused.
            int smooth_Iter=smooth_Iter_;

            double smoothRelax=smoothFac; // smoothFactor
            int smFeatureAngle=smoothFeature;
            vtkSmoothPolyDataFilter smoothMess=new vtkSmoothPolyDataFilter();
            smoothMess.SetInput(konture.GetOutput());
            smoothMess.SetNumberOfIterations(smooth_Iter);
            smoothMess.SetRelaxationFactor(smoothRelax);
            smoothMess.SetFeatureAngle(smFeatureAngle);
            smoothMess.FeatureEdgeSmoothingOff();
            smoothMess.BoundarySmoothingOff();
            // Convergence 0 means only the iteration count ends smoothing.
            smoothMess.SetConvergence(0.0);

            smoothMess.GetOutput().ReleaseDataFlagOn();

            konture=smoothMess;
        }

        vtkPolyDataNormals normDMesEnd;
        normDMesEnd=new vtkPolyDataNormals();
        normDMesEnd.SetInput(konture.GetOutput());
        int normFeatureAngle=normalFeature;
        // Normals are recomputed because decimation and smoothing changed the mesh. Edges sharper
        // than the feature angle (60 in main) are split so they render sharp.
        normDMesEnd.SetFeatureAngle(normFeatureAngle);
        normDMesEnd.GetOutput().ReleaseDataFlagOn();
        konture=normDMesEnd;

        vtkStripper stripper=new vtkStripper();
        stripper.SetInput(konture.GetOutput());
        stripper.GetOutput().ReleaseDataFlagOn();
        konture=stripper;

        // w.Update() pulls the whole chain. ".vtk" is appended to the name, so main's "xBeton1"
        // writes xBeton1.vtk.
        if((outFileName!=null)&&outFileName.length()>0){
            vtkPolyDataWriter w=new vtkPolyDataWriter();
            w.SetInput(konture.GetOutput());
            String fileNam=outFileName+".vtk";
            w.SetFileName(fileNam);
            w.SetFileType(outFileType); //1 ASCII 2 binaer
            w.Update();
        }else{
            // Without a file, only the chain up to the transform runs here; the later stages run
            // when the renderer asks for data.
            transformFil.Update();
        }

        return konture;

    }

    /**
     * With keepProp it builds its own renderer and a window of the given size, then blocks in the
     * interactor loop until the window closes. Otherwise a vtkImageViewer renders slice 0 once and
     * returns. Window 256 and level 128 map grey values 0..256 onto black to white.
     */
    public void viewer2D(int width, int height, boolean keepProp, vtkImageSource outputData) {
        if (keepProp) {
            vtkImageMapper imgMapper = new vtkImageMapper();
            imgMapper.SetInput(outputData.GetOutput());
            imgMapper.SetColorWindow(256);
            imgMapper.SetColorLevel(256. / 2.);

            vtkActor2D imActor = new vtkActor2D();
            imActor.SetMapper(imgMapper);

            vtkRenderer dar = new vtkRenderer();
            dar.AddActor(imActor);
            dar.SetBackground(0.1, 0.2, 0.4);

            vtkRenderWindow renWin = new vtkRenderWindow();
            renWin.AddRenderer(dar);
            renWin.SetSize(width, height);

            vtkRenderWindowInteractor iren = new vtkRenderWindowInteractor();
            iren.SetRenderWindow(renWin);
            iren.Initialize();

            iren.Start();
        } else {
            vtkImageViewer imViewer = new vtkImageViewer();
            imViewer.SetColorWindow(256);
            imViewer.SetColorLevel(256. / 2.);

            imViewer.SetInput(outputData.GetOutput());
            imViewer.SetZSlice(0);

            imViewer.Render();
        }
    }

    /**
     * Renders the mesh and its bounding-box outline in a 500 by 500 window, then blocks in the
     * interactor until the window is closed. color is the diffuse RGB; specPow, spec and diff set
     * the shading, and wf switches to wireframe.
     */
    public void plot3DVol(double[] color, int specPow, double spec, double diff, boolean wf, vtkPolyDataSource input) {
        vtkPolyDataSource data=input;

        vtkVectorNorm mag=new vtkVectorNorm();
        mag.SetInput(data.GetOutput());

        vtkDataSetMapper mapper=new vtkDataSetMapper();
        mapper.SetInput(data.GetOutput());
        mapper.ScalarVisibilityOn();
        // Scalars are coloured over 0..1200; a mesh without scalars shows the diffuse colour
        // instead.
        mapper.SetScalarRange(0, 1200);
        mapper.ImmediateModeRenderingOn();

        vtkOutlineFilter outline=new vtkOutlineFilter();
        outline.SetInput(data.GetOutput());
        vtkPolyDataMapper outlineMapper=new vtkPolyDataMapper();
        outlineMapper.SetInput(outline.GetOutput());

        vtkActor actor=new vtkActor();
        actor.SetMapper(mapper);
        vtkActor outlineActor=new vtkActor();
        outlineActor.SetMapper(outlineMapper);

        vtkProperty prop=actor.GetProperty();

        prop.SetDiffuseColor(color);
        prop.SetSpecularPower(specPow);
        prop.SetSpecular(spec);
        prop.SetDiffuse(diff);

        if (wf){
            prop.SetRepresentationToWireframe();
        }

        vtkRenderer ren= new vtkRenderer();
        ren.AddActor(actor);
        ren.AddActor(outlineActor);
        ren.SetBackground(0.1, 0.2, 0.4);
        ren.ResetCameraClippingRange();
        ren.GetActiveCamera();

        // two opposite lights aimed at the origin
        vtkLight lig=new vtkLight();
        lig.SetPosition(1., 1., 1.);
        lig.SetFocalPoint(0., 0., 0.);
        ren.AddLight(lig);
        vtkLight lic=new vtkLight();
        lic.SetPosition(-1., -1., -1.);
        lic.SetFocalPoint(0., 0., 0.);
        ren.AddLight(lic);

        vtkRenderWindow renWin=new vtkRenderWindow();
        renWin.AddRenderer(ren);
        int w=500;
        int h=500;

        renWin.SetSize(w, h);
        renWin.Render();
        vtkRenderWindowInteractor iren=new vtkRenderWindowInteractor();

        iren.SetRenderWindow(renWin);
        iren.Initialize();

        // Start runs the event loop and returns only when the window is closed.
        iren.Start();
    }

}
