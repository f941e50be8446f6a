/*
 * Stand-in for VTK's vtk.vtkImageReslice (the Visualization Toolkit's Java wrappers with their native
 * libraries are not served in the form xBeton uses). A renderer, not rebuilt: the settings are
 * accepted and ignored, nothing is read, computed (thresholds, marching cubes, decimation,
 * smoothing ...) or drawn; it only lets xBeton's own pipeline code run.
 */
package vtk;

public class vtkImageReslice extends vtkImageSource {
    public void SetInput(vtkImageData input) {}
    public void SetResliceAxesOrigin(double x, double y, double z) {}
    public void SetOutputOrigin(double x, double y, double z) {}
    public void SetOutputExtent(int x0, int x1, int y0, int y1, int z0, int z1) {}
}
