/*
 * Tests two static helpers of Main against instances written by InstanceParserTest. isSolution
 * must accept a valid assignment of the conflicts instance, reject an invalid one and name the
 * violated constraint on stderr. toCSPXML must write a CSP without agents whose parse keeps the
 * original variables, domains, constraint kinds, scopes, tuples, default costs and costs.
 */
package simulation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import simulation.parser.InstanceParser;
import simulation.parser.InstanceParserTest;
import simulation.parser.PConstraint;
import simulation.parser.PExtensionConstraint;
import simulation.parser.PVariable;
import util.Instantiation;

public class MainParserTest {

	/**
	 * Each test gets a fresh temporary directory that is removed after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void isSolutionChecksConflicts() throws Exception {
		String file = InstanceParserTest.write(tmp.getRoot(), "c.xml", InstanceParserTest.CONFLICTS);
		// 0, 1, 0 differs across both C12 (0 against 1) and C23 (1 against 0), so it is a
		// solution.
		assertTrue(Main.isSolution(file, Instantiation.fromString("[X1.1=0, X2.1=1, X3.1=0]")));
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			// X2=1 and X3=1 break only C23, so that is the only constraint the check looks for in
			// the captured output.
			assertFalse(Main.isSolution(file, Instantiation.fromString("[X1.1=0, X2.1=1, X3.1=1]")));
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString(), out.toString().contains("The constraint C23 is not satisfied"));
	}

	@Test
	public void toCSPXMLKeepsTheProblemWithoutAgents() throws Exception {
		String file = InstanceParserTest.write(tmp.getRoot(), "all.xml", InstanceParserTest.ALL);
		Main.toCSPXML(file, tmp.getRoot().getPath(), "csp.xml");
		File csp = new File(tmp.getRoot(), "csp.xml");
		String text = new String(Files.readAllBytes(csp.toPath()));
		// The text must declare type CSP and carry neither an agents element nor any agent
		// attribute.
		assertTrue(text, text.contains("type=\"CSP\"") && !text.contains("<agents") && !text.contains("agent="));
		InstanceParser a = InstanceParserTest.parse(file);
		InstanceParser b = InstanceParserTest.parse(csp.getPath());
		assertTrue(b.getMapOfAgents().isEmpty());
		assertEquals(a.getMapOfVariables().keySet(), b.getMapOfVariables().keySet());
		for (PVariable v : b.getMapOfVariables().values()) {
			assertNull(v.getAgent());
			// Domains are compared value by value for every variable, matched by name with the
			// original.
			assertArrayEquals(a.getMapOfVariables().get(v.getName()).getDomain().getValues(), v.getDomain().getValues());
		}
		assertEquals(a.getMapOfConstraints().keySet(), b.getMapOfConstraints().keySet());
		for (PConstraint c : b.getMapOfConstraints().values()) {
			PConstraint o = a.getMapOfConstraints().get(c.getName());
			// The constraint kind, scope order and names must survive the rewrite.
			assertEquals(o.getClass(), c.getClass());
			assertEquals(o.getScope().length, c.getScope().length);
			for (int i = 0; i < c.getScope().length; i++) {
				assertEquals(o.getScope()[i].getName(), c.getScope()[i].getName());
			}
			if (c instanceof PExtensionConstraint) {
				PExtensionConstraint e = (PExtensionConstraint) c;
				assertArrayEquals(((PExtensionConstraint) o).getRelation().getTuples(), e.getRelation().getTuples());
				assertEquals(((PExtensionConstraint) o).getRelation().getDefaultCost(), e.getRelation().getDefaultCost(), 0);
			}
			// As a final spot check for every kind, including intension and global constraints,
			// both versions must give equal costs for a tuple of zeros of the constraint's arity.
			// For C0 that tuple is an empty array.
			assertEquals(o.computeCostOf(new int[c.getArity()]), c.computeCostOf(new int[c.getArity()]), 0);
		}
	}
}
