/*
 * Stand-in for VTK's vtk.vtkDecimate (the Visualization Toolkit's Java wrappers with their native
 * libraries are not served in the form xBeton uses). A renderer, not rebuilt: the settings are
 * accepted and ignored, nothing is read, computed (thresholds, marching cubes, decimation,
 * smoothing ...) or drawn; it only lets xBeton's own pipeline code run.
 */
package vtk;

public class vtkDecimate extends vtkPolyDataSource {
    public void SetInput(vtkPolyData input) {}
    public void SetInitialFeatureAngle(double a) {}
    public void SetMaximumIterations(int n) {}
    public void SetMaximumSubIterations(int n) {}
    public void PreserveEdgesOn() {}
    public void SetMaximumError(double e) {}
    public void SetTargetReduction(double r) {}
    public void SetInitialError(double e) {}
    public void SetErrorIncrement(double e) {}
}
