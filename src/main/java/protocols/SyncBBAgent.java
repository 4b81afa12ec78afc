package protocols;

import java.util.ArrayList;
import java.util.HashMap;

import kernel.AbstractMaster;
import kernel.StopException;
import kernel.VarIdentifier;
import kernel.com.Message;
import kernel.com.MessageHandler;

import simple.SimpleAgent;

/**
 * Synchronous branch and bound over the chain of the agent order. The current partial
 * assignment and its cost go down the chain (CPA); the upper bound and the best assignment come
 * back when an agent has tried all its values (BT). Each agent adds the cost of the constraints
 * of which it is the last agent. When the first agent has tried all its values, the master gets
 * the best assignment and its cost, or FAILURE when no assignment has a finite cost.
 */
public class SyncBBAgent extends SimpleAgent {

	private HashMap<VarIdentifier, Integer> cpa;
	private double cpaCost;
	private double upperBound = Double.POSITIVE_INFINITY;
	private HashMap<VarIdentifier, Integer> best = null;
	private int valueIndex;

	private ArrayList<Integer> toCheck;

	public SyncBBAgent(VarIdentifier varId, int[] domain) {
		super(varId, domain);
		new MessageHandler(this, "CPA") {
			@SuppressWarnings("unchecked")
			@Override
			public void processMessage(Message msg) {
				cpa = (HashMap<VarIdentifier, Integer>) msg.get("cpa");
				cpaCost = (Double) msg.get("cost");
				receiveBound(msg);
				valueIndex = 0;
				tryValues();
			}
		};
		new MessageHandler(this, "BT") {
			@Override
			public void processMessage(Message msg) {
				receiveBound(msg);
				valueIndex++;
				tryValues();
			}
		};
	}

	@SuppressWarnings("unchecked")
	private void receiveBound(Message msg) {
		upperBound = (Double) msg.get("ub");
		best = (HashMap<VarIdentifier, Integer>) msg.get("best");
	}

	@Override
	protected void solve() throws StopException, InterruptedException {
		toCheck = constraintHandler.getConstraintsToCheck();
		if (agentOrder.getPreviousOf(getVarIdentifier()) == null) {
			cpa = new HashMap<VarIdentifier, Integer>();
			cpaCost = 0;
			valueIndex = 0;
			tryValues();
		}
		while (true) {
			blockingReceiveMessage(null, 0);
		}
	}

	/**
	 * From the current value on, extends the partial assignment with the first value whose cost
	 * stays below the upper bound and hands it on; the last agent records each such value as the
	 * new best. With no value left, hands the bound back.
	 */
	private void tryValues() {
		VarIdentifier me = getVarIdentifier();
		VarIdentifier next = agentOrder.getNextOf(me);
		int[] domain = var.getDomain();
		for (; valueIndex < domain.length; valueIndex++) {
			HashMap<VarIdentifier, Integer> extended = new HashMap<VarIdentifier, Integer>(cpa);
			extended.put(me, domain[valueIndex]);
			double cost = cpaCost;
			for (int c : toCheck) {
				cost += constraintHandler.cost(c, extended);
			}
			if (cost < upperBound) {
				var.setValue(domain[valueIndex]);
				if (next == null) {
					upperBound = cost;
					best = extended;
				} else {
					Message msg = createMessage("CPA");
					msg.addContents("cpa", extended);
					msg.addContents("cost", cost);
					send(msg, next);
					return;
				}
			}
		}
		VarIdentifier previous = agentOrder.getPreviousOf(me);
		if (previous == null) {
			Message msg = createMessage("End");
			msg.addContents("state", (best == null) ? "FAILURE" : "SUCCESS");
			if (best != null) {
				msg.addContents("solution", best);
				msg.addContents("cost", upperBound);
			}
			msg.setReceiverId(AbstractMaster.MasterVarId);
			sendMessage(msg);
		} else {
			send(createMessage("BT"), previous);
		}
	}

	private void send(Message msg, VarIdentifier receiver) {
		msg.addContents("ub", upperBound);
		msg.addContents("best", best);
		msg.setReceiverId(receiver);
		sendMessage(msg);
	}
}
