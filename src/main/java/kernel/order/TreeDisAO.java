package kernel.order;

import kernel.AbstractAgent;
import kernel.VarIdentifier;
import kernel.com.Message;

import simple.SimpleAgent;

import util.HashList;
import util.graph.Vertex;
import util.tree.AbstractTree;

/**
 * This class represents a distributed agent ordering component of one agent.
 * In order for this class to be used we assume that an agent has already received the ordering from master.
 */

public class TreeDisAO extends AgentOrdering {

	protected VarIdentifier parentId;
	protected HashList<VarIdentifier> childrenIds;
	protected AbstractTree<VarIdentifier> orderTree;
	protected HashList<VarIdentifier> descendants;
	protected HashList<VarIdentifier> ancestors;
	
	private HashList <VarIdentifier> pseudoDecendants = null;
	private HashList <VarIdentifier> pseudoAncestors= null;


	/**
	 * Constructor
	 * @param agent the one that uses this agent ordering
	 */
	public TreeDisAO(AbstractAgent agent) {
		super(agent);
	}

	/**
	 * Processes a message conatining a tree order.
	 * @param msg
	 */
	@Override
	public void processOrder(Message msg) {
		// rcvOrder is set only after all fields are parsed, so a failed parse leaves it unchanged.
		super.processOrder(msg);
		String parent = (String) msg.get("Parent-Id");
		parentId = parent.equals("null") ? null : VarIdentifier.fromString(parent);
		childrenIds = HashList.fromString((String)msg.get("Children-Ids"), VarIdentifier.class);
		orderTree = AbstractTree.fromString((String)msg.get("Tree"), VarIdentifier.class);
		rcvOrder = true;
	}

	/**
	 * Requires processOrder to have run; otherwise childrenIds is null and the loop throws
	 * NullPointerException.
	 */
	@Override
	public void initialize() {
		//add links about links to children in orderTree which are not already neighbors
		for (VarIdentifier chId : childrenIds)
			if (!myAgent.communicator.isNeighbor(chId))
				addLink(chId);
		//add link to parent if not already neighbor.
		if (parentId != null && !myAgent.communicator.isNeighbor(parentId))
			addLink(new VarIdentifier(parentId));

		// Tree links are added before this check, so a non-SimpleAgent still gains them before the
		// exception is thrown.
		if (myAgent instanceof SimpleAgent)
		{
			VarIdentifier varId = ((SimpleAgent)myAgent).var.getVarIdentifier();
			descendants = orderTree.getDescendantsData(varId);
			ancestors = orderTree.getAncestorsData(varId);
			pseudoAncestors = getPseudoAncestors(varId);
			pseudoDecendants = getPseudoDescendants(varId);
		}
		else
		{
			throw new UnsupportedOperationException("not yet implemented for complex agents");
		}
	}

	/**
	 * Adds two sided link to agent with agentId.
	 * This method is used to add additional links representing links in pseudo tree, which do not exist in original CG.
	 * @param varId
	 */
	private void addLink(VarIdentifier varId) {
		myAgent.makeExternalVar(varId);
		myAgent.communicator.addNeighbor(varId);
	}

	/**
	 * Affirms if a given Agent is one of my children in this Ordering.
	 * @param varId Agents VarId
	 * @return a child or not
	 */
	public boolean isMyChild(VarIdentifier varId) {
		return childrenIds.contains(varId);
	}

	/**
	 * Affirms if a given Agent is my parent in this Ordering.
	 * @param varId Agents VarId
	 * @return the parent or not
	 */
	public boolean isMyParent(VarIdentifier varId) {
		// Always false for the root, whose parentId is null; a null argument throws
		// NullPointerException.
		return varId.equals(parentId);
	}

	/**
	 * Returns the descendants for the used variable
	 */
	public HashList<VarIdentifier> getDescendants() {
		return new HashList<VarIdentifier>(descendants);
	}

	public HashList<VarIdentifier> getAncestors() {
		// Returns the stored list itself, so a caller's changes alter this agent's ancestors;
		// getPseudoDescendants behaves the same, unlike the copying getters.
		return ancestors;
	}

	/** returns copy of children ids
	 * @return children ids
	 */
	public HashList<VarIdentifier> getChildrenIds() {
		return new HashList<VarIdentifier>(childrenIds).clone();
	}

	/** returns variable ids of parent
	 * @return parent Variable id
	 */
	public VarIdentifier getParentId() {
		return parentId;
	}

	public HashList<VarIdentifier> getPseudoAncestors() {
		return new HashList<VarIdentifier>(pseudoAncestors);
	}

	/**
	 * Identifies the pseudo-ancestors of a given agent
	 */
	public HashList<VarIdentifier> getPseudoAncestors(VarIdentifier varId)
	{
		// The root has no pseudo-ancestors; otherwise the parent is added first regardless of
		// constraints.
		HashList<VarIdentifier> pseudoAncestors = new HashList<VarIdentifier>();

		//every parent is also a pseudo parent, add it, if the variable is not root
		if (orderTree.getParent(varId) == null)
			return pseudoAncestors;
		pseudoAncestors.add(orderTree.getParent(varId).getData());

		HashList<VarIdentifier> ancestors = orderTree.getAncestorsData(varId);
		// An ancestor qualifies if it is a neighbor of varId or a neighbor of any descendant of
		// varId.
		for (VarIdentifier ancestor: ancestors)//all ancestors
		{
			if (getNeighborsOf(varId).contains(ancestor))//which are neighbors of varId
				pseudoAncestors.add(ancestor);
			else
			{
				//if there is any descendant of varId which is neighbor to the ancestor then add the ancestor as pseudo ancestor
				HashList<VarIdentifier> decendants = orderTree.getDescendantsData(varId);
				// The loop does not stop at the first match, so the add runs once per matching
				// descendant.
				for (VarIdentifier decendant: decendants)
				{
					if (getNeighborsOf(ancestor).contains(decendant))
						pseudoAncestors.add(ancestor);
				}			
			}
		}
		return pseudoAncestors;
	}

	/**
	 * Identifies the pseudo-descendants of a given agent
	 */
	public HashList<VarIdentifier> getPseudoDescendants(VarIdentifier varId)
	{
		// A leaf returns empty; children are appended only after the descendant scan.
		HashList<VarIdentifier> pseudoDescendants = new HashList<VarIdentifier>();

		//check for the descendants
		if (orderTree.getDescendants(varId).size() == 0)
			return pseudoDescendants;

		HashList<VarIdentifier> decendants = orderTree.getDescendantsData(varId);
		for (VarIdentifier decendant: decendants)//all decendants...
		{
			// A descendant qualifies if it is a neighbor of varId or a neighbor of any ancestor of
			// varId.
			if (getNeighborsOf(varId).contains(decendant)) //which are also neighbors are pseudo decendants
				pseudoDescendants.add(decendant);
			else
			{
				//a descendant which is a neighbour of some ancestor of varId is a pseudo decendant
				HashList<VarIdentifier> ancestors = orderTree.getAncestorsData(varId);
				for (VarIdentifier ancestor: ancestors)
				{
					if (getNeighborsOf(ancestor).contains(decendant))//neighbourpseudo descendant condition
						pseudoDescendants.add(decendant);
				}
			}
		}

		//every child is also a pseudo decendant
		pseudoDescendants.addAll(getChildrenIds(varId));
		return pseudoDescendants;
	}


	/**	
	 *  returns children of a given agent
	 *  @param varId of the agent whose children are desired
	 * 	@return childrenIDs of the given agent
	 */
	public HashList<VarIdentifier> getChildrenIds(VarIdentifier varId)
	{	
		// An unknown varId yields an empty list rather than null.
		if (orderTree.getSubTree(varId) != null)
			return orderTree.getSubTree(varId).getChildrensData();
		else 
			return new HashList<VarIdentifier>();
	}


	/**
	 * Finds the ancestors of an agent before the first neighbor of that agent.
	 * 
	 * @param varId of the agent whose ancestors are desired
	 */
	public HashList<VarIdentifier> getAncestorsBeforFirstNeighbor(VarIdentifier varId)
	{
		// The root returns empty.
		HashList<VarIdentifier> res = new HashList<VarIdentifier>();
		if (orderTree.getParent(varId) == null)
			return res;

		HashList<VarIdentifier> ancestors = orderTree.getAncestorsData(varId);	
		HashList<VarIdentifier> order = myAgent.agentOrder.getAgentsHigherThan(varId);
		// Higher agents are scanned from the top, up to the first neighbor.
		for (int i=0; i < order.size(); i++)
		{
			VarIdentifier ancestor = order.get(i);
			if (getNeighborsOf(varId).contains(ancestor))
				break;
			if (ancestors.contains(ancestor)) 
				res.add(ancestor);
		}
		return res;
	}
	
	/**
	 * @param varId the variable
	 * @return all descendant nodes of given VarId as vertexes
	 */
	public HashList<Vertex<VarIdentifier>> getDescendants(VarIdentifier varId) {
		return orderTree.getDescendants(varId);
	}

	/**
	 * @return tree structure representing order and used by agent.
	 */
	public AbstractTree<VarIdentifier> getPriorityOrderTree() {
		return orderTree;
	}

	public HashList<VarIdentifier> getPseudoDescendants() {
		return pseudoDecendants;
	}

	/**
	 * The level is the ancestor count, taken from the list filled by initialize.
	 */
	public int getMyLevel()
	{
		return getAncestors().size();
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("parent=" + getParentId() + ", ");
		sb.append("ancestors=" + ancestors + ", ");
		sb.append("children=" + getChildrenIds() + "] ");
		return sb.toString();
	}
}
