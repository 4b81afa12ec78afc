package simulation.parser;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A relation in extension. Its semantics is "supports" (the listed tuples are allowed, the others are not),
 * "conflicts" (the listed tuples are forbidden) or "soft": the text "cost:tuple|tuple|cost:tuple" gives each
 * listed tuple the last cost written before it, the other tuples cost the default cost.
 */
public class PRelation {

	private static final String SUPPORTS = "supports";
	private static final String CONFLICTS = "conflicts";

	private final String name;
	private final int[][] tuples;
	private final double defaultCost;
	private final HashMap<String, Double> costs = new HashMap<String, Double>();

	/**
	 * @param defaultCost
	 *            the defaultCost attribute, null when absent
	 */
	public PRelation(String name, String semantics, String defaultCost, String text) {
		this.name = name;
		String[] items = text.trim().isEmpty() ? new String[0] : text.trim().split("\\|");
		tuples = new int[items.length][];
		double cost = SUPPORTS.equals(semantics) ? 0 : Double.POSITIVE_INFINITY;
		for (int t = 0; t < items.length; t++) {
			String item = items[t];
			int colon = item.indexOf(':');
			if (colon >= 0) {
				cost = parseCost(item.substring(0, colon));
				item = item.substring(colon + 1);
			}
			tuples[t] = parseTuple(item);
			costs.put(Arrays.toString(tuples[t]), cost);
		}
		if (SUPPORTS.equals(semantics)) {
			this.defaultCost = Double.POSITIVE_INFINITY;
		} else if (CONFLICTS.equals(semantics)) {
			this.defaultCost = 0;
		} else {
			this.defaultCost = defaultCost == null ? 0 : parseCost(defaultCost);
		}
	}

	private static double parseCost(String cost) {
		String c = cost.trim();
		return c.equals("infinity") ? Double.POSITIVE_INFINITY : Double.parseDouble(c);
	}

	private static int[] parseTuple(String text) {
		String t = text.trim();
		if (t.isEmpty()) {
			return new int[0];
		}
		String[] values = t.split("\\s+");
		int[] tuple = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			tuple[i] = Integer.parseInt(values[i]);
		}
		return tuple;
	}

	public String getName() {
		return name;
	}

	public int[][] getTuples() {
		return tuples;
	}

	public double getDefaultCost() {
		return defaultCost;
	}

	public double computeCostOf(int[] tuple) {
		Double cost = costs.get(Arrays.toString(tuple));
		return cost == null ? defaultCost : cost;
	}
}
