package simulation.parser;

import kernel.VarIdentifier;

/**
 * A variable of an instance. Its identifier is made of its agent's id and its id attribute.
 */
public class PVariable {

	private final String name;
	private final int id;
	private final PAgent agent;
	private final PDomain domain;
	private final VarIdentifier varId;

	/**
	 * @param agentId
	 *            the agent part of the identifier: the agent's id, or a number of the parser's choice when the
	 *            variable has no agent
	 */
	public PVariable(String name, int id, PAgent agent, PDomain domain, int agentId) {
		this.name = name;
		this.id = id;
		this.agent = agent;
		this.domain = domain;
		this.varId = new VarIdentifier(agentId, id);
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	/**
	 * @return the agent owning the variable, null when it has none
	 */
	public PAgent getAgent() {
		return agent;
	}

	public PDomain getDomain() {
		return domain;
	}

	public VarIdentifier getVarIdentifier() {
		return varId;
	}
}
