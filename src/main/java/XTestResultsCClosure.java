/**
 * Declares an empty class with no fields, constructors or methods.
 */
class XTestResultsCClosure {
}
