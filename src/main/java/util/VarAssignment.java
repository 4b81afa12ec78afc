/*
 * Pairs a variable identifier with an int value: instances order by identifier and then by value,
 * equals and hashCode read the same two fields so they agree, and toString and fromString write
 * and read the id=value text.
 */
package util;

import kernel.VarIdentifier;

/**
 * A value given to a variable, written as X<agent>.<index>=<value>.
 */
public class VarAssignment implements Comparable<VarAssignment> {

	private final VarIdentifier varId;
	private final int value;

	public VarAssignment(VarIdentifier varId, int value) {
		this.varId = varId;
		this.value = value;
	}

	public VarIdentifier getVarIdentifier() {
		return varId;
	}

	public int getValue() {
		return value;
	}

	@Override
	public int compareTo(VarAssignment o) {
		int cmp = varId.compareTo(o.varId);
		return (cmp != 0) ? cmp : Integer.compare(value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof VarAssignment) && ((VarAssignment) o).varId.equals(varId)
				&& ((VarAssignment) o).value == value;
	}

	@Override
	public int hashCode() {
		return varId.hashCode() * 31 + value;
	}

	@Override
	public String toString() {
		return varId + "=" + value;
	}

	public static VarAssignment fromString(String s) {
		// Trims and splits on '=', so "X1.2=3" gives "X1.2" and "3"; a string without '=' leaves a
		// single part and parts[1] throws.
		String[] parts = s.trim().split("=");
		return new VarAssignment(VarIdentifier.fromString(parts[0]), Integer.parseInt(parts[1].trim()));
	}
}
