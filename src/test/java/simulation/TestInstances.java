package simulation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import kernel.AbstractAgent;
import kernel.order.AgentOrdering;

import simulation.parser.InstanceParser;
import simulation.parser.PConstraint;
import simulation.parser.PVariable;

import util.Instantiation;

/**
 * Writes small instances of single-variable agents for the tests, runs them and checks the
 * results against all assignments.
 */
public class TestInstances {

	/**
	 * An instance of n agents with domain 0..d-1; each constraint is "i j ...:relation" over the
	 * variables of agents i, j, ...
	 */
	public static File write(String type, int n, int d, String relations, String... constraints) throws IOException {
		StringBuilder sb = new StringBuilder("<instance><presentation name=\"t\" type=\"" + type + "\"/>");
		sb.append("<agents nbAgents=\"" + n + "\">");
		for (int i = 1; i <= n; i++) {
			sb.append("<agent name=\"A" + i + "\" id=\"" + i + "\"/>");
		}
		sb.append("</agents><domains><domain name=\"D\" nbValues=\"" + d + "\">0.." + (d - 1) + "</domain></domains><variables>");
		for (int i = 1; i <= n; i++) {
			sb.append("<variable agent=\"A" + i + "\" name=\"X" + i + ".1\" id=\"1\" domain=\"D\"/>");
		}
		sb.append("</variables><relations>" + relations + "</relations><constraints>");
		for (int c = 0; c < constraints.length; c++) {
			String[] parts = constraints[c].split(":");
			String scope = ("X" + parts[0].trim().replace(" ", ".1 X") + ".1");
			sb.append("<constraint name=\"C" + c + "\" arity=\"" + scope.split(" ").length + "\" scope=\"" + scope
					+ "\" reference=\"" + parts[1] + "\"/>");
		}
		sb.append("</constraints></instance>");
		File file = File.createTempFile("instance", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), sb.toString());
		return file;
	}

	/** A random instance: each pair of agents is constrained with probability p1 by its own relation. */
	public static File random(Random rand, String type, int n, int d, double p1, boolean soft) throws IOException {
		StringBuilder relations = new StringBuilder();
		ArrayList<String> constraints = new ArrayList<String>();
		for (int i = 1; i <= n; i++) {
			for (int j = i + 1; j <= n; j++) {
				if (rand.nextDouble() < p1) {
					StringBuilder tuples = new StringBuilder();
					for (int a = 0; a < d; a++) {
						for (int b = 0; b < d; b++) {
							if (soft) {
								int cost = rand.nextInt(12);
								tuples.append(cost > 9 ? "infinity" : "" + cost).append(":").append(a + " " + b + "|");
							} else if (rand.nextDouble() < 0.4) {
								tuples.append(a + " " + b + "|");
							}
						}
					}
					String text = (tuples.length() == 0) ? "" : tuples.substring(0, tuples.length() - 1);
					relations.append("<relation name=\"R" + i + "_" + j + "\" arity=\"2\" semantics=\""
							+ (soft ? "soft" : "conflicts") + "\">" + text + "</relation>");
					constraints.add(i + " " + j + ":R" + i + "_" + j);
				}
			}
		}
		return write(type, n, d, relations.toString(), constraints.toArray(new String[0]));
	}

	public static InstanceParser parse(File file) {
		InstanceParser parser = new InstanceParser(file.getPath());
		parser.loadInstance(file.getPath());
		parser.parse(false);
		return parser;
	}

	/** The sum of the costs of every constraint of the instance under the solution. */
	public static double cost(File file, Instantiation solution) {
		double cost = 0;
		for (PConstraint constraint : parse(file).getMapOfConstraints().values()) {
			PVariable[] scope = constraint.getScope();
			int[] tuple = new int[scope.length];
			for (int i = 0; i < scope.length; i++) {
				tuple[i] = solution.getVarAssignment(scope[i].getVarIdentifier()).getValue();
			}
			cost += constraint.computeCostOf(tuple);
		}
		return cost;
	}

	/** The least cost of all assignments of the instance, infinity when none is finite. */
	public static double optimum(File file) {
		PVariable[] vars = parse(file).getMapOfVariables().values().toArray(new PVariable[0]);
		int[] index = new int[vars.length];
		double best = Double.POSITIVE_INFINITY;
		while (true) {
			Instantiation inst = new Instantiation();
			for (int i = 0; i < vars.length; i++) {
				inst.add(vars[i].getVarIdentifier(), vars[i].getDomain().getValues()[index[i]]);
			}
			best = Math.min(best, cost(file, inst));
			int i = 0;
			while (i < vars.length && ++index[i] == vars[i].getDomain().getValues().length) {
				index[i++] = 0;
			}
			if (i == vars.length) {
				return best;
			}
		}
	}

	/** Solves the instance; every thread of the run has ended when it returns. */
	public static DisSolverSimulator solve(File file, String protocol, String ordering, boolean slow) {
		DisProblem problem = new DisProblem(file.getPath(), protocol);
		DisSolverSimulator solver = new DisSolverSimulator(problem);
		solver.addCommunicationMetric();
		if (slow) {
			solver.setSlowCommunication();
		}
		solver.setCentralizedAO(AgentOrdering.getCentralizedAO(ordering));
		solver.solve();
		for (AbstractAgent agent : problem.getAgents().values()) {
			if (agent.isAlive()) {
				throw new AssertionError(agent.getName() + " still runs");
			}
		}
		if (problem.master.isAlive()) {
			throw new AssertionError("the master still runs");
		}
		return solver;
	}
}
