package kernel.order;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import kernel.VarIdentifier;

import util.HashList;

/**
 * Implements a RandomAO Agent Ordering
 */
public class RandomAO extends CentralizedAO implements ChainOrder {

	/** A personal random generator **/
	Random rand = new Random();

	/**
	 * The generator is reseeded from the clock on every build, so the field's initial seed never
	 * matters. Two builds in the same millisecond give the same order.
	 */
	@Override
	public HashList<VarIdentifier> buildAgentsOrder() {

		// Seed the Random Generator
		rand.setSeed(System.currentTimeMillis());

		// Creates an empty order
		HashList<VarIdentifier> order = new HashList<VarIdentifier>();

		// Then the main loop, A while loop where at each iteration, we take an
		// agent chosen at random and put it in the end of the order list until
		// there is no node left.
		List<VarIdentifier> list = new HashList<VarIdentifier>(
				this.agentsComplexity.keySet());
		while (!list.isEmpty()) {
			// Take an agent chosen at random in this list and put it in
			// the order
			int choosen = rand.nextInt(list.size());
			// Removing by index returns the chosen agent, so each agent is placed exactly once and
			// the loop runs once per agent.
			order.add(list.remove(choosen));
		}

		return order;
	}

	// --------------------------------
	// Static version of this algorithm
	// --------------------------------
	/**
	 * Centralized version of this algorithm
	 * 
	 * @param complexities
	 *            the complexities of the agents
	 * @return the order of the agents
	 */
	public static HashList<VarIdentifier> buildpriorityTree(
			HashMap<VarIdentifier, AgentComplexity> complexities) {
		// A fresh generator seeded from the clock is created on each call; calls in the same
		// millisecond repeat the same order.
		Random rand = new Random();
		// Seed the Random Generator
		rand.setSeed(System.currentTimeMillis());

		// Creates an empty order
		HashList<VarIdentifier> order = new HashList<VarIdentifier>();

		// Then the main loop, A while loop where at each iteration, we take an
		// agent chosen at random and put it in the end of the order list until
		// there is no node left.
		List<VarIdentifier> list = new HashList<VarIdentifier>(
				complexities.keySet());
		while (!list.isEmpty()) {
			// Take an agent chosen at random in this list and put it in
			// the order
			int choosen = rand.nextInt(list.size());
			// Each draw shrinks the list by one, so the result holds every key of complexities
			// exactly once.
			order.add(list.remove(choosen));
		}

		return order;
	}
}
