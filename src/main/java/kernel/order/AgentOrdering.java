package kernel.order;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import kernel.AbstractAgent;
import kernel.AbstractMaster;
import kernel.AgentObserver;
import kernel.StopException;
import kernel.VarIdentifier;
import kernel.com.Message;
import kernel.com.MessageHandler;
import kernel.vars.integer.IntExternalVar;

import simple.SimpleAgent;

import simulation.metric.MetricListener;

import util.HashList;
import util.IVarIdentifier;
import util.Logger;
import util.graph.UndirectedGraph;

/**
 * This is the base Agent Ordering for all agent order manners
 * 
 */
public class AgentOrdering extends MessageHandler implements Comparator<IVarIdentifier> {

	// ---------------
	// Class Variables
	// ---------------

	/** the different AO (Agent Ordering) */
	public static final String[] ORDERINGS = { "MinDomOverDegAO",
			"MaxDegPlusMinDomAO", "TreeAO", "LexicoAO", "RandomAO" };

	/**
	 * Stays null until processOrder runs, so getNeighborsOf and getAgentsGraph are only usable
	 * after the order has been received.
	 */
	protected UndirectedGraph<VarIdentifier> graph = null;
	// -------------------
	// Construction Method
	// -------------------

	/** the default constructor */
	public AgentOrdering(AbstractAgent agent) {
		super(agent, "AgentOrdering");
	}

	public void initialize() {

	}

	/*------------------------------
	 * Attributes and Associate Methods
	 ------------------------------*/

	/** The list of agent Ids stored in order of priority */
	protected HashList<VarIdentifier> agentsOrder = new HashList<VarIdentifier>();

	/** This variable describe if the order is "directed" */
	protected boolean directed = false;

	/** This variable is true if the ordering was received */
	protected boolean rcvOrder = false;

	/** The method that updates the agent order and set a new agent order */
	public boolean setNewOrder(HashList<VarIdentifier> newOrder) {
		// An unchanged order returns false and leaves the agent view untouched.
		if (agentsOrder.equals(newOrder)) {
			myAgent.log("The current order " + agentsOrder
					+ " equals the new order " + newOrder, Logger.FINE_LEVEL);
			return false;
		} else {
			if (myAgent.agentView != null) {
				// The external variables are read before the order is replaced and handed to
				// refresh afterwards, so the refresh runs with the new order in place.
				HashSet<IntExternalVar> view = myAgent.agentView
						.getSetOfExternalVars();
				this.agentsOrder = newOrder;
				myAgent.agentView.refresh(view);
				myAgent.log("The order is updated to " + agentsOrder
						+ " where and agent view is " + myAgent.agentView,
						Logger.FINE_LEVEL);
			} else {
				this.agentsOrder = newOrder;
				myAgent.log("The order is updated to " + agentsOrder,
						Logger.FINE_LEVEL);
			}
			return true;
		}
	}

	/**
	 * This method clones the existing order so as external classes can use it
	 * and modify it without affecting the original order
	 */
	public HashList<VarIdentifier> getOrder() {
		return this.agentsOrder.clone();
	}

	/*---------------------------------
	 * Directed Order and Associate Methods
	 ---------------------------------*/

	/** Is the current order directed? */
	public boolean isDirectedOrder() {
		return this.directed;
	}

	/** Make the current order directed */
	public void setDirectedOrder() {
		this.directed = true;
	}

	/*---------------------
	 * Ordering Information
	 ---------------------*/

	/**
	 * Return the current order rank of the variable in argument
	 * 
	 * @param varId
	 *            an agent identifier
	 * @return the rank of this agent
	 */
	public int getRankOf(VarIdentifier varId) {
		// An agent missing from the order gets rank -1.
		return this.agentsOrder.indexOf(varId);
	}

	/**
	 * Return the current order agent at a given rank
	 * 
	 * @param rank
	 *            the rank of an agent
	 * @return the variable agent identifier
	 */
	public VarIdentifier getAgentOfRank(int rank) {
		return this.agentsOrder.get(rank);
	}

	/**
	 * Return all the agents below that one given in argument
	 * 
	 * @param agId
	 *            an agent identifier
	 * @return a hash list of agent Ids which have a lower order than the one in
	 *         argument
	 */
	public HashList<VarIdentifier> getAgentsLowerThan(VarIdentifier agId) {
		// An agent missing from the order has rank -1, so the range then starts at 0.
		int rank = this.agentsOrder.indexOf(agId);
		int toIndex = this.agentsOrder.size();
		return this.agentsOrder.subList(rank + 1, toIndex);
	}

	/**
	 * Return all the agents above that one given in argument
	 * 
	 * @param agId
	 *            an agent identifier
	 * @return a hash list of agent Ids which have a higher order than the one
	 *         in argument
	 */
	public HashList<VarIdentifier> getAgentsHigherThan(VarIdentifier agId) {
		int rank = this.agentsOrder.indexOf(agId);
		return this.agentsOrder.subList(0, rank);
	}

	/**
	 * Return all the agents that have a rank between that of [agId1] and [agId2]
	 * 
	 * @param agId1
	 *            an agent identifier
	 * @param agId2
	 *            another agent identifier
	 * @return a hash list of agent Ids which have a rank between those of the
	 *         agents of the identifiers in argument
	 */
	public HashList<VarIdentifier> getAgentsBetween(VarIdentifier agId1,
			VarIdentifier agId2) {
		int rank1 = this.agentsOrder.indexOf(agId1);
		int rank2 = this.agentsOrder.indexOf(agId2);
		// The argument order does not matter and both bounds are exclusive: ranks 2 and 5 give the
		// agents at ranks 3 and 4.
		assert (rank1 != rank2) : "we can not get variables between the same variable agId1="
				+ agId1 + " agId2=" + agId2;
		// create a copy of the initial list then return this part
		int minRank = Math.min(rank1, rank2);

		int maxRank = Math.max(rank1, rank2);
		return this.agentsOrder.subList(minRank + 1, maxRank);
	}

	/**
	 * Return true if an agent is below this one
	 * 
	 * @param agId
	 *            the agent identifier of the agent supposed to be below
	 * @return true if this agent is lower than this agent identifier
	 */
	public boolean isLower(VarIdentifier agId) {
		return this.getLowerAgents().contains(agId);
	}

	/**
	 * Return true if an agent is above this one
	 * 
	 * @param varId
	 *            the agent identifier of the agent supposed to be above
	 * @return true if this agent is higher than this agent identifier
	 */
	public boolean isHigher(VarIdentifier varId) {
		return this.getHigherAgents().contains(varId);
	}

	/**
	 * Return the list of the lower agents of this agent
	 * 
	 * @return a hash list of the lowerAgents of this agent
	 */
	public HashList<VarIdentifier> getLowerAgents() {
		// Only a SimpleAgent has a single variable to rank; any other agent type throws.
		if (this.myAgent instanceof SimpleAgent) {
			VarIdentifier varId = ((SimpleAgent) this.myAgent).var.getVarIdentifier();
			return this.getAgentsLowerThan(varId);
		} else {
			throw new UnsupportedOperationException(
					"not yet implemented for complex agent");
		}
	}

	/**
	 * Return the list of the higher agents of this agent
	 * 
	 * @return a hash list of the higherAgents of this agent
	 */
	public HashList<VarIdentifier> getHigherAgents() {
		if (this.myAgent instanceof SimpleAgent) {
			VarIdentifier varId = ((SimpleAgent) this.myAgent).var.getVarIdentifier();
			return this.getAgentsHigherThan(varId);
		} else {
			throw new UnsupportedOperationException(
					"Not yet implemented for complex agent");
		}
	}

	/**
	 * Return the next agent
	 * 
	 * @param varId
	 *            the identifier of an agent that precedes the one wanted
	 * @return the next agent of an agent
	 */
	public VarIdentifier getNextOf(VarIdentifier varId) {
		// The last agent has no successor and yields null. An agent missing from the order has
		// rank -1, which makes this return the first agent.
		int rank = this.getRankOf(varId) + 1;
		if (rank < this.agentsOrder.size()) {
			return this.agentsOrder.get(rank);
		} else {
			return null;
		}
	}

	/**
	 * Return the previous agent
	 * 
	 * @param varId
	 *            the identifier of an agent that follows the one wanted
	 * @return the previous agent of an agent
	 */
	public VarIdentifier getPreviousOf(VarIdentifier varId) {
		// The first agent yields null, and so does an agent missing from the order.
		int rank = this.getRankOf(varId) - 1;
		if (rank > -1) {
			return this.agentsOrder.get(rank);
		} else {
			return null;
		}
	}

	/**
	 * compare the orders of two agents
	 * 
	 * @param varId0
	 *            an agent identifier
	 * @param varId1
	 *            another agent identifier
	 * @return the compare result of the order of the two agents
	 */
	public int compareOrder(VarIdentifier varId0, VarIdentifier varId1) {
		// Positive when varId0 comes before varId1 in the order. Example: ranks 1 and 4 give 4 - 1
		// = 3.
		return getRankOf(varId1) - getRankOf(varId0);
	}

	/**
	 * The method returns the variable identifier of the variable with the
	 * smallest rank
	 * 
	 * @param varId0
	 *            one variable identifier
	 * @param varId1
	 *            another variable identifier
	 * @return the variable identifier having the lowest rank
	 */
	public VarIdentifier chooseLower(VarIdentifier varId0, VarIdentifier varId1) {
		// varId0 is returned only when it comes strictly later in the order; on a tie varId1 is
		// returned.
		if (compareOrder(varId0, varId1) < 0) {
			return varId0;
		} else {
			return varId1;
		}
	}

	/**
	 * Choose higher between two agents
	 * 
	 * @param varId0
	 *            an agent identifier
	 * @param varId1
	 *            another agent identifier
	 * @return the agent identifier of the higher agent
	 */
	public VarIdentifier chooseHigher(VarIdentifier varId0, VarIdentifier varId1) {
		// varId0 is returned only when it comes strictly earlier in the order; on a tie varId1 is
		// returned.
		if (compareOrder(varId0, varId1) > 0) {
			return varId0;
		} else {
			return varId1;
		}
	}

	/*---------------
	 * Ordering Phase
	 ---------------*/

	/**
	 * automates the ordering process: sends the complexity then waits for the
	 * order
	 */
	public void startDisAO() throws StopException {
		// The complexity must go out first, because the master builds and broadcasts the order
		// only after every agent has reported.
		sendComplexity();
		waitOrder();
	}

	/**
	 * wait for an order message from a master agent
	 * 
	 * @throws StopException
	 */
	public void waitOrder() throws StopException {
		// Loops until processOrder sets rcvOrder. An interrupt terminates the whole JVM.
		while (!this.rcvOrder) {
			try {
				this.myAgent.blockingReceiveMessage("AgentOrdering", 0L);
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}

	/**
	 * each MessageHandler subclass must implement a message processing method
	 * 
	 * @param msg
	 *            the message to process
	 * @throws StopException
	 */
	public void processMessage(Message msg) throws StopException {
		// The two checks are independent, so one message can carry both an order and metric
		// listeners.
		if (msg.getType().equals("AgentOrdering")) {
			processOrder(msg);
		}
		if (msg.contains("metric")) {
			Vector<MetricListener> metrics = (Vector) msg.get("metric");
			for (MetricListener metric : metrics) {
				myAgent.addObserver((AgentObserver) metric);
			}
		}
	}

	/**
	 * process the order received from the sequencer
	 * 
	 * @param msg
	 *            a message with an ordering stored inside
	 */
	public void processOrder(Message msg) {
		// we store the received order
		this.agentsOrder = HashList.fromString((String) msg.get("ORDER"),
				VarIdentifier.class);
		// Order and graph are both replaced before rcvOrder is set, so waitOrder returns with both
		// available.
		this.graph = UndirectedGraph.fromString((String) msg.get("Graph"),
				VarIdentifier.class);
		// And we tell him that he received orders
		this.rcvOrder = true;
	}

	/**
	 * send the complexity of the agent to a master agent
	 * 
	 */
	public void sendComplexity() {

		// Create the agent complexity object
		AgentComplexity cmpx = new AgentComplexity();
		/*
		 * the complexity is constructed with the maximum domain size, the
		 * number of constraint, the number of variables, the neighbors of the
		 * agent and the local agents
		 */
		cmpx.setMaxDomain(this.myAgent.getMaxDomainSize());
		cmpx.setNumberConstraints(this.myAgent.constraintHandler.getNumConstraints());
		cmpx.setNumberLocalVars(this.myAgent.getNbVars());
		// No constraint names go with these neighbors, so the master labels the resulting edges
		// with getConstraintName's fallback.
		cmpx.setNeighbors(this.myAgent.communicator.getNeighbors());
		cmpx.setLocalAgents(this.myAgent.localAgents);

		// Then we create a message with the complexity and send it to the
		// master
		Message msg = this.createMessage();
		msg.addContents("AGENT_COMPLEXITY", cmpx);
		// The complexity is addressed to the master only; every slave then gets the result through
		// the master's broadcast.
		msg.setReceiverId(AbstractMaster.MasterVarId);
		myAgent.sendMessage(msg);
	}

	/**
	 * Get the agent rank
	 * 
	 * @return the agent rank in the order
	 */
	public int getMyRank() {
		if (this.myAgent instanceof SimpleAgent) {
			VarIdentifier varId = ((SimpleAgent) this.myAgent).var
					.getVarIdentifier();
			return getRankOf(varId);
		} else {
			throw new UnsupportedOperationException(
					"not yet implemented for complex agent");
		}
	}

	/**
	 * Get agent numbers in the order
	 * 
	 * @return the number of agents in the order
	 */
	public int getNumAgents() {
		return this.agentsOrder.size();
	}

	@Override
	public int compare(IVarIdentifier var0, IVarIdentifier var1) {
		// Ranks are looked up by VarIdentifier, so both arguments are rebuilt as that type first.
		VarIdentifier varId0 = new VarIdentifier(var0.getAgentId(), var0.getVarIndex());
		VarIdentifier varId1 = new VarIdentifier(var1.getAgentId(), var1.getVarIndex());
		// The arguments are swapped, so the result is rank0 - rank1 and earlier agents sort first.
		// Example: ranks 0 and 3 give -3. Equal ranks, including two absent agents, fall back to
		// natural ordering.
		int comp = compareOrder(varId1, varId0);
		return (comp != 0) ? comp : var0.compareTo(var1);

	}

	/*------------------------
	 * Centralized Order class
	 ------------------------*/

	/**
	 * The method that returns the centralized agent ordering object
	 * 
	 * @param orderType
	 *            the type of agent order
	 * @return the agent order instance associated with the class name
	 */
	public static CentralizedAO getCentralizedAO(String orderType) {
		// The accepted names are the entries of ORDERINGS; any other string throws an Error, not
		// an Exception.
		if (orderType.equals("LexicoAO")) {
			return new LexicographicAO();
		} else if (orderType.equals("RandomAO")) {
			return new RandomAO();
		} else if (orderType.equals("MinDomOverDegAO")) {
			return new MinDomOverDegAO();
		} else if (orderType.equals("MaxDegPlusMinDomAO")) {
			return new MaxDegPlusMinDomAO();
		} else if (orderType.equals("TreeAO")) {
			return new TreeAO();
		} else {
			throw new Error("Unknown type of order : " + orderType);
		}
	}

	public HashList<VarIdentifier> getNeighborsOf(VarIdentifier varId) {
		return graph.neighbors(varId);
	}

	/**
	 * The method that returns the types of agent orders
	 */
	public static String[] getOrderTypes() {
		return ORDERINGS;
	}

	public UndirectedGraph<VarIdentifier> getAgentsGraph() {
		return this.graph;
	}

	/**
	 * The method returns the agent which is containing in varId, and which is below all other agents in [varIds]
	 * @param varIds the list of agents to be compared
	 * @return the agent which is below all other agents
	 */
	public VarIdentifier getLowerAgent(HashList<VarIdentifier> varIds) {
		// Returns the first member of varIds that has no other member ranked after it, or null
		// when varIds is empty.
		for(VarIdentifier varId : varIds){
			HashList<VarIdentifier> lowerAgents = getAgentsLowerThan(varId);
			if(HashList.intersection(varIds, lowerAgents).size() == 0){
				return varId;
			}
		}
		return null;
	}

	/**
	 * The method returns the agent which is containing in varId, and which is above all other agents in [varIds]
	 * @param varIds the list of agents to be compared
	 * @return the agent which is above all other agents
	 */
	public VarIdentifier getHigherAgent(HashList<VarIdentifier> varIds) {
		for(VarIdentifier varId : varIds){
			// Mirror of getLowerAgent: returns the first member with no other member ranked before
			// it, or null when varIds is empty.
			HashList<VarIdentifier> higherAgents = getAgentsHigherThan(varId);
			if(HashList.intersection(varIds, higherAgents).size() == 0){
				return varId;
			}
		}
		return null;
	}

	/**
	 * The method updates the orders of agent in the method
	 * 
	 */
	public void updateOrder(HashList<VarIdentifier> varIds) {
		// Add the current agent order if it was not already included in the
		// shared order. For that, just compare the value of the agents order in
		// [this] which do not exist in [sharedOrder]
		for (VarIdentifier varId : this.agentsOrder) {
			// varIds is changed in place. Agents of the current order that it lacks are appended,
			// keeping their current relative order, and the list is then passed to setNewOrder.
			if (!varIds.contains(varId)) {
				varIds.add(varId);
			}
		}
		// then we update with the new order
		this.setNewOrder(varIds);
	}
	
	public String toString(){
		return agentsOrder.toString();
	}
}
