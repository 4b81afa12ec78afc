package kernel;

import util.HashList;

/**
 * The agents that an agent talks to: those that share a constraint with it, and the links
 * added later.
 */
public class Communicator {

	private final HashList<VarIdentifier> neighbors = new HashList<VarIdentifier>();

	public HashList<VarIdentifier> getNeighbors() {
		return neighbors;
	}

	public boolean isNeighbor(VarIdentifier varId) {
		return neighbors.contains(varId);
	}

	public void addNeighbor(VarIdentifier varId) {
		neighbors.add(varId);
	}
}
