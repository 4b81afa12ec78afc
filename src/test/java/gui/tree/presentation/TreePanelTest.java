/*
 * Paints a six-node tree into an image and checks the pixels: nodeRegions flood-fills areas of the
 * node colour and counts the large ones, which must equal the node count, and for each parent and
 * child the pixels around the midpoint of their centres must include black, showing an edge line.
 */
package gui.tree.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;

import org.junit.Test;

import kernel.VarIdentifier;
import util.tree.AbstractTree;
import util.tree.AbstractTreeNode;

public class TreePanelTest {

	/** Counts the 4-connected regions of the node colour larger than a letter's hole. */
	private static int nodeRegions(BufferedImage img) {
		boolean[][] seen = new boolean[img.getWidth()][img.getHeight()];
		int fill = TreePanel.NODE_COLOR.getRGB();
		int regions = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if (seen[x][y] || img.getRGB(x, y) != fill) {
					continue;
				}
				int size = 0;
				// Breadth-first fill over 4-neighbours; a pixel is marked seen when queued, so
				// none is counted twice.
				ArrayDeque<Point> todo = new ArrayDeque<Point>();
				todo.add(new Point(x, y));
				seen[x][y] = true;
				while (!todo.isEmpty()) {
					Point p = todo.poll();
					size++;
					for (Point q : new Point[] { new Point(p.x + 1, p.y), new Point(p.x - 1, p.y),
							new Point(p.x, p.y + 1), new Point(p.x, p.y - 1) }) {
						if (q.x >= 0 && q.y >= 0 && q.x < img.getWidth() && q.y < img.getHeight()
								&& !seen[q.x][q.y] && img.getRGB(q.x, q.y) == fill) {
							seen[q.x][q.y] = true;
							todo.add(q);
						}
					}
				}
				regions += (size > 40) ? 1 : 0;
			}
		}
		return regions;
	}

	@Test
	public void paintsANodePerDatumAndALinePerEdge() {
		AbstractTree<VarIdentifier> tree = AbstractTree.fromString("X1.1[X2.1[X4.1, X5.1], X3.1[X6.1]]",
				VarIdentifier.class);
		TreePanel<VarIdentifier> panel = new TreePanel<VarIdentifier>(tree, new Dimension(400, 300),
				TreePanel.Orientation.VERTICAL);
		// A component outside a window has zero size until set, so it takes its preferred size
		// before painting.
		panel.setSize(panel.getPreferredSize());
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		panel.paint(img.createGraphics());

		assertEquals(6, nodeRegions(img));
		// centres maps each painted node to its centre; every centre must lie strictly inside the
		// 400×300 image.
		LinkedHashMap<AbstractTreeNode<VarIdentifier>, Point> centres = panel.centres();
		for (AbstractTreeNode<VarIdentifier> node : centres.keySet()) {
			Point c = centres.get(node);
			assertTrue(c.x > 0 && c.x < 400 && c.y > 0 && c.y < 300);
			if (node.getParent() != null) {
				Point p = centres.get(node.getParent());
				boolean line = false;
				// A 3×3 neighbourhood tolerates a line that misses the exact midpoint pixel by one
				// through rounding.
				for (int dx = -1; dx <= 1; dx++) {
					for (int dy = -1; dy <= 1; dy++) {
						line |= img.getRGB((p.x + c.x) / 2 + dx, (p.y + c.y) / 2 + dy) == Color.BLACK.getRGB();
					}
				}
				assertTrue(node.getData().toString(), line);
			}
		}
	}
}
