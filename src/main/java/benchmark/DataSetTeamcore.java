/*
 * Converts DCOP instances written as AGENT, VARIABLE, CONSTRAINT and F lines in an EAV or PEAV
 * text format into XML instance files, and runs a simulator over generated instances to write CSV
 * statistics and plots. parse fills five maps: variable domains, agent clusters, variable-to-agent
 * links, constraint scopes and cost tables. The get* methods read those maps to build the JDOM
 * elements that generateInstance assembles. generate calls parse and then generateInstance for
 * each class directory and instance number, so the maps hold one instance at a time, and it
 * finishes by writing an experiments configuration that lists the classes. run reads such a
 * configuration back and, for each communication model and algorithm, solves every instance
 * several times and aggregates the statistics per class.
 */
package benchmark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kernel.VarIdentifier;
import kernel.order.AgentOrdering;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import simulation.DisProblem;
import simulation.DisSolverSimulator;

import util.Logger;
import util.Tools;

/**
 * Parsing state lives in instance fields, so one object handles one instance at a time. The
 * path-and-formulation constructor serves generate; the File constructor serves run.
 */
public class DataSetTeamcore extends Generator {

	// indicates the type of benchmark
	public static final String TEAMCORE = "TEAMCORE";

	// token for each line
	protected static final String THE_AGENT = "AGENT";
	protected static final String THE_VARIABLE = "VARIABLE";
	protected static final String THE_CONSTRAINT = "CONSTRAINT";
	/**
	 * Cost lines are matched with startsWith, so any line beginning with F that directly follows a
	 * CONSTRAINT line or another cost line is read as a cost tuple.
	 */
	protected static final String F = "F";
	protected static final String TIMESLOTS = "TIMESLOTS";
	protected static final String PARTICIPANT = "PARTICIPANT";
	protected static final String EVENT = "EVENT";
	
	
	// Another Constant
	protected static final String WHITESPACE = " ";
	/**
	 * Used both as the name of the XML element that lists the instance classes and as the key that
	 * ResultPrinter groups results by.
	 */
	protected static final String CLASS = "class";
	
	/**
	 * Holds two non-null integers, used both as a constraint scope (two variable ids) and as a
	 * value tuple in a cost table. It defines no equals or hashCode, so as a HashMap key each Pair
	 * is distinct by identity.
	 */
	class Pair implements Comparable<Pair>{
		protected Integer first;
		protected Integer second;

		public Pair(Integer v1, Integer v2) {
			// Both values are unboxed later in compareTo and in the output code, so nulls are
			// rejected here rather than failing there.
			if (v1 == null || v2 == null) {
				throw new IllegalArgumentException(
						"Pair cannot contain null values");
			}
			first = v1;
			second = v2;
		}

		public Integer getFirst() {
			return first;
		}

		public Integer getSecond() {
			return second;
		}

		@Override
		public int compareTo(Pair pair) {
			// The result is the first difference times 1000 plus the second difference; for
			// example, (2,5) against (1,7) gives 1*1000 + (-2) = 998, which is positive.
			int cmp1 = first - pair.getFirst();
			int cmp2 = second - pair.getSecond();
			return (cmp1 * 1000) + cmp2;
			
		}

		@Override
		public String toString() {
			return getFirst() + " " + getSecond();
		}
		
	}

	
	/**
	 * path of the directory where the instances of the
	 * problem are defined. These instances are stored in xml files.
	 */
	private String path = null;

	/** 
	 * Key used to group the results
	 */
	public static final String fixKeys = CLASS;
	
	/**
	 * The formulation string is also the extension of the instance file that parse reads, for
	 * example OUT0003.PEAV.
	 */
	private static final String PEAV = "PEAV";
	private static final String EAV = "EAV";

	/**
	 * Passed to ResultPrinter in run as the header length of the CSV files.
	 */
	public static int nbHeaderLine = 4;
	
	/** 
	 * Names of the classes of instances.
	 */
	private final String[] classes = { "caseA", "caseB", "caseC", "caseD" };

	/**
	 * cluster[i] contains variables of agent i
	 */
	protected Map<Integer,List<Integer>> clusters = null;

	/**
	 * key the id of the variable and value the id of its agent
	 */
	protected Map<Integer,Integer> clusterOf = null;
	
	
	/**
	 * key the id of the variable and value the number of values
	 */
	Map<Integer,Integer> mapOfVariables = null;

	/** 
	 * key the id of the constraints and the vale is pair representing the scope.
	 */
	Map<Integer,Pair> mapOfConstraints = null;
	
	/** 
	 * key the id of the relation and the vale is mapping each combinaison 
	 * with the cost.
	 */
	Map<Integer,Map<Pair,Integer>> mapOfRelations = null;


	/**
	 * Index of the current constraint
	 */
	private int constraintIndex = 0;
	
	
	/**
	 * Number of instances per class. generate reads files 00 to 29 in each class directory and
	 * writes this count into the configuration that run reads back.
	 */
	private int nbInstances = 30;

	/**
	 * Must be EAV or PEAV. It chooses the input extension in parse and the agent grouping in
	 * parseVariable, and it is part of every generated file name.
	 */
	private String formulation = null;
	
	/**
	 * @param path
	 * @param formulation
	 */
	public DataSetTeamcore(String path, String formulation) {
		// The maps are created here as well, although parse replaces them before reading each
		// instance.
		super(TEAMCORE,"Simple","TKC");
		this.path = path;
		this.formulation = formulation;
		this.clusters = new HashMap<Integer,List<Integer>>();
		this.clusterOf = new HashMap<Integer,Integer>();
		this.mapOfVariables = new HashMap<Integer,Integer>();
		this.mapOfConstraints = new HashMap<Integer,Pair>();
		this.mapOfRelations = new HashMap<Integer,Map<Pair,Integer>>();
	}

	/**
	 * @param file
	 */
	public DataSetTeamcore(File file) {
		// Sets none of this class's own fields, so path and formulation stay null; run uses
		// inherited state and static constants only.
		super(file);
	}

	/**
	 * Returns every line of the file in order, without line terminators.
	 */
	public static List<String> readFile(String fileName){
		List<String> list = new ArrayList<String>();
		
		try {
			BufferedReader br = new BufferedReader(
					new FileReader(fileName));

			
			// read the first line of the file
			String line = br.readLine();
			
			// readLine returns null at end of file, which ends the loop. An empty file gives an
			// empty list.
			while(line!=null){
				list.add(line);
				line = br.readLine();
			}
			br.close();
		} catch (Exception e) {
			// Any failure to open or read only prints the stack trace, and the lines read so far
			// (possibly none) are returned.
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * For example, fileNameEAV("dir/OUT0004") gives "dir/OUT0004.EAV".
	 */
	public static String fileNameEAV(String fileName) {
		return fileName + "." + EAV;
	}

	public static String fileNamePEAV(String fileName) {
		return fileName + "." + PEAV;
	}
	
	public static String fileNameSCH(String fileName) {
		return fileName + ".SCH";
	}

	/**
	 * This method just parse the Problem and fill the local variables.
	 */
	public void parse(String fileName) {
		// Every map and the constraint counter are reset, so the state of the previous instance
		// cannot leak into this one.
		this.clusters = new HashMap<Integer,List<Integer>>();
		this.clusterOf = new HashMap<Integer,Integer>();
		this.mapOfVariables = new HashMap<Integer,Integer>();
		this.mapOfConstraints = new HashMap<Integer,Pair>();
		this.mapOfRelations = new HashMap<Integer,Map<Pair,Integer>>();
		this.constraintIndex = 0;
		
		List<String> dcop=null;
		
		// Only the two known formulations pick a file to read.
		if(this.formulation.equals(EAV)){
			dcop = readFile(fileNameEAV(fileName));
		}else if(this.formulation.equals(PEAV)){
			dcop = readFile(fileNamePEAV(fileName));
		}
		Map<Pair, Integer> relation = null;
		int i=0;
		// Lines that match none of the three tokens are skipped.
		while(i < dcop.size())
		{
			String line = dcop.get(i++);
			
			if(line.startsWith(THE_AGENT)){
				parseAgent(line);
			}else if(line.startsWith(THE_VARIABLE)){
				parseVariable(line);
			}else if(line.startsWith(THE_CONSTRAINT)){
				// parseConstraint registers an empty cost table, and the inner loop fills it from
				// the F lines that follow directly.
				relation = parseConstraint(line);
				while(i < dcop.size())
				{
					line = dcop.get(i++);
					if(line.startsWith(F)){
						parseCost(line, relation);
					}else{
						break;
					}
				}
				// The inner loop has already consumed the first non-F line, so the index steps
				// back for the outer loop to handle it. If the file ends on F lines, the last one
				// is read again by the outer loop, which matches no token and skips it.
				i--;
			}
		}

	}

	/**
	 * Parse the agent described in the 'line'. 
	 * @param line describing the agent.
	 */
	private void parseAgent(String line) {
		String[] tokens = line.split(WHITESPACE);
		// Agent lines only get their token checked. Agents are built from VARIABLE lines.
		assert(tokens[0].equals(THE_AGENT)):"can not parse the following line as agent: " + line;
		
	}

	
	/**
	 * Parse the variable described in the 'line'. 
	 * @param line describing the variable.
	 */
	private void parseVariable(String line) {
		String[] tokens = line.split(WHITESPACE);
		assert(tokens[0].equals(THE_VARIABLE)):"can not parse the following line as variable: " + line;

		// Ids are shifted up by one. For "VARIABLE 0 2 3" the variable id is 1, the PEAV agent is
		// 3, and nbValues is 2, giving domain 0..2.
		Integer id = Integer.parseInt(tokens[1]) + 1;

		// in the instance file the domain of the variables are
		// between 1 and a bound but in the kernel we assume the
		// domain of the variables are 0..n-1
		Integer nbValues = new Integer(tokens[3]) - 1;

		mapOfVariables.put(id, nbValues);

		// In EAV every variable is its own agent, with the same id. In PEAV the agent is the
		// line's third token, and the agent's variables come in the order of their lines.
		Integer agId = this.formulation.equals(EAV) ? id : Integer.parseInt(tokens[2]) + 1;
		// The position of a variable in its agent's list, plus one, becomes its local index in
		// getVariables and getConstrains. Order therefore follows the order of the VARIABLE lines.
		if(!this.clusters.containsKey(agId))this.clusters.put(agId,new ArrayList<Integer>());
		this.clusters.get(agId).add(id);
		this.clusterOf.put(id,agId);
		
	}


	/**
	 * Parse the constraint described in the 'line'. 
	 * @param line describing the constraint.
	 */
	private Map<Pair, Integer> parseConstraint(String line) {
		String[] tokens = line.split(WHITESPACE);
		assert(tokens[0].equals(THE_CONSTRAINT)):"can not parse the following line as constraint: " + line;
		
		// Pre-incremented, so constraints and their relations are numbered from 1, and each
		// constraint id is also its relation id.
		this.constraintIndex++; 
		
		// Variable ids get the same shift by one as in parseVariable, so the scope refers to keys
		// of mapOfVariables.
		Integer firstVar = (new Integer(tokens[1]))+1;
		Integer secondVar = (new Integer(tokens[2]))+1;
		Pair constraint = new Pair(firstVar, secondVar);

		// binary constraint
		mapOfConstraints.put(this.constraintIndex,constraint);

		// The same map object is both stored and returned, so cost lines added by parse land in
		// the stored relation.
		Map<Pair, Integer> relation = new HashMap<Pair, Integer>();
		mapOfRelations.put(this.constraintIndex, relation);
		return relation;
	}

	/**
		 * Parse the line (tuple:cost) to add them to the right relation represented by the map 'relation'
		 * 
		 * @param line the line describing the tuple to add in the relation and its associated cost 
		 * @param relation the relation to fill
		 */
	private void parseCost(String line,Map<Pair, Integer> relation) {
					// For "F 1 2 5", the pair (1,2) is mapped to cost 5. Values and cost are
					// stored as read, without a shift.
					String[] tokens = line.split(WHITESPACE);
					assert(tokens[0].equals(F)):"\ncan not parse the following line as relation: " + line + "\n"+relation+"\n";
					Integer val1 = new Integer(tokens[1]);
					Integer val2 = new Integer(tokens[2]);
					Integer cost = new Integer(tokens[3]);
					Pair combination = new Pair(val1,val2);
					relation.put(combination, cost);
	}

	/**
	 * Entries come in HashMap order, not file order. The upper bound printed is the stored value
	 * count, which is already reduced by one.
	 */
	public String variablesToString() {
		StringBuffer sb = new StringBuffer();
		
		for (Entry<Integer, Integer> entry : this.mapOfVariables.entrySet()) {
			Integer agId = entry.getKey();
			VarIdentifier varId = new VarIdentifier(agId);
			
			int nbValues = entry.getValue();

			sb.append("variable ");
			sb.append(varId);
			sb.append(" domain ");
			sb.append("0.." + nbValues);
			sb.append("\n");
		}
		return sb.toString();

	}

	/**
	 * Writes one line per constraint with its id and the two variable ids of its scope.
	 */
	public String constraintsToString() {
		StringBuffer sb = new StringBuffer();

		for (Entry<Integer, Pair> entry : this.mapOfConstraints.entrySet()) {
			Integer rel = entry.getKey();
			
			sb.append("constraint ");
			sb.append(rel);
			sb.append(" scope ");

			Pair scope = entry.getValue();
			Integer var1 = scope.getFirst();
			Integer var2 = scope.getSecond();
			VarIdentifier varId1 = new VarIdentifier(var1);
			VarIdentifier varId2 = new VarIdentifier(var2);

			sb.append(varId1);
			sb.append(" ");
			sb.append(varId2);
			sb.append("\n");
		}

		return sb.toString();
	}

	public String relationsToString() {
		StringBuffer sb = new StringBuffer();

		// Each relation is written on one line as cost:value value entries, each followed by '|'.
		for (Entry<Integer, Map<Pair, Integer>> entry : this.mapOfRelations.entrySet()) {
			Integer rel = entry.getKey();
			
			sb.append("relation ");
			sb.append(rel);
			sb.append(" combinations ");

			
			for (Map.Entry<Pair, Integer> e : entry.getValue().entrySet()) {
				Integer cost = e.getValue();
				Pair key = e.getKey();
				Integer val1 = key.getFirst();
				Integer val2 = key.getSecond();

				sb.append(cost);
				sb.append(":");
				sb.append(val1);
				sb.append(" ");
				sb.append(val2);
				sb.append("|");
			}
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * The text sections follow one another in the order variables, constraints, relations.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(variablesToString());
		sb.append(constraintsToString());
		sb.append(relationsToString());
		return sb.toString();
	}

	/**
	 * Agent ids come from the cluster keys, so in EAV there is one agent per variable, and in PEAV
	 * one agent per distinct agent token.
	 */
	public Element getAgents() {
		int nbAgents = this.clusters.size();

		Element agents = new Element("agents");
		agents.setAttribute("nbAgents", Integer.toString(nbAgents));

		for (Integer agId : this.clusters.keySet()) {

			Element agent = new Element("agent");
			agent.setAttribute("name", "A" + agId);
			agent.setAttribute("id", agId+"");
			agent.setAttribute("description", "agent-" + agId);
			agents.addContent(agent);
		}

		return agents;
	}

	public Element getDomaines() {
		int nbDomains = mapOfVariables.size();
		Element domains = new Element("domains");
		domains.setAttribute("nbDomains", Integer.toString(nbDomains));

		for (Entry<Integer, Integer> entry : mapOfVariables.entrySet()) {
			Integer varId = entry.getKey();
			
			Integer nbValues = entry.getValue();

			Element domain = new Element("domain");
			domain.setAttribute("name", "D" + varId);
			// The stored value is the highest domain value, so the count is one more. A stored 2
			// gives nbValues 3 and text 0..2.
			domain.setAttribute("nbValues", Integer.toString(nbValues + 1));
			domain.setText("0.." + nbValues);
			domains.addContent(domain);
		}
		return domains;
	}

	public Element getVariables() {
		int nbVariables = mapOfVariables.size();

		Element variables = new Element("variables");
		variables.setAttribute("nbVariables", Integer.toString(nbVariables));

		// Variables are named per agent as X<agent>.<local index>. For example, if agent 3 holds
		// variables [1,4], variable 4 becomes X3.2 with domain D4.
		for (Entry<Integer,List<Integer>> entry : this.clusters.entrySet()) {
			
			Integer agId = entry.getKey();
			List<Integer> vars = entry.getValue();
			
			for(int i=0;i<vars.size();i++){
				int varId = vars.get(i);
				int index = i + 1; 
				
				Element variable = new Element("variable");
				variable.setAttribute("agent", "A" + Integer.toString(agId));
				variable.setAttribute("name", "X" + agId + "." + index);
				variable.setAttribute("id", Integer.toString(index));
				variable.setAttribute("domain", "D" + varId);
				variable.setAttribute("description", "variable-" + agId + "." + index);
	
				variables.addContent(variable);
			}
		}

		return variables;
	}

	/**
	 * Constraints reference the variables by their X<agent>.<index> names, which are rebuilt here
	 * to match getVariables.
	 */
	public Element getConstrains() {

		int nbConstraint = this.mapOfConstraints.size();

		Element constraints = new Element("constraints");
		// Every constraint starts at cost 0, and the maximal cost is written as infinity.
		constraints.setAttribute("initialCost", "0");
		constraints.setAttribute("maximalCost", "infinity");
		constraints.setAttribute("nbConstraints", nbConstraint + "");

		for (Entry<Integer, Pair> entry : this.mapOfConstraints.entrySet()) {

			Integer id = entry.getKey();
			
			Element constraint = new Element("constraint");
			constraint.setAttribute("name", "C" + id);
			constraint.setAttribute("model", "TKC");
			constraint.setAttribute("arity", Integer.toString(2));

			Pair scope = entry.getValue();
			// Both scope variables must have been declared by VARIABLE lines; otherwise the agent
			// lookup gives null and the list lookup fails.
			Integer agId1 = this.clusterOf.get(scope.getFirst());
			Integer agId2 = this.clusterOf.get(scope.getSecond());
			// The local index is found by position in the agent's list. For example, variable 4 in
			// [1,4] gets index 2, the same as in getVariables.
			Integer index1 = this.clusters.get(agId1).indexOf(scope.getFirst()) + 1;
			Integer index2 = this.clusters.get(agId2).indexOf(scope.getSecond()) + 1;

			constraint.setAttribute("scope", "X" + agId1 + "." + index1 + " "
					+ "X" + agId2 + "." + index2);
			constraint.setAttribute("reference", "R" + id);
			constraints.addContent(constraint);
		}

		return constraints;
	}

	
	/**
	 * Each relation R<id> shares its id with constraint C<id>, which references it. Tuples not
	 * listed take the default cost of infinity.
	 */
	public Element getRelations() {

		int nbConstraint = this.mapOfRelations.size();
		Element relations = new Element("relations");
		relations.setAttribute("nbRelations",nbConstraint + "");

		for (Entry<Integer, Map<Pair, Integer>> entry : this.mapOfRelations.entrySet()) {
			
			Integer id = entry.getKey();
			
			Element relation = new Element("relation");
			relation.setAttribute("name", "R" + id);
			relation.setAttribute("arity", Integer.toString(2));
			relation.setAttribute("semantics", "soft");
			relation.setAttribute("defaultCost","infinity");

			Map<Pair, Integer> tuples = entry.getValue();
			relation.setAttribute("nbTuples", Integer.toString(tuples.size()));

			StringBuffer sb = new StringBuffer();
			for (Map.Entry<Pair, Integer> e : entry.getValue().entrySet()) {
				Integer cost = e.getValue();
				Pair key = e.getKey();
				Integer val1 = key.getFirst();
				Integer val2 = key.getSecond();

				sb.append(cost);
				sb.append(":");
				sb.append(val1);
				sb.append(" ");
				sb.append(val2);
				sb.append("|");
			}
			// The final '|' separator is dropped, so the text ends with the last tuple.
			relation
					.setText(sb.substring(0, sb.length() - 1));
			relations.addContent(relation);
		}
		return relations;
	}

	/**
	 * Summarises the instance with its agent and constraint counts, taken from the current maps.
	 */
	private Element getGuiPresentation(String name) {
		int nbAgents = this.clusters.size();
		int nbConstraints = this.mapOfConstraints.size();

		Element presentation = new Element("GuiPresentation");
		presentation.setAttribute("type", "DCOP");
		presentation.setAttribute("benchmark",
				this.typeOfBenchmark);
		presentation.setAttribute("name", name);
		presentation.setAttribute("model", this.constraintsModel);
		presentation.setAttribute("nbAgents", Integer.toString(nbAgents));
		presentation.setAttribute("nbConstraints", Integer
				.toString(nbConstraints));
		return presentation;
	}

	/**
	 * Builds one instance element from the maps filled by the latest parse, so parse must run
	 * first.
	 */
	private Element generateInstance(String name, int numInstance) {
		Element instance = new Element("instance");
		instance.addContent(getPresentation(numInstance, "DCOP"));
		instance.addContent(getAgents());
		instance.addContent(getDomaines());
		instance.addContent(getVariables());
		instance.addContent(getRelations());
		instance.addContent(getConstrains());
		instance.addContent(getGuiPresentation(name));

		return instance;
	}

	@Override
	public void generate() {

		// Used both as the prefix of the input files and, followed by the formulation, as the
		// prefix of the output files and of the instance set name.
		String fileBase = "OUT00";
		Element experiments = new Element("experiments");
		Document confDocument = new Document(experiments);
		experiments.setAttribute("type", "DCOP");
		experiments.setAttribute("benchmark",
				this.typeOfBenchmark);

		Element instances = new Element("instances");
        instances.setAttribute("type", "DCOP");
        instances.setAttribute("benchmark", this.typeOfBenchmark);
        instances.setAttribute("name", fileBase + this.formulation);

        
		for (String pathExtention : this.classes) {
			String problemPath = this.path + File.separator + pathExtention;
			
			for (int j = 0; j < this.nbInstances; j++) {

				
				// For j = 7 and PEAV, the output name is OUT00PEAV07 and the input is
				// <path>/caseA/OUT0007, which parse extends to OUT0007.PEAV.
				String fileName = fileBase + this.formulation + String.format("%02d", j);
				String absoluteFileName = problemPath + File.separator +fileBase + String.format("%02d", j);

				
				parse(absoluteFileName);

				Element instance = generateInstance(fileName, j + 1);

				// Each XML file is written next to its source file, inside the class directory.
				save(problemPath,fileName + ".xml", new Document(instance));
			}
		}
		
		// The class list is written with Arrays.toString, as in "[caseA, caseB, caseC, caseD]";
		// run turns this text back into an array with Tools.arrayFromString.
		Element set = new Element(CLASS);
		set.setAttribute("name", fileBase + this.formulation);
        set.setAttribute("nbInstances", Integer.toString(this.nbInstances));
        set.setText(Arrays.toString(this.classes));
        instances.addContent(set);

		experiments.addContent(instances);

		// For example, experiments_PEAV_<benchmark type>_30.xml, saved in the top directory above
		// the class directories.
		String experimentsConfFileName = "experiments_" + this.formulation
				+ "_" + this.typeOfBenchmark + "_" + this.nbInstances + ".xml";
		
		saveXML(this.path, experimentsConfFileName, confDocument);
	}

	/**
	 * Reads the experiments file named by the inherited experimentation field; the problem files
	 * and the result directories are found relative to that file's directory.
	 */
	public void run() {

		ArrayList<String> keys = null;
		String filePath = this.experimentation.getParent();
		String directory = "";
		Document document = null;
		SAXBuilder sxb = new SAXBuilder();
	
		try {
			document = sxb.build(this.experimentation);
		} catch (Exception e) {
			// A configuration that cannot be parsed stops the run with an unchecked exception that
			// keeps the cause.
			throw new RuntimeException("cannot read " + this.experimentation, e);
		}
		Element xp = document.getRootElement();
		
		Element instances = xp.getChild("instances");

		// The root must have communications and algorithms children; each algorithm's text is a
		// protocol name, and its AgentOrdering attribute is the ordering.
		List<Element> communications = xp.getChild("communications").getChildren();
		
		List<Element> algorithms = xp.getChild("algorithms").getChildren();

		int nbAlgorithms = algorithms.size();
		String[] protocols = new String[nbAlgorithms];
		String[] orderings = new String[nbAlgorithms];

		// protocols and orderings are parallel arrays: index p in one matches index p in the
		// other.
		for (int idx = 0; idx < nbAlgorithms; idx++) {
			Element algorithm = algorithms.get(idx);
			protocols[idx] = algorithm.getText();
			orderings[idx] = algorithm.getAttributeValue("AgentOrdering");
		}

		int nbCommunications = communications.size();
		
		for(int c = 0 ;c < nbCommunications ; c++){
		
			// we compute all results per communication model.

			Element communication = communications.get(c);
			String commType = communication.getAttributeValue("type");
			String channelType = communication.getAttributeValue("channelType");
			// Each of these attributes must be present and numeric; otherwise the parse throws
			// NumberFormatException.
			int minURC = new Integer(communication.getAttributeValue("MinURC"));
			int maxURC = new Integer(communication.getAttributeValue("MaxURC"));
			int nbRun = new Integer(communication.getAttributeValue("NbRun"));
			long maxNCCCs = new Long(communication.getAttributeValue("MaxNCCCs"));

			String baseName = instances.getAttribute("name").getValue();

			Element setElement = instances.getChild(CLASS);
			int nbInstances = new Integer(setElement.getAttributeValue("nbInstances"));
			String[] sets = Tools.arrayFromString(setElement.getText(), String.class);

			// mkdir creates only one level, so Results_<n> is made before its <commType>_<channelType>
			// subdirectory.
			directory = filePath + File.separator + "Results" + "_" + nbInstances;
			// Errors while creating a directory are ignored, so a failure shows up only later,
			// when the loggers write.
			try {
				File f = new File(directory);
				if ( !f.exists() ) {
					f.mkdir();
					
				}
			} catch (Exception e) {
			}
			
			directory += File.separator + commType + "_" + channelType;
			try {
				File f = new File(directory);
				if ( !f.exists() ) {
					f.mkdir();
				}
			} catch (Exception e) {
			}
			
			for (int p = 0; p < protocols.length; p++) {
	
				// Two CSV files are written per algorithm: All_ holds one row per run, and the
				// other holds one averaged row per class.
				Logger allResults = new Logger(directory, "All_" + protocols[p]+"-"+orderings[p]+".csv");
				Logger results = new Logger(directory, protocols[p]+"-"+orderings[p]+".csv");
	
				// classes of instances
				
				for (String set : sets) {
					HashMap<String, Double> setStatistics = new HashMap<String, Double>();
					// runs per instance
					for (int j = 0; j < nbInstances; j++) {
						// For example, <dir>/caseA/OUT00PEAV03.xml.bz2 for set caseA, base name
						// OUT00PEAV and j = 3.
						String problem = filePath + File.separator + set + File.separator
								+ baseName + String.format("%02d", j) + ".xml.bz2";
						HashMap<String, Double> instanceStatistics = new HashMap<String, Double>();
						// Each run builds a fresh problem and solver, so runs share no solver
						// state.
						for (int r = 1; r <= nbRun; r++) {
							DisProblem disProb = new DisProblem(problem, protocols[p]);
							
							DisSolverSimulator solver = new DisSolverSimulator(disProb);
							solver.setCutOffNCCCs(maxNCCCs);
	
							solver.addCommunicationMetric();
							solver.setMessageDelay(minURC, maxURC);
							solver.setCentralizedAO(AgentOrdering.getCentralizedAO(orderings[p]));
							solver.solve();
	
							// The statistic keys come from the first solved problem of each
							// algorithm and fix the column order of every row after it.
							if (keys == null) {
								keys = disProb.master.getStatisticsKeys();
							}
							HashMap<String, Double> runStatistics = solver.getStatistics();
							
							
							// Headers are written once per algorithm, on the first run of the
							// first instance of the first class, because the keys are known only
							// after that solve.
							if(j==0 && r==1 && set.equals(sets[0])){								
								String header = TEAMCORE +", ";
								header += "algorithm" + ", " + protocols[p]+", "+ "AgentOrdering"+", "
										+ orderings[p]+"\n";
								header += "nbInstances" + ", " + nbInstances + "\n";
								header += "channelType" + ", " + channelType+", "+"communication"+", "+commType+", ";
								header += "MinURC" + ", " + minURC+", "+"MaxURC"+", "+maxURC+"\n\n";
								header += "class"+", "+"instance"+", "+"NbRun"+", " + Tools.toString(keys);
								allResults.printToLogln(header);
								
								header = TEAMCORE +", ";
								header += "algorithm" + ", " + protocols[p]+", "+ "AgentOrdering"+", "
										+ orderings[p]+"\n";
								header += "nbInstances" + ", " + nbInstances + "\n";
								header += "channelType" + ", " + channelType+", "+"communication"+", "+commType+", ";
								header += "MinURC" + ", " + minURC+", "+"MaxURC"+", "+maxURC+"\n\n";
								header += "class"+", " + Tools.toString(keys);
								results.printToLogln(header);
							}
							allResults.printToLogln(set+", "+j+", "+r+", " + Tools.statisticsToString(keys, runStatistics));
							
							// Run statistics are folded into instance statistics, and these into
							// class statistics; each level is passed to Tools.average with its own
							// count, nbRun or nbInstances.
							instanceStatistics = Tools.merge(runStatistics, instanceStatistics);
							
							// The problem's agents are released, and garbage collection is
							// requested before the next run builds a new problem.
							disProb.clear();
							disProb.setAgents(null);
							disProb = null;
							System.gc();
						}
						
						Tools.average(instanceStatistics, nbRun);
						setStatistics = Tools.merge(instanceStatistics, setStatistics);
						
					}
					Tools.average(setStatistics, nbInstances);
					results.printToLogln(set + ", " + Tools.statisticsToString(keys, setStatistics));
					
				}
				results.close();
				allResults.close();
				
				// Reset so that the next algorithm takes its keys, and writes its header, from its
				// own first run.
				keys = null;
			}
			
			// After all algorithms for this communication model are done, their CSV files in the
			// same directory are turned into gnuplot data, plots and a combined results file.
			ResultPrinter printer = new ResultPrinter(protocols,orderings,nbHeaderLine);
			printer.setFixKeys(DataSetTeamcore.CLASS);
			ArrayList<String> paths = printer.printToGnuPlot(directory,"",commType);
			printer.plot(directory,paths);
			String header =TEAMCORE + ", \n";
			header += "\n#";
			header += "channelType" + ", " + channelType+", "+"communication"+", "+commType+", ";
			header += "MinURC" + ", " + minURC+", "+"MaxURC"+", "+maxURC+", "+"nbInstances"+", "+nbInstances;
			
			printer.printAllResults(directory,header);

		}
		
	}

	/**
	 * main method
	 * 
	 * @param args
	 *            the defined arguments
	 */
	public static void main(String[] args) {
		// With no argument a default sample directory is used; more than one argument prints usage
		// and exits with -1. The generated files always use the PEAV formulation.
		if (args.length == 0)
			args = new String[] { "./samples/DATASET/SensorCases" };
		if (args.length != 1) {
			System.out.println("Usage: DataSetTeamCore [path]\n"
					+ "where path is the path where your files are stored.");
			System.exit(-1);
		}
		DataSetTeamcore dataset = new DataSetTeamcore(args[0],PEAV);
		dataset.generate();

	}
}
