/*
 * Builds a runnable problem from an instance file. The constructor parses the file and makes one
 * agent of the named protocol per variable. It then hands each constraint to every agent in its
 * scope and links each of those agents to the others in that scope. Each agent also lists the
 * other variables that share its agent id. Last, it makes the master, which tracks cost only under
 * SyncBB.
 */
package simulation;

import java.util.HashMap;
import java.util.LinkedHashMap;

import kernel.AbstractAgent;
import kernel.AbstractMaster;
import kernel.VarIdentifier;

import protocols.ABTAgent;
import protocols.SyncBBAgent;

import simple.SimpleMaster;

import simulation.parser.InstanceParser;
import simulation.parser.PConstraint;
import simulation.parser.PVariable;

/**
 * A distributed problem read from an instance file: one agent of the protocol per variable,
 * with its constraints and neighbours, and the master.
 */
public class DisProblem {

	public AbstractMaster master;

	/**
	 * Agents are iterated in the order the parser's variable map yields them; setAgents can
	 * replace this map with any other.
	 */
	private HashMap<VarIdentifier, AbstractAgent> agents = new LinkedHashMap<VarIdentifier, AbstractAgent>();

	public DisProblem(String file, String protocol) {
		InstanceParser parser = new InstanceParser(file);
		parser.loadInstance(file);
		parser.parse(false);

		for (PVariable var : parser.getMapOfVariables().values()) {
			VarIdentifier varId = var.getVarIdentifier();
			agents.put(varId, createAgent(protocol, varId, var.getDomain().getValues()));
		}
		for (PConstraint constraint : parser.getMapOfConstraints().values()) {
			for (PVariable var : constraint.getScope()) {
				// A scope variable missing from the variable map gives null here, and the next
				// line throws NullPointerException.
				AbstractAgent agent = agents.get(var.getVarIdentifier());
				agent.constraintHandler.addConstraint(constraint);
				for (PVariable other : constraint.getScope()) {
					VarIdentifier otherId = other.getVarIdentifier();
					if (!otherId.equals(agent.getVarIdentifier())) {
						// Every pair in one scope becomes mutual neighbours: with scope {X1.1,
						// X2.1, X3.1}, X1.1 is linked to X2.1 and X3.1.
						agent.communicator.addNeighbor(otherId);
						agent.makeExternalVar(otherId);
					}
				}
			}
		}
		for (AbstractAgent agent : agents.values()) {
			for (VarIdentifier varId : agents.keySet()) {
				// Only identifiers with the same agent id and a different index count as local.
				if (varId.getAgentId() == agent.getVarIdentifier().getAgentId() && !varId.equals(agent.getVarIdentifier())) {
					agent.localAgents.add(varId);
				}
			}
		}
		// SimpleMaster adds the "Cost" statistics key only when this flag is true.
		master = new SimpleMaster(agents.size(), protocol.equals("SyncBB"));
	}

	private static AbstractAgent createAgent(String protocol, VarIdentifier varId, int[] domain) {
		if (protocol.equals("ABT")) {
			return new ABTAgent(varId, domain);
		} else if (protocol.equals("SyncBB")) {
			return new SyncBBAgent(varId, domain);
		}
		// Protocol names are matched case-sensitively; any name other than "ABT" or "SyncBB"
		// throws.
		throw new Error("Unknown protocol : " + protocol);
	}

	public HashMap<VarIdentifier, AbstractAgent> getAgents() {
		return agents;
	}

	public AbstractAgent getAgent(VarIdentifier varId) {
		return agents.get(varId);
	}

	public void setAgents(HashMap<VarIdentifier, AbstractAgent> agents) {
		this.agents = agents;
	}

	/** The number of agents, one per variable. */
	public int getNumAgents() {
		return agents.size();
	}

	/**
	 * Only the agent map is emptied; the master is kept.
	 */
	public void clear() {
		agents.clear();
	}
}
