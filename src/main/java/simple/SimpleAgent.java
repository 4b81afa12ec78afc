package simple;

import kernel.AbstractAgent;
import kernel.StopException;
import kernel.VarIdentifier;
import kernel.vars.integer.IntVar;

/**
 * An agent that holds a single variable. It takes part in the ordering, then runs its protocol
 * until the run is over.
 */
public abstract class SimpleAgent extends AbstractAgent {

	public IntVar var;

	public SimpleAgent(VarIdentifier varId, int[] domain) {
		var = new IntVar(varId, domain);
		setName("Agent-" + varId);
	}

	@Override
	public VarIdentifier getVarIdentifier() {
		return var.getVarIdentifier();
	}

	@Override
	public int getMaxDomainSize() {
		return var.getDomain().length;
	}

	@Override
	public int getNbVars() {
		return 1;
	}

	/** The protocol: runs until a StopException ends it. */
	protected abstract void solve() throws StopException, InterruptedException;

	@Override
	public void run() {
		try {
			agentOrder.startDisAO();
			agentOrder.initialize();
			solve();
		} catch (StopException e) {
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
