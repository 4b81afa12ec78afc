package kernel.vars.integer;

import kernel.VarIdentifier;

/**
 * An agent's copy of a neighbour's variable: its identifier and the value last heard of, if any.
 */
public class IntExternalVar {

	protected final VarIdentifier varId;
	protected Integer value = null;

	public IntExternalVar(VarIdentifier varId) {
		this.varId = varId;
	}

	public VarIdentifier getVarIdentifier() {
		return varId;
	}

	public boolean isAssigned() {
		return value != null;
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return varId + "=" + (value == null ? "?" : value);
	}
}
