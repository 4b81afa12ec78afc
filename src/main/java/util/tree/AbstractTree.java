package util.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import util.HashList;
import util.graph.Vertex;

/**
 * A rooted tree of data, each datum held by one node. Written by toString as root[child1[...],
 * child2], a leaf as its data alone, the form fromString reads; an empty tree is written "".
 */
public class AbstractTree<T> {

	private AbstractTreeNode<T> root = null;
	private final HashMap<T, AbstractTreeNode<T>> nodes = new HashMap<T, AbstractTreeNode<T>>();

	public AbstractTreeNode<T> getRoot() {
		return root;
	}

	/** Adds data as the last child of the node of parentData, or as the root when parentData is null. */
	public AbstractTreeNode<T> addNode(T parentData, T data) {
		AbstractTreeNode<T> parent = (parentData == null) ? null : nodes.get(parentData);
		AbstractTreeNode<T> node = new AbstractTreeNode<T>(data, parent);
		if (parent == null) {
			root = node;
		} else {
			parent.getChildren().add(node);
		}
		nodes.put(data, node);
		return node;
	}

	public AbstractTreeNode<T> getSubTree(T data) {
		return nodes.get(data);
	}

	public AbstractTreeNode<T> getParent(T data) {
		AbstractTreeNode<T> node = nodes.get(data);
		return (node == null) ? null : node.getParent();
	}

	public T getParentData(T data) {
		AbstractTreeNode<T> parent = getParent(data);
		return (parent == null) ? null : parent.getData();
	}

	/** The number of levels: 1 for a lone root, 0 for an empty tree. */
	public int getDepth() {
		return depth(root);
	}

	private int depth(AbstractTreeNode<T> node) {
		if (node == null) {
			return 0;
		}
		int max = 0;
		for (AbstractTreeNode<T> child : node.getChildren()) {
			max = Math.max(max, depth(child));
		}
		return max + 1;
	}

	/** The nodes below that of data in pre-order, empty when data is absent. */
	public HashList<Vertex<T>> getDescendants(T data) {
		HashList<Vertex<T>> descendants = new HashList<Vertex<T>>();
		AbstractTreeNode<T> node = nodes.get(data);
		if (node != null) {
			descendants.addAll(preOrder(node));
			descendants.remove(0);
		}
		return descendants;
	}

	public HashList<T> getDescendantsData(T data) {
		HashList<T> descendants = new HashList<T>();
		for (Vertex<T> v : getDescendants(data)) {
			descendants.add(v.getData());
		}
		return descendants;
	}

	/** The data above that of data, parent first, up to the root. */
	public HashList<T> getAncestorsData(T data) {
		HashList<T> ancestors = new HashList<T>();
		for (AbstractTreeNode<T> p = getParent(data); p != null; p = p.getParent()) {
			ancestors.add(p.getData());
		}
		return ancestors;
	}

	private ArrayList<AbstractTreeNode<T>> preOrder(AbstractTreeNode<T> node) {
		ArrayList<AbstractTreeNode<T>> order = new ArrayList<AbstractTreeNode<T>>();
		ArrayDeque<AbstractTreeNode<T>> stack = new ArrayDeque<AbstractTreeNode<T>>();
		if (node != null) {
			stack.push(node);
		}
		while (!stack.isEmpty()) {
			AbstractTreeNode<T> n = stack.pop();
			order.add(n);
			for (int i = n.getChildren().size() - 1; i >= 0; i--) {
				stack.push(n.getChildren().get(i));
			}
		}
		return order;
	}

	/** The data in pre-order, as a HashList string. */
	public String toDFSString() {
		HashList<T> data = new HashList<T>();
		for (AbstractTreeNode<T> n : preOrder(root)) {
			data.add(n.getData());
		}
		return data.toString();
	}

	/** The data in level order, as a HashList string. */
	public String toBFSString() {
		HashList<T> data = new HashList<T>();
		ArrayDeque<AbstractTreeNode<T>> queue = new ArrayDeque<AbstractTreeNode<T>>();
		if (root != null) {
			queue.add(root);
		}
		while (!queue.isEmpty()) {
			AbstractTreeNode<T> n = queue.poll();
			data.add(n.getData());
			queue.addAll(n.getChildren());
		}
		return data.toString();
	}

	@Override
	public String toString() {
		return (root == null) ? "" : root.toString();
	}

	/** Reads the form written by toString; each datum is read by the static fromString of its class. */
	public static <T> AbstractTree<T> fromString(String s, Class<T> c) {
		AbstractTree<T> tree = new AbstractTree<T>();
		T parent = null;
		T last = null;
		int start = 0;
		String str = s.trim();
		for (int i = 0; i <= str.length(); i++) {
			char ch = (i < str.length()) ? str.charAt(i) : ',';
			if (ch == '[' || ch == ']' || ch == ',') {
				String token = str.substring(start, i).trim();
				if (!token.isEmpty()) {
					last = HashList.fromString("[" + token + "]", c).get(0);
					tree.addNode(parent, last);
				}
				if (ch == '[') {
					parent = last;
				} else if (ch == ']') {
					parent = tree.getParentData(parent);
				}
				start = i + 1;
			}
		}
		return tree;
	}

	/** One line per node, indented by a tab per level. */
	public String pretty() {
		StringBuilder sb = new StringBuilder();
		pretty(root, "", sb);
		return sb.toString();
	}

	private void pretty(AbstractTreeNode<T> node, String indent, StringBuilder sb) {
		if (node != null) {
			sb.append(indent).append(node.getData()).append('\n');
			for (AbstractTreeNode<T> child : node.getChildren()) {
				pretty(child, indent + "\t", sb);
			}
		}
	}

	public String toDOTString() {
		StringBuilder sb = new StringBuilder("digraph {\n");
		for (AbstractTreeNode<T> n : preOrder(root)) {
			sb.append("\t\"").append(n.getData()).append("\" [label=\"").append(n.getData()).append("\"];\n");
			if (n.getParent() != null) {
				sb.append("\t\"").append(n.getParent().getData()).append("\" -> \"").append(n.getData())
						.append("\";\n");
			}
		}
		return sb.append("}\n").toString();
	}
}
