/*
 * Checks that each centralized agent ordering produces the expected order on a small not-equal
 * problem solved by ABT, and that every agent's own order ends up equal to the centralized one.
 * The solve helper runs one ordering, checks for SUCCESS and a zero-cost solution, compares each
 * agent's order with the centralized order, and returns that order. The tree test runs each TreeAO
 * heuristic and checks every agent's parent, children, ancestors and pseudo-ancestors against the
 * DFS tree. The last test checks that slow communication raises the NCCC count and that a later
 * fast setting cancels it.
 */
package kernel.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import kernel.AbstractAgent;
import kernel.VarIdentifier;

import simulation.DisProblem;
import simulation.DisSolverSimulator;
import simulation.TestInstances;

import util.HashList;

public class OrderingsTest {

	/**
	 * Conflicts semantics forbids the listed equal pairs over values 0..2, so each constraint
	 * using NE means the two variables must differ.
	 */
	private static final String NE = "<relation name=\"NE\" arity=\"2\" semantics=\"conflicts\">0 0|1 1|2 2</relation>";

	/** Degrees: agent 1 has 1, agent 2 has 3, agents 3 and 4 have 2. */
	private static File instance() throws Exception {
		// Edges 1-2, 2-3, 2-4 and 3-4 over three values can be coloured: agents 3 and 4 take two
		// values that differ from agent 2's, and agent 1 takes anything but agent 2's value. Every
		// run must therefore end in SUCCESS.
		return TestInstances.write("DisCSP", 4, 3, NE, "1 2:NE", "2 3:NE", "2 4:NE", "3 4:NE");
	}

	/**
	 * The order is read from the centralized ordering after the run, so the result is the order it
	 * holds once solving ends.
	 */
	private static HashList<VarIdentifier> solve(File file, CentralizedAO ao, boolean slow) {
		DisProblem problem = new DisProblem(file.getPath(), "ABT");
		DisSolverSimulator solver = new DisSolverSimulator(problem);
		if (slow) {
			solver.setSlowCommunication();
		}
		solver.setCentralizedAO(ao);
		solver.solve();
		assertEquals("SUCCESS", solver.getEndState());
		// A cost of exactly 0 means no NE constraint is violated by the returned assignment.
		assertEquals(0, TestInstances.cost(file, solver.getSolution()), 0);
		// Every agent's local agentOrder must equal the centralized order, so the order has to
		// reach all agents and not just the master.
		for (AbstractAgent agent : problem.getAgents().values()) {
			assertEquals(ao.getOrder(), agent.agentOrder.getOrder());
		}
		return ao.getOrder();
	}

	/**
	 * Builds the expected order from agent numbers in the given sequence, for direct comparison
	 * with the returned HashList.
	 */
	private static HashList<VarIdentifier> ids(int... agents) {
		HashList<VarIdentifier> ids = new HashList<VarIdentifier>();
		for (int a : agents) {
			ids.add(new VarIdentifier(a));
		}
		return ids;
	}

	@Test
	public void chainOrdersFollowTheirRules() throws Exception {
		File file = instance();
		assertEquals(ids(1, 2, 3, 4), solve(file, new LexicographicAO(), false));
		// Domain size over degree gives 3/1 = 3 for agent 1, 3/3 = 1 for agent 2 and 3/2 = 1.5 for
		// agents 3 and 4. Least ratio first gives 2, then 3 and 4 in id order on their tie, and 1
		// last.
		assertEquals(ids(2, 3, 4, 1), solve(file, new MinDomOverDegAO(), false));
		// Only the ends are fixed: agent 2, with the highest degree of 3, comes first and agent 1,
		// with degree 1, comes last. The relative order of agents 3 and 4 is not checked.
		HashList<VarIdentifier> maxDeg = solve(file, new MaxDegPlusMinDomAO(), false);
		assertEquals(new VarIdentifier(2), maxDeg.get(0));
		assertEquals(new VarIdentifier(1), maxDeg.get(3));
		// A random order is only checked to hold all four agents.
		assertEquals(4, solve(file, new RandomAO(), false).size());
	}

	/** Every heuristic gives a DFS tree that each agent knows its place in, agent 5 in no constraint too. */
	@Test
	public void treeOrdersGiveEachAgentItsPlaceInADfsTree() throws Exception {
		File file = TestInstances.write("DisCSP", 5, 3, NE, "1 2:NE", "2 3:NE", "2 4:NE", "3 4:NE");
		// Each heuristic code from 0 to 7 is passed to TreeAO, and every pass builds a fresh
		// problem and solver.
		for (short h = 0; h <= 7; h++) {
			DisProblem problem = new DisProblem(file.getPath(), "ABT");
			DisSolverSimulator solver = new DisSolverSimulator(problem);
			TreeAO ao = new TreeAO(h);
			solver.setCentralizedAO(ao);
			solver.solve();
			assertEquals("SUCCESS", solver.getEndState());
			// The solution must also assign agent 5, even though no constraint involves it.
			assertEquals(5, solver.getSolution().size());
			if (h == TreeAO.MinDomOverDeg) {
				// ratios 3, 1, 1, 1 and none for agent 5: the least ratio is the root
				assertEquals(new VarIdentifier(2), ao.getOrder().get(0));
			}
			for (AbstractAgent agent : problem.getAgents().values()) {
				TreeDisAO order = (TreeDisAO) agent.agentOrder;
				VarIdentifier me = agent.getVarIdentifier();
				assertEquals(ao.getParentOf(me), order.getParentId());
				assertEquals(ao.getChildren(me), order.getChildrenIds());
				// Only the root has a null parent; for every other agent the parent must head the
				// ancestor list and also count as a pseudo-ancestor.
				if (order.getParentId() != null) {
					assertEquals(order.getParentId(), order.getAncestors().get(0));
					assertTrue(order.getPseudoAncestors().contains(order.getParentId()));
				}
				// DFS tree rule: each constraint neighbour lies either above or below the agent,
				// never in another branch. Pseudo-ancestors are exactly the neighbours that lie
				// above.
				for (VarIdentifier neighbor : agent.communicator.getNeighbors()) {
					boolean above = order.getAncestors().contains(neighbor);
					assertTrue(above || order.getDescendants().contains(neighbor));
					assertEquals(above, order.getPseudoAncestors().contains(neighbor));
				}
			}
		}
		// chain 1-2-3-4-5 with 2-5: above agent 5, only agent 1 comes before its first neighbor 2
		file = TestInstances.write("DisCSP", 5, 3, NE, "1 2:NE", "2 3:NE", "3 4:NE", "4 5:NE", "2 5:NE");
		DisProblem problem = new DisProblem(file.getPath(), "ABT");
		DisSolverSimulator solver = new DisSolverSimulator(problem);
		solver.setCentralizedAO(new TreeAO(TreeAO.MinID));
		solver.solve();
		VarIdentifier five = new VarIdentifier(5);
		assertEquals(ids(1), ((TreeDisAO) problem.getAgent(five).agentOrder).getAncestorsBeforFirstNeighbor(five));
		// Heuristic is a static field of TreeAO, so it is set to MaxDeg here so that tests run
		// after this one do not see the value left by these runs.
		TreeAO.Heuristic = TreeAO.MaxDeg;
	}

	/** Delayed messages wait at least 50 checks on each of the three hops: complexity, order, value. */
	@Test
	public void slowCommunicationDelaysEveryMessage() throws Exception {
		// Two agents with one NE constraint: the smallest instance on which every message crosses
		// the delayed hops.
		File file = TestInstances.write("DisCSP", 2, 3, NE, "1 2:NE");
		DisProblem problem = new DisProblem(file.getPath(), "ABT");
		DisSolverSimulator solver = new DisSolverSimulator(problem);
		solver.setSlowCommunication();
		solver.setCentralizedAO(new LexicographicAO());
		solver.solve();
		assertEquals("SUCCESS", solver.getEndState());
		// Three hops at no fewer than 50 checks each gives a floor of 3 × 50 = 150 NCCCs.
		assertTrue(solver.getStatistics().get("NCCCs") >= 150);

		problem = new DisProblem(file.getPath(), "ABT");
		solver = new DisSolverSimulator(problem);
		solver.setSlowCommunication();
		// The fast setting comes after the slow one and must override it, leaving the run below a
		// single hop's delay of 50.
		solver.setFastCommunication();
		solver.setCentralizedAO(new LexicographicAO());
		solver.solve();
		assertTrue(solver.getStatistics().get("NCCCs") < 50);
	}
}
