package util.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import util.HashList;
import util.tree.AbstractTree;

/**
 * An undirected graph with labelled, weighted edges. At most one edge joins two vertices. Written
 * by toString as [(a, b, label, weight), ...], the form fromString reads.
 */
public class UndirectedGraph<T> {

	private final LinkedHashMap<T, Vertex<T>> vertices = new LinkedHashMap<T, Vertex<T>>();
	private final HashMap<T, HashList<T>> adjacency = new HashMap<T, HashList<T>>();
	private final ArrayList<Edge<T>> edges = new ArrayList<Edge<T>>();

	public UndirectedGraph() {
	}

	public void addEdge(T a, T b, String label) {
		addEdge(a, b, label, 1.0);
	}

	/** An edge already joining a and b, in either direction, is kept and nothing is added. */
	public void addEdge(T a, T b, String label, double weight) {
		if (neighbors(a).contains(b)) {
			return;
		}
		edges.add(new Edge<T>(addVertex(a), addVertex(b), label, weight));
		adjacency.get(a).add(b);
		adjacency.get(b).add(a);
	}

	/** Adds data as a vertex unless it is one; returns its vertex. */
	public Vertex<T> addVertex(T data) {
		Vertex<T> v = vertices.get(data);
		if (v == null) {
			v = new Vertex<T>(data);
			vertices.put(data, v);
			adjacency.put(data, new HashList<T>());
		}
		return v;
	}

	public ArrayList<Edge<T>> getEdges() {
		return edges;
	}

	/** A copy of the neighbours of v, in the order their edges were added; empty for an unknown v. */
	public HashList<T> neighbors(T v) {
		HashList<T> n = adjacency.get(v);
		return (n == null) ? new HashList<T>() : new HashList<T>(n);
	}

	@Override
	public String toString() {
		return edges.toString();
	}

	public static <T> UndirectedGraph<T> fromString(String s, Class<T> c) {
		UndirectedGraph<T> graph = new UndirectedGraph<T>();
		String str = s.trim();
		int open = str.indexOf('(');
		while (open >= 0) {
			int close = str.indexOf(')', open);
			String edge = str.substring(open + 1, close);
			int w = edge.lastIndexOf(',');
			int l = edge.lastIndexOf(',', w - 1);
			int t = edge.lastIndexOf(',', l - 1);
			graph.addEdge(read(edge.substring(0, t), c), read(edge.substring(t + 1, l), c),
					edge.substring(l + 1, w).trim(), Double.parseDouble(edge.substring(w + 1).trim()));
			open = str.indexOf('(', close);
		}
		return graph;
	}

	/** Reads one element by the static fromString of its class, as HashList does. */
	private static <T> T read(String s, Class<T> c) {
		return HashList.fromString("[" + s.trim() + "]", c).get(0);
	}

	public String toDOTString() {
		StringBuilder sb = new StringBuilder("graph {\n");
		for (T data : vertices.keySet()) {
			sb.append("\t\"").append(data).append("\" [label=\"").append(data).append("\"];\n");
		}
		for (Edge<T> e : edges) {
			sb.append("\t\"").append(e.getSource()).append("\" -- \"").append(e.getTarget())
					.append("\" [label=\"").append(e.getLabel()).append("\"];\n");
		}
		return sb.append("}\n").toString();
	}

	/** DFS tree: the least vertex is the root, children are visited in vertex order. */
	public AbstractTree<T> DFS() {
		return DFS(Comparator.naturalOrder());
	}

	/** DFS tree: the root and, at each step, the next vertex are the least in the comparator's order. */
	public AbstractTree<T> DFS(Comparator<Vertex<T>> comparator) {
		return spanningTree(comparator, new HashMap<T, Integer>());
	}

	/**
	 * DFS tree going next to the unvisited neighbour with most unvisited neighbours; the root is the
	 * vertex with most neighbours. Ties go to the least vertex.
	 */
	public AbstractTree<T> DynamicMaxDegreeDFS() {
		HashMap<T, Integer> visit = new HashMap<T, Integer>();
		Comparator<Vertex<T>> c = Comparator.comparingInt(v -> -count(v, visit, false));
		return spanningTree(c.thenComparing(Comparator.naturalOrder()), visit);
	}

	/**
	 * DFS tree going next to the unvisited neighbour with most visited neighbours (maximum
	 * cardinality search). Ties, and so the root of each component, go to the least vertex.
	 */
	public AbstractTree<T> MCSDFS() {
		HashMap<T, Integer> visit = new HashMap<T, Integer>();
		Comparator<Vertex<T>> c = Comparator.comparingInt(v -> -count(v, visit, true));
		return spanningTree(c.thenComparing(Comparator.naturalOrder()), visit);
	}

	/**
	 * DFS tree going next to the unvisited neighbour with the greatest label. The label of a vertex
	 * is the visit numbers (1, 2, ...) of its visited neighbours, greatest first; labels compare
	 * lexicographically, a proper prefix being less. Ties, and so the root of each component, go to
	 * the least vertex.
	 */
	public AbstractTree<T> MLSPTree() {
		HashMap<T, Integer> visit = new HashMap<T, Integer>();
		Comparator<Vertex<T>> c = (v1, v2) -> {
			ArrayList<Integer> l1 = label(v1, visit);
			ArrayList<Integer> l2 = label(v2, visit);
			for (int i = 0; i < l1.size() && i < l2.size(); i++) {
				if (!l1.get(i).equals(l2.get(i))) {
					return l2.get(i) - l1.get(i);
				}
			}
			return l2.size() - l1.size();
		};
		return spanningTree(c.thenComparing(Comparator.naturalOrder()), visit);
	}

	private int count(Vertex<T> v, HashMap<T, Integer> visit, boolean visited) {
		int n = 0;
		for (T w : adjacency.get(v.getData())) {
			if (visit.containsKey(w) == visited) {
				n++;
			}
		}
		return n;
	}

	private ArrayList<Integer> label(Vertex<T> v, HashMap<T, Integer> visit) {
		ArrayList<Integer> label = new ArrayList<Integer>();
		for (T w : adjacency.get(v.getData())) {
			if (visit.containsKey(w)) {
				label.add(visit.get(w));
			}
		}
		label.sort(Comparator.reverseOrder());
		return label;
	}

	/**
	 * Depth-first spanning tree: from the vertex on top of the stack, goes to its least unvisited
	 * neighbour in the comparator's order, or backtracks when there is none. visit receives the
	 * visit number of each vertex as it is reached (the comparator may read it). The root of each
	 * further component, the least unvisited vertex, becomes a child of the tree's root.
	 */
	private AbstractTree<T> spanningTree(Comparator<Vertex<T>> comparator, HashMap<T, Integer> visit) {
		AbstractTree<T> tree = new AbstractTree<T>();
		ArrayDeque<T> stack = new ArrayDeque<T>();
		while (visit.size() < vertices.size()) {
			Vertex<T> root = least(vertices.keySet(), comparator, visit);
			visit.put(root.getData(), visit.size() + 1);
			tree.addNode((tree.getRoot() == null) ? null : tree.getRoot().getData(), root.getData());
			stack.push(root.getData());
			while (!stack.isEmpty()) {
				T u = stack.peek();
				Vertex<T> next = least(adjacency.get(u), comparator, visit);
				if (next == null) {
					stack.pop();
				} else {
					visit.put(next.getData(), visit.size() + 1);
					tree.addNode(u, next.getData());
					stack.push(next.getData());
				}
			}
		}
		return tree;
	}

	private Vertex<T> least(Iterable<T> candidates, Comparator<Vertex<T>> comparator, HashMap<T, Integer> visit) {
		Vertex<T> best = null;
		for (T w : candidates) {
			if (!visit.containsKey(w) && (best == null || comparator.compare(vertices.get(w), best) < 0)) {
				best = vertices.get(w);
			}
		}
		return best;
	}
}
