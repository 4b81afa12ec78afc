package simulation.parser;

import java.util.Arrays;

/**
 * A constraint given by a predicate. Its effective parameters are names of scope variables or integer constants.
 */
public class PIntensionConstraint extends PConstraint {

	private final PPredicate predicate;
	// per effective parameter: the index of its variable in the scope, -1 for a constant
	private final int[] indexes;
	private final int[] constants;

	public PIntensionConstraint(String name, PVariable[] scope, PPredicate predicate, String parameters) {
		super(name, scope);
		this.predicate = predicate;
		String[] names = new String[scope.length];
		for (int i = 0; i < scope.length; i++) {
			names[i] = scope[i].getName();
		}
		String[] params = parameters.trim().split("\\s+");
		indexes = new int[params.length];
		constants = new int[params.length];
		for (int i = 0; i < params.length; i++) {
			indexes[i] = Arrays.asList(names).indexOf(params[i]);
			if (indexes[i] < 0) {
				constants[i] = Integer.parseInt(params[i]);
			}
		}
	}

	@Override
	public double computeCostOf(int[] tuple) {
		int[] values = new int[indexes.length];
		for (int i = 0; i < indexes.length; i++) {
			values[i] = indexes[i] < 0 ? constants[i] : tuple[indexes[i]];
		}
		return predicate.evaluate(values) != 0 ? 0 : Double.POSITIVE_INFINITY;
	}
}
