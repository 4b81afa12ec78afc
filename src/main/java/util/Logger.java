package util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes lines to a file. The levels serve the agents' log, which prints a line only when its
 * level is at most Logger.level.
 */
public class Logger {

	public static final int FINE_LEVEL = 2;

	/** The most detailed level that agents print; 0 prints nothing. */
	public static int level = 0;

	private final PrintWriter writer;

	public Logger(String directory, String fileName) {
		try {
			new File(directory).mkdirs();
			writer = new PrintWriter(new FileWriter(new File(directory, fileName)));
		} catch (IOException e) {
			throw new RuntimeException("cannot write " + directory + File.separator + fileName, e);
		}
	}

	public void printToLogln(String line) {
		writer.println(line);
		writer.flush();
	}

	public void close() {
		writer.close();
	}
}
