package xjava.filter;

/**
 * The images xWatershedAlgorithmI takes from a directory: names ending in .tif or .jpg, as for
 * the other programs of this package.
 */
class xWatershed_ImageFileFilter extends xImageFileFilter {
}
