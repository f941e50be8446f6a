package zjava.CIECAM97;

/**
 * What the colour is seen in: the white w, the luminance of the adapting field La (cd/m^2) and
 * the relative luminance of the background Yb.
 */
public class SCENE
{
    /**
     * Nothing is set here: w stays null and La and Yb stay 0.0 until assigned.
     */
    public XYZ w;
    public double La;
    public double Yb;
}
