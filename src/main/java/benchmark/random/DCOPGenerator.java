/*
 * Writes random binary DCOP instances as bzip2-compressed XML, one folder per density, plus a
 * plain XML experiments file listing them; run() reads such a file back and solves every instance.
 * generate() calls generateInstance for each density and instance number, and getNbConstraints
 * ties the density to the constraint count in both the instance and the listing. run() expects the
 * file to also hold "algorithms" and "communications" elements. For each communication and
 * algorithm it solves every instance nbRun times, writes per-run rows and per-density means to CSV
 * files, then hands the folder to ResultPrinter for plots and a summary table.
 */
package benchmark.random;

import benchmark.Generator;
import benchmark.ResultPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import kernel.order.AgentOrdering;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

import simulation.DisProblem;
import simulation.DisSolverSimulator;
import simulation.parser.InstanceTokens;

import util.Logger;
import util.Tools;

/**
 * Random binary DCOPs: n agents holding one variable each, domains 0..d-1, and for a density p1 a
 * soft constraint on p1 percent of the pairs of agents, every pair of values costing a random
 * integer in [minCost, maxCost].
 */
public class DCOPGenerator extends Generator {

	/**
	 * Benchmark name, used in the experiments file name and as the first cell of each results
	 * header.
	 */
	public static final String RANDOM_DCOP = "RandomDCOP";

	/** The density column of the results. */
	public static final String fixKeys = "p1";

	/** Lines that run() writes above the column-name row of each CSV file. */
	public static int nbHeaderLine = 4;

	/**
	 * Folder receiving the generated files; this and the fields below are set only by the
	 * generating constructor.
	 */
	private File path;
	private int instances;
	private int n;
	private int d;
	/**
	 * Densities are percentages of the n(n-1)/2 agent pairs, from minP1 to maxP1 in steps of
	 * stepP1.
	 */
	private int minP1;
	private int maxP1;
	private int stepP1;
	private int minCost;
	private int maxCost;

	/**
	 * Shared by the pair shuffle and the cost draws of every instance.
	 */
	private final Random random = new Random();

	public DCOPGenerator(File path, String model, Integer instances, Integer n, Integer d, Integer minP1,
			Integer maxP1, Integer stepP1, Integer minCost, Integer maxCost) {
		super(RANDOM_DCOP, "Simple", model);
		this.path = path;
		this.instances = instances;
		this.n = n;
		this.d = d;
		this.minP1 = minP1;
		this.maxP1 = maxP1;
		this.stepP1 = stepP1;
		this.minCost = minCost;
		this.maxCost = maxCost;
	}

	/**
	 * Constructor for run(); it sets only the experiments file, so generate() needs the other
	 * constructor.
	 */
	public DCOPGenerator(File experiments) {
		super(experiments);
	}

	/** The variable of agent id: X<id>.1 */
	private static String variableName(int id) {
		return "X" + id + ".1";
	}

	/** The number of constrained pairs for the density p1, rounded. */
	private int getNbConstraints(int p1) {
		// p1 percent of the n(n-1)/2 pairs: n=10, p1=30 gives 2700/200.0 = 13.5, rounded to 14.
		return (int) Math.round(p1 * n * (n - 1) / 200.0);
	}

	/**
	 * Builds one instance element holding presentation, agents, domains, variables, relations and
	 * constraints, in that order; agent id (1..n) owns the single variable X<id>.1.
	 */
	private Element generateInstance(int numInstance, int p1) {
		Element instance = new Element("instance");
		instance.addContent(getPresentation(numInstance, "DCOP"));

		Element agents = new Element("agents");
		agents.setAttribute("nbAgents", Integer.toString(n));
		Element variables = new Element("variables");
		variables.setAttribute("nbVariables", Integer.toString(n));
		for (int id = 1; id <= n; id++) {
			Element agent = new Element("agent");
			agent.setAttribute("name", InstanceTokens.getAgentNameFor(id));
			agent.setAttribute("id", Integer.toString(id));
			agent.setAttribute("description", "agent" + id);
			agents.addContent(agent);
			Element variable = new Element("variable");
			variable.setAttribute("agent", InstanceTokens.getAgentNameFor(id));
			variable.setAttribute("name", variableName(id));
			variable.setAttribute("id", "1");
			variable.setAttribute("domain", InstanceTokens.getDomainNameFor(1));
			variable.setAttribute("description", "variable" + id);
			variables.addContent(variable);
		}

		// one domain shared by all variables
		Element domains = new Element("domains");
		domains.setAttribute("nbDomains", "1");
		Element domain = new Element("domain");
		domain.setAttribute("name", InstanceTokens.getDomainNameFor(1));
		domain.setAttribute("nbValues", Integer.toString(d));
		// Domain values are 0..d-1.
		Integer[] values = new Integer[d];
		for (int v = 0; v < d; v++) {
			values[v] = v;
		}
		domain.setText(InstanceTokens.domainToString(values));
		domains.addContent(domain);

		// the constrained pairs: the first ones of all pairs shuffled
		ArrayList<int[]> pairs = new ArrayList<int[]>();
		// All unordered pairs i<j of agents; shuffling and taking a prefix picks distinct pairs at
		// random, so no pair is constrained twice.
		for (int i = 1; i < n; i++) {
			for (int j = i + 1; j <= n; j++) {
				pairs.add(new int[] { i, j });
			}
		}
		Collections.shuffle(pairs, random);
		// The count must not exceed the number of pairs (p1 at most 100), otherwise subList
		// throws; 100 selects every pair.
		List<int[]> scopes = pairs.subList(0, getNbConstraints(p1));

		Element relations = new Element("relations");
		relations.setAttribute("nbRelations", Integer.toString(scopes.size()));
		Element constraints = new Element("constraints");
		constraints.setAttribute("initialCost", "0");
		constraints.setAttribute("maximalCost", "infinity");
		constraints.setAttribute("nbConstraints", Integer.toString(scopes.size()));
		// Relation c and constraint c share the index c, so each constraint references its own
		// cost table.
		for (int c = 1; c <= scopes.size(); c++) {
			int[] scope = scopes.get(c - 1);
			Element relation = new Element("relation");
			relation.setAttribute("name", InstanceTokens.getRelationNameFor(c));
			relation.setAttribute("arity", "2");
			// Every one of the d*d value pairs is listed, so defaultCost applies to none of them.
			relation.setAttribute("nbTuples", Integer.toString(d * d));
			relation.setAttribute("semantics", "soft");
			relation.setAttribute("defaultCost", "0");
			StringBuilder sb = new StringBuilder();
			for (int a = 0; a < d; a++) {
				for (int b = 0; b < d; b++) {
					if (sb.length() > 0) {
						sb.append("|");
					}
					// Each cost is uniform in [minCost, maxCost]; nextInt needs a positive bound,
					// so maxCost must be at least minCost. Tuples read "cost:a b" joined by "|",
					// e.g. with d=2: "3:0 0|7:0 1|0:1 0|5:1 1".
					sb.append(minCost + random.nextInt(maxCost - minCost + 1)).append(":").append(a).append(" ").append(b);
				}
			}
			relation.setText(sb.toString());
			relations.addContent(relation);

			Element constraint = new Element("constraint");
			constraint.setAttribute("name", InstanceTokens.getConstraintNameFor(c));
			constraint.setAttribute("model", constraintsModel);
			constraint.setAttribute("arity", "2");
			// Pairs hold i<j, so the lower agent id comes first in the scope.
			constraint.setAttribute("scope", variableName(scope[0]) + " " + variableName(scope[1]));
			constraint.setAttribute("reference", InstanceTokens.getRelationNameFor(c));
			constraints.addContent(constraint);
		}

		instance.addContent(agents);
		instance.addContent(domains);
		instance.addContent(variables);
		instance.addContent(relations);
		instance.addContent(constraints);
		return instance;
	}

	/**
	 * Writes path/<p1>/DCOP_<i>.xml.bz2 for each density and i in 1..instances, and the experiments
	 * file path/RandomDCOP_<instances>.xml.
	 */
	@Override
	public void generate() {
		String name = "DCOP_";
		Element experiments = new Element("experiments");
		experiments.setAttribute("type", "DCOP");
		experiments.setAttribute("benchmark", typeOfBenchmark);
		Element set = new Element("instances");
		experiments.addContent(set);
		set.setAttribute("type", "DCOP");
		set.setAttribute("benchmark", typeOfBenchmark);
		set.setAttribute("name", name);
		set.setAttribute("nbAgents", Integer.toString(n));
		set.setAttribute("domainSize", Integer.toString(d));
		set.setAttribute("minCost", Integer.toString(minCost));
		set.setAttribute("maxCost", Integer.toString(maxCost));
		set.setAttribute("nbInstances", Integer.toString(instances));

		// With minP1=10, maxP1=30, stepP1=10 the densities are 10, 20, 30; stepP1 must be positive
		// for the loop to end.
		for (int p1 = minP1; p1 <= maxP1; p1 += stepP1) {
			File folder = new File(path, Integer.toString(p1));
			folder.mkdirs();
			for (int i = 1; i <= instances; i++) {
				// save appends ".bz2", giving DCOP_<i>.xml.bz2, the name that run() rebuilds for
				// each instance.
				save(folder.getPath(), name + i + ".xml", new Document(generateInstance(i, p1)));
			}
			Element dir = new Element("directory");
			dir.setAttribute("name", Integer.toString(p1));
			// The density is stored under the attribute named by fixKeys ("p1"), which run() reads
			// back as the first column of each row.
			dir.setAttribute(fixKeys, Integer.toString(p1));
			dir.setAttribute("nbConstraints", Integer.toString(getNbConstraints(p1)));
			set.addContent(dir);
		}
		// The experiments file stays plain XML so that the algorithms and communications run()
		// needs can be added to it by hand.
		saveXML(path.getPath(), RANDOM_DCOP + "_" + instances + ".xml", new Document(experiments));
	}

	/**
	 * Solves every instance of the experiments file with each algorithm and communication, and
	 * writes under Results_<nbInstances>_<nbRun>/<type>_<channelType>/ the runs, the means per
	 * density, the plots and the summary.
	 */
	@Override
	public void run() {
		// Density folders and results are resolved relative to the folder holding the experiments
		// file.
		String filePath = experimentation.getParent();
		Document document;
		try {
			document = new SAXBuilder().build(experimentation);
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + experimentation, e);
		}
		Element xp = document.getRootElement();
		Element set = xp.getChild("instances");
		// Each child of "algorithms" gives a protocol as its text and an ordering as its
		// AgentOrdering attribute; protocols[a] and orderings[a] stay paired.
		List<Element> algorithms = xp.getChild("algorithms").getChildren();
		String[] protocols = new String[algorithms.size()];
		String[] orderings = new String[algorithms.size()];
		for (int a = 0; a < protocols.length; a++) {
			protocols[a] = algorithms.get(a).getText();
			orderings[a] = algorithms.get(a).getAttributeValue("AgentOrdering");
		}
		String name = set.getAttributeValue("name");
		int nbInstances = Integer.parseInt(set.getAttributeValue("nbInstances"));
		String description = "nbAgents, " + set.getAttributeValue("nbAgents") + ", domainSize, "
				+ set.getAttributeValue("domainSize") + ", minCost, " + set.getAttributeValue("minCost")
				+ ", maxCost, " + set.getAttributeValue("maxCost") + ", nbInstances, " + nbInstances;

		for (Element comm : xp.getChild("communications").getChildren()) {
			String commType = comm.getAttributeValue("type");
			String channelType = comm.getAttributeValue("channelType");
			int minURC = Integer.parseInt(comm.getAttributeValue("MinURC"));
			int maxURC = Integer.parseInt(comm.getAttributeValue("MaxURC"));
			int nbRun = Integer.parseInt(comm.getAttributeValue("NbRun"));
			long maxNCCCs = Long.parseLong(comm.getAttributeValue("MaxNCCCs"));
			String communication = "channelType, " + channelType + ", communication, " + commType + ", MinURC, "
					+ minURC + ", MaxURC, " + maxURC + ", NbRun, " + nbRun;
			// Results go to Results_<nbInstances>_<nbRun>/<type>_<channelType> beside the
			// experiments file, so each communication gets its own folder.
			String directory = filePath + File.separator + "Results_" + nbInstances + "_" + nbRun + File.separator
					+ commType + "_" + channelType;
			new File(directory).mkdirs();

			for (int p = 0; p < protocols.length; p++) {
				// The All_ file receives one row per run; the other file receives one mean row per
				// density, named <protocol>-<ordering>.csv as ResultPrinter expects.
				Logger allResults = new Logger(directory, "All_" + protocols[p] + "-" + orderings[p] + ".csv");
				Logger results = new Logger(directory, protocols[p] + "-" + orderings[p] + ".csv");
				// Reset for each algorithm, so each pair of files gets its header exactly once,
				// from the first run's statistic keys.
				ArrayList<String> keys = null;
				for (Element dir : set.getChildren()) {
					String p1 = dir.getAttributeValue(fixKeys);
					HashMap<String, Double> densityStatistics = new HashMap<String, Double>();
					for (int i = 1; i <= nbInstances; i++) {
						String problem = filePath + File.separator + dir.getAttributeValue("name") + File.separator
								+ name + i + ".xml.bz2";
						HashMap<String, Double> instanceStatistics = new HashMap<String, Double>();
						for (int r = 1; r <= nbRun; r++) {
							// A fresh problem and simulator for each run, so no run shares state
							// with another.
							DisProblem disProb = new DisProblem(problem, protocols[p]);
							DisSolverSimulator solver = new DisSolverSimulator(disProb);
							solver.setCutOffNCCCs(maxNCCCs);
							solver.addCommunicationMetric();
							solver.setMessageDelay(minURC, maxURC);
							solver.setCentralizedAO(AgentOrdering.getCentralizedAO(orderings[p]));
							solver.solve();
							// the keys of the first run name the columns; the header, four lines
							// above the column-name row, is written with them
							if (keys == null) {
								keys = disProb.master.getStatisticsKeys();
								String header = RANDOM_DCOP + ", algorithm, " + protocols[p] + ", AgentOrdering, "
										+ orderings[p] + "\n" + description + "\n" + communication + "\n\n" + fixKeys
										+ ", ";
								allResults.printToLogln(header + "instance, NbRun, " + Tools.toString(keys));
								results.printToLogln(header + Tools.toString(keys));
							}
							HashMap<String, Double> runStatistics = solver.getStatistics();
							allResults.printToLogln(p1 + ", " + i + ", " + r + ", "
									+ Tools.statisticsToString(keys, runStatistics));
							// Run statistics accumulate per instance; the instance results are
							// then handed to Tools.average with nbRun, and those results
							// accumulate per density and go to Tools.average with nbInstances.
							instanceStatistics = Tools.merge(runStatistics, instanceStatistics);
							disProb.setAgents(null);
						}
						Tools.average(instanceStatistics, nbRun);
						densityStatistics = Tools.merge(instanceStatistics, densityStatistics);
					}
					Tools.average(densityStatistics, nbInstances);
					results.printToLogln(p1 + ", " + Tools.statisticsToString(keys, densityStatistics));
				}
				results.close();
				allResults.close();
			}
			// Built only after every algorithm has written its CSV for this communication, since
			// it reads all of them, skipping nbHeaderLine lines each.
			ResultPrinter printer = new ResultPrinter(protocols, orderings, nbHeaderLine);
			printer.setFixKeys(fixKeys);
			// printToGnuPlot writes a data file and script per statistic and returns the script
			// paths that plot passes to gnuplot.
			printer.plot(directory, printer.printToGnuPlot(directory, "", commType));
			printer.printAllResults(directory, RANDOM_DCOP + ", " + description + "\n" + communication);
		}
	}
}
