package simulation.metric;

import java.util.HashMap;

/**
 * Measures a run; its figures join the run's statistics.
 */
public interface MetricListener {

	HashMap<String, Double> getMetrics();
}
