package benchmark.meetingscheduling;

import java.util.Random;

/**
 * A grid of rows x columns points where meetings can be held.
 */
public class Geography {

	private final int rows;
	private final int columns;
	private final Random random = new Random();

	public Geography(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;
	}

	/** A point of the grid drawn uniformly. */
	public Place getRandomPlace() {
		return new Place(random.nextInt(rows), random.nextInt(columns));
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}
}
