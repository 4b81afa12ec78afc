package kernel;

import java.util.HashMap;
import java.util.HashSet;

import kernel.vars.integer.IntExternalVar;

/**
 * An agent's copies of its neighbours' variables, one IntExternalVar each.
 */
public class AgentView {

	private HashMap<VarIdentifier, IntExternalVar> vars = new HashMap<VarIdentifier, IntExternalVar>();

	public IntExternalVar get(VarIdentifier varId) {
		return vars.get(varId);
	}

	/** Adds a copy of the variable unless the view holds one; returns the copy it holds. */
	public IntExternalVar add(VarIdentifier varId) {
		return vars.computeIfAbsent(varId, IntExternalVar::new);
	}

	public HashSet<IntExternalVar> getSetOfExternalVars() {
		return new HashSet<IntExternalVar>(vars.values());
	}

	/** Rebuilds the view from the given copies. */
	public void refresh(HashSet<IntExternalVar> externalVars) {
		vars = new HashMap<VarIdentifier, IntExternalVar>();
		for (IntExternalVar var : externalVars) {
			vars.put(var.getVarIdentifier(), var);
		}
	}

	/** The values of the assigned copies. */
	public HashMap<VarIdentifier, Integer> getValues() {
		HashMap<VarIdentifier, Integer> values = new HashMap<VarIdentifier, Integer>();
		for (IntExternalVar var : vars.values()) {
			if (var.isAssigned()) {
				values.put(var.getVarIdentifier(), var.getValue());
			}
		}
		return values;
	}

	@Override
	public String toString() {
		return vars.values().toString();
	}
}
