package simulation.parser;

import java.util.TreeSet;

/**
 * A domain of an instance. Its text lists values and ranges, as "0..3 5 7..9".
 */
public class PDomain {

	private final String name;
	private final int[] values;

	public PDomain(String name, String text) {
		this.name = name;
		TreeSet<Integer> set = new TreeSet<Integer>();
		for (String token : text.trim().split("\\s+")) {
			if (token.isEmpty()) {
				continue;
			}
			int range = token.indexOf("..");
			if (range < 0) {
				set.add(Integer.parseInt(token));
			} else {
				int max = Integer.parseInt(token.substring(range + 2));
				for (int v = Integer.parseInt(token.substring(0, range)); v <= max; v++) {
					set.add(v);
				}
			}
		}
		values = new int[set.size()];
		int i = 0;
		for (int v : set) {
			values[i++] = v;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the values in ascending order
	 */
	public int[] getValues() {
		return values;
	}
}
