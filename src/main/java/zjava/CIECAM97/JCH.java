package zjava.CIECAM97;

/** CIECAM97s appearance of a colour: lightness J, chroma C, hue quadrature H, hue angle h. */
public class JCH
{
    /**
     * All four values are 0.0 until a caller assigns them.
     */
    public double J, C, H, h;

    public String toString()
    {
        // Prints the raw doubles without rounding, in the order J, C, H, h.
        return "J=" + J + ", C=" + C + ", H=" + H + ", h=" + h;
    }
}
