package xjava.cluster;

/**
 * Interface defining methods of a progress listener for the k-means function.
 * 
 *
 */
public interface KMeansListenerFB {	
	
	public void kmeansMessage(String message);
	public void kmeansComplete(ClusterFB[] clusters, long count);
	public void kmeansError(Throwable throwable);
	
}
