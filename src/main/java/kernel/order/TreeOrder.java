package kernel.order;

/**
 * Marks the centralized orderings that arrange the agents in a tree; each agent then orders
 * itself through a TreeDisAO.
 */
public interface TreeOrder {
}
