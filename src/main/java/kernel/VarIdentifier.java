/*
 * Identifies a variable by its agent id and its index. Equality, hashing and ordering all use both
 * fields, so an identifier can key the hash maps and sorted collections used across the agents.
 */
package kernel;

import java.io.Serializable;

import util.IVarIdentifier;

/**
 * Identifier of a variable: the id of its agent and its index in that agent. Written as
 * X<agent>.<index>, the form fromString reads back.
 */
public class VarIdentifier implements IVarIdentifier, Serializable {

	private static final long serialVersionUID = 1L;

	private final int agentId;
	private final int varIndex;

	public VarIdentifier(int agentId) {
		// With only an agent id, the index is 1, so new VarIdentifier(4) equals new
		// VarIdentifier(4, 1).
		this(agentId, 1);
	}

	public VarIdentifier(int agentId, int varIndex) {
		this.agentId = agentId;
		this.varIndex = varIndex;
	}

	public VarIdentifier(VarIdentifier varId) {
		this(varId.agentId, varId.varIndex);
	}

	@Override
	public int getAgentId() {
		return agentId;
	}

	@Override
	public int getVarIndex() {
		return varIndex;
	}

	@Override
	public int compareTo(IVarIdentifier o) {
		int cmp = Integer.compare(agentId, o.getAgentId());
		// The agent id is compared first, so X2.5 comes before X3.1.
		return (cmp != 0) ? cmp : Integer.compare(varIndex, o.getVarIndex());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VarIdentifier)) {
			return false;
		}
		VarIdentifier v = (VarIdentifier) o;
		return v.agentId == agentId && v.varIndex == varIndex;
	}

	@Override
	public int hashCode() {
		// Equal identifiers hash alike, but distinct ones can collide: (1, 0) and (0, 31) both
		// give 31.
		return agentId * 31 + varIndex;
	}

	@Override
	public String toString() {
		return "X" + agentId + "." + varIndex;
	}

	public static VarIdentifier fromString(String s) {
		String str = s.trim();
		int dot = str.indexOf('.');
		// The first character is skipped and the text is split at the first dot, so "X3.2" gives
		// agent 3, index 2; text without a dot throws StringIndexOutOfBoundsException.
		return new VarIdentifier(Integer.parseInt(str.substring(1, dot)), Integer.parseInt(str.substring(dot + 1)));
	}
}
