package zjava.Dijkstra;

import java.util.ArrayList;

/**
 * Directed graph with weighted edges on the vertices 0 .. V-1, kept as adjacency lists of the
 * outgoing edges.
 */
public class EdgeWeightedDigraph {
	private final ArrayList<DirectedEdge>[] adj;

	@SuppressWarnings("unchecked")
	public EdgeWeightedDigraph(int V) {
		// Every list starts null and is made by addEdge. A vertex without edges keeps null.
		adj = new ArrayList[V];
	}

	public void addEdge(DirectedEdge e) {
		int v = e.from();
		if (adj[v] == null) adj[v] = new ArrayList<DirectedEdge>(4);
		// Duplicate edges are kept, and each is relaxed on its own.
		adj[v].add(e);
	}

	int V() {
		return adj.length;
	}

	/** The edges leaving v; null when there are none. */
	ArrayList<DirectedEdge> adj(int v) {
		return adj[v];
	}
}
