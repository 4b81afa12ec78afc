/*
 * Parses a predicate once into a tree of Nodes and evaluates it on integer tuples. The constructor
 * takes every second word of the parameter text as a name and splits the functional text into
 * tokens. It then builds the tree with read, a recursive descent over the tokens and position
 * fields, which serve only this step. evaluate then gives each leaf a value by its parameter's
 * position.
 */
package simulation.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A predicate: formal parameters ("int X int Y int cst") and a functional expression ("ge(abs(sub(X,Y)),cst)")
 * over integers, booleans being 1 and 0.
 */
public class PPredicate {

	private final String name;
	private final String[] parameters;
	private final Node expression;

	// used while reading the functional expression
	private String[] tokens;
	private int position;

	public PPredicate(String name, String parameters, String functional) {
		this.name = name;
		String[] words = parameters.trim().split("\\s+");
		// "int X int Y" has four words, giving two names taken from the odd positions: X and Y.
		this.parameters = new String[words.length / 2];
		for (int i = 0; i < this.parameters.length; i++) {
			this.parameters[i] = words[2 * i + 1];
		}
		// Splits around each parenthesis and comma and drops spaces: "ge(X, 3)" becomes ge, (, X,
		// ",", 3, ).
		tokens = functional.trim().split("\\s*((?<=[(),])|(?=[(),]))\\s*");
		position = 0;
		expression = read();
		tokens = null;
	}

	public String getName() {
		return name;
	}

	/**
	 * @param values
	 *            the values of the formal parameters, in their order
	 * @return the value of the expression
	 */
	public int evaluate(int[] values) {
		return expression.evaluate(values);
	}

	private Node read() {
		String token = tokens[position++];
		// A token followed by "(" is a call; its arguments are read until ")", skipping the
		// separating commas.
		if (position < tokens.length && tokens[position].equals("(")) {
			position++;
			List<Node> args = new ArrayList<Node>();
			while (!tokens[position].equals(")")) {
				args.add(read());
				if (tokens[position].equals(",")) {
					position++;
				}
			}
			position++;
			return new Node(token, args.toArray(new Node[args.size()]));
		}
		int parameter = Arrays.asList(parameters).indexOf(token);
		// A leaf: X among [X, Y] gives index 0, while "3" gives index -1 and constant 3.
		return new Node(parameter, parameter >= 0 ? 0 : Integer.parseInt(token));
	}

	private static final class Node {
		private final String function;
		private final Node[] args;
		private final int parameter;
		private final int constant;

		Node(String function, Node[] args) {
			// Names are checked when the tree is built, so an unknown function fails in the
			// constructor, not during evaluation.
			switch (function) {
			case "eq": case "ne": case "lt": case "le": case "gt": case "ge": case "abs": case "neg": case "add":
			case "sub": case "mul": case "div": case "mod": case "and": case "or": case "not":
				break;
			default:
				throw new Error("Unknown function : " + function);
			}
			this.function = function;
			this.args = args;
			this.parameter = -1;
			this.constant = 0;
		}

		/**
		 * A leaf: the formal parameter of that index, or the constant when the index is -1.
		 */
		Node(int parameter, int constant) {
			this.function = null;
			this.args = null;
			this.parameter = parameter;
			this.constant = constant;
		}

		int evaluate(int[] values) {
			if (function == null) {
				return parameter >= 0 ? values[parameter] : constant;
			}
			// Worked case: ge(abs(sub(X,Y)),cst) with 2, 5, 3 gives sub -3, abs 3, ge 1. Both
			// operands of and/or are evaluated; div truncates toward zero and throws
			// ArithmeticException on 0.
			int a = args[0].evaluate(values);
			switch (function) {
			case "abs":
				return Math.abs(a);
			case "neg":
				return -a;
			case "not":
				return a == 0 ? 1 : 0;
			default:
			}
			int b = args[1].evaluate(values);
			switch (function) {
			case "eq":
				return a == b ? 1 : 0;
			case "ne":
				return a != b ? 1 : 0;
			case "lt":
				return a < b ? 1 : 0;
			case "le":
				return a <= b ? 1 : 0;
			case "gt":
				return a > b ? 1 : 0;
			case "ge":
				return a >= b ? 1 : 0;
			case "add":
				return a + b;
			case "sub":
				return a - b;
			case "mul":
				return a * b;
			case "div":
				return a / b;
			case "mod":
				return a % b;
			case "and":
				return a != 0 && b != 0 ? 1 : 0;
			// Only or reaches here, as the constructor admits no other name.
			default: // or
				return a != 0 || b != 0 ? 1 : 0;
			}
		}
	}
}
