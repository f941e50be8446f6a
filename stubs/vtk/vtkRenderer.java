/*
 * Stand-in for VTK's vtk.vtkRenderer (the Visualization Toolkit's Java wrappers with their native
 * libraries are not served in the form xBeton uses). A renderer, not rebuilt: the settings are
 * accepted and ignored, nothing is read, computed (thresholds, marching cubes, decimation,
 * smoothing ...) or drawn; it only lets xBeton's own pipeline code run.
 */
package vtk;

public class vtkRenderer {
    private final vtkCamera camera = new vtkCamera();
    public void AddActor(vtkProp actor) {}
    public void AddLight(vtkLight light) {}
    public void SetBackground(double r, double g, double b) {}
    public void ResetCameraClippingRange() {}
    public vtkCamera GetActiveCamera() { return camera; }
}
