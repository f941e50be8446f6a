package zjava.Dijkstra;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Single-source shortest paths in an {@link EdgeWeightedDigraph} with non-negative edge weights
 * (Dijkstra's algorithm with a binary heap; stale heap entries are skipped when they come up).
 */
public class DijkstraSP {
	private final double[] distTo;
	private final DirectedEdge[] edgeTo;

	public DijkstraSP(EdgeWeightedDigraph G, int s) {
		distTo = new double[G.V()];
		edgeTo = new DirectedEdge[G.V()];
		Arrays.fill(distTo, Double.POSITIVE_INFINITY);
		// An s outside 0 .. V-1 throws here, before any search starts.
		distTo[s] = 0.0;
		// heap entries {distance, vertex}; a vertex may stand in the heap several times
		PriorityQueue<double[]> pq = new PriorityQueue<double[]>(16, (a, b) -> Double.compare(a[0], b[0]));
		pq.add(new double[] {0.0, s});
		while (!pq.isEmpty()) {
			double[] top = pq.poll();
			// The vertex was stored as a double. Any int converts back exactly.
			int v = (int) top[1];
			// This entry is stale. A shorter distance to v was queued later, came out first, and
			// has already relaxed v's edges.
			if (top[0] > distTo[v]) continue;
			ArrayList<DirectedEdge> out = G.adj(v);
			// The graph keeps null for a vertex that never got an outgoing edge.
			if (out == null) continue;
			for (DirectedEdge e : out) {
				int w = e.to();
				double d = distTo[v] + e.weight();
				if (d < distTo[w]) {
					distTo[w] = d;
					edgeTo[w] = e;
					pq.add(new double[] {d, w});
				}
			}
		}
	}

	/** Length of the shortest path from the source to v; infinity when there is none. */
	public double distTo(int v) {
		return distTo[v];
	}

	public boolean hasPathTo(int v) {
		return distTo[v] < Double.POSITIVE_INFINITY;
	}

	/** Edges of the shortest path from the source to v, in path order; null when there is none. */
	public Iterable<DirectedEdge> pathTo(int v) {
		if (!hasPathTo(v)) return null;
		ArrayDeque<DirectedEdge> path = new ArrayDeque<DirectedEdge>();
		// Walks back until it reaches the source, whose edgeTo stays null. addFirst puts the edges
		// in source-to-v order. For v equal to s the path is empty.
		for (DirectedEdge e = edgeTo[v]; e != null; e = edgeTo[e.from()]) path.addFirst(e);
		return path;
	}
}
