package kernel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import kernel.com.CommunicationInterface;
import kernel.com.Mailbox;
import kernel.com.Message;
import kernel.com.MessageHandler;
import kernel.order.CentralizedAO;

import simulation.metric.MetricListener;

import util.Instantiation;

/**
 * The master of a run, a thread beside the agents: it hosts the centralized agent ordering and
 * receives the end of the run, an "End" message with the state and, for an optimisation, the
 * best assignment and its cost. The metrics of the run ride in every message it sends.
 */
public abstract class AbstractMaster extends Thread {

	public static final VarIdentifier MasterVarId = new VarIdentifier(0);

	protected final int numAgents;

	protected CommunicationInterface communicationInterface;

	protected final Vector<MetricListener> metrics = new Vector<MetricListener>();

	private final Mailbox mailbox = new Mailbox();

	private volatile String endState = null;
	private Instantiation solution = null;
	// A run that finds no solution has no finite cost.
	private double cost = Double.POSITIVE_INFINITY;

	public AbstractMaster(int numAgents) {
		this.numAgents = numAgents;
		addHandler("End", new MessageHandler(null, "End") {
			@SuppressWarnings("unchecked")
			@Override
			public void processMessage(Message msg) throws StopException {
				if (msg.contains("solution")) {
					solution = new Instantiation();
					for (Map.Entry<VarIdentifier, Integer> e : ((HashMap<VarIdentifier, Integer>) msg.get("solution")).entrySet()) {
						solution.add(e.getKey(), e.getValue());
					}
					cost = (Double) msg.get("cost");
				}
				endState = (String) msg.get("state");
			}
		});
	}

	/** The state that a protocol reported by an "End" message, or null while none did. */
	public String getEndState() {
		return endState;
	}

	/** The best assignment that an optimisation reported, or null. */
	public Instantiation getSolution() {
		return solution;
	}

	public double getCost() {
		return cost;
	}

	public int getNumAgents() {
		return numAgents;
	}

	/** The names of the statistics of a run, in the order of the result columns. */
	public abstract ArrayList<String> getStatisticsKeys();

	public void setCentralizedAO(CentralizedAO centralizedAO) {
		centralizedAO.setMaster(this);
		addHandler("AgentOrdering", centralizedAO);
	}

	public void addHandler(String type, MessageHandler handler) {
		mailbox.register(type, handler);
	}

	public void addMetric(MetricListener metric) {
		metrics.add(metric);
	}

	public Vector<MetricListener> getMetrics() {
		return metrics;
	}

	public Message createMessage(String type) {
		return new Message(type, MasterVarId);
	}

	public void broadcast(Message msg, VarIdentifier sender) {
		msg.setSenderId(sender);
		msg.addContents("metric", metrics);
		communicationInterface.broadcast(msg);
	}

	public void sendMessage(Message msg) {
		msg.setSenderId(MasterVarId);
		msg.addContents("metric", metrics);
		communicationInterface.sendMessage(msg);
	}

	public void setCommunicationInterface(CommunicationInterface communicationInterface) {
		this.communicationInterface = communicationInterface;
	}

	public void notifyReception(Message msg) {
		mailbox.put(msg);
	}

	public boolean isWaitingForMessage() {
		return mailbox.isWaiting() || !isAlive();
	}

	public void stopMaster() {
		mailbox.stop();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Message msg = mailbox.take(null, 0);
				mailbox.getHandler(msg.getType()).processMessage(msg);
			}
		} catch (StopException | InterruptedException e) {
		}
	}
}
