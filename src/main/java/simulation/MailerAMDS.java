package simulation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import kernel.AbstractAgent;
import kernel.AbstractMaster;
import kernel.VarIdentifier;
import kernel.com.CommunicationInterface;
import kernel.com.Message;

/**
 * Base class for the simulated network. Messages are either handed straight to their receiver or
 * held in a queue keyed on a logical time counted in NCCCs, and released once the global NCCC
 * clock reaches that time.
 */
public abstract class MailerAMDS implements DisCPSolver, CommunicationInterface {


	protected DisProblem problem;
	protected int msgDelayCostCoefficient = 100;
	/**
	 * Copied once, when the object is built; a later setNetworkLatency does not change it.
	 */
	protected int delayCost = msgDelayCostCoefficient;
	protected AbstractMaster master;

	protected long NCCCs = 0;

	protected int numLossMsgs = 0;// the number of the lost messages in simulation
	protected long numMsgs = 0;// A message number: 1,2,...
	protected boolean evaluateMessageDelay = false;
	protected boolean evaluateMessageLoss = false;
	/**
	 * Applies only while evaluateMessageLoss is true: about 5 sends in 1000 are dropped.
	 */
	protected double msgLossProbability = 0.005;
	/**
	 * Set per send and cleared at the end of sendMessage, so one drop never carries over to the
	 * next message.
	 */
	protected boolean lossMsg = false;
	protected Random rand; // the message generator
	protected SortedSet<Message> delayedMsgsQueue;

	/*
	 * LTM : a 2D array that records for each pair of agents the logical time (in nccc) that a message is made
	 * available for delivery by the communication network
	 */
	protected volatile long[][] LTM;
	/* used for random Messages delivery */
	private int minDelayCost = 1;
	private int maxDelayCost = 1;

	protected HashMap<String, Long> CCs = null;

	public MailerAMDS(final DisProblem disProb) {
		problem = disProb;
		rand = new Random();
		delayedMsgsQueue = Collections.synchronizedSortedSet(new TreeSet<Message>(new Message.Comparator()));

		CCs = new HashMap<String, Long>();
	}

	/**
	 * Register all agents of the problem, and set the mailer as the communication interface of each agent and the
	 * master
	 */
	public void setMailerAsCommunicationInterface() {

		final HashMap<VarIdentifier, AbstractAgent> agents = problem.getAgents();

		AbstractAgent agent;

		final Iterator<VarIdentifier> it = agents.keySet().iterator();

		while (it.hasNext()) {
			agent = agents.get(it.next());
			agent.setCommunicationInterface(this);
			register(agent.getVarIdentifier());
		}
		register(AbstractMaster.MasterVarId);
		master.setCommunicationInterface(this);
		// Must run after every agent is registered and before any delayed send, since chooseDelay
		// indexes this array. It is sized n+1 so that agent ids 0..n can be used directly as
		// indices.
		LTM = new long[getNumAgents() + 1][getNumAgents() + 1];
	}

	/**
	 * 
	 * @return the number of agents
	 */
	public int getNumAgents() {
		return problem.getNumAgents();
	}

	/**
	 * 
	 * @return the network latency
	 */
	@Override
	public int getNetworkLatency() {
		return msgDelayCostCoefficient;
	}

	/**
	 * sets the network latency
	 */
	@Override
	public void setNetworkLatency(final int msgDelayCostCoefficient) {
		this.msgDelayCostCoefficient = msgDelayCostCoefficient;

	}

	/**
	 * 
	 * @return The total number of lost messages
	 */
	public int getNbLossMsgs() {
		return numLossMsgs;
	}

	@Override
	public void setFastCommunication() {
		evaluateMessageDelay = false;
	}

	@Override
	public void setSlowCommunication() {
		// The delay is drawn from [50, 100), so each message waits 50 to 99 NCCCs past the current
		// clock.
		minDelayCost = 50;
		maxDelayCost = 100;
		evaluateMessageDelay = true;
	}

	public synchronized void broadcast(final Message msg) {
		for (final VarIdentifier rcv : getRegisteredAgentIds()) {
			if ((rcv != msg.getSenderId()) && (!rcv.equals(AbstractMaster.MasterVarId))) {
				// Each receiver gets its own clone, so setting the receiver id does not change the
				// copies already sent. The sender and the master never receive a broadcast.
				final Message m = msg.clone();
				m.setReceiverId(rcv);
				sendMessage(m);
			}
		}

	}

	/**
	 * 
	 * @param msg
	 *            The message to deliver to its receiver agent
	 */
	public synchronized void sendMessage(final Message msg) {
		if (evaluateMessageLoss) {
			if (rand.nextFloat() < msgLossProbability) {
				lossMsg = true;
				numLossMsgs++;
			}
		}

		if (!lossMsg) {
			if (evaluateMessageDelay) {
				// Delayed path: the message is stamped with an availability time and queued. Any
				// queued messages that are already due are released at once.
				uponReceiveMessage(msg);
			} else {
				directSend(msg);
			}
		}// if not lostMsg

		lossMsg = false;

	}

	private synchronized void uponReceiveMessage(final Message msg) {

		synchronized (delayedMsgsQueue) {
			chooseDelay(msg);

			// The set rejects a message that the comparator finds equal to one already queued.
			// That is treated as fatal rather than dropping the message silently.
			if (delayedMsgsQueue.add(msg) != true) {
				throw new Error("can't add a message to delayed queue \n" + "message : " + msg.toString() + "\n"
						+ "Queue : " + delayedMsgsQueue.toString());
			}

			deliverMessages();

		}// synchronized

	}

	private synchronized void directSend(final Message msg) {

		// Counts only delivered messages; lost or still-queued messages are not numbered.
		numMsgs++;
		msg.setTotalNumMessage(numMsgs);

		updateAgentsLoad(msg);

		// The clock only moves forward: it becomes the larger of itself and the message's own NCCC
		// stamp.
		NCCCs = Math.max(NCCCs, msg.getNCCCs());

		final VarIdentifier agentId = msg.getReceiverId();
		if (!isRegistered(agentId))// agentId => externalID
		{
			// Thrown after the counters and load are updated, so a bad receiver still leaves those
			// changes in place.
			throw new Error("send message to an unknown agent: agentId=" + agentId + ")");
		}
		notifyReception(agentId, msg);

	}

	public abstract void updateAgentsLoad(Message msg);

	/**
	 * Releases queued messages in the order set by Message.Comparator. It stops at the first one
	 * whose time is past the clock and returns how many were delivered.
	 */
	private synchronized int deliverMessages() {

		int delivered = 0;
		final Iterator<Message> it = delayedMsgsQueue.iterator();

		while (it.hasNext()) {
			final Message msg = it.next();

			/* logical time of the message doesn't arrive till now */
			if (msg.getNCCCs() > NCCCs) {
				break;
			}

			/* this deliver doesn't depend on the receiver but on the NCCCs */
			msg.setNCCCs(NCCCs);
			// Removed through the iterator, because directSend does not touch the queue and
			// removal keeps the iteration valid.
			it.remove();

			directSend(msg);

			delivered++;
		}

		return delivered;
	}

	private synchronized void notifyReception(final VarIdentifier agentId, final Message msg) {

		if (!agentId.equals(AbstractMaster.MasterVarId)) {
			problem.getAgent(agentId).notifyReception(msg);
		} else {
			master.notifyReception(msg);
		}

	}


	/**
	 * Check if no agent is computing while some messages are still in the delayed queue.
	 * 
	 * @return true if all agents are waiting for a new message and the delayed queue is not empty
	 */

	protected boolean checkStillness() {
		// The master is checked like any agent; one busy participant is enough to report no
		// stillness.
		for (final VarIdentifier agentId : getRegisteredAgentIds()) {

			if (agentId.equals(AbstractMaster.MasterVarId)) {
				if (!master.isWaitingForMessage()) {
					return false;
				}
			} else {

				if (!problem.getAgent(agentId).isWaitingForMessage()) {
					return false;
				}

			}
		}

		/* some messages are in the delayed queue */
		if (!delayedMsgsQueue.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * Called when quiescence is reach : all agents are waiting for message, and messages wait in the delayed queue.
	 */
	protected int whenStillness() {

		if (delayedMsgsQueue.isEmpty()) {
			return 0;
		}

		/* we change the NCCCs to be the available time of the first msg */
		NCCCs = delayedMsgsQueue.first().getNCCCs();
		return deliverMessages();

	}

	@Override
	public void setMessageDelay(final int minCCs, final int maxCCs) {
		minDelayCost = minCCs;
		maxDelayCost = maxCCs;
		// Messages are delayed by a draw from [minCCs, maxCCs); an empty range delivers at once.
		evaluateMessageDelay = minCCs < maxCCs;
	}

	// to choose the NCCCs when the message should be made available for delivery
	public synchronized void chooseDelay(final Message msg) {

		updateAgentsLoad(msg);

		NCCCs = Math.max(NCCCs, msg.getNCCCs());

		final VarIdentifier from = msg.getSenderId();
		final VarIdentifier to = msg.getReceiverId();

		final int delay = minDelayCost + rand.nextInt(maxDelayCost - minDelayCost);
		final int i = from.getAgentId();
		final int j = to.getAgentId();

		// Keeps delivery first-in first-out per sender/receiver pair. For example, with clock 200,
		// delay 60 and a previous LTM of 300, this message becomes available at 300, not 260.
		LTM[i][j] = Math.max(NCCCs + delay, LTM[i][j]);// it cannot be less than NCCCs

		msg.setNCCCs(LTM[i][j]);
	}

	public DisProblem getDisProblem() {
		return problem;
	}

}
