package kernel.order;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import kernel.VarIdentifier;

import util.HashList;

/**
 * This class implements the ordering method called Lexicographic Ordering. It
 * computes the order of the agents based on their identifier. It is the
 * simplest order possible and is the baseline to any other agent ordering
 * method
 * 
 */
public class LexicographicAO extends CentralizedAO implements ChainOrder {

	/**
	 * This method implements the lexicographic order between variables. For
	 * this simple case, we do not need to build a graph since there is no
	 * object that the variables are looking for
	 */
	@Override
	public HashList<VarIdentifier> buildAgentsOrder() {
		// compute the order of agents based on their identifier
		HashList<VarIdentifier> order = new HashList<VarIdentifier>(
				this.agentsComplexity.keySet());
		// Sort the order
		Collections.sort(order, new Comparator<VarIdentifier>() {
			/* compare method */
			@Override
			public int compare(VarIdentifier varId0, VarIdentifier varId1) {
				// Uses VarIdentifier's natural ordering, so the result does not depend on the
				// map's iteration order.
				return varId0.compareTo(varId1);
			}
		});
		return order;
	}

	// --------------------------------
	// Static version of this algorithm
	// --------------------------------
	/**
	 * Centralized version of this algorithm
	 * 
	 * @param agentsComplexity
	 *            the complexities of the agents
	 * @return the order of the agents
	 */
	public static HashList<VarIdentifier> buildAgentsOrder(
			HashMap<VarIdentifier, AgentComplexity> agentsComplexity) {
		// compute the order of agents based on their identifier
		HashList<VarIdentifier> order = new HashList<VarIdentifier>(
				agentsComplexity.keySet());
		// Sort the order
		Collections.sort(order, new Comparator<VarIdentifier>() {
			/* compare method */
			@Override
			public int compare(VarIdentifier varId0, VarIdentifier varId1) {
				// Same ordering as the instance method, but taken from the given map without
				// touching any instance state.
				return varId0.compareTo(varId1);
			}
		});
		return order;
	}
}
