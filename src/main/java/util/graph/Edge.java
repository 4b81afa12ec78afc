package util.graph;

/**
 * A labelled and weighted edge between two vertices.
 */
public class Edge<T> {

	private final Vertex<T> source;
	private final Vertex<T> target;
	private final String label;
	private final double weight;

	public Edge(Vertex<T> source, Vertex<T> target, String label, double weight) {
		this.source = source;
		this.target = target;
		this.label = label;
		this.weight = weight;
	}

	public Vertex<T> getSource() {
		return source;
	}

	public Vertex<T> getTarget() {
		return target;
	}

	public String getLabel() {
		return label;
	}

	public double getWeight() {
		return weight;
	}

	/** Written as (source, target, label, weight), the form UndirectedGraph.fromString reads. */
	@Override
	public String toString() {
		return "(" + source + ", " + target + ", " + label + ", " + weight + ")";
	}
}
