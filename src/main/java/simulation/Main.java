/*
 * Runs a distributed constraint solving simulation and offers helper views around it. main fixes
 * the protocol, the agent ordering and the problem file, and passes them to run. For each
 * execution, run builds a fresh DisProblem and DisSolverSimulator, solves, and prints the solution
 * and statistics. isSolution checks a solution against a parsed instance. test and drawSolution
 * write a DOT file next to the problem file, render it through Graphviz in createDOTfigure, and
 * show the image in a scrolling Swing frame. drawtree draws a priority tree given as a string, and
 * generateRandomDCOP writes random instances and then stops the JVM.
 */
package simulation;

import benchmark.random.DCOPGenerator;

import gui.tree.presentation.TreePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import kernel.VarIdentifier;
import kernel.order.AgentOrdering;

import simulation.parser.InstanceParser;
import simulation.parser.PConstraint;
import simulation.parser.PExtensionConstraint;
import simulation.parser.PVariable;

import util.Instantiation;
import util.Tools;
import util.VarAssignment;
import util.graph.Edge;
import util.graph.UndirectedGraph;
import util.tree.AbstractTree;

/**
 * This class defines the main procedure for starting the DisChoco simulator. It uses Swing to visualise a priority
 * tree.
 * 
 * 
 *         It also displays statistical information about the simulator.
 */

public class Main {

	/**
	 * Command-line arguments are ignored; every setting is fixed in the code below.
	 */
	public static void main(final String[] args) {



		System.err.println("DisChoco Copyright (C) 2007-2013 Alex Sample & Jordan Example.\n"
				+ "This program comes with ABSOLUTELY NO WARRANTY.\nThis is free software,"
				+ " and you are welcome to redistribute it.\nunder certain conditions.\n");


		// With one execution, the loop in run makes a single pass. maxNCCCs becomes the solver's
		// cut-off, and solvable tells run which end state should stop further executions.
		final int nbExecution = 1;
		final long maxNCCCs = 100000000;
		final boolean solvable = true;
		String protocol = "";
		String problem = "";
		String ordering = "";

		protocol = "ABT";
		ordering = "MinDomOverDegAO";

		
		// The relative path is resolved against the process working directory.
		problem = "./problem.xml";

		run(problem, protocol, ordering, nbExecution, solvable, maxNCCCs);

	}

	/**
	 * The loop tries each installed look and feel named "Mac OS X" or "Nimbus", so when both are
	 * present the one met last wins. A failure to set one is silently ignored.
	 */
	public static void drawtree(final String priorityTree) {

		for (final UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
			if ("Mac OS X".equals(laf.getName())) {
				try {
					UIManager.setLookAndFeel(laf.getClassName());
				} catch (final Exception e) {
				}
			} else if ("Nimbus".equals(laf.getName())) {
				try {
					UIManager.setLookAndFeel(laf.getClassName());
				} catch (final Exception e) {
				}
			}
		}

		// The frame is built inside a Runnable handed to invokeLater, so the Swing components are
		// created on the event dispatch thread.
		final Runnable r = new Runnable() {

			@Override
			public void run() {
				final JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setTitle("DisChoco: Distributed Constraint Reasoning Solver");

				final Dimension dimension = new Dimension(400, 400);
				frame.setMinimumSize(dimension);
				frame.setMaximumSize(dimension);
				frame.setPreferredSize(dimension);
				final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
				final int w = frame.getSize().width;
				final int h = frame.getSize().height;
				final int x = (dim.width - w) / 2;
				final int y = (dim.height - h) / 2;
				frame.setLocation(x, y);

				// The priority tree arrives as text and is parsed by AbstractTree.fromString into
				// nodes of VarIdentifier.
				final AbstractTree<VarIdentifier> pt = AbstractTree.fromString(priorityTree, VarIdentifier.class);
				final TreePanel<VarIdentifier> treePanel = new TreePanel<VarIdentifier>(pt, dimension,
						TreePanel.Orientation.VERTICAL);

				// Add the tree panel to the frame
				frame.getContentPane().add(treePanel, BorderLayout.CENTER);
				frame.pack(); // causes the treePanel to be preferred sized
				frame.setVisible(true);

			}

		};

		SwingUtilities.invokeLater(r);

	}

	/**
	 * Each execution gets its own DisProblem and solver, so no state carries over between runs. If
	 * solvable is true, SUCCESS moves on to the next execution and FAILURE returns. If solvable is
	 * false, the reverse holds. Any other end state always returns.
	 */
	protected static void run(final String problem, final String protocol, final String ordering, final int nbExecution,
			final boolean solvable, final long maxNCCCs) {

		DisSolverSimulator solver;

		for (int i = 1; i <= nbExecution; i++) {
			final DisProblem disProb = new DisProblem(problem, protocol);
			solver = new DisSolverSimulator(disProb);
			// The communication metric, the NCCC cut-off and the centralized ordering are all
			// configured before solve is called.
			solver.addCommunicationMetric();
			solver.setCutOffNCCCs(maxNCCCs);
			solver.setCentralizedAO(AgentOrdering.getCentralizedAO(ordering));
			
			solver.solve();

			if (solver.getEndState().equals("SUCCESS")) {
				final String s = "------------------------------------------------";
				System.err.println(i + " " + protocol + " with " + ordering + "\n" + s + s + s);
				System.err.println(solver.getSolution());
				final HashMap<String, Double> runStatistics = solver.getStatistics();

				// The statistics are printed in the order of the keys reported by the master of
				// this run's problem.
				final ArrayList<String> keys = disProb.master.getStatisticsKeys();
				System.err.println(Tools.toString(keys) + "\n" + Tools.statisticsToString(keys, runStatistics));
				System.err.println(s + s + s + "\n");
				if (!solvable) {
					return;
				}
			} else if (solver.getEndState().equals("FAILURE")) {
				final String s = "*************************************************";
				System.err.println(i + " " + protocol + " with " + ordering + "\n" + s + s + s);
				System.err.println(solver.getSolution());
				final HashMap<String, Double> runStatistics = solver.getStatistics();

				final ArrayList<String> keys = disProb.master.getStatisticsKeys();
				System.err.println(Tools.toString(keys) + "\n" + Tools.statisticsToString(keys, runStatistics));
				System.err.println(s + s + s + "\n");
				if (solvable) {
					return;
				}
			} else {
				final String s = "================================================";
				System.err.println(i + " " + protocol + " with " + ordering + "\n" + s + s + s);
				System.err.println(solver.getSolution());
				final HashMap<String, Double> runStatistics = solver.getStatistics();

				final ArrayList<String> keys = disProb.master.getStatisticsKeys();
				System.err.println(Tools.toString(keys) + "\n" + Tools.statisticsToString(keys, runStatistics));
				System.err.println(s + s + s + "\n");
				return;
			}
		}

	}


	/**
	 * Every constraint is read as a binary extension constraint: the agents of the first two scope
	 * entries, and tuples of two values. A tuple that equals the pair of assigned values counts as
	 * a violation. For example, the tuple {2,3} against values 2 and 3 prints the constraint and
	 * returns false at once. A constraint of any other kind fails the cast.
	 */
	public static boolean isSolution(final String problemFile, final Instantiation solution) {

		final InstanceParser parser = new InstanceParser(problemFile);
		parser.loadInstance(problemFile);
		parser.parse(false);
		final Map<String, PConstraint> constraints = parser.getMapOfConstraints();

		final Iterator<String> it = constraints.keySet().iterator();
		while (it.hasNext()) {
			final PConstraint constraint = constraints.get(it.next());
			final PVariable[] scope = constraint.getScope();
			final int agId1 = scope[0].getAgent().getId();
			final int agId2 = scope[1].getAgent().getId();

			final int val1 = solution.getVarAssignment(new VarIdentifier(agId1)).getValue();
			final int val2 = solution.getVarAssignment(new VarIdentifier(agId2)).getValue();

			final int[][] tuples = ((PExtensionConstraint) constraint).getRelation().getTuples();

			for (int i = 0; i < tuples.length; i++) {
				final int v1 = tuples[i][0];
				final int v2 = tuples[i][1];

				if (val1 == v1 && val2 == v2) {
					final String s = "================================================";
					System.err.println("\n" + s + s + s + s);
					System.err.println("The constraint " + constraint.getName() + " is not satisfied " + " \t==>  " + agId1 + "="
							+ val1 + " <> " + agId2 + "=" + val2);
					System.err.println(solution);
					System.err.println(s + s + s + s + "\n");
					return false;
				}

			}

		}

		return true;
	}

	/**
	 * The instance is parsed and converted to a CSP model before it is saved as XML under the
	 * given path and name.
	 */
	public static void toCSPXML(final String problem, final String path, final String name) {
		final InstanceParser parser = new InstanceParser(problem);
		parser.loadInstance(problem);
		parser.parse(false);
		parser.convertToCSPModel();
		parser.saveXML(path, name);
	}

	protected static void test(final String problem) {
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JScrollPane center = null;
		JLabel content = null;
		frame.setTitle("DisChoco: Visualizing the meeting scheduling problem");
		final InstanceParser parser = new InstanceParser(problem);
		parser.loadInstance(problem);
		parser.parse(false);

		// The last four characters, expected to be an extension such as ".xml", are replaced:
		// "./problem.xml" becomes "./problem.dot". A path shorter than four characters makes
		// substring throw.
		final String fileName = problem.substring(0, problem.length() - 4) + ".dot";

		final String dotCode = parser.toDOT();
		final File dotFile = new File(fileName);

		try {
			final PrintWriter writer = new PrintWriter(dotFile);
			writer.println(dotCode);
			writer.close();
		} catch (final FileNotFoundException e) {
			System.err.println("Could not create DOT output file with name " + fileName);
			e.printStackTrace();
		}

		// A null icon means rendering failed, so a text label is shown in a frame of half the
		// screen size.
		final ImageIcon currentDotImage = createDOTfigure(fileName);

		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		if (currentDotImage == null) {
			content = new JLabel("Could not create graphic from .dot file");
			frame.setSize(dim.width / 2, dim.height / 2);
		} else {
			content = new JLabel(currentDotImage);
			// The frame is the image size plus a margin, clamped between a floor and the screen
			// size less a margin. On a 1920-wide screen, an 800-wide image gives 850 and a
			// 2000-wide image gives 1820.
			final int width = Math.max(300, Math.min(dim.width - 100, currentDotImage.getIconWidth() + 50));
			final int height = Math.max(100, Math.min(dim.height - 150, currentDotImage.getIconHeight() + 100));
			frame.setSize(width, height);
		}

		final int w = frame.getSize().width;
		final int h = frame.getSize().height;
		final int x = (dim.width - w) / 2;
		final int y = (dim.height - h) / 2;
		center = new JScrollPane(content);
		frame.add(center, BorderLayout.CENTER);

		frame.setLocation(x, y);

		frame.pack();
		frame.setVisible(true);

	}

	/**
	 * 
	 * @param dotFileName
	 *            the name of the .dot file to render
	 * @return the .gif-image displaying the same graphic as the dotFile.
	 * 
	 *         Preconditions: Graphviz shell command "dot" to create gif image displaying the same graphic as .dot file
	 */
	private static ImageIcon createDOTfigure(final String dotFileName) {
		// status starts at -1, so the image is loaded only when the gif run of dot exits with 0.
		ImageIcon dotImageIcon = null;
		int status = -1;
		final File input = new File(dotFileName);
		Process p;
		try {
			// With -O, dot writes its output beside the input and adds the format as a suffix,
			// which is why the image is read from dotFileName + ".gif".
			p = Runtime.getRuntime().exec(new String[] { "/usr/local/bin/dot", "-Tgif", input.getAbsolutePath(), "-O" });

			// The error stream is drained on its own thread and echoed to stderr, so the process
			// cannot stall on a full pipe while waitFor blocks.
			final Scanner err = new Scanner(p.getErrorStream());
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (err.hasNextLine()) {
						System.err.println(err.nextLine());
					}
				}
			}).start();

			status = p.waitFor();
		} catch (final IOException e) {
			// The exception message is checked to tell a missing dot program apart from other I/O
			// failures.
			if (e.getMessage().contains("Cannot run program")) {
				System.err.println("Can not run \"/usr/local/bin/dot\". "
						+ "Probably, the program is not installed, or it is not on the search path.");
			} else {
				e.printStackTrace();
			}
		} catch (final InterruptedException e) {

		}
		if (status == 0) {
			// The gif is registered for deletion when the JVM exits.
			dotImageIcon = new ImageIcon(dotFileName + ".gif");

			// cleanup: remove the gif file from disk at end of program
			new File(dotFileName + ".gif").deleteOnExit();

		}

		try {
			// A second run of dot renders a PDF next to the DOT file. Its exit status does not
			// affect the returned icon, and the PDF is not scheduled for deletion.
			p = Runtime.getRuntime().exec(new String[] { "/usr/local/bin/dot", "-Tpdf", input.getAbsolutePath(), "-O" });

			final Scanner err = new Scanner(p.getErrorStream());
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (err.hasNextLine()) {
						System.err.println(err.nextLine());
					}
				}
			}).start();

			status = p.waitFor();
		} catch (final IOException e) {
			if (e.getMessage().contains("Cannot run program")) {
				System.err.println("Can not run \"/usr/local/bin/dot\". "
						+ "Probably, the program is not installed, or it is not on the search path.");
			} else {
				e.printStackTrace();
			}
		} catch (final InterruptedException e) {

		}

		return dotImageIcon;
	}

	/**
	 * Writes 25 instances of 10 variables with domain size 10, with p1 going from 20 to 80 in
	 * steps of 20 and costs between 0 and 100, into the given folder.
	 */
	public static void generateRandomDCOP() {

		final int instances = 25;
		final int n = 10;
		final int d = 10;
		final int minP1 = 20;
		final int maxP1 = 80;
		final int stepP1 = 20;
		final int minCost = 0;
		final int maxCost = 100;

		final File path = new File("./samples/RandomDCOP/10_10");
		final DCOPGenerator g = new DCOPGenerator(path, "TKC", instances, n, d, minP1, maxP1, stepP1, minCost,
				maxCost);
		g.generate();

		// Ends the JVM with status 0 once generation completes.
		System.exit(0);
	}

	/**
	 * Each edge of the constraint graph is copied into a new graph whose nodes are the solution's
	 * variable assignments, keeping the label and weight. kind 1 renders that graph and kind 2
	 * renders its DFS tree. Any other kind leaves dotCode empty, so an empty DOT file is written.
	 */
	protected static void drawSolution(final String problem, final String solutionStr, final int kind) {

		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JScrollPane center = null;
		JLabel content = null;
		frame.setTitle("DisChoco: Visualizing the meeting scheduling problem");
		final InstanceParser parser = new InstanceParser(problem);
		parser.loadInstance(problem);
		parser.parse(false);

		final String fileName = problem.substring(0, problem.length() - 4) + ".dot";
		String dotCode = "";

		// The solution arrives as text and is parsed by Instantiation.fromString, and each edge
		// endpoint is looked up in it.
		final Instantiation solution = Instantiation.fromString(solutionStr);
		final UndirectedGraph<VarIdentifier> g = parser.getConstraintGraph();
		final UndirectedGraph<VarAssignment> graph = new UndirectedGraph<VarAssignment>();

		for (final Edge<VarIdentifier> edge : g.getEdges()) {
			VarIdentifier source, target;

			source = edge.getSource().getData();
			final VarAssignment sourceVarAss = solution.getVarAssignment(source);

			target = edge.getTarget().getData();
			final VarAssignment targetVarAss = solution.getVarAssignment(target);

			final String label = edge.getLabel();
			final double weight = edge.getWeight();

			graph.addEdge(sourceVarAss, targetVarAss, label, weight);
		}

		if (kind == 1) {
			dotCode = graph.toDOTString();
		} else if (kind == 2) {
			final AbstractTree<VarAssignment> tree = graph.DFS();
			dotCode = tree.toDOTString();
		}

		final File dotFile = new File(fileName);

		try {
			final PrintWriter writer = new PrintWriter(dotFile);
			writer.println(dotCode);
			writer.close();
		} catch (final FileNotFoundException e) {
			System.err.println("Could not create DOT output file with name " + fileName);
			e.printStackTrace();
		}

		// Rendering, fallback label and frame sizing then follow the same path as in test.
		final ImageIcon currentDotImage = createDOTfigure(fileName);

		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		if (currentDotImage == null) {
			content = new JLabel("Could not create graphic from .dot file");
			frame.setSize(dim.width / 2, dim.height / 2);
		} else {
			content = new JLabel(currentDotImage);
			final int width = Math.max(300, Math.min(dim.width - 100, currentDotImage.getIconWidth() + 50));
			final int height = Math.max(100, Math.min(dim.height - 150, currentDotImage.getIconHeight() + 100));
			frame.setSize(width, height);
		}

		final int w = frame.getSize().width;
		final int h = frame.getSize().height;
		final int x = (dim.width - w) / 2;
		final int y = (dim.height - h) / 2;
		center = new JScrollPane(content);
		frame.add(center, BorderLayout.CENTER);

		frame.setLocation(x, y);

		frame.pack();
		frame.setVisible(true);

	}

}
