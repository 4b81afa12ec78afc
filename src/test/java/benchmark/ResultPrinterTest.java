/*
 * Checks ResultPrinter turning per-algorithm CSV files into a gnuplot .dat file and script per
 * statistic plus a combined AllResults.csv, along with InstanceTokens.domainToString and the
 * combination enumeration in DCSPMeetingScheduling.
 */
package benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import benchmark.meetingscheduling.DCSPMeetingScheduling;
import simulation.parser.InstanceTokens;

public class ResultPrinterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void csv(File dir, String name, String columns, String rows) throws Exception {
		try (PrintWriter w = new PrintWriter(new File(dir, name))) {
			w.print("Bench, algorithm, x\nnb, 1\nchannel, c\n\n" + columns + "\n" + rows);
		}
	}

	/** Two algorithms, the second with one more statistic: one file per statistic, a column per algorithm. */
	@Test
	public void tablesPerStatisticAndSummary() throws Exception {
		File dir = tmp.getRoot();
		csv(dir, "ABT-LexicoAO.csv", "GridSize, NCCCs, messages", "3, 10.0, 4.0\n5, 20.0, 8.0\n");
		csv(dir, "SyncBB-LexicoAO.csv", "GridSize, NCCCs, messages, cost", "3, 11.0, 5.0, 7.0\n5, 21.0, 9.0, 2.0\n");
		ResultPrinter printer = new ResultPrinter(new String[] { "ABT", "SyncBB" },
				new String[] { "LexicoAO", "LexicoAO" }, 4);
		printer.setFixKeys("GridSize");
		ArrayList<String> paths = printer.printToGnuPlot(dir.getPath(), "", "FAST");
		// One script per statistic in column order, NCCCs, messages and cost, so paths.get(1) is
		// the messages script.
		assertEquals(3, paths.size());
		List<String> data = Files.readAllLines(new File(dir, "cost.dat").toPath());
		// ABT has no cost column, so its cells in cost.dat are NaN while the rows still follow the
		// GridSize keys.
		assertEquals(Arrays.asList("# GridSize\tABT-LexicoAO\tSyncBB-LexicoAO", "3\tNaN\t7.0", "5\tNaN\t2.0"), data);
		assertEquals("5\t20.0\t21.0", Files.readAllLines(new File(dir, "NCCCs.dat").toPath()).get(2));
		String script = new String(Files.readAllBytes(new File(paths.get(1)).toPath()));
		// The first series names the data file with xtic labels from column 1, and '' reuses that
		// file for the second algorithm's column 3.
		assertTrue(script.contains("'messages.dat' using 1:2:xtic(1)") && script.contains("'' using 1:3"));
		printer.plot(dir.getPath(), paths);

		printer.printAllResults(dir.getPath(), "Bench, head");
		String all = new String(Files.readAllBytes(new File(dir, "AllResults.csv").toPath()));
		assertTrue(all.startsWith("Bench, head\n"));
		// Each statistic forms a block: its name, the key and algorithm columns, then one row per
		// key.
		assertTrue(all.contains("messages\nGridSize, ABT-LexicoAO, SyncBB-LexicoAO\n3, 4.0, 5.0\n5, 8.0, 9.0\n"));
	}

	@Test
	public void domainRuns() {
		// Consecutive values collapse into a..b runs and lone values stay single: 0 to 3 becomes
		// 0..3, 5 stays, 7 to 9 becomes 7..9.
		assertEquals("0..3 5 7..9", InstanceTokens.domainToString(new Integer[] { 0, 1, 2, 3, 5, 7, 8, 9 }));
		assertEquals("4 6..7", InstanceTokens.domainToString(new Integer[] { 4, 6, 7 }));
		assertEquals("", InstanceTokens.domainToString(new Integer[0]));
	}

	/** Every increasing k-subset once, in lexicographic order; the carry resets the digits after it. */
	@Test
	public void combinations() {
		int[] c = { 0, 3, 4 };
		// With n = 5 and k = 3 the last position tops out at 4 and the middle at 3, so the first
		// advances from 0 to 1 and the rest reset to 2 and 3.
		assertTrue(DCSPMeetingScheduling.nextCombination(c, 5));
		assertEquals("[1, 2, 3]", Arrays.toString(c));
		assertTrue(!DCSPMeetingScheduling.nextCombination(new int[] { 2, 3, 4 }, 5));
		ArrayList<int[]> all = DCSPMeetingScheduling.getAllCombinations(5, 3);
		// C(5, 3) = 10 subsets, each strictly after the one before, ending at [2, 3, 4]; C(4, 1) =
		// 4.
		assertEquals(10, all.size());
		for (int i = 1; i < all.size(); i++)
			assertTrue(Arrays.compare(all.get(i - 1), all.get(i)) < 0);
		assertEquals("[2, 3, 4]", Arrays.toString(all.get(9)));
		assertEquals(4, DCSPMeetingScheduling.getAllCombinations(4, 1).size());
	}
}
