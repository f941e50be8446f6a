/*
 * Stand-in for VTK's vtk.vtkImageViewer (the Visualization Toolkit's Java wrappers with their native
 * libraries are not served in the form xBeton uses). A renderer, not rebuilt: the settings are
 * accepted and ignored, nothing is read, computed (thresholds, marching cubes, decimation,
 * smoothing ...) or drawn; it only lets xBeton's own pipeline code run.
 */
package vtk;

public class vtkImageViewer {
    public void SetInput(vtkImageData input) {}
    public void SetColorWindow(double w) {}
    public void SetColorLevel(double l) {}
    public void SetZSlice(int z) {}
    public void Render() { System.err.println("vtk stand-in: no renderer, nothing drawn"); }
}
