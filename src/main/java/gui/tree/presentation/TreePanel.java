package gui.tree.presentation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JPanel;

import util.tree.AbstractTree;
import util.tree.AbstractTreeNode;

/**
 * Draws a tree top-down: one level per row, each leaf in a column of its own and each parent
 * centred over its children, a labelled oval per node and a line per parent-child edge.
 */
public class TreePanel<T> extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The fill of the node ovals. */
	static final Color NODE_COLOR = new Color(255, 255, 204);

	public enum Orientation {
		VERTICAL
	}

	private final AbstractTree<T> tree;

	public TreePanel(AbstractTree<T> tree, Dimension dimension, Orientation orientation) {
		this.tree = tree;
		setPreferredSize(dimension);
		setBackground(Color.WHITE);
	}

	/** The centre of each node for the current size of the panel. */
	LinkedHashMap<AbstractTreeNode<T>, Point> centres() {
		LinkedHashMap<AbstractTreeNode<T>, Point> centres = new LinkedHashMap<AbstractTreeNode<T>, Point>();
		if (tree.getRoot() != null) {
			ArrayList<AbstractTreeNode<T>> leaves = new ArrayList<AbstractTreeNode<T>>();
			place(tree.getRoot(), 0, leaves, centres, getHeight() / tree.getDepth());
			double column = (double) getWidth() / leaves.size();
			for (Point p : centres.values()) {
				p.x = (int) (p.x * column / 2 + column / 2);
			}
		}
		return centres;
	}

	/**
	 * Gives node and its subtree their row, and, as x, twice the column of each node (a parent sits
	 * halfway between its first and last child); centres scales x to pixels.
	 */
	private void place(AbstractTreeNode<T> node, int level, ArrayList<AbstractTreeNode<T>> leaves,
			LinkedHashMap<AbstractTreeNode<T>, Point> centres, int rowHeight) {
		Point p = new Point(0, level * rowHeight + rowHeight / 2);
		centres.put(node, p);
		if (node.getChildren().isEmpty()) {
			p.x = 2 * leaves.size();
			leaves.add(node);
		} else {
			for (AbstractTreeNode<T> child : node.getChildren()) {
				place(child, level + 1, leaves, centres, rowHeight);
			}
			ArrayList<AbstractTreeNode<T>> children = node.getChildren();
			p.x = (centres.get(children.get(0)).x + centres.get(children.get(children.size() - 1)).x) / 2;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		LinkedHashMap<AbstractTreeNode<T>, Point> centres = centres();
		g.setColor(Color.BLACK);
		for (AbstractTreeNode<T> node : centres.keySet()) {
			if (node.getParent() != null) {
				Point p = centres.get(node.getParent());
				Point c = centres.get(node);
				g.drawLine(p.x, p.y, c.x, c.y);
			}
		}
		FontMetrics fm = g.getFontMetrics();
		for (AbstractTreeNode<T> node : centres.keySet()) {
			Point c = centres.get(node);
			String label = node.getData().toString();
			int w = fm.stringWidth(label) + 12;
			int h = fm.getHeight() + 8;
			g.setColor(NODE_COLOR);
			g.fillOval(c.x - w / 2, c.y - h / 2, w, h);
			g.setColor(Color.BLACK);
			g.drawOval(c.x - w / 2, c.y - h / 2, w, h);
			g.drawString(label, c.x - w / 2 + 6, c.y - fm.getHeight() / 2 + fm.getAscent());
		}
	}
}
