package util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helpers for the experiments: CSV rows, statistics maps and combinatorics.
 */
public class Tools {

	/** One CSV row: the strings joined by ", ". */
	public static String toString(ArrayList<String> list) {
		return String.join(", ", list);
	}

	/** One CSV row: the value of each key, in the order of the keys. */
	public static String statisticsToString(ArrayList<String> keys, HashMap<String, Double> statistics) {
		ArrayList<String> row = new ArrayList<String>();
		for (String key : keys) {
			Double value = statistics.get(key);
			row.add(String.valueOf(value == null ? 0d : value));
		}
		return toString(row);
	}

	/**
	 * The key of the least value; among equal values, the least key.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object MinOf(HashMap<?, Double> map) {
		Object min = null;
		double minValue = 0;
		for (Map.Entry<?, Double> e : map.entrySet()) {
			double v = e.getValue();
			if (min == null || v < minValue
					|| (v == minValue && ((Comparable) e.getKey()).compareTo(min) < 0)) {
				min = e.getKey();
				minValue = v;
			}
		}
		return min;
	}

	/** The binomial coefficient: the number of k-subsets of n elements. */
	public static long C(int n, int k) {
		if (k < 0 || k > n) {
			return 0;
		}
		long c = 1;
		for (int i = 1; i <= k; i++) {
			c = c * (n - k + i) / i;
		}
		return c;
	}

	/** Reads the form written by Arrays.toString. */
	@SuppressWarnings("unchecked")
	public static <T> T[] arrayFromString(String s, Class<T> c) {
		HashList<T> list = HashList.fromString(s, c);
		return list.toArray((T[]) Array.newInstance(c, list.size()));
	}

	/** A new map holding, for each key of either map, the sum of its values. */
	public static HashMap<String, Double> merge(HashMap<String, Double> a, HashMap<String, Double> b) {
		HashMap<String, Double> sum = new HashMap<String, Double>(b);
		for (Map.Entry<String, Double> e : a.entrySet()) {
			sum.merge(e.getKey(), e.getValue(), Double::sum);
		}
		return sum;
	}

	/** Divides every value of the map by n, in place. */
	public static void average(HashMap<String, Double> map, int n) {
		map.replaceAll((k, v) -> v / n);
	}
}
