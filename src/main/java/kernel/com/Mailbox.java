package kernel.com;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import kernel.StopException;

/**
 * The queue of received messages of an agent or the master, and the handler of each message
 * type. A message waits in the queue until its owner asks for its type.
 */
public class Mailbox {

	private final LinkedList<Message> queue = new LinkedList<Message>();
	private final HashMap<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();
	private String waitingType = null;
	private boolean waiting = false;
	private boolean stopped = false;

	public synchronized void register(String type, MessageHandler handler) {
		handlers.put(type, handler);
	}

	public synchronized MessageHandler getHandler(String type) {
		MessageHandler handler = handlers.get(type);
		if (handler == null) {
			throw new Error("no handler for messages of type " + type);
		}
		return handler;
	}

	public synchronized void put(Message msg) {
		queue.add(msg);
		notifyAll();
	}

	/**
	 * Takes the first message of the type (any type when null), waiting for it at most timeout
	 * milliseconds (0: no timeout); null when the time is over.
	 */
	public synchronized Message take(String type, long timeout) throws InterruptedException, StopException {
		long deadline = System.currentTimeMillis() + timeout;
		while (true) {
			if (stopped) {
				throw new StopException();
			}
			Message msg = find(type);
			if (msg != null) {
				queue.remove(msg);
				return msg;
			}
			long rest = deadline - System.currentTimeMillis();
			if (timeout > 0 && rest <= 0) {
				return null;
			}
			waitingType = type;
			waiting = true;
			try {
				wait(timeout > 0 ? rest : 0);
			} finally {
				waiting = false;
			}
		}
	}

	private Message find(String type) {
		for (Iterator<Message> it = queue.iterator(); it.hasNext();) {
			Message msg = it.next();
			if (type == null || type.equals(msg.getType())) {
				return msg;
			}
		}
		return null;
	}

	/** True while the owner waits and no queued message is of the type it waits for. */
	public synchronized boolean isWaiting() {
		return waiting && find(waitingType) == null;
	}

	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}
}
