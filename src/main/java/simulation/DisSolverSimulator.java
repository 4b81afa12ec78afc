package simulation;

import java.util.HashMap;
import java.util.concurrent.locks.LockSupport;

import kernel.AbstractAgent;
import kernel.VarIdentifier;
import kernel.com.Message;
import kernel.order.CentralizedAO;
import kernel.order.TreeDisAO;
import kernel.order.TreeOrder;

import simple.SimpleAgent;

import simulation.metric.CommunicationMetric;
import simulation.metric.MetricListener;

import util.HashList;
import util.Instantiation;

/**
 * Runs a distributed problem: starts the master and the agents, releases the delayed messages
 * when everyone waits, and ends the run on the master's verdict, on quiescence or at the NCCC
 * cut-off.
 */
public class DisSolverSimulator extends MailerAMDS {

	public static final String SUCCESS = "SUCCESS";
	public static final String TIMEOUT = "TIMEOUT";

	private final HashList<VarIdentifier> registered = new HashList<VarIdentifier>();

	private long cutOffNCCCs = Long.MAX_VALUE;

	private String endState = null;

	public DisSolverSimulator(DisProblem disProb) {
		super(disProb);
		master = disProb.master;
		setMailerAsCommunicationInterface();
	}

	public void addCommunicationMetric() {
		master.addMetric(new CommunicationMetric());
	}

	public void setCutOffNCCCs(long cutOffNCCCs) {
		this.cutOffNCCCs = cutOffNCCCs;
	}

	/** The master builds the order; with a tree order each agent orders itself by a TreeDisAO. */
	public void setCentralizedAO(CentralizedAO centralizedAO) {
		master.setCentralizedAO(centralizedAO);
		if (centralizedAO instanceof TreeOrder) {
			for (AbstractAgent agent : problem.getAgents().values()) {
				agent.agentOrder = new TreeDisAO(agent);
			}
		}
	}

	public void solve() {
		master.start();
		for (AbstractAgent agent : problem.getAgents().values()) {
			agent.start();
		}
		while (endState == null) {
			LockSupport.parkNanos(50000);
			endState = checkEnd();
		}
		master.stopMaster();
		for (AbstractAgent agent : problem.getAgents().values()) {
			agent.stopAgent();
		}
		try {
			master.join();
			for (AbstractAgent agent : problem.getAgents().values()) {
				agent.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Holds the mailer, so that no message moves while every agent is looked at: when all wait
	 * with no message queued, nothing can happen any more, and the master's verdict, if any, is
	 * final.
	 */
	private synchronized String checkEnd() {
		if (master.getEndState() != null) {
			return master.getEndState();
		}
		if (getCurrentNCCCs() >= cutOffNCCCs) {
			return TIMEOUT;
		}
		if (checkStillness()) {
			whenStillness();
		} else if (delayedMsgsQueue.isEmpty() && master.isWaitingForMessage()) {
			for (AbstractAgent agent : problem.getAgents().values()) {
				if (!agent.isWaitingForMessage()) {
					return null;
				}
			}
			return (master.getEndState() != null) ? master.getEndState() : SUCCESS;
		}
		return null;
	}

	private synchronized long getCurrentNCCCs() {
		long max = NCCCs;
		for (AbstractAgent agent : problem.getAgents().values()) {
			max = Math.max(max, agent.getNCCCs());
		}
		return max;
	}

	public String getEndState() {
		return endState;
	}

	/** The optimum that the master received, else the value of each assigned variable. */
	public Instantiation getSolution() {
		if (master.getSolution() != null) {
			return master.getSolution();
		}
		Instantiation solution = new Instantiation();
		for (AbstractAgent agent : problem.getAgents().values()) {
			SimpleAgent simpleAgent = (SimpleAgent) agent;
			if (simpleAgent.var.isAssigned()) {
				solution.add(simpleAgent.getVarIdentifier(), simpleAgent.var.getValue());
			}
		}
		return solution;
	}

	public HashMap<String, Double> getStatistics() {
		HashMap<String, Double> all = new HashMap<String, Double>();
		all.put("NCCCs", (double) getCurrentNCCCs());
		all.put("Cost", master.getCost());
		for (MetricListener metric : master.getMetrics()) {
			all.putAll(metric.getMetrics());
		}
		HashMap<String, Double> statistics = new HashMap<String, Double>();
		for (String key : master.getStatisticsKeys()) {
			if (all.containsKey(key)) {
				statistics.put(key, all.get(key));
			}
		}
		return statistics;
	}

	/** Records the clock of the sender. */
	@Override
	public synchronized void updateAgentsLoad(Message msg) {
		CCs.merge(msg.getSenderId().toString(), msg.getNCCCs(), Math::max);
	}

	@Override
	public void register(VarIdentifier varId) {
		registered.add(varId);
	}

	@Override
	public boolean isRegistered(VarIdentifier varId) {
		return registered.contains(varId);
	}

	@Override
	public HashList<VarIdentifier> getRegisteredAgentIds() {
		return registered;
	}
}
