/*
 * Stand-in for VTK's vtk.vtkPolyDataWriter (the Visualization Toolkit's Java wrappers with their native
 * libraries are not served in the form xBeton uses). A renderer, not rebuilt: the settings are
 * accepted and ignored, nothing is read, computed (thresholds, marching cubes, decimation,
 * smoothing ...) or drawn; it only lets xBeton's own pipeline code run.
 */
package vtk;

public class vtkPolyDataWriter {
    private String fileName;
    public void SetInput(vtkPolyData input) {}
    public void SetFileName(String name) { fileName = name; }
    public void SetFileType(int type) {}
    public void Update() { System.err.println("vtk stand-in: no surface computed, " + fileName + " not written"); }
}
