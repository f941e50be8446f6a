package xjava.cluster;

/**
 * Interface defining methods of a k-Means clustering algorithm implemented with floats.
 *
 */
public interface KMeansF extends Runnable  {
	
	public void addKMeansListener(KMeansListenerF listener);
	public void removeKMeansListener(KMeansListenerF listener);
	public ClusterF[] getClusters();
	
}  // end KMeansF
