/*
 * Stand-in for VTK's vtk.vtkRenderWindowInteractor (the Visualization Toolkit's Java wrappers with their native
 * libraries are not served in the form xBeton uses). A renderer, not rebuilt: the settings are
 * accepted and ignored, nothing is read, computed (thresholds, marching cubes, decimation,
 * smoothing ...) or drawn; it only lets xBeton's own pipeline code run.
 */
package vtk;

public class vtkRenderWindowInteractor {
    public void SetRenderWindow(vtkRenderWindow win) {}
    public void Initialize() {}
    /** Returns at once: there is no window to interact with. */
    public void Start() {}
}
