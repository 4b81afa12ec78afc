package kernel;

import kernel.com.Message;

/**
 * Told of every message that the agent it observes sends.
 */
public interface AgentObserver {

	void messageSent(Message msg);
}
