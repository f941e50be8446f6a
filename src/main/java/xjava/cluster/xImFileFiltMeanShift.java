package xjava.cluster;

/**
 * File filter to let only image files pass for mean shift clustering; the same image types as
 * for k-means clustering.
 */
class xImFileFiltMeanShift extends xImageFileFilterKMeansImage
{
}
