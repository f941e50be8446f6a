/**
 * Declares an empty top-level class with no fields, methods or behaviour.
 */
class XImaPermAppClosure {}
