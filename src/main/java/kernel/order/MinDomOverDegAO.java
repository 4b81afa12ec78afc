package kernel.order;

import java.util.HashMap;
import java.util.Iterator;

import kernel.VarIdentifier;

import util.HashList;
import util.Tools;

/**
 * This agent ordering algorithm compute the Min(MaxDomSize/Degree) uniquely
 * with an agent. For this case, each agent sends its maximum domain size and
 * the number of constraints between its variables to the master. Then, the
 * master organises the ordering and compute this value to each agent. The
 * ordering is done once the master received the complexities of all agents
 */
public class MinDomOverDegAO extends CentralizedAO implements ChainOrder {

	/**
	 * This method implements the priority of Min(domSize/degree) This method
	 * invokes the buildAgentsOrderForComplex() function which works on
	 * complexities and not on raw data
	 */
	@Override
	public HashList<VarIdentifier> buildAgentsOrder() {

		return buildAgentsOrderForComplex();
	}

	/** Construct the order between agents based on the complexity of them */
	public HashList<VarIdentifier> buildAgentsOrderForComplex() {

		// Creates an empty order
		HashList<VarIdentifier> order = new HashList<VarIdentifier>();

		// Then the main loop : at each iteration, check a variable and put it
		// in the order set
		int n = this.agentsComplexity.keySet().size();
		// Create a map where we can put and retrieve dom/deg for each agent
		HashMap<VarIdentifier, Double> dom_deg = new HashMap<VarIdentifier, Double>();
		// Fill the map with the dom/deg value of each agent
		Iterator<VarIdentifier> it = this.agentsComplexity.keySet().iterator();
		while (it.hasNext()) {
			VarIdentifier agId = it.next();
			AgentComplexity agComp = agentsComplexity.get(agId);
			// An agent with no constraints gets infinity, which avoids division by zero and pushes
			// it toward the end. Otherwise max domain 6 with 3 constraints gives 2.0. The divisor
			// is the constraint count, not the neighbor count.
			if (agComp.getNumberConstraints() == 0) {
				dom_deg.put(agId, Double.POSITIVE_INFINITY);
			} else {
				dom_deg.put(agId,
						agComp.getMaxDomain() / (double) agComp.getNumberConstraints());
			}
		}

		// The main loop for the agent ordering
		while (order.size() < n) {
			// Give the agent which have the minimum value(dom/deg)
			VarIdentifier agId = (VarIdentifier) Tools.MinOf(dom_deg);
			// The agent is removed from dom_deg right after being placed, so it cannot be chosen
			// again. The loop ends once all n reporting agents are ordered.
			order.add(agId);
			// Then remove the agent selected from the hash map
			dom_deg.remove(agId);

			// for each ordered agent, order his local neighbors, if any, from
			// the remaining possible agents

			HashList<VarIdentifier> localAgents = agentsComplexity.get(agId).getLocalAgents();
			// Works on a new list built from the local agents, so removals here leave the agent's
			// stored local-agent list as it was.
			HashList<VarIdentifier> local_agents = new HashList<VarIdentifier>(
					localAgents);
			local_agents.removeAll(order);
			while (!local_agents.isEmpty()) {
				// Create a map where we can put and retrieve dom/deg for each
				// agent
				HashMap<VarIdentifier, Double> local_dom_deg = new HashMap<VarIdentifier, Double>();
				// Fill the map with the dom/deg value of each remaining local
				// agent
				for (VarIdentifier id : local_agents) {
					// Scores come from dom_deg, so local agents are ranked by the same dom/deg
					// value as in the main loop.
					local_dom_deg.put(id, dom_deg.get(id));
				}
				VarIdentifier localId = (VarIdentifier) Tools
						.MinOf(local_dom_deg);
				// Each local agent is placed right after its owner and removed from both dom_deg
				// and the pending list, so neither loop picks it again.
				order.add(localId);
				// Then remove the agent selected from the top structured set
				dom_deg.remove(localId);
				local_agents.remove(localId);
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
			HashMap<VarIdentifier, AgentComplexity> complexities) {

		// Creates an empty order
		HashList<VarIdentifier> order = new HashList<VarIdentifier>();

		// Then the main loop : at each iteration, check a variable and put it
		// in the order set
		int n = complexities.keySet().size();
		// Create a map where we can put and retrieve dom/deg for each agent
		HashMap<VarIdentifier, Double> dom_deg = new HashMap<VarIdentifier, Double>();
		// Fill the map with the dom/deg value of each agent
		Iterator<VarIdentifier> it = complexities.keySet().iterator();
		while (it.hasNext()) {
			VarIdentifier agId = it.next();
			AgentComplexity agComp = complexities.get(agId);
			// Zero constraints again map to infinity, both to avoid division by zero and to place
			// such agents last.
			if (agComp.getNumberConstraints() == 0) {
				dom_deg.put(agId, Double.POSITIVE_INFINITY);
			} else {
				dom_deg.put(agId,
						agComp.getMaxDomain() / (double) agComp.getNumberConstraints());
			}
		}

		// The main loop for the agent ordering
		while (order.size() < n) {
			// Give the agent which have the minimum value(dom/deg)
			VarIdentifier agId = (VarIdentifier) Tools.MinOf(dom_deg);
			order.add(agId);
			// Then remove the agent selected from the hash map
			dom_deg.remove(agId);

			// for each ordered agent, order his local neighbors, if any, from
			// the remaining possible agents

			HashList<VarIdentifier> localAgents = complexities.get(agId).getLocalAgents();
			// A new list is built, so the stored local-agent lists of the passed complexities are
			// not trimmed.
			HashList<VarIdentifier> local_agents = new HashList<VarIdentifier>(
					localAgents);
			local_agents.removeAll(order);
			while (!local_agents.isEmpty()) {
				// Create a map where we can put and retrieve dom/deg for each
				// agent
				HashMap<VarIdentifier, Double> local_dom_deg = new HashMap<VarIdentifier, Double>();
				// Fill the map with the dom/deg value of each remaining local
				// agent
				for (VarIdentifier id : local_agents) {
					local_dom_deg.put(id, dom_deg.get(id));
				}
				VarIdentifier localId = (VarIdentifier) Tools
						.MinOf(local_dom_deg);
				// Placed and then removed from both maps, as in the instance version.
				order.add(localId);
				// Then remove the agent selected from the top structured set
				dom_deg.remove(localId);
				local_agents.remove(localId);
			}
		}
		return order;
	}
}
