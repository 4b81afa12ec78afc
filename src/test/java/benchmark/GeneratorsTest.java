/*
 * Checks the instance generators by reading back the bzip2-compressed XML instances they write:
 * random DCOPs, DisCSP and DCOP meeting scheduling, and the Teamcore dataset conversion, which
 * runs in its own JVM. read opens and parses one instance, names collects the name attributes
 * under a list element, and check uses both to verify that domain, variable and constraint
 * references resolve within the instance. Each test writes into a TemporaryFolder, so no test sees
 * another's files.
 */
package benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import benchmark.meetingscheduling.DCOPMeetingScheduling;
import benchmark.meetingscheduling.DCSPMeetingScheduling;
import benchmark.random.DCOPGenerator;

public class GeneratorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The path is the failure message, so a missing file names itself; the stream is decompressed
	 * before SAXBuilder parses it.
	 */
	static Element read(File f) throws Exception {
		assertTrue(f.getPath(), f.isFile());
		try (InputStream in = new BZip2CompressorInputStream(new FileInputStream(f))) {
			return new SAXBuilder().build(in).getRootElement();
		}
	}

	/**
	 * An absent list gives an empty set, so check also works on instances that declare no
	 * predicates or no relations.
	 */
	static Set<String> names(Element instance, String list) {
		Set<String> s = new HashSet<String>();
		if (instance.getChild(list) != null)
			for (Element e : instance.getChild(list).getChildren())
				s.add(e.getAttributeValue("name"));
		return s;
	}

	/** Variables name existing domains; with scopes, constraints name existing variables and references. */
	static void check(Element instance, boolean scopes) {
		Set<String> domains = names(instance, "domains");
		for (Element v : instance.getChild("variables").getChildren())
			assertTrue(v.getAttributeValue("domain"), domains.contains(v.getAttributeValue("domain")));
		if (!scopes)
			return;
		Set<String> variables = names(instance, "variables");
		Set<String> refs = names(instance, "relations");
		refs.addAll(names(instance, "predicates"));
		// global:allDifferent is accepted as a reference even when no relation or predicate
		// declares it.
		refs.add("global:allDifferent");
		for (Element c : instance.getChild("constraints").getChildren()) {
			// Splitting an empty scope yields one empty string, which the isEmpty test lets
			// through.
			for (String x : c.getAttributeValue("scope").split(" "))
				assertTrue(x, x.isEmpty() || variables.contains(x));
			assertTrue(refs.contains(c.getAttributeValue("reference")));
		}
	}

	@Test
	public void randomDCOPHasTheDensityAndCosts() throws Exception {
		// a/b does not exist yet, so generate has to create the nested directories.
		File dir = new File(tmp.getRoot(), "a/b");
		new DCOPGenerator(dir, "TKC", 2, 5, 3, 20, 100, 40, 4, 6).generate();
		Element xp = new SAXBuilder().build(new File(dir, "RandomDCOP_2.xml")).getRootElement();
		assertEquals(3, xp.getChild("instances").getChildren().size());
		// Each pair is a density and its expected count of distinct scopes: 5 variables give 10
		// pairs, and 20% of 10 is 2, 60% is 6, 100% is 10.
		int[][] expected = { { 20, 2 }, { 60, 6 }, { 100, 10 } };
		for (int[] e : expected) {
			for (int i = 1; i <= 2; i++) {
				Element instance = read(new File(dir, e[0] + "/DCOP_" + i + ".xml.bz2"));
				check(instance, true);
				assertEquals(5, instance.getChild("variables").getChildren().size());
				assertEquals("0..2", instance.getChild("domains").getChild("domain").getText());
				Set<String> scopes = new HashSet<String>();
				for (Element c : instance.getChild("constraints").getChildren())
					scopes.add(c.getAttributeValue("scope"));
				assertEquals(e[1], scopes.size());
				for (Element r : instance.getChild("relations").getChildren()) {
					// A binary relation over two 3-value domains lists 3 × 3 = 9 tuples separated
					// by '|', each starting with its cost before ':'.
					String[] tuples = r.getText().split("\\|");
					assertEquals(9, tuples.length);
					for (String t : tuples) {
						int cost = Integer.parseInt(t.substring(0, t.indexOf(':')));
						assertTrue(cost >= 4 && cost <= 6);
					}
				}
			}
		}
	}

	@Test
	public void dcspMeetingSchedulingWritesEveryGrid() throws Exception {
		File dir = tmp.newFolder("msp");
		new DCSPMeetingScheduling(dir, 2, 1, 4, 4, 1, 4, 4, 1, 2, 2, 1, 3, 5, 2, 5, 10, 100).generate();
		assertTrue(new File(dir, "RandomMSP_2.xml").isFile());
		for (int grid = 3; grid <= 5; grid += 2)
			for (int i = 1; i <= 2; i++) {
				Element instance = read(new File(dir, "M-4_A-4/2/" + grid + "/MSP_" + i + ".xml.bz2"));
				check(instance, true);
				assertEquals(8, instance.getChild("variables").getChildren().size());
				for (Element d : instance.getChild("domains").getChildren())
					assertEquals("0..49", d.getText());
			}
	}

	@Test
	public void dcopMeetingSchedulingInBothModels() throws Exception {
		for (boolean intension : new boolean[] { true, false }) {
			// Each model writes into its own folder, so the intension run's files cannot satisfy
			// the extension run.
			File dir = tmp.newFolder("dimes" + intension);
			new DCOPMeetingScheduling("TKC", dir, intension, 2, 1, 5, 10, 80, 4, 4, 1, 3, 3, 1, 2, 2, 1, 10,
					DCOPMeetingScheduling.Mode.PEAV).generate();
			assertTrue(new File(dir, "DiMES_2.xml").isFile());
			for (int i = 1; i <= 2; i++) {
				Element instance = read(new File(dir, "M3_A4/2/MSP_" + i + ".xml.bz2"));
				check(instance, true);
				assertEquals(6, instance.getChild("variables").getChildren().size());
				// one preference per available slot of the agent
				for (Element d : instance.getChild("domains").getChildren()) {
					// A domain's relation is named by replacing the first character of the domain
					// name with R, and its tuple count must equal the domain's nbValues.
					String r = "R" + d.getAttributeValue("name").substring(1);
					for (Element rel : instance.getChild("relations").getChildren())
						if (rel.getAttributeValue("name").equals(r))
							assertEquals(d.getAttributeValue("nbValues"), "" + rel.getText().split("\\|").length);
				}
			}
		}
	}

	/** Writes the 4 classes of 30 instances: 2 agents, 3 variables of 3, 3 and 2 values; agent 0 holds 2. */
	private File dataset(File root) throws Exception {
		// DataSetTeamcore's main is started with the temporary root as working directory, so this
		// relative dataset path is the one it must find.
		File path = new File(root, "samples/DATASET/SensorCases");
		for (String c : new String[] { "caseA", "caseB", "caseC", "caseD" }) {
			new File(path, c).mkdirs();
			for (int j = 0; j < 30; j++) {
				// Names run OUT0000 to OUT0029; the PEAV conversion writes OUT00PEAV followed by
				// the same two digits.
				String base = path + "/" + c + "/OUT00" + String.format("%02d", j);
				// Lines give agents, variables as id, agent and domain size, constraints as a
				// variable pair, and F lines as value, value, cost; the first constraint costs j
				// at (1, 1), so instance 7 must yield the tuple 7:1 1.
				String dcop = "AGENT 0\nAGENT 1\nVARIABLE 0 0 3\nVARIABLE 1 1 3\nVARIABLE 2 0 2\n"
						+ "CONSTRAINT 0 1\nF 0 0 0\nF 0 1 5\nF 1 1 " + j + "\nCONSTRAINT 1 2\nF 2 1 1\n";
				// The same text goes to both extensions so the PEAV and EAV conversions read
				// identical input.
				for (String ext : new String[] { ".PEAV", ".EAV" })
					try (PrintWriter w = new PrintWriter(base + ext)) {
						w.print(dcop);
					}
			}
		}
		return path;
	}

	@Test
	public void teamcoreMainAndEAV() throws Exception {
		File path = dataset(tmp.getRoot());
		// The child JVM reuses this classpath; its output and errors go to out.txt, and exit code
		// 0 is required.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "benchmark.DataSetTeamcore").directory(tmp.getRoot())
				.redirectOutput(new File(tmp.getRoot(), "out.txt")).redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		assertTrue(new File(path, "experiments_PEAV_TEAMCORE_30.xml").isFile());
		for (String c : new String[] { "caseA", "caseB", "caseC", "caseD" })
			for (int j = 0; j < 30; j++) {
				Element instance = read(new File(path, c + "/OUT00PEAV" + String.format("%02d", j) + ".xml.bz2"));
				check(instance, true);
				StringBuilder domains = new StringBuilder();
				for (Element v : instance.getChild("variables").getChildren())
					for (Element d : instance.getChild("domains").getChildren())
						if (d.getAttributeValue("name").equals(v.getAttributeValue("domain")))
							domains.append(v.getAttributeValue("name") + "=" + d.getText() + " ");
				// Variables are renamed X<agent+1>.<index> and listed by agent: variable 0 becomes
				// X1.1 with 0..2, variable 2 becomes X1.2 with 0..1, and variable 1 becomes X2.1.
				assertEquals("X1.1=0..2 X1.2=0..1 X2.1=0..2 ", domains.toString());
				// The second constraint, on input variables 1 and 2, keeps that order as X2.1
				// X1.2.
				assertEquals("X2.1 X1.2", instance.getChild("constraints").getChildren().get(1).getAttributeValue("scope"));
				assertTrue(instance.getChild("relations").getChildren().get(0).getText().contains(j + ":1 1"));
			}

		new DataSetTeamcore(path.getPath(), "EAV").generate();
		assertTrue(new File(path, "experiments_EAV_TEAMCORE_30.xml").isFile());
		Element instance = read(new File(path, "caseD/OUT00EAV29.xml.bz2"));
		check(instance, true);
		assertEquals(3, instance.getChild("variables").getChildren().size());
		assertTrue(instance.getChild("relations").getChildren().get(0).getText().contains("29:1 1"));
	}
}
