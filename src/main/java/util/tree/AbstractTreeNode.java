package util.tree;

import java.util.ArrayList;

import util.HashList;
import util.graph.Vertex;

/**
 * A node of an AbstractTree: its datum, its parent (null for the root) and its children in order.
 */
public class AbstractTreeNode<T> extends Vertex<T> {

	private final AbstractTreeNode<T> parent;
	private final ArrayList<AbstractTreeNode<T>> children = new ArrayList<AbstractTreeNode<T>>();

	public AbstractTreeNode(T data, AbstractTreeNode<T> parent) {
		super(data);
		this.parent = parent;
	}

	public AbstractTreeNode<T> getParent() {
		return parent;
	}

	public ArrayList<AbstractTreeNode<T>> getChildren() {
		return children;
	}

	public HashList<T> getChildrensData() {
		HashList<T> data = new HashList<T>();
		for (AbstractTreeNode<T> child : children) {
			data.add(child.getData());
		}
		return data;
	}

	/** Written as data[child1, child2, ...], a leaf as its data alone. */
	@Override
	public String toString() {
		return children.isEmpty() ? data.toString() : data + children.toString();
	}
}
