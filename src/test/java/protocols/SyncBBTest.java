/*
 * Checks that SyncBB returns the exact optimum of small DCOPs. assertOptimum compares both the
 * reported Cost statistic and the cost recomputed from the solution with the brute-force optimum
 * from TestInstances. The cases cover random soft instances, unary and ternary soft relations with
 * a default cost, an instance whose every assignment has infinite cost, and generated meeting
 * scheduling problems.
 */
package protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

import benchmark.meetingscheduling.DCOPMeetingScheduling;

import simulation.DisSolverSimulator;
import simulation.TestInstances;

public class SyncBBTest {

	private static void assertOptimum(File file, String ordering) {
		double optimum = TestInstances.optimum(file);
		DisSolverSimulator solver = TestInstances.solve(file, "SyncBB", ordering, false);
		assertEquals("SUCCESS", solver.getEndState());
		assertEquals(optimum, solver.getStatistics().get("Cost"), 0);
		assertEquals(optimum, TestInstances.cost(file, solver.getSolution()), 0);
	}

	@Test
	public void findsTheOptimumOfRandomProblems() throws Exception {
		// The fixed seed 3 makes the six random instances the same on every run.
		Random rand = new Random(3);
		for (int i = 0; i < 6; i++) {
			// Each instance has 5 agents, 3 values and a constraint on each pair with probability
			// 0.7; even rounds use LexicoAO and odd rounds MinDomOverDegAO.
			assertOptimum(TestInstances.random(rand, "DCOP", 5, 3, 0.7, true), (i % 2 == 0) ? "LexicoAO" : "MinDomOverDegAO");
		}
	}

	@Test
	public void costsCountUnaryAndTernaryConstraints() throws Exception {
		String relations = "<relation name=\"U\" arity=\"1\" semantics=\"soft\">4:0|0:1</relation>"
				+ "<relation name=\"T\" arity=\"3\" semantics=\"soft\" defaultCost=\"7\">0:0 0 0|2:1 1 1|1 0 1</relation>"
				+ "<relation name=\"B\" arity=\"2\" semantics=\"soft\">1:0 1|1 0</relation>";
		File file = TestInstances.write("DCOP", 3, 2, relations, "1:U", "1 2 3:T", "2 3:B");
		// U costs 4 for X1=0 and 0 for X1=1. For T, cost 2 covers both 1 1 1 and 1 0 1, and every
		// unlisted tuple costs 7. For B, 1 covers 0 1 and 1 0. With X1=1, the tuple 1 1 1 gives 0
		// + 2 + 0 = 2, and 1 0 1 gives 0 + 2 + 1 = 3, while X1=0 already costs 4, so the optimum
		// is 2.
		assertEquals(2, TestInstances.optimum(file), 0);
		assertOptimum(file, "RandomAO");
	}

	@Test
	public void aProblemWithoutFiniteCostEndsInFailure() throws Exception {
		String relations = "<relation name=\"H\" arity=\"2\" semantics=\"soft\" defaultCost=\"infinity\">1:0 1</relation>";
		// H allows only 0 1, at cost 1, and every other pair is infinite. Constraints (1,2) and
		// (2,3) would need X2=1 and X2=0 at once, so no assignment is finite.
		File file = TestInstances.write("DCOP", 3, 2, relations, "1 2:H", "2 3:H");
		DisSolverSimulator solver = TestInstances.solve(file, "SyncBB", "LexicoAO", false);
		assertEquals("FAILURE", solver.getEndState());
		assertTrue(Double.isInfinite(solver.getStatistics().get("Cost")));
	}

	@Test
	public void solvesMeetingSchedulingDcops() throws Exception {
		// The generator runs once with intension output and once with extension output, each time
		// into its own temporary directory.
		for (boolean intension : new boolean[] { true, false }) {
			File dir = Files.createTempDirectory("dimes").toFile();
			new DCOPMeetingScheduling("TKC", dir, intension, 1, 1, 5, 10, 80, 4, 4, 1, 3, 3, 1, 2, 2, 1, 10,
					DCOPMeetingScheduling.Mode.PEAV).generate();
			File file = new File(dir, "M3_A4/2/MSP_1.xml.bz2");
			DisSolverSimulator solver = TestInstances.solve(file, "SyncBB", "LexicoAO", false);
			assertEquals("SUCCESS", solver.getEndState());
			// The reported Cost is checked against the cost recomputed from the returned
			// assignment.
			assertEquals(solver.getStatistics().get("Cost"), TestInstances.cost(file, solver.getSolution()), 0);
		}
	}
}
