package kernel.order;

import java.util.HashMap;

import kernel.AbstractMaster;
import kernel.StopException;
import kernel.VarIdentifier;
import kernel.com.Message;
import kernel.com.MessageHandler;

import util.HashList;
import util.graph.UndirectedGraph;

/**
 * Abstract class that handles messages between the master and the slaves
 */
public abstract class CentralizedAO extends MessageHandler {

	/* Variables of the class */
	/** The master object associated with the centralized order */
	protected AbstractMaster master = null;

	/**
	 * Built on the master from the neighbor lists that the agents report.
	 */
	protected UndirectedGraph<VarIdentifier> graph = null;

	/**
	 * Set the master object associated with this MessageHandler
	 * 
	 * @param master
	 *            the associated master object
	 */
	public void setMaster(AbstractMaster master) {
		this.master = master;
	}

	/** The map of the agent complexities */
	protected HashMap<VarIdentifier, AgentComplexity> agentsComplexity = null;

	/** The counter of received messages */
	protected int tmpRcvdMsgCounter = 0;

	/** The final order of the agents */
	protected HashList<VarIdentifier> order = new HashList<VarIdentifier>();

	/** The constructor of the class */
	public CentralizedAO() {
		// There is no agent here; setMaster must be called before processMessage, because
		// processMessage reads the master's agent count.
		super(null, "AgentOrdering");
		this.graph = new UndirectedGraph<>();
		this.agentsComplexity = new HashMap<VarIdentifier, AgentComplexity>();
	}

	/**
	 * The abstract method that builds the agent order
	 * 
	 */
	public abstract HashList<VarIdentifier> buildAgentsOrder();

	/**
	 * The method that returns a copy of the final order of the agents
	 * 
	 * @return the order of the agents
	 */
	public HashList<VarIdentifier> getOrder() {
		return new HashList<VarIdentifier>(order);
	}

	/*
	 * The method that adds the current agentId and its associated complexity
	 * object to the complexity map
	 */
	public void addAgentComplexity(VarIdentifier varId, AgentComplexity complexity) {
		this.agentsComplexity.put(varId, complexity);
	}

	/**
	 * The method that returns all agent complexity
	 * 
	 * @return agent identifiers and theirs complexity
	 */
	public HashMap<VarIdentifier, AgentComplexity> getAgentsComplexity() {
		return this.agentsComplexity;
	}

	/**
	 * The counter counts messages, not distinct senders. A repeated sender overwrites its map
	 * entry but still counts toward the total, and the order is built only at the moment the count
	 * equals the master's agent count.
	 */
	public void processMessage(Message msg) throws StopException {
		if (msg.getType().equals("AgentOrdering")) {
			// We extract the object containing the complexity of the agent
			AgentComplexity cmpx = (AgentComplexity) msg.get("AGENT_COMPLEXITY");
			// We retrieving the agent identifier of the sender
			VarIdentifier senderId = msg.getSenderId();
			// And put this result in a map
			this.addAgentComplexity(senderId, cmpx);

			// We increment the number of messages received
			this.tmpRcvdMsgCounter++;

			/*
			 * If all the messages are received, we can start the ordering
			 * process
			 */
			if (this.tmpRcvdMsgCounter == this.master.getNumAgents()) {
				// Each agent adds edges for its own neighbor list, so a link reported by both ends
				// is added from both sides, each time with the reporting side's label. An agent
				// with no neighbor is a vertex alone.
				for (VarIdentifier v : this.agentsComplexity.keySet()) {
					AgentComplexity complexity = this.agentsComplexity.get(v);
					this.graph.addVertex(v);
					for (VarIdentifier w : complexity.getNeighbors()) {
						String label = complexity.getConstraintName(w);
						this.graph.addEdge(v, w, label);
					}
				}
				// The graph is filled before buildAgentsOrder is called, so subclasses may read
				// it.
				this.order = this.buildAgentsOrder();
				this.broadcastOrder();
			}
		}
	}

	/** Broadcast the agent order */
	public void broadcastOrder() {
		// Create the message
		Message msg = this.master.createMessage("AgentOrdering");
		// Put the order in this message
		msg.addContents("ORDER", this.order.toString());
		// Order and graph travel as strings; AgentOrdering.processOrder parses them back with
		// fromString.
		msg.addContents("Graph", this.graph.toString());
		// And send this message to all of the slaves
		this.master.broadcast(msg, AbstractMaster.MasterVarId);
	}

}
