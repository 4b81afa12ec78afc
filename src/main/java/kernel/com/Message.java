package kernel.com;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import kernel.VarIdentifier;

/**
 * A message between agents: its type, sender, receiver and contents, stamped with the NCCC
 * time at which it can be delivered. Each message gets a unique number when it is made.
 */
public class Message implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private static final AtomicLong counter = new AtomicLong();

	private final String type;
	private VarIdentifier senderId;
	private VarIdentifier receiverId;
	private HashMap<String, Object> contents = new HashMap<String, Object>();
	private long NCCCs = 0;
	private long totalNumMessage = 0;
	private long number = counter.incrementAndGet();

	public Message(String type, VarIdentifier senderId) {
		this.type = type;
		this.senderId = senderId;
	}

	public String getType() {
		return type;
	}

	public boolean contains(String key) {
		return contents.containsKey(key);
	}

	public Object get(String key) {
		return contents.get(key);
	}

	public void addContents(String key, Object value) {
		contents.put(key, value);
	}

	public VarIdentifier getSenderId() {
		return senderId;
	}

	public void setSenderId(VarIdentifier senderId) {
		this.senderId = senderId;
	}

	public VarIdentifier getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(VarIdentifier receiverId) {
		this.receiverId = receiverId;
	}

	public long getNCCCs() {
		return NCCCs;
	}

	public void setNCCCs(long nccc) {
		this.NCCCs = nccc;
	}

	public void setTotalNumMessage(long n) {
		this.totalNumMessage = n;
	}

	/** A copy with the same contents and a new unique number. */
	@SuppressWarnings("unchecked")
	@Override
	public Message clone() {
		try {
			Message m = (Message) super.clone();
			m.contents = (HashMap<String, Object>) contents.clone();
			m.number = counter.incrementAndGet();
			return m;
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public String toString() {
		return type + "#" + number + "(" + senderId + "->" + receiverId + ", NCCCs=" + NCCCs + ", n=" + totalNumMessage
				+ ", " + contents.keySet() + ")";
	}

	/** Orders messages by their NCCC time, then by their unique number. */
	public static class Comparator implements java.util.Comparator<Message> {
		@Override
		public int compare(Message m1, Message m2) {
			int cmp = Long.compare(m1.NCCCs, m2.NCCCs);
			return (cmp != 0) ? cmp : Long.compare(m1.number, m2.number);
		}
	}
}
