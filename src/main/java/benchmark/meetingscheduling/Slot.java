package benchmark.meetingscheduling;

import java.util.ArrayList;
import java.util.Random;

/**
 * The calendar of an agent over a week: one-hour slots numbered 0..days*hours-1, each available or
 * not.
 */
public class Slot {

	private final boolean[] available;

	private Slot(boolean[] available) {
		this.available = available;
	}

	/**
	 * A week of days*hours slots, each available with probability availability percent (100: all of
	 * them).
	 */
	public static Slot generateWeek(int days, int hours, int availability) {
		Random random = new Random();
		boolean[] available = new boolean[days * hours];
		for (int s = 0; s < available.length; s++) {
			available[s] = random.nextInt(100) < availability;
		}
		return new Slot(available);
	}

	/** The numbers of the available slots, ascending. */
	public Integer[] toIntDomain() {
		ArrayList<Integer> values = new ArrayList<Integer>();
		for (int s = 0; s < available.length; s++) {
			if (available[s]) {
				values.add(s);
			}
		}
		return values.toArray(new Integer[values.size()]);
	}

	/** The number of available slots. */
	public int getNbSlot() {
		int nb = 0;
		for (boolean a : available) {
			if (a) {
				nb++;
			}
		}
		return nb;
	}
}
