/*
 * Appends ints to an array that doubles when full, from 4 to 8 to 16; getArray returns a copy
 * trimmed to the count.
 */
package util;

import java.util.Arrays;

/**
 * A growing array of ints.
 */
public class IntArray {

	private int[] values = new int[4];
	private int size = 0;

	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public int[] getArray() {
		return Arrays.copyOf(values, size);
	}

	@Override
	public String toString() {
		return Arrays.toString(getArray());
	}
}
