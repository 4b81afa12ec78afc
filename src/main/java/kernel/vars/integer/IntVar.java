package kernel.vars.integer;

import kernel.VarIdentifier;

/**
 * An agent's own integer variable with its domain.
 */
public class IntVar extends IntExternalVar {

	private final int[] domain;

	public IntVar(VarIdentifier varId, int[] domain) {
		super(varId);
		this.domain = domain;
	}

	public int[] getDomain() {
		return domain;
	}
}
