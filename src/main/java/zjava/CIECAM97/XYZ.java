package zjava.CIECAM97;

/** Tristimulus values of a colour. */
public class XYZ
{
    public double x, y, z;

    public String toString()
    {
        // Prints the values comma-separated, without labels or rounding.
        return x + ", " + y + ", " + z;
    }
}
