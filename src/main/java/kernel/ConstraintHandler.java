package kernel;

import java.util.ArrayList;
import java.util.Map;

import simulation.parser.PConstraint;
import simulation.parser.PVariable;

/**
 * The constraints of an agent. Every evaluation of a constraint is a constraint check: it adds
 * one to the agent's clock.
 */
public class ConstraintHandler {

	private final AbstractAgent agent;
	private final ArrayList<PConstraint> constraints = new ArrayList<PConstraint>();
	private final ArrayList<VarIdentifier[]> scopes = new ArrayList<VarIdentifier[]>();

	public ConstraintHandler(AbstractAgent agent) {
		this.agent = agent;
	}

	public void addConstraint(PConstraint constraint) {
		PVariable[] scope = constraint.getScope();
		VarIdentifier[] ids = new VarIdentifier[scope.length];
		for (int i = 0; i < scope.length; i++) {
			ids[i] = scope[i].getVarIdentifier();
		}
		constraints.add(constraint);
		scopes.add(ids);
	}

	public int getNumConstraints() {
		return constraints.size();
	}

	public VarIdentifier[] getScope(int c) {
		return scopes.get(c);
	}

	/**
	 * The constraints that the agent evaluates: those whose other variables all come before it
	 * in its order.
	 */
	public ArrayList<Integer> getConstraintsToCheck() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		VarIdentifier me = agent.getVarIdentifier();
		int myRank = agent.agentOrder.getRankOf(me);
		for (int c = 0; c < scopes.size(); c++) {
			boolean last = true;
			for (VarIdentifier varId : scopes.get(c)) {
				last &= varId.equals(me) || agent.agentOrder.getRankOf(varId) < myRank;
			}
			if (last) {
				result.add(c);
			}
		}
		return result;
	}

	/** The cost of constraint c for the values of its scope, which must all be given. */
	public double cost(int c, Map<VarIdentifier, Integer> values) {
		VarIdentifier[] scope = scopes.get(c);
		int[] tuple = new int[scope.length];
		for (int i = 0; i < scope.length; i++) {
			tuple[i] = values.get(scope[i]);
		}
		agent.NCCCs++;
		return constraints.get(c).computeCostOf(tuple);
	}
}
