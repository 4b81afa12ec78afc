/*
 * Runs the experiment pipeline end to end: DCOPGenerator.generate writes instances and an
 * experiments XML, the test appends communication and algorithm settings to that XML, and
 * DCOPGenerator.run solves each combination and writes CSV and .dat results per communication
 * setting, which the assertions read back by line and column.
 */
package benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import benchmark.random.DCOPGenerator;

public class ExperimentsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two densities of two instances, solved by SyncBB with two orderings, without and with delays. */
	@Test
	public void runWritesTheResultsOfEveryRun() throws Exception {
		File dir = tmp.getRoot();
		// By the pattern the generator test checks, this asks for 2 instances of 4 variables with
		// 3 values at densities 40 and 80 (40 to 80 in steps of 40), with costs 0 to 10.
		new DCOPGenerator(dir, "TKC", 2, 4, 3, 40, 80, 40, 0, 10).generate();
		File experiments = new File(dir, "RandomDCOP_2.xml");
		Document document = new SAXBuilder().build(experiments);
		Element communications = new Element("communications");
		for (String[] c : new String[][] { { "FAST", "0", "0" }, { "DELAY", "50", "100" } }) {
			communications.addContent(new Element("communication").setAttribute("type", c[0])
					.setAttribute("channelType", "FIFO").setAttribute("MinURC", c[1]).setAttribute("MaxURC", c[2])
					.setAttribute("NbRun", "1").setAttribute("MaxNCCCs", "1000000"));
		}
		document.getRootElement().addContent(communications);
		Element algorithms = new Element("algorithms");
		for (String ordering : new String[] { "LexicoAO", "MinDomOverDegAO" }) {
			algorithms.addContent(new Element("algorithm").setAttribute("AgentOrdering", ordering).setText("SyncBB"));
		}
		document.getRootElement().addContent(algorithms);
		// The XML is rewritten in place so that run, which reads this file, sees the added
		// elements.
		try (FileWriter writer = new FileWriter(experiments)) {
			new XMLOutputter().output(document, writer);
		}

		new DCOPGenerator(experiments).run();

		File results = new File(dir, "Results_2_1/FAST_FIFO");
		List<String> all = Files.readAllLines(new File(results, "All_SyncBB-LexicoAO.csv").toPath());
		// Rows 0 to 3 are the header block and row 4 the column names, so the 9 lines hold 4 data
		// rows, one per density and instance; the last is density 80, instance 2.
		assertEquals("p1, instance, NbRun, NCCCs, Messages, Cost", all.get(4));
		assertEquals(9, all.size());
		assertTrue(all.get(8).startsWith("80, 2, 1, "));
		List<String> means = Files.readAllLines(new File(results, "SyncBB-MinDomOverDegAO.csv").toPath());
		// The means file holds one row per density after five leading lines, and Cost.dat a header
		// plus one row per density with a column per ordering.
		assertEquals(7, means.size());
		List<String> costs = Files.readAllLines(new File(results, "Cost.dat").toPath());
		assertEquals(3, costs.size());
		assertEquals(3, costs.get(2).split("\t").length);
		assertEquals(means.get(6).split(", ")[3], costs.get(2).split("\t")[2]);
		assertTrue(new File(results, "AllResults.csv").exists());
		// each message waits 50 to 99 NCCCs
		List<String> delayed = Files.readAllLines(new File(dir, "Results_2_1/DELAY_FIFO/All_SyncBB-LexicoAO.csv").toPath());
		// Rows 5 to 8 are compared with the same rows of the FAST file, column 3 being NCCCs.
		for (int row = 5; row < 9; row++) {
			assertTrue(Double.parseDouble(delayed.get(row).split(", ")[3]) > 10 * Double.parseDouble(all.get(row).split(", ")[3]));
		}
	}
}
