package kernel.order;

import java.util.Comparator;
import java.util.HashMap;

import kernel.VarIdentifier;
import kernel.com.Message;

import util.HashList;
import util.graph.Vertex;
import util.tree.AbstractTree;
import util.tree.AbstractTreeNode;

/**
 * This class represent the agent ordering strategy.
 * If it is constructed without specifying any heuristic, then it builds the DFS tree just based on the node ID.
 * Other heuristics can be selected through {@code Heuristic}.
 */
public class TreeAO extends CentralizedAO implements TreeOrder {
	
	/**	
	 *	Comparator function for nodes in DFS
	 */
	private class MaxDegMinDomComparator implements Comparator<Vertex<VarIdentifier>> {

		/**
		 * Ranks vertices by descending neighbor count, then by ascending max domain, then by the
		 * vertices' own ordering, so it returns 0 only when the vertices compare equal. Every
		 * vertex's data must have an entry in agentsComplexity, or the getNbNeighbors call throws
		 * NullPointerException.
		 */
		public int compare(Vertex<VarIdentifier> o1, Vertex<VarIdentifier> o2) {
			
			VarIdentifier varId1 = o1.getData();
			AgentComplexity cmpx1 = agentsComplexity.get(varId1);
			
			VarIdentifier varId2 = o2.getData();
			AgentComplexity cmpx2 = agentsComplexity.get(varId2);
			
			//make the node with higher degree first
			int deg1 = cmpx1.getNbNeighbors();
			int deg2 = cmpx2.getNbNeighbors(); 
			// A positive result ranks o1 after o2, so with degrees 3 and 5 this gives 2 and the
			// degree-5 vertex comes first.
			int cmp = deg2 - deg1;
			if (cmp == 0) {
				//then make the node with smaller domain first
				int dom1 = cmpx1.getMaxDomain();
				int dom2 = cmpx2.getMaxDomain();
				
				cmp = dom1 - dom2;
				if (cmp == 0) {
					//then order doesn't matter. 
					return o1.compareTo(o2); 
				}
			}
			return cmp; 
		}
	}
	
	
	
	/**
	 * Comparator for nodes in the DFS build process
	 */
	class MaxDegreeComparator implements Comparator<Vertex<VarIdentifier>>{ 	
		
		public int compare(Vertex<VarIdentifier> o1, Vertex<VarIdentifier> o2) {
			
			VarIdentifier varId1 = o1.getData();
			AgentComplexity cmpx1 = agentsComplexity.get(varId1);
			
			VarIdentifier varId2 = o2.getData();
			AgentComplexity cmpx2 = agentsComplexity.get(varId2);
			
			//make the node with higher degree first
			int deg1 = cmpx1.getNbNeighbors();
			int deg2 = cmpx2.getNbNeighbors(); 
			int cmp = deg2 - deg1;
			if (cmp == 0) {
				//then order doesn't matter. 
				return o1.compareTo(o2); 
			}
			return cmp;
		}

	}
	
	/**
	 * This comparator is using both Domain and degree.
	 * 
	 * it divides the Domain size by the number of neighbors (integer division) and compares the results.
	 */
	private class MinDomOverDegComparator implements Comparator<Vertex<VarIdentifier>> {
		
		/**
		 * The ratios are truncated to whole numbers before comparing, so domains 5 and 4 over
		 * degree 2 both give 2 and fall through to the vertex ordering.
		 */
		public int compare(Vertex<VarIdentifier> o1, Vertex<VarIdentifier> o2) {
			
			VarIdentifier varId1 = o1.getData();
			AgentComplexity cmpx1 = agentsComplexity.get(varId1);
			
			VarIdentifier varId2 = o2.getData();
			AgentComplexity cmpx2 = agentsComplexity.get(varId2);
			
			//compare domain size over degree
			int dom1 = cmpx1.getMaxDomain();
			int deg1 = cmpx1.getNbNeighbors();
			// Integer division happens before widening to double, so 5/2 yields 2.0; an agent in no
			// constraint (degree 0) gets Integer.MAX_VALUE, so it comes after the others.
			double domOverDeg1 = (deg1 == 0) ? Integer.MAX_VALUE : dom1/deg1;
			assert (!Double.isNaN(domOverDeg1)): "Unexpected mathematical result in TreeLayoutTwo:calcPositions";
			
			int dom2 = cmpx2.getMaxDomain();
			int deg2 = cmpx2.getNbNeighbors();
			double domOverDeg2 = (deg2 == 0) ? Integer.MAX_VALUE : dom2/deg2;
			assert (!Double.isNaN(domOverDeg2)) : "Unexpected mathematical result in TreeLayoutTwo:calcPositions";
			
			// The sign follows ratio1 - ratio2, so the smaller ratio comes first.
			double domOverDeg = (int)(domOverDeg1 - domOverDeg2); 
			// Adding or subtracting 1 keeps any nonzero difference away from 0; a difference of 3
			// returns 4 and -3 returns -4.
			if(domOverDeg>0){
				return (int)Math.floor(domOverDeg) + 1;
			}
			else if(domOverDeg<0){
				return (int)Math.ceil(domOverDeg) - 1;
			}
			//then order doesn't matter. 
			return o1.compareTo(o2); 
		}
	}
	
	/**
	 * Selects which traversal saveOrder uses to flatten the tree into the agent order.
	 */
	public static int DFSCHAIN  = 1;
	public static int BFSCHAIN  = 2;
	
	/**
	 * Available heuristics for building the tree.
	 */
	public static short MinDomOverDeg = 0;
	public static short MaxDeg = 1;
	public static short MaxDynDeg = 2;
	public static short MinID = 3;
	public static short Random = 4;
	public static short MaxDegMinDom = 5;
	public static short MLSP = 6;
	public static short MaximumCardinalitySet = 7;
	
	/**
	 * Static, so the heuristic chosen by the constructor applies to every TreeAO, not just the one
	 * being built.
	 */
	public static short Heuristic = MaxDeg;
	
	/**
	 * A value other than DFSCHAIN or BFSCHAIN makes saveOrder leave order as it was, initially
	 * empty.
	 */
	public int orderSwitch = DFSCHAIN; // Choose between BFS or DFS chain in the DFS exploration

	protected AbstractTree<VarIdentifier> constraintTree = null;
	protected HashList<VarIdentifier> order = new HashList<VarIdentifier>();
	protected Comparator<Integer> comparator = null;

	public TreeAO(){};
	
	public TreeAO(short heuristic) {
		Heuristic = heuristic;
	}

	@SuppressWarnings("unchecked")
	public HashList<VarIdentifier> buildAgentsOrder() {
		
		// MinID, Random and any unmatched value all fall through to the plain DFS.
		if (Heuristic == MaxDegMinDom)
			constraintTree =  graph.DFS(new MaxDegMinDomComparator()); 		
		else if(Heuristic == MinDomOverDeg)
			constraintTree =  graph.DFS(new MinDomOverDegComparator()); 
		else if (Heuristic == MaxDeg)
			constraintTree =  graph.DFS(new MaxDegreeComparator());
		// for dynamic selection of degrees
		else if (Heuristic ==  MaxDynDeg)
			constraintTree =  graph.DynamicMaxDegreeDFS();
		else if (Heuristic ==  MLSP)// Multi source label search
			constraintTree =  graph.MLSPTree(); 
		// using DFS with Maximum Cardinality Set heuristic (opt for Tree width upper bounds) 
		else if (Heuristic == MaximumCardinalitySet)
			constraintTree = graph.MCSDFS();
		else
			// ignore variable order: MinID: default DFS and Random Order heuristcis
			constraintTree =  graph.DFS();
		// Exceptions from saveOrder are printed and swallowed, so the returned order keeps its
		// previous contents.
		try {
			saveOrder();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return order;
	}
	
	private void saveOrder() throws Exception 
	{			
		if ( orderSwitch == BFSCHAIN)
			order = HashList.fromString(constraintTree.toBFSString(), VarIdentifier.class);
		else if ( orderSwitch == DFSCHAIN)
			order = HashList.fromString(constraintTree.toDFSString(), VarIdentifier.class);
	
	}
	
	/**
	 * Assuming that constraintTree has been build by a TreeAO.
	 * @param varId
	 * @return children of varId
	 */
	public HashList<VarIdentifier> getChildren(VarIdentifier varId) {
		
		// constraintTree stays null until buildAgentsOrder runs, so calling this earlier throws
		// NullPointerException; the same holds for getParentOf and orderDepth.
		AbstractTreeNode<VarIdentifier> subtree = constraintTree.getSubTree(varId);
		return subtree.getChildrensData();

	}

	/**
	 * Get the id of the parent of another.
	 * @param varId
	 * @return parent
	 */
	public VarIdentifier getParentOf(VarIdentifier varId) {
		
		return constraintTree.getParentData(varId);

	}

	public int orderDepth() {
		return constraintTree.getDepth();
	}

	
	/**
	 * @requires that this tree has been created
	 */
	public AbstractTree<VarIdentifier> getPriorityTree() {
		// Any orderSwitch below 4 returns the tree, including values saveOrder ignores; 4 or more
		// throws Error.
		if ( orderSwitch < 4 )  return constraintTree;		
		
		throw new Error(" getPriorityTree() ");
	}
	
	

	public HashMap<VarIdentifier, HashList<VarIdentifier>> getNeighborsIds() {
		HashMap<VarIdentifier, HashList<VarIdentifier>> neighborsIds = new HashMap<VarIdentifier, HashList<VarIdentifier>>();

		for(VarIdentifier varId : agentsComplexity.keySet())
			neighborsIds.put(varId, agentsComplexity.get(varId).getNeighbors());

		return neighborsIds;
	}

	/**
	 * This method is used to broadcast AgentOrdering message.
	 */
	public void broadcastOrder() {
		// Fetched once before the loop, so an Error here stops the broadcast before any message is
		// sent.
		AbstractTree<VarIdentifier> tree = getPriorityTree();

		// One message per agent: order, graph and tree are the same for all, while parent and
		// children are per receiver.
		for(VarIdentifier varId: this.getAgentsComplexity().keySet()) {
			VarIdentifier parent = getParentOf(varId);
			HashList<VarIdentifier> children = getChildren(varId);
			Message msg = createMessage("AgentOrdering");
			msg.addContents("ORDER", this.order.toString());
			msg.addContents("Graph", graph.toString());
			// The root is sent as the literal "null", which TreeDisAO.processOrder turns back into
			// a null parent.
			msg.addContents("Parent-Id", (parent == null) ? "null" : parent.toString());
			msg.addContents("Children-Ids", children.toString());
			msg.addContents("Tree", tree.toString());
			msg.setReceiverId(varId);
			master.sendMessage(msg);
		}
	}

	public String pretty(){
		return getPriorityTree().pretty();
	}
	
	@Override
	public String toString(){
		return getPriorityTree().toString();
	}


}
