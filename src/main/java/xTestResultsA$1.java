/**
 * Declares an empty package-private class with no fields or methods.
 */
class xTestResultsA$1 {
}
