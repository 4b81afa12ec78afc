/*
 * Parses small instances written to a temporary folder and checks what the parser builds: sorted
 * domain values, variable identifiers and agents, and costs of soft, supports and conflicts
 * relations with their default costs. It also checks intension predicates and the functional
 * operators, allDifferent of arity 0, 1 and 3, bzip2 input, and the constraint graph with its DOT
 * text. write and parse are public helpers that MainParserTest also uses on ALL and CONFLICTS.
 */
package simulation.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.graph.Edge;

public class InstanceParserTest {

	/**
	 * Forbidden or infinitely costly tuples are expected to cost exactly positive infinity.
	 */
	static final double INF = Double.POSITIVE_INFINITY;

	/** One instance of every kind of relation, predicate and constraint the generators write. */
	public static final String ALL = "<presentation name='t' type='DCOP' benchmark='t' model='TKC'/>"
			+ "<agents nbAgents='2'><agent name='A1' id='1'/><agent name='A2' id='2'/></agents>"
			+ "<domains><domain name='D' nbValues='6'>7..9 0..1 5</domain></domains><variables>"
			+ "<variable agent='A1' name='X' id='1' domain='D'/><variable agent='A1' name='Y' id='2' domain='D'/>"
			+ "<variable agent='A2' name='Z' id='1' domain='D'/><variable name='W' id='1' domain='D'/></variables>"
			+ "<relations><relation name='S' arity='2' semantics='soft'>5:0 0|1 1|infinity:0 1|2:1 0</relation>"
			+ "<relation name='T' arity='2' semantics='soft' defaultCost='infinity'>3:0 0</relation>"
			+ "<relation name='P' arity='1' semantics='soft' defaultCost='infinity'>4:0|6:1</relation>"
			+ "<relation name='OK' arity='2' semantics='supports'>0 1|1 0</relation>"
			+ "<relation name='NO' arity='2' semantics='conflicts'>0 1|1 0</relation></relations>"
			+ "<predicates><predicate name='AT'><parameters>int X int Y int cst</parameters>"
			+ "<expression><functional>ge(abs(sub(X,Y)), cst) </functional></expression></predicate></predicates>"
			+ "<constraints><constraint name='CS' arity='2' scope='X Z' reference='S'/>"
			+ "<constraint name='CT' arity='2' scope='Y Z' reference='T'/>"
			+ "<constraint name='CW' arity='1' scope='W' reference='P'/>"
			+ "<constraint name='COK' arity='2' scope='X Y' reference='OK'/>"
			+ "<constraint name='CNO' arity='2' scope='X Y' reference='NO'/>"
			+ "<constraint name='CA' arity='2' scope='X Y' reference='AT'><parameters>X Y 4  </parameters></constraint>"
			+ "<constraint name='CD' arity='3' scope='X Y Z' reference='global:allDifferent'><parameters>[ X Y Z ]</parameters></constraint>"
			+ "<constraint name='C0' arity='0' scope='' reference='global:allDifferent'><parameters>[ ]</parameters></constraint>"
			+ "<constraint name='C1' arity='1' scope='W' reference='global:allDifferent'><parameters>[ W ]</parameters></constraint>"
			+ "</constraints><GuiPresentation type='DCOP'/>";

	/** A distributed CSP: one variable per agent, binary conflicts X1 != X2 != X3. */
	public static final String CONFLICTS = "<presentation name='c' type='DisCSP' benchmark='c' model='TKC'/><agents nbAgents='3'>"
			+ "<agent name='A1' id='1'/><agent name='A2' id='2'/><agent name='A3' id='3'/></agents>"
			+ "<domains><domain name='D' nbValues='2'>0..1</domain></domains><variables>"
			+ "<variable agent='A1' name='X1' id='1' domain='D'/><variable agent='A2' name='X2' id='1' domain='D'/>"
			+ "<variable agent='A3' name='X3' id='1' domain='D'/></variables>"
			+ "<relations><relation name='NE' arity='2' nbTuples='2' semantics='conflicts'>0 0|1 1</relation></relations>"
			+ "<constraints><constraint name='C12' arity='2' scope='X1 X2' reference='NE'/>"
			+ "<constraint name='C23' arity='2' scope='X2 X3' reference='NE'/></constraints>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps the body in an XML declaration and an instance element, writes it as UTF-8 and returns
	 * the path as a string.
	 */
	public static String write(File dir, String name, String body) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), ("<?xml version='1.0'?><instance>" + body + "</instance>").getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * The parser must be built, loaded and then parsed in this order before its maps can be read.
	 */
	public static InstanceParser parse(String file) {
		InstanceParser parser = new InstanceParser(file);
		parser.loadInstance(file);
		parser.parse(false);
		return parser;
	}

	/**
	 * The tuple holds domain values in scope order, not indices into the domain, which is why CW
	 * is called with 1 and 5.
	 */
	private static double cost(InstanceParser p, String constraint, int... tuple) {
		return p.getMapOfConstraints().get(constraint).computeCostOf(tuple);
	}

	@Test
	public void readsDomainsVariablesAndAgents() throws Exception {
		InstanceParser p = parse(write(tmp.getRoot(), "all.xml", ALL));
		// The domain text 7..9 0..1 5 yields its six values in ascending order, matching nbValues.
		assertArrayEquals(new int[] { 0, 1, 5, 7, 8, 9 }, p.getMapOfDomains().get("D").getValues());
		Map<String, PVariable> vars = p.getMapOfVariables();
		// Keys keep document order, and variables are looked up by their name.
		assertEquals("[X, Y, Z, W]", vars.keySet().toString());
		// Y is the variable with id 2 of agent A1, giving X1.2; Z is the variable with id 1 of
		// agent A2, giving X2.1.
		assertEquals("X1.2", vars.get("Y").getVarIdentifier().toString());
		assertEquals("X2.1", vars.get("Z").getVarIdentifier().toString());
		// no agent: the rank of the variable stands for it
		assertNull(vars.get("W").getAgent());
		// W is the fourth variable, so its identifier is X4.1.
		assertEquals("X4.1", vars.get("W").getVarIdentifier().toString());
	}

	@Test
	public void softCostsStandUntilTheNextOneAndDefaultCostsApply() throws Exception {
		InstanceParser p = parse(write(tmp.getRoot(), "all.xml", ALL));
		// In S, cost 5 covers both 0 0 and the following 1 1 until infinity takes over at 0 1, and
		// 2 covers 1 0.
		assertEquals(5, cost(p, "CS", 0, 0), 0);
		assertEquals(5, cost(p, "CS", 1, 1), 0);
		assertEquals(INF, cost(p, "CS", 0, 1), 0);
		assertEquals(2, cost(p, "CS", 1, 0), 0);
		// 5 5 is not listed and S sets no defaultCost, so it costs 0.
		assertEquals(0, cost(p, "CS", 5, 5), 0);
		assertEquals(3, cost(p, "CT", 0, 0), 0);
		// T lists only 0 0, so the pair 1 1 falls back to its default of infinity.
		assertEquals(INF, cost(p, "CT", 1, 1), 0);
		assertEquals(6, cost(p, "CW", 1), 0);
		// P costs 4 for 0 and 6 for 1, while the value 5, unlisted, takes the infinite default.
		assertEquals(INF, cost(p, "CW", 5), 0);
		// Tuples are kept in document order without their costs.
		assertArrayEquals(new int[][] { { 0, 0 }, { 1, 1 }, { 0, 1 }, { 1, 0 } }, p.getMapOfRelations().get("S").getTuples());
	}

	@Test
	public void supportsAllowOnlyTheirTuplesConflictsForbidTheirs() throws Exception {
		InstanceParser p = parse(write(tmp.getRoot(), "all.xml", ALL));
		// Supports: the listed 0 1 costs 0 and the unlisted 1 1 is infinite. Conflicts reverse
		// this: the listed 0 1 is infinite and 1 1 costs 0.
		assertEquals(0, cost(p, "COK", 0, 1), 0);
		assertEquals(INF, cost(p, "COK", 1, 1), 0);
		assertEquals(INF, cost(p, "CNO", 0, 1), 0);
		assertEquals(0, cost(p, "CNO", 1, 1), 0);
	}

	@Test
	public void predicateTakesVariablesAndConstants() throws Exception {
		InstanceParser p = parse(write(tmp.getRoot(), "all.xml", ALL));
		assertTrue(p.getMapOfConstraints().get("CA") instanceof PIntensionConstraint);
		// AT becomes ge(abs(sub(X,Y)), 4) with the constant 4 taken from the parameters. |1−5| = 4
		// ≥ 4 holds and costs 0, |1−4| = 3 fails and costs infinity, and abs makes both orders
		// equal.
		assertEquals(0, cost(p, "CA", 1, 5), 0);
		assertEquals(0, cost(p, "CA", 5, 1), 0);
		assertEquals(INF, cost(p, "CA", 1, 4), 0);
		assertEquals(INF, cost(p, "CA", 4, 1), 0);
	}

	@Test
	public void functionalExpressions() {
		String[] exprs = { "add(X,Y)", "sub(X,Y)", "mul(X,Y)", "div(X,Y)", "mod(X,Y)", "neg(X)", "abs(sub(Y, X))",
				"eq(X,7)", "ne(X,7)", "lt(Y,X)", "le(X,Y)", "gt(X,Y)", "ge(Y,2)", "and(1,0)", "or(gt(X,Y),0)", "not(eq(X,Y))" };
		// With X=7 and Y=2: 7+2=9, 7−2=5, 7×2=14, 7/2=3 by integer division, 7 mod 2=1, −7, and
		// |2−7|=5. Comparisons and logic give 1 for true and 0 for false, for example ge(2,2)=1
		// and and(1,0)=0.
		int[] values = { 9, 5, 14, 3, 1, -7, 5, 1, 0, 1, 0, 1, 1, 0, 1, 1 };
		for (int i = 0; i < exprs.length; i++) {
			assertEquals(exprs[i], values[i], new PPredicate("p", "int X int Y", exprs[i]).evaluate(new int[] { 7, 2 }));
		}
	}

	@Test(expected = Error.class)
	public void unknownFunctionIsRefused() {
		// Constructing a predicate that uses max is expected to throw an Error.
		new PPredicate("p", "int X int Y", "max(X,Y)");
	}

	@Test
	public void allDifferentOfAnyArity() throws Exception {
		InstanceParser p = parse(write(tmp.getRoot(), "all.xml", ALL));
		// 0, 1, 5 are distinct and cost 0, while the repeated 0 in 0, 1, 0 costs infinity.
		assertEquals(0, cost(p, "CD", 0, 1, 5), 0);
		assertEquals(INF, cost(p, "CD", 0, 1, 0), 0);
		// An empty scope gives arity 0 and costs 0 on the empty tuple; a single variable can never
		// repeat, so C1 costs 0.
		assertEquals(0, p.getMapOfConstraints().get("C0").getArity());
		assertEquals(0, cost(p, "C0"), 0);
		assertEquals(0, cost(p, "C1", 7), 0);
	}

	@Test
	public void readsBzip2() throws Exception {
		File f = tmp.newFile("c.xml.bz2");
		// try-with-resources closes the compressor before parsing, which finishes the bzip2
		// stream.
		try (OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(f))) {
			out.write(Files.readAllBytes(new File(write(tmp.getRoot(), "c.xml", CONFLICTS)).toPath()));
		}
		assertEquals("[C12, C23]", parse(f.getPath()).getMapOfConstraints().keySet().toString());
	}

	@Test
	public void graphAndDOT() throws Exception {
		InstanceParser p = parse(write(tmp.getRoot(), "c.xml", CONFLICTS));
		// Each edge's endpoints go into a sorted pair, so edge direction does not affect the
		// comparison; the label is then appended, and the outer sorted set fixes the order of the
		// whole string.
		TreeSet<String> edges = new TreeSet<String>();
		for (Edge<kernel.VarIdentifier> e : p.getConstraintGraph().getEdges()) {
			TreeSet<String> pair = new TreeSet<String>();
			pair.add(e.getSource().getData().toString());
			pair.add(e.getTarget().getData().toString());
			edges.add(pair + e.getLabel());
		}
		assertEquals("[[X1.1, X2.1]C12, [X2.1, X3.1]C23]", edges.toString());
		String dot = p.toDOT();
		// The DOT text must be an undirected graph with -- edges, and must put X3 inside a cluster
		// for agent A3.
		assertTrue(dot, dot.startsWith("graph") && dot.contains("\"X1\" -- \"X2\"") && dot.contains("\"X2\" -- \"X3\"")
				&& dot.contains("cluster_A3") && dot.contains("\"X3\";"));
	}
}
