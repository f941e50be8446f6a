package xjava.xDiverse.Brennstoffzelle;

import xjava.utilities.xListImageFilter;

/**
 * The phase images xTriplePhase takes from a directory: names ending in .tif or .jpg.
 */
class xTriple_ImageFileFilter extends xListImageFilter {
}
