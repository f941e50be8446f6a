package zjava.CIECAM97;

/**
 * Surround of the viewing: 0 average with samples over 4 degrees, 1 average, 2 dim, 3 dark,
 * 4 cut-sheet transparencies (the columns of the CIECAM97 surround tables).
 */
public class VIEW
{
    /**
     * Defaults to 1, average surround. setView takes any int without a range check.
     */
    private int view = 1;

    public void setView(int view)
    {
        this.view = view;
    }

    public int getView()
    {
        return view;
    }
}
