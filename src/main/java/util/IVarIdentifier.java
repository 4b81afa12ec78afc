package util;

/**
 * Identifies a variable by the agent that owns it and its index inside that agent.
 */
public interface IVarIdentifier extends Comparable<IVarIdentifier> {

	int getAgentId();

	int getVarIndex();
}
