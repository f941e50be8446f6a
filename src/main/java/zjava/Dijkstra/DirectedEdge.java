package zjava.Dijkstra;

/**
 * A weighted edge of an {@link EdgeWeightedDigraph}, leading from vertex {@code from()} to vertex
 * {@code to()}.
 */
public class DirectedEdge {
	private final int v;
	private final int w;
	private final double weight;

	/**
	 * @param v      tail vertex
	 * @param w      head vertex
	 * @param weight edge weight (not negative for {@link DijkstraSP})
	 */
	public DirectedEdge(int v, int w, double weight) {
		this.v = v;
		this.w = w;
		this.weight = weight;
	}

	public int from() {
		return v;
	}

	/**
	 * to() and weight() are package-private, so only from() can be read outside the package.
	 */
	int to() {
		return w;
	}

	double weight() {
		return weight;
	}
}
