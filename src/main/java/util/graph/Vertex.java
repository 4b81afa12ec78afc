package util.graph;

/**
 * A vertex holding one datum; vertices compare, and are equal, by their data.
 */
public class Vertex<T> implements Comparable<Vertex<T>> {

	protected T data;

	public Vertex(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compareTo(Vertex<T> o) {
		return ((Comparable) data).compareTo(o.data);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Vertex) && data.equals(((Vertex<?>) o).data);
	}

	@Override
	public int hashCode() {
		return data.hashCode();
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
