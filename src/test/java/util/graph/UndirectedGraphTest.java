/*
 * Checks the generic undirected graph: its string form parses back to an equal graph, its DOT
 * output lists every vertex and labelled edge, and each spanning-tree traversal gives a known tree
 * on a small graph and a depth-first tree on random graphs. The helper builds Integer graphs whose
 * edge labels name their endpoints, so expected strings can be written by hand.
 */
package util.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.Test;

import kernel.VarIdentifier;
import util.HashList;
import util.VarAssignment;
import util.tree.AbstractTree;

public class UndirectedGraphTest {

	/**
	 * Labels each edge C<a>_<b> after its endpoints, so edge {1, 2} reads C1_2 in the DOT output.
	 */
	private static UndirectedGraph<Integer> graph(int[][] edges) {
		UndirectedGraph<Integer> g = new UndirectedGraph<Integer>();
		for (int[] e : edges) {
			g.addEdge(e[0], e[1], "C" + e[0] + "_" + e[1]);
		}
		return g;
	}

	@Test
	public void stringRoundTripKeepsLabelsWeightsAndOneEdgePerPair() {
		UndirectedGraph<VarIdentifier> g = new UndirectedGraph<VarIdentifier>();
		g.addEdge(new VarIdentifier(1), new VarIdentifier(2, 3), "C1_a.2", 2.5);
		// The pair 1–2 is already joined, so the expected string keeps only the first edge with
		// its label and weight 2.5; an edge added without a weight prints 1.0.
		g.addEdge(new VarIdentifier(2, 3), new VarIdentifier(1), "other");
		g.addEdge(new VarIdentifier(2, 3), new VarIdentifier(4), "");
		assertEquals("[(X1.1, X2.3, C1_a.2, 2.5), (X2.3, X4.1, , 1.0)]", g.toString());
		UndirectedGraph<VarIdentifier> back = UndirectedGraph.fromString(g.toString(), VarIdentifier.class);
		assertEquals(g.toString(), back.toString());
		assertEquals("[X1.1, X4.1]", back.neighbors(new VarIdentifier(2, 3)).toString());
		// A vertex that was never added has no neighbours rather than causing an error.
		assertTrue(back.neighbors(new VarIdentifier(9)).isEmpty());

		UndirectedGraph<VarAssignment> a = new UndirectedGraph<VarAssignment>();
		a.addEdge(VarAssignment.fromString("X1.1=-2"), VarAssignment.fromString("X2.1=0"), "C1");
		assertEquals(a.toString(), UndirectedGraph.fromString(a.toString(), VarAssignment.class).toString());
	}

	@Test
	public void dotNamesEveryVertexAndEdge() {
		String dot = graph(new int[][] { { 1, 2 }, { 2, 3 } }).toDOTString();
		assertTrue(dot.startsWith("graph {"));
		for (String s : new String[] { "\"1\" [label=\"1\"]", "\"3\" [label=\"3\"]",
				"\"1\" -- \"2\" [label=\"C1_2\"]", "\"2\" -- \"3\" [label=\"C2_3\"]" }) {
			assertTrue(s, dot.contains(s));
		}
	}

	/** At 3 the candidates are 4 (visited neighbour 3), 5 (3 and 1) and 6 (3 and 2). */
	@Test
	public void eachHeuristicMakesItsOwnChoice() {
		UndirectedGraph<Integer> g = graph(new int[][] { { 1, 2 }, { 2, 3 }, { 3, 4 }, { 3, 5 }, { 3, 6 }, { 5, 1 }, { 6, 2 } });
		// The plain DFS roots at 1 and takes 3's leaves in increasing order, and MCSDFS and
		// MLSPTree keep that shape but rank 4, 5 and 6 differently. DynamicMaxDegreeDFS roots at
		// 3, which has four edges, the most of any vertex, and the reversed comparator roots at 6.
		assertEquals("1[2[3[4, 5, 6]]]", g.DFS().toString());
		assertEquals("1[2[3[5, 6, 4]]]", g.MCSDFS().toString());
		assertEquals("1[2[3[6, 5, 4]]]", g.MLSPTree().toString());
		assertEquals("3[2[1[5], 6], 4]", g.DynamicMaxDegreeDFS().toString());
		assertEquals("6[3[5[1[2]], 4]]", g.DFS(Collections.reverseOrder()).toString());
	}

	@Test
	public void nextComponentHangsFromTheRoot() {
		AbstractTree<Integer> t = graph(new int[][] { { 1, 2 }, { 3, 4 }, { 3, 5 } }).DynamicMaxDegreeDFS();
		// The second component, 1–2, is not dropped: its tree hangs under root 3 after 3's own
		// children 4 and 5.
		assertEquals("3[4, 5, 1[2]]", t.toString());
	}

	@Test
	public void everyTraversalIsADFSTreeOfARandomGraph() {
		// The fixed seed makes the 20 random graphs the same on every run; each of the 300 vertex
		// pairs gets an edge with a one-in-ten chance.
		Random random = new Random(7);
		for (int run = 0; run < 20; run++) {
			UndirectedGraph<Integer> g = new UndirectedGraph<Integer>();
			for (int i = 0; i < 25; i++) {
				for (int j = i + 1; j < 25; j++) {
					if (random.nextInt(10) == 0) {
						g.addEdge(i, j, "");
					}
				}
			}
			// This graph is built only through addEdge, so its vertices are exactly the edge
			// endpoints, and the tree must hold that many distinct nodes.
			HashList<Integer> vertices = new HashList<Integer>();
			for (Edge<Integer> e : g.getEdges()) {
				vertices.add(e.getSource().getData());
				vertices.add(e.getTarget().getData());
			}
			for (AbstractTree<Integer> t : Arrays.asList(g.DFS(), g.DFS(Collections.reverseOrder()),
					g.DynamicMaxDegreeDFS(), g.MCSDFS(), g.MLSPTree())) {
				assertEquals(vertices.size(), HashList.fromString(t.toDFSString(), Integer.class).size());
				for (Edge<Integer> e : g.getEdges()) {
					Integer a = e.getSource().getData();
					Integer b = e.getTarget().getData();
					// Every edge must join an ancestor to a descendant, which is what makes a
					// spanning tree depth-first: no edge crosses between sibling subtrees.
					assertTrue(t.getAncestorsData(a).contains(b) || t.getAncestorsData(b).contains(a));
				}
			}
		}
	}
}
