/*
 * Parses bracketed tree strings back into trees and checks their traversal orders, relation
 * queries, depth, indented printout and DOT output, including the answers for a node that is not
 * in the tree.
 */
package util.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kernel.VarIdentifier;
import util.HashList;
import util.VarAssignment;

public class AbstractTreeTest {

	private static VarIdentifier x(int agent) {
		return new VarIdentifier(agent);
	}

	@Test
	public void readsItsStringAndAnswersTheRelations() {
		String s = "X1.1[X2.1[X4.1, X5.1], X3.1]";
		AbstractTree<VarIdentifier> t = AbstractTree.fromString(s, VarIdentifier.class);
		assertEquals(s, t.toString());
		// Preorder lists each node before its subtree, while the BFS string goes level by level,
		// so X3.1 comes before X4.1.
		assertEquals("[X1.1, X2.1, X4.1, X5.1, X3.1]", t.toDFSString());
		assertEquals("[X1.1, X2.1, X3.1, X4.1, X5.1]", t.toBFSString());
		assertEquals(5, HashList.fromString(t.toBFSString(), VarIdentifier.class).size());
		assertEquals("[X2.1, X4.1, X5.1, X3.1]", t.getDescendantsData(x(1)).toString());
		// Ancestors run from the parent upward to the root.
		assertEquals("[X2.1, X1.1]", t.getAncestorsData(x(4)).toString());
		assertEquals("[X4.1, X5.1]", t.getSubTree(x(2)).getChildrensData().toString());
		assertEquals(x(2), t.getParentData(x(5)));
		assertNull(t.getParent(x(1)));
		// An absent node gives a null subtree but an empty list of descendants.
		assertNull(t.getSubTree(x(9)));
		assertTrue(t.getDescendants(x(9)).isEmpty());
		// Depth counts levels, not edges: three levels here, and a lone root has depth 1.
		assertEquals(3, t.getDepth());
		assertEquals(1, AbstractTree.fromString("X7.2", VarIdentifier.class).getDepth());
		// Each level adds one tab, and every node ends with a newline.
		assertEquals("X1.1\n\tX2.1\n\t\tX4.1\n\t\tX5.1\n\tX3.1\n", t.pretty());

		String a = "X1.1=-2[X2.1=0]";
		assertEquals(a, AbstractTree.fromString(a, VarAssignment.class).toString());
	}

	@Test
	public void dotNamesEveryNodeAndEdge() {
		String dot = AbstractTree.fromString("X1.1[X2.1[X4.1], X3.1]", VarIdentifier.class).toDOTString();
		// Edges point from parent to child, so the output is a digraph using -> where the
		// undirected graph uses --.
		assertTrue(dot.startsWith("digraph {"));
		for (String s : new String[] { "\"X4.1\" [label=\"X4.1\"]", "\"X1.1\" -> \"X2.1\"", "\"X2.1\" -> \"X4.1\"",
				"\"X1.1\" -> \"X3.1\"" }) {
			assertTrue(s, dot.contains(s));
		}
	}
}
