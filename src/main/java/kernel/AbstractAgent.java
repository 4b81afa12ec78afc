package kernel;

import java.util.ArrayList;

import kernel.com.CommunicationInterface;
import kernel.com.Mailbox;
import kernel.com.Message;
import kernel.com.MessageHandler;
import kernel.order.AgentOrdering;
import kernel.vars.integer.IntExternalVar;

import util.HashList;
import util.Logger;

/**
 * An agent of the simulation, run as a thread. Its clock counts its constraint checks: it moves
 * to the time of each message it takes and stamps each message it sends.
 */
public abstract class AbstractAgent extends Thread {

	public AgentView agentView = new AgentView();

	public ConstraintHandler constraintHandler = new ConstraintHandler(this);

	public Communicator communicator = new Communicator();

	/** The other variables of the same agent of the instance. */
	public HashList<VarIdentifier> localAgents = new HashList<VarIdentifier>();

	public AgentOrdering agentOrder;

	/** The agent's clock, in constraint checks. */
	protected volatile long NCCCs = 0;

	protected CommunicationInterface communicationInterface;

	private final Mailbox mailbox = new Mailbox();

	private final ArrayList<AgentObserver> observers = new ArrayList<AgentObserver>();

	public AbstractAgent() {
		agentOrder = new AgentOrdering(this);
	}

	public abstract VarIdentifier getVarIdentifier();

	public abstract int getMaxDomainSize();

	public abstract int getNbVars();

	public long getNCCCs() {
		return NCCCs;
	}

	public void log(String line, int level) {
		if (level <= Logger.level) {
			System.err.println(getVarIdentifier() + ": " + line);
		}
	}

	public void addHandler(String type, MessageHandler handler) {
		mailbox.register(type, handler);
	}

	public synchronized void addObserver(AgentObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void setCommunicationInterface(CommunicationInterface communicationInterface) {
		this.communicationInterface = communicationInterface;
	}

	public Message createMessage(String type) {
		return new Message(type, getVarIdentifier());
	}

	public void sendMessage(Message msg) {
		msg.setNCCCs(NCCCs);
		synchronized (this) {
			for (AgentObserver observer : observers) {
				observer.messageSent(msg);
			}
		}
		communicationInterface.sendMessage(msg);
	}

	/**
	 * Waits for the next message of the type (any type when null; 0 = no timeout), moves the
	 * clock to its time and hands it to the handler of its type.
	 */
	public void blockingReceiveMessage(String type, long timeout) throws InterruptedException, StopException {
		Message msg = mailbox.take(type, timeout);
		if (msg != null) {
			NCCCs = Math.max(NCCCs, msg.getNCCCs());
			mailbox.getHandler(msg.getType()).processMessage(msg);
		}
	}

	public IntExternalVar makeExternalVar(VarIdentifier varId) {
		return agentView.add(varId);
	}

	public void notifyReception(Message msg) {
		mailbox.put(msg);
	}

	/** True when the agent waits and holds no message that it can take; a finished thread waits too. */
	public boolean isWaitingForMessage() {
		return mailbox.isWaiting() || !isAlive();
	}

	public void stopAgent() {
		mailbox.stop();
	}
}
