/*
 * Stand-in for VTK's vtk.vtkActor2D (the Visualization Toolkit's Java wrappers with their native
 * libraries are not served in the form xBeton uses). A renderer, not rebuilt: the settings are
 * accepted and ignored, nothing is read, computed (thresholds, marching cubes, decimation,
 * smoothing ...) or drawn; it only lets xBeton's own pipeline code run.
 */
package vtk;

public class vtkActor2D extends vtkProp {
    public void SetMapper(vtkImageMapper mapper) {}
}
