package xjava.cluster;

/**
 * Interface defining methods of a k-Means clustering algorithm.
 *
 */
public interface KMeans extends Runnable  {
	
	public void addKMeansListener(KMeansListener listener);
	public void removeKMeansListener(KMeansListener listener);
	public Cluster[] getClusters();
	
}  // end KMeans
