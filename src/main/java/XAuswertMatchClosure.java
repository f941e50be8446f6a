/**
 * Empty class with no fields or methods, so it carries no behavior.
 */
class XAuswertMatchClosure {}
