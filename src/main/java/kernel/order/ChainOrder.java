package kernel.order;

/**
 * Marks the centralized orderings that put the agents in a chain.
 */
public interface ChainOrder {
}
