package xjava.cluster;

/**
 * Interface defining methods of a progress listener for the k-means function.
 *
 */
public interface KMeansListenerF {	
	
	public void kmeansMessage(String message);
	public void kmeansComplete(ClusterF[] clusters, long count);
	public void kmeansError(Throwable throwable);
	
}
