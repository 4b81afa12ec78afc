package kernel.com;

import kernel.AbstractAgent;
import kernel.StopException;

/**
 * Processes the messages of one type for an agent; it registers itself with that agent.
 */
public abstract class MessageHandler {

	protected AbstractAgent myAgent;

	protected final String type;

	public MessageHandler(AbstractAgent agent, String type) {
		this.myAgent = agent;
		this.type = type;
		if (agent != null) {
			agent.addHandler(type, this);
		}
	}

	public Message createMessage() {
		return createMessage(type);
	}

	public Message createMessage(String type) {
		return (myAgent == null) ? new Message(type, null) : myAgent.createMessage(type);
	}

	public abstract void processMessage(Message msg) throws StopException;
}
