package simulation;

/**
 * The settings of the network of a distributed solver.
 */
public interface DisCPSolver {

	int getNetworkLatency();

	void setNetworkLatency(int latency);

	/** Messages are delivered at once. */
	void setFastCommunication();

	/** Messages are delivered after a delay counted in NCCCs. */
	void setSlowCommunication();

	void setMessageDelay(int minCCs, int maxCCs);
}
