/*
 * Checks utility types in isolation. It covers HashList and Instantiation string round trips,
 * HashList index upkeep after sort, remove and subList, and Tools.MinOf choosing the least key on
 * ties. It also covers Tools.C binomials and the ordering of Message.Comparator, by NCCC time
 * first and then creation.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Test;

import kernel.VarIdentifier;
import kernel.com.Message;

public class UtilTest {

	@Test
	public void stringsRoundTrip() {
		HashList<VarIdentifier> list = new HashList<VarIdentifier>();
		list.add(new VarIdentifier(3, 2));
		list.add(new VarIdentifier(1));
		// A duplicate add returns false and leaves the list at two entries.
		assertFalse(list.add(new VarIdentifier(3, 2)));
		assertEquals(list, HashList.fromString(list.toString(), VarIdentifier.class));
		// VarIdentifier(1) equals VarIdentifier(1, 1), so the one-argument form stands for the
		// first variable of the agent.
		assertEquals(1, list.indexOf(new VarIdentifier(1, 1)));

		Instantiation inst = Instantiation.fromString("[X2.1=-1, X1.3=4]");
		assertEquals(4, inst.getVarAssignment(new VarIdentifier(1, 3)).getValue());
		// The input order is X2.1 then X1.3, but the text comes out sorted by identifier, and the
		// negative value survives the round trip.
		assertEquals("[X1.3=4, X2.1=-1]", inst.toString());
		assertEquals(inst.toString(), Instantiation.fromString(inst.toString()).toString());
	}

	/** The sorted list keeps its hashed positions right. */
	@Test
	public void indexFollowsSortingAndRemoval() {
		// After sorting the list is 3, 5, 9; removing 3 must shift 5 to index 0, and subList(1, 2)
		// must be just 9.
		HashList<Integer> list = new HashList<Integer>(java.util.Arrays.asList(5, 3, 9));
		list.sort(null);
		assertEquals(2, list.indexOf(9));
		list.remove(Integer.valueOf(3));
		assertEquals(0, list.indexOf(5));
		assertFalse(list.contains(3));
		assertEquals(new HashList<Integer>(java.util.Arrays.asList(9)), list.subList(1, 2));
	}

	@Test
	public void minOfTakesTheLeastKeyOnTies() {
		HashMap<VarIdentifier, Double> map = new HashMap<VarIdentifier, Double>();
		// Keys 3, 6 and 9 tie on the least value 1.0 and are inserted from 9 down, so the expected
		// 3 shows the tie is broken by key, not by insertion order.
		for (int i = 9; i >= 1; i--) {
			map.put(new VarIdentifier(i), (i % 3 == 0) ? 1.0 : 2.0);
		}
		assertEquals(new VarIdentifier(3), Tools.MinOf(map));
	}

	@Test
	public void binomials() {
		assertEquals(1, Tools.C(4, 0));
		assertEquals(6, Tools.C(4, 2));
		// k larger than n gives 0; C(20, 10) = 184756.
		assertEquals(0, Tools.C(2, 3));
		assertEquals(184756, Tools.C(20, 10));
	}

	/** A copy of a message at the same time still finds its own place in the delayed queue. */
	@Test
	public void messagesAreOrderedByTimeThenCreation() {
		Message first = new Message("ok?", new VarIdentifier(1));
		first.setNCCCs(10);
		Message copy = first.clone();
		Message earlier = new Message("ok?", new VarIdentifier(2));
		earlier.setNCCCs(5);
		TreeSet<Message> queue = new TreeSet<Message>(new Message.Comparator());
		// The copy has the same NCCCs as the original, yet both adds must succeed, so the
		// comparator never treats them as equal.
		assertTrue(queue.add(copy));
		assertTrue(queue.add(first));
		assertTrue(queue.add(earlier));
		assertEquals(earlier, queue.first());
		// earlier, at 5 NCCCs, comes first; first, created before its copy, comes next at 10.
		assertEquals(first, queue.higher(earlier));
	}
}
