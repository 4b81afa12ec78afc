package benchmark.meetingscheduling;

/**
 * A point (x,y) of the grid where meetings are held.
 */
public class Place {

	private final int x;
	private final int y;

	public Place(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** The Euclidean distance between the two points. */
	public double distance(Place place) {
		return Math.hypot(x - place.x, y - place.y);
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
