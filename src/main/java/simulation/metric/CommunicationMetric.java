/*
 * Counts each messageSent notification with an atomic counter, so calls from concurrent senders
 * are all counted, and getMetrics reports the total as a double under the key "Messages".
 */
package simulation.metric;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import kernel.AgentObserver;
import kernel.com.Message;

/**
 * Counts the messages that the agents send.
 */
public class CommunicationMetric implements MetricListener, AgentObserver {

	private final AtomicLong messages = new AtomicLong();

	@Override
	public void messageSent(Message msg) {
		messages.incrementAndGet();
	}

	@Override
	public HashMap<String, Double> getMetrics() {
		HashMap<String, Double> metrics = new HashMap<String, Double>();
		metrics.put("Messages", (double) messages.get());
		return metrics;
	}
}
