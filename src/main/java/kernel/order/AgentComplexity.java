/*
 * Holds one agent's size metrics (largest domain, counts of constraints, local variables and
 * neighbors) together with its neighbor list, local agents and a constraint name per neighbor. It
 * implements Serializable so the whole object can travel inside a message. The neighbor count
 * follows the neighbor list through setNeighbors and addNeighbor only, so neighbors should be
 * changed through those two methods.
 */
package kernel.order;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kernel.VarIdentifier;

import util.HashList;

/**
 * This class MUST implement the interface {@link Serializable}
 *
 */
public class AgentComplexity implements Serializable {

	/**
	 * Fixed so that Java serialization accepts objects written by the same class layout; changing
	 * it makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -9038560902573312747L;

	private String label = null;
	
	/** The maximum domain size between agent's variables */
	private int maxDomain;

	/** The set of neighbors */
	private HashList<VarIdentifier> neighbors;
	
	/** The set of local agents */
	private HashList<VarIdentifier> localAgents;

	/** The number of neighbors */
	private int nbNeighbors;
	
	/** The number of constraints */
	private int nbConstraints;

	/** The number of local variables */
	private int nbLocalVars;

	/** The set of constraint names */
	private Map<VarIdentifier, String> constraints = null;

	/**
	 * Starts with zero counts and empty collections, so addNeighbor and the increment methods work
	 * at once; nbNeighbors is zero by default.
	 */
	public AgentComplexity() {
		super();
		this.maxDomain = 0;
		this.neighbors = new HashList<VarIdentifier>();
		this.localAgents = new HashList<VarIdentifier>();
		this.nbConstraints = 0;
		this.nbLocalVars = 0;
		this.constraints = new HashMap<>();
	}

	@Override
	public String toString() {
		return "[domain=" + maxDomain + ", nbVars=" + nbLocalVars
				+ ", neighbors=" + neighbors + ", nbConstraints=" + nbConstraints
				+ ", localAgents=" + localAgents + "]";
	}

	public int getMaxDomain() {
		return maxDomain;
	}

	public void setMaxDomain(int maxDomain) {
		this.maxDomain = maxDomain;
	}

	public int getNumberConstraints() {
		return nbConstraints;
	}

	public void IncrementNbConstraints() {
		this.nbConstraints++;
	}

	public void setNumberConstraints(int nbConstraints) {
		this.nbConstraints = nbConstraints;
	}

	public int getNumberLocalVars() {
		return nbLocalVars;
	}

	public void setNumberLocalVars(int numberLocalVars) {
		this.nbLocalVars = numberLocalVars;
	}

	public void IncrementNbLocalVars() {
		this.nbLocalVars++;
	}

	public HashList<VarIdentifier> getNeighbors() {
		return neighbors;
	}

	public void setNeighbors(HashList<VarIdentifier> neighbors) {
		this.neighbors = neighbors;
		// The count is taken from the list size, but no constraint names are stored here, so
		// getConstraintName returns "" for these neighbors.
		this.nbNeighbors = neighbors.size();
	}

	/**
	 * A repeated neighbor is ignored: adding A with "c1" then "c2" keeps "c1" and leaves
	 * nbNeighbors at 1.
	 */
	public void addNeighbor(VarIdentifier neighbor, String constraint) {
		if (!this.neighbors.contains(neighbor)) {
			this.neighbors.add(neighbor);

			this.constraints.put(neighbor, constraint);

			this.nbNeighbors++;
		}
	}

	public HashList<VarIdentifier> getLocalAgents() {
		return localAgents;
	}

	public void setLocalAgents(HashList<VarIdentifier> localAgents) {
		this.localAgents = localAgents;
	}

	public int getNbNeighbors() {
		return nbNeighbors;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Gives "" for a neighbor with no stored name instead of null.
	 */
	public String getConstraintName(VarIdentifier neighbor) {
		if (this.constraints.containsKey(neighbor)) {
			return this.constraints.get(neighbor);
		} else {
			return "";
		}
	}
}
