package util;

import java.util.TreeMap;

import kernel.VarIdentifier;

/**
 * A value for each of a set of variables, written as [X1.1=2, X2.1=0] in the order of the
 * variables.
 */
public class Instantiation {

	private final TreeMap<VarIdentifier, VarAssignment> assignments = new TreeMap<VarIdentifier, VarAssignment>();

	public void add(VarIdentifier varId, int value) {
		assignments.put(varId, new VarAssignment(varId, value));
	}

	public VarAssignment getVarAssignment(VarIdentifier varId) {
		return assignments.get(varId);
	}

	public int size() {
		return assignments.size();
	}

	@Override
	public String toString() {
		return assignments.values().toString();
	}

	public static Instantiation fromString(String s) {
		Instantiation inst = new Instantiation();
		for (VarAssignment a : HashList.fromString(s, VarAssignment.class)) {
			inst.assignments.put(a.getVarIdentifier(), a);
		}
		return inst;
	}
}
