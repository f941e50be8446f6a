/**
 * Empty class with no members.
 */
class XMaxChroma2Closure
{
}
