package xjava.cluster;

/**
 * Interface defining methods of a progress listener for the k-means function.
 *
 */
public interface KMeansListener {	
	
	public void kmeansMessage(String message);
	public void kmeansComplete(Cluster[] clusters, long count);
	public void kmeansError(Throwable throwable);
	
}  // end KMeansListener
