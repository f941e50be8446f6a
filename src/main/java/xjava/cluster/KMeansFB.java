package xjava.cluster;

/**
 * Interface defining methods of a k-Means clustering algorithm implemented with floats.
 *
 */
public interface KMeansFB extends Runnable  {
	
	public void addKMeansListener(KMeansListenerFB listener);
	public void removeKMeansListener(KMeansListenerFB listener);
	public ClusterFB[] getClusters();
	
}  // end KMeansFB
