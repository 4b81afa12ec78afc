package protocols;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kernel.AbstractMaster;
import kernel.StopException;
import kernel.VarIdentifier;
import kernel.com.Message;
import kernel.com.MessageHandler;
import kernel.vars.integer.IntExternalVar;

import simple.SimpleAgent;

import util.HashList;

/**
 * Asynchronous backtracking. An agent tells its value to the lower agents it is linked with
 * (ok?), keeps for each removed value the nogood that removed it, and sends the resolvent of
 * its nogoods to the lowest agent in it when no value is left (ngd), asking the agents of a
 * received nogood that it does not know yet for their values (adl). An empty nogood proves that
 * there is no solution: the master is told FAILURE. Quiescence means that a solution is reached.
 */
public class ABTAgent extends SimpleAgent {

	/** The assignments that removed each value. */
	private final HashMap<Integer, HashMap<VarIdentifier, Integer>> nogoods = new HashMap<Integer, HashMap<VarIdentifier, Integer>>();

	/** The lower agents that are told this agent's value. */
	private final HashList<VarIdentifier> lowerLinks = new HashList<VarIdentifier>();

	/** The constraints checked by this agent, those with the highest other agents first. */
	private ArrayList<Integer> toCheck;

	public ABTAgent(VarIdentifier varId, int[] domain) {
		super(varId, domain);
		new MessageHandler(this, "ok?") {
			@Override
			public void processMessage(Message msg) {
				makeExternalVar(msg.getSenderId()).setValue((Integer) msg.get("value"));
				removeIncoherentNogoods();
				checkAgentView();
			}
		};
		new MessageHandler(this, "ngd") {
			@SuppressWarnings("unchecked")
			@Override
			public void processMessage(Message msg) {
				resolveConflict((HashMap<VarIdentifier, Integer>) msg.get("nogood"), msg.getSenderId());
			}
		};
		new MessageHandler(this, "adl") {
			@Override
			public void processMessage(Message msg) {
				lowerLinks.add(msg.getSenderId());
				if (var.isAssigned()) {
					sendOk(msg.getSenderId());
				}
			}
		};
	}

	@Override
	protected void solve() throws StopException, InterruptedException {
		int myRank = agentOrder.getRankOf(getVarIdentifier());
		for (VarIdentifier neighbor : communicator.getNeighbors()) {
			if (agentOrder.getRankOf(neighbor) > myRank) {
				lowerLinks.add(neighbor);
			}
		}
		toCheck = constraintHandler.getConstraintsToCheck();
		toCheck.sort((c1, c2) -> Integer.compare(lowestRank(c1), lowestRank(c2)));
		checkAgentView();
		while (true) {
			blockingReceiveMessage(null, 0);
		}
	}

	/** The greatest rank among the other agents of constraint c, -1 for a unary one. */
	private int lowestRank(int c) {
		int rank = -1;
		for (VarIdentifier varId : constraintHandler.getScope(c)) {
			if (!varId.equals(getVarIdentifier())) {
				rank = Math.max(rank, agentOrder.getRankOf(varId));
			}
		}
		return rank;
	}

	private void checkAgentView() {
		HashMap<VarIdentifier, Integer> view = agentView.getValues();
		if (var.isAssigned() && conflictOf(var.getValue(), view) == null) {
			return;
		}
		var.setValue(null);
		for (int value : var.getDomain()) {
			if (!nogoods.containsKey(value)) {
				HashMap<VarIdentifier, Integer> conflict = conflictOf(value, view);
				if (conflict == null) {
					var.setValue(value);
					for (VarIdentifier lower : lowerLinks) {
						sendOk(lower);
					}
					return;
				}
				nogoods.put(value, conflict);
			}
		}
		backtrack();
	}

	/**
	 * The assignments of the other agents of the first constraint that the value breaks, or null
	 * when it breaks none that can be checked.
	 */
	private HashMap<VarIdentifier, Integer> conflictOf(int value, HashMap<VarIdentifier, Integer> view) {
		VarIdentifier me = getVarIdentifier();
		HashMap<VarIdentifier, Integer> values = new HashMap<VarIdentifier, Integer>(view);
		values.put(me, value);
		for (int c : toCheck) {
			VarIdentifier[] scope = constraintHandler.getScope(c);
			boolean known = true;
			for (VarIdentifier varId : scope) {
				known &= values.containsKey(varId);
			}
			if (known && constraintHandler.cost(c, values) == Double.POSITIVE_INFINITY) {
				HashMap<VarIdentifier, Integer> conflict = new HashMap<VarIdentifier, Integer>();
				for (VarIdentifier varId : scope) {
					if (!varId.equals(me)) {
						conflict.put(varId, values.get(varId));
					}
				}
				return conflict;
			}
		}
		return null;
	}

	private void backtrack() {
		HashMap<VarIdentifier, Integer> resolvent = new HashMap<VarIdentifier, Integer>();
		for (HashMap<VarIdentifier, Integer> nogood : nogoods.values()) {
			resolvent.putAll(nogood);
		}
		if (resolvent.isEmpty()) {
			Message msg = createMessage("End");
			msg.addContents("state", "FAILURE");
			msg.setReceiverId(AbstractMaster.MasterVarId);
			sendMessage(msg);
			return;
		}
		VarIdentifier culprit = agentOrder.getLowerAgent(new HashList<VarIdentifier>(resolvent.keySet()));
		Message msg = createMessage("ngd");
		msg.addContents("nogood", resolvent);
		msg.setReceiverId(culprit);
		sendMessage(msg);
		agentView.get(culprit).setValue(null);
		removeIncoherentNogoods();
		checkAgentView();
	}

	private void resolveConflict(HashMap<VarIdentifier, Integer> nogood, VarIdentifier sender) {
		VarIdentifier me = getVarIdentifier();
		if (!var.isAssigned() || !nogood.get(me).equals(var.getValue())) {
			return;
		}
		HashMap<VarIdentifier, Integer> lhs = new HashMap<VarIdentifier, Integer>(nogood);
		lhs.remove(me);
		for (Map.Entry<VarIdentifier, Integer> e : lhs.entrySet()) {
			IntExternalVar known = agentView.get(e.getKey());
			if (known != null && known.isAssigned() && !known.getValue().equals(e.getValue())) {
				sendOk(sender);
				return;
			}
		}
		for (Map.Entry<VarIdentifier, Integer> e : lhs.entrySet()) {
			if (!communicator.isNeighbor(e.getKey())) {
				communicator.addNeighbor(e.getKey());
				Message msg = createMessage("adl");
				msg.setReceiverId(e.getKey());
				sendMessage(msg);
			}
			IntExternalVar known = makeExternalVar(e.getKey());
			if (!known.isAssigned()) {
				known.setValue(e.getValue());
			}
		}
		nogoods.put(var.getValue(), lhs);
		var.setValue(null);
		checkAgentView();
	}

	/** Drops the nogoods whose assignments the agent view no longer holds. */
	private void removeIncoherentNogoods() {
		HashMap<VarIdentifier, Integer> view = agentView.getValues();
		nogoods.values().removeIf(nogood -> {
			for (Map.Entry<VarIdentifier, Integer> e : nogood.entrySet()) {
				if (!e.getValue().equals(view.get(e.getKey()))) {
					return true;
				}
			}
			return false;
		});
	}

	private void sendOk(VarIdentifier receiver) {
		Message msg = createMessage("ok?");
		msg.addContents("value", var.getValue());
		msg.setReceiverId(receiver);
		sendMessage(msg);
	}
}
