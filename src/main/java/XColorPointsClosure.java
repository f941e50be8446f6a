/**
 * Empty class with no fields or methods, so it has no behaviour.
 */
class XColorPointsClosure {}
