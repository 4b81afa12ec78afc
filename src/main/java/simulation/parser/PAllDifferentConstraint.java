package simulation.parser;

/**
 * The global constraint allDifferent: the variables of the scope take pairwise different values.
 */
public class PAllDifferentConstraint extends PConstraint {

	public PAllDifferentConstraint(String name, PVariable[] scope) {
		super(name, scope);
	}

	@Override
	public double computeCostOf(int[] tuple) {
		for (int i = 0; i < tuple.length; i++) {
			for (int j = i + 1; j < tuple.length; j++) {
				if (tuple[i] == tuple[j]) {
					return Double.POSITIVE_INFINITY;
				}
			}
		}
		return 0;
	}
}
