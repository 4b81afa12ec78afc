package simple;

import java.util.ArrayList;
import java.util.Arrays;

import kernel.AbstractMaster;

/**
 * The master of single-variable agents; an optimisation adds the cost to the statistics.
 */
public class SimpleMaster extends AbstractMaster {

	private final ArrayList<String> statisticsKeys;

	public SimpleMaster(int numAgents, boolean optimisation) {
		super(numAgents);
		statisticsKeys = new ArrayList<String>(Arrays.asList("NCCCs", "Messages"));
		if (optimisation) {
			statisticsKeys.add("Cost");
		}
	}

	@Override
	public ArrayList<String> getStatisticsKeys() {
		return new ArrayList<String>(statisticsKeys);
	}
}
