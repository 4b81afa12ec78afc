/*
 * Runs the simulator end to end. Main.run is called on a problem file with its stderr output
 * captured and parsed. Other tests cover an unsolvable problem that must end in FAILURE, a cut-off
 * that must end in TIMEOUT, and ABT checked against brute force on random instances with and
 * without delays. The last test solves a generated meeting scheduling problem whose agents hold
 * several variables.
 */
package simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Random;

import org.junit.Test;

import benchmark.meetingscheduling.DCSPMeetingScheduling;

import util.Instantiation;

public class DisSolverSimulatorTest {

	private static final String NE = "<relation name=\"NE\" arity=\"2\" semantics=\"conflicts\">0 0|1 1|2 2</relation>";

	@Test
	public void mainSolvesTheProblemFileAndPrintsACheckedSolution() {
		// System.err is swapped for a buffer and restored in finally, so a failing run does not
		// leave the global stream redirected.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			Main.run("./problem.xml", "ABT", "MinDomOverDegAO", 1, true, 100000000);
		} finally {
			System.setErr(err);
		}
		String[] lines = out.toString().split("\n");
		assertEquals("1 ABT with MinDomOverDegAO", lines[0]);
		assertEquals("NCCCs, Messages", lines[3]);
		assertEquals(2, lines[4].split(", ").length);
		assertTrue(Main.isSolution("./problem.xml", Instantiation.fromString(lines[2])));
	}

	@Test
	public void anUnsolvableProblemEndsInFailure() throws Exception {
		// All four agents are pairwise constrained to differ but have only three values, so no
		// solution exists.
		File file = TestInstances.write("DisCSP", 4, 3, NE, "1 2:NE", "1 3:NE", "1 4:NE", "2 3:NE", "2 4:NE", "3 4:NE");
		assertEquals("FAILURE", TestInstances.solve(file, "ABT", "LexicoAO", false).getEndState());
	}

	@Test
	public void theCutOffEndsTheRun() throws Exception {
		File file = TestInstances.write("DisCSP", 4, 3, NE, "1 2:NE", "1 3:NE", "1 4:NE", "2 3:NE", "2 4:NE", "3 4:NE");
		DisProblem problem = new DisProblem(file.getPath(), "ABT");
		DisSolverSimulator solver = new DisSolverSimulator(problem);
		// The same unsolvable instance with a cut-off of 5 NCCCs must stop on the limit rather
		// than reach FAILURE. The count is only checked to be at least 5, since it can pass the
		// limit before the stop.
		solver.setCutOffNCCCs(5);
		solver.setCentralizedAO(kernel.order.AgentOrdering.getCentralizedAO("LexicoAO"));
		solver.solve();
		assertEquals("TIMEOUT", solver.getEndState());
		assertTrue(solver.getStatistics().get("NCCCs") >= 5);
	}

	/**
	 * Random instances, delivered at once and with delays: ABT finds a solution exactly when one
	 * exists, which a wrong culprit or a nogood kept too long or dropped too early breaks.
	 */
	@Test
	public void abtAgreesWithAllAssignmentsOnRandomProblems() throws Exception {
		Random rand = new Random(7);
		for (int i = 0; i < 16; i++) {
			File file = TestInstances.random(rand, "DisCSP", 6, 3, 0.6, false);
			// Conflict constraints cost infinity when violated, so an optimum of 0 means some
			// assignment violates nothing.
			boolean solvable = TestInstances.optimum(file) == 0;
			// i % 2 picks the ordering and i % 4 > 1 turns on delays, so among the 16 instances
			// each pairing of ordering and delay occurs four times.
			DisSolverSimulator solver = TestInstances.solve(file, "ABT", (i % 2 == 0) ? "LexicoAO" : "RandomAO", i % 4 > 1);
			assertEquals("instance " + i, solvable ? "SUCCESS" : "FAILURE", solver.getEndState());
			if (solvable) {
				assertEquals(0, TestInstances.cost(file, solver.getSolution()), 0);
			}
		}
	}

	@Test
	public void abtSolvesMeetingSchedulingWithSeveralVariablesPerAgent() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("msp").toFile();
		new DCSPMeetingScheduling(dir, 1, 1, 4, 4, 1, 4, 4, 1, 2, 2, 1, 3, 3, 2, 5, 10, 100).generate();
		File file = new File(dir, "M-4_A-4/2/3/MSP_1.xml.bz2");
		DisSolverSimulator solver = TestInstances.solve(file, "ABT", "MinDomOverDegAO", false);
		assertEquals("SUCCESS", solver.getEndState());
		// The solution must hold 8 variable assignments, which is more than one variable per
		// agent.
		assertEquals(8, solver.getSolution().size());
		assertEquals(0, TestInstances.cost(file, solver.getSolution()), 0);
	}
}
