package simulation.parser;

/**
 * A constraint of an instance over the variables of its scope.
 */
public abstract class PConstraint {

	private final String name;
	private final PVariable[] scope;

	public PConstraint(String name, PVariable[] scope) {
		this.name = name;
		this.scope = scope;
	}

	public String getName() {
		return name;
	}

	public PVariable[] getScope() {
		return scope;
	}

	public int getArity() {
		return scope.length;
	}

	/**
	 * @param tuple
	 *            the values of the scope's variables, in the scope's order
	 * @return 0 when the tuple is allowed, Double.POSITIVE_INFINITY when it breaks a hard constraint, its cost
	 *         otherwise
	 */
	public abstract double computeCostOf(int[] tuple);
}
