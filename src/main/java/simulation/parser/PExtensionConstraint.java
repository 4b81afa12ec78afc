/*
 * Passes each tuple unchanged to its PRelation; constraints naming the same relation share one
 * PRelation object, since the parser passes the stored instance.
 */
package simulation.parser;

/**
 * A constraint given by a relation in extension.
 */
public class PExtensionConstraint extends PConstraint {

	private final PRelation relation;

	public PExtensionConstraint(String name, PVariable[] scope, PRelation relation) {
		super(name, scope);
		this.relation = relation;
	}

	public PRelation getRelation() {
		return relation;
	}

	@Override
	public double computeCostOf(int[] tuple) {
		return relation.computeCostOf(tuple);
	}
}
