package benchmark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Gathers the mean results that run() writes, one CSV file "<protocol>-<ordering>.csv" per
 * algorithm, into one table per statistic: a row per value of the fix key, a column per algorithm.
 */
public class ResultPrinter {

	private final String[] algorithms;
	private final int nbHeaderLine;
	private String fixKeys = "x";

	/** the statistics in the order of their first appearance */
	private ArrayList<String> statistics;
	/** the values of the fix key in the order of their first appearance */
	private ArrayList<String> rows;
	/** for each algorithm, row and statistic, the value read */
	private HashMap<String, String> values;

	public ResultPrinter(String[] protocols, String[] orderings, int nbHeaderLine) {
		this.algorithms = new String[protocols.length];
		for (int i = 0; i < protocols.length; i++) {
			algorithms[i] = protocols[i] + "-" + orderings[i];
		}
		this.nbHeaderLine = nbHeaderLine;
	}

	/** The name of the first column of the results, the x of the plots. */
	public void setFixKeys(String key) {
		this.fixKeys = key;
	}

	/**
	 * Reads the CSV files of the algorithms in dir: nbHeaderLine lines, the column-name row, then
	 * rows whose first column is the fix key.
	 */
	private void read(String dir) {
		statistics = new ArrayList<String>();
		rows = new ArrayList<String>();
		values = new HashMap<String, String>();
		for (String algorithm : algorithms) {
			try (BufferedReader br = new BufferedReader(new FileReader(new File(dir, algorithm + ".csv")))) {
				for (int i = 0; i < nbHeaderLine; i++) {
					br.readLine();
				}
				String[] columns = br.readLine().split(", ");
				for (int c = 1; c < columns.length; c++) {
					if (!statistics.contains(columns[c])) {
						statistics.add(columns[c]);
					}
				}
				String line;
				while ((line = br.readLine()) != null) {
					if (line.trim().isEmpty()) {
						continue;
					}
					String[] cells = line.split(", ");
					if (!rows.contains(cells[0])) {
						rows.add(cells[0]);
					}
					for (int c = 1; c < cells.length && c < columns.length; c++) {
						values.put(algorithm + "\n" + cells[0] + "\n" + columns[c], cells[c]);
					}
				}
			} catch (IOException e) {
				throw new RuntimeException("cannot read " + dir + File.separator + algorithm + ".csv", e);
			}
		}
	}

	/** The value of the statistic for the algorithm on the row, "NaN" when it has none. */
	private String get(String algorithm, String row, String statistic) {
		String value = values.get(algorithm + "\n" + row + "\n" + statistic);
		return value == null ? "NaN" : value;
	}

	/**
	 * Writes for each statistic a data file prefix+statistic+".dat" (the fix key, then a column per
	 * algorithm) and a gnuplot script prefix+statistic+".gnu" drawing it to a png; returns the
	 * paths of the scripts.
	 */
	public ArrayList<String> printToGnuPlot(String dir, String prefix, String commType) {
		read(dir);
		boolean numeric = true;
		for (String row : rows) {
			numeric &= row.matches("-?[0-9.]+([eE]-?[0-9]+)?");
		}
		ArrayList<String> paths = new ArrayList<String>();
		for (String statistic : statistics) {
			String name = prefix + statistic.replaceAll("[^A-Za-z0-9_.-]", "_");
			StringBuilder data = new StringBuilder("# " + fixKeys);
			for (String algorithm : algorithms) {
				data.append("\t").append(algorithm);
			}
			for (String row : rows) {
				data.append("\n").append(row);
				for (String algorithm : algorithms) {
					data.append("\t").append(get(algorithm, row, statistic));
				}
			}
			write(dir, name + ".dat", data.toString());

			StringBuilder script = new StringBuilder();
			script.append("set terminal png\n");
			script.append("set output '").append(name).append(".png'\n");
			script.append("set title '").append(statistic).append(" (").append(commType).append(")'\n");
			script.append("set xlabel '").append(fixKeys).append("'\n");
			script.append("set ylabel '").append(statistic).append("'\n");
			script.append("set datafile separator \"\\t\"\n");
			script.append("set key left top\n");
			script.append("plot ");
			for (int a = 0; a < algorithms.length; a++) {
				script.append(a == 0 ? "'" + name + ".dat'" : ", ''");
				script.append(" using ").append(numeric ? 1 : 0).append(":").append(a + 2);
				script.append(a == 0 ? ":xtic(1)" : "").append(" with linespoints title '");
				script.append(algorithms[a]).append("'");
			}
			script.append("\n");
			String path = write(dir, name + ".gnu", script.toString());
			paths.add(path);
		}
		return paths;
	}

	/**
	 * Runs gnuplot on each script, from dir; a message on stderr when gnuplot cannot be run.
	 */
	public void plot(String dir, ArrayList<String> paths) {
		for (String path : paths) {
			try {
				Process process = new ProcessBuilder("gnuplot", new File(path).getAbsolutePath())
						.directory(new File(dir)).inheritIO().start();
				if (process.waitFor() != 0) {
					System.err.println("gnuplot failed on " + path);
				}
			} catch (IOException e) {
				System.err.println("cannot run gnuplot, no plots drawn: " + e.getMessage());
				return;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Writes dir/AllResults.csv: the header, then for each statistic its name, the row of the fix
	 * key and the algorithms, and a row per value of the fix key.
	 */
	public void printAllResults(String dir, String header) {
		read(dir);
		StringBuilder sb = new StringBuilder(header).append("\n");
		for (String statistic : statistics) {
			sb.append("\n").append(statistic).append("\n");
			sb.append(fixKeys).append(", ").append(String.join(", ", Arrays.asList(algorithms))).append("\n");
			for (String row : rows) {
				sb.append(row);
				for (String algorithm : algorithms) {
					sb.append(", ").append(get(algorithm, row, statistic));
				}
				sb.append("\n");
			}
		}
		write(dir, "AllResults.csv", sb.toString());
	}

	private static String write(String dir, String name, String text) {
		File file = new File(dir, name);
		try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
			out.println(text);
		} catch (IOException e) {
			throw new RuntimeException("cannot write " + file, e);
		}
		return file.getPath();
	}
}
