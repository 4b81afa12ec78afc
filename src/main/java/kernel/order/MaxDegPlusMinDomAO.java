package kernel.order;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import kernel.VarIdentifier;

import util.HashList;

/** Implements the max-degree, then min-domain Agent Ordering */
public class MaxDegPlusMinDomAO extends CentralizedAO implements ChainOrder {

	/**
	 * Holds the working list from the last build; the comparator field is kept alongside it.
	 */
	protected HashList<VarIdentifier> agentsId = null;
	protected Comparator<VarIdentifier> comparator = null;

	@Override
	public HashList<VarIdentifier> buildAgentsOrder() {
		return buildAgentsOrderForComplex();
	}

	public HashList<VarIdentifier> buildAgentsOrderForComplex() {

		// Creates an empty order
		HashList<VarIdentifier> order = new HashList<VarIdentifier>();

		// Contains a list of the agents in the process of ordering
		agentsId = new HashList<VarIdentifier>();

		for (VarIdentifier varId : this.agentsComplexity.keySet()) {
			agentsId.add(varId);

		}

		// Sort the agent according to their degree
		comparator = new Comparator<VarIdentifier>() {
			/* do the ordering */
			public int compare(VarIdentifier varId1, VarIdentifier varId2) {
				// compare the degree of two agents
				int deg1 = agentsComplexity.get(varId1).getNbNeighbors();
				int deg2 = agentsComplexity.get(varId2).getNbNeighbors();
				// Higher degree sorts first: degrees 5 and 3 give -2. On equal degree, the smaller
				// max domain sorts first. Full ties keep the HashMap key order, because
				// Collections.sort is stable.
				int score = deg2 - deg1;
				// If there are two agents with the same degree, we choose the
				// agent with the minimum domain size
				if (score == 0) {
					int dom1 = agentsComplexity.get(varId1).getMaxDomain();
					int dom2 = agentsComplexity.get(varId2).getMaxDomain();
					score = dom1 - dom2;
				}
				// If there are two agents with the same domain size and the
				// same degree, the method returns the same value for the two
				// agents
				return score;
			}
		};
		// sort the list of agents
		Collections.sort(agentsId, comparator);

		// The main loop
		while (agentsId.size() != 0) {
			// Removes the highest-priority agent still waiting.
			VarIdentifier varId = agentsId.remove(0);
			// put the selected agent in the order
			order.add(varId);
			// for each ordered agent, order his local neighbors, if any, from
			// the remaining possible agents (ie, agentsId)
			List<VarIdentifier> localAgents = agentsComplexity.get(varId)
					.getLocalAgents();
			// getLocalAgents returns the stored list, so this removeAll also shrinks the list held
			// by the agent's complexity.
			localAgents.removeAll(order);
			if (!localAgents.isEmpty()) {
				Collections.sort(localAgents, comparator);
				// Local agents are placed directly after their owner, ranked by the same
				// comparator.
				order.addAll(localAgents);
			}
		}

		return order;
	}

	// --------------------------------
	// Static version of this algorithm
	// --------------------------------
	/**
	 * Centralized version of this algorithm
	 * 
	 * @param complexities
	 *            the complexities of the agents
	 * @return the order of the agents
	 */
	public static HashList<VarIdentifier> buildpriorityTree(
			final HashMap<VarIdentifier, AgentComplexity> complexities) {

		// Creates an empty order
		HashList<VarIdentifier> order = new HashList<VarIdentifier>();

		// Contains a list of the agents in the process of ordering
		HashList<VarIdentifier> varIds = new HashList<VarIdentifier>();

		for (VarIdentifier varId : complexities.keySet()) {
			varIds.add(varId);
		}

		// Sort the agent according to their degree
		Comparator<VarIdentifier> comparator = new Comparator<VarIdentifier>() {
			/* do the ordering */
			public int compare(VarIdentifier varId1, VarIdentifier varId2) {
				// compare the degree of two agents
				int deg1 = complexities.get(varId1).getNbNeighbors();
				int deg2 = complexities.get(varId2).getNbNeighbors();
				// Same ranking rule as the instance version: degree descending, then max domain
				// ascending.
				int score = deg2 - deg1;
				// If there are two agents with the same degree, we choose the
				// agent with the minimum domain size
				if (score == 0) {
					int dom1 = complexities.get(varId1).getMaxDomain();
					int dom2 = complexities.get(varId2).getMaxDomain();
					score = dom1 - dom2;
				}
				// If there are two agents with the same domain size and the
				// same degree, the method returns the same value for the two
				// agents
				return score;
			}
		};
		// sort the list of agents
		Collections.sort(varIds, comparator);

		// The main loop
		while (varIds.size() != 0) {
			VarIdentifier varId = varIds.remove(0);
			// put the selected agent in the order
			order.add(varId);
			// for each ordered agent, order his local neighbors, if any, from
			// the remaining possible agents (ie, varIds)
			List<VarIdentifier> localAgents = complexities.get(varId)
					.getLocalAgents();
			// The complexities passed in are changed here, because their stored local-agent lists
			// are trimmed in place.
			localAgents.removeAll(order);
			if (!localAgents.isEmpty()) {
				Collections.sort(localAgents, comparator);
				order.addAll(localAgents);
			}
		}

		return order;
	}
}
