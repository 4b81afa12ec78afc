package simulation.parser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kernel.VarIdentifier;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import util.graph.UndirectedGraph;

/**
 * Reads an instance file (plain XML, or bzip2 compressed when its name ends with .bz2) and builds its model:
 * agents, domains, variables, relations, predicates and constraints, each map in the order of the document.
 */
public class InstanceParser {

	/**
	 * Checked before the predicate and relation names, so a predicate or relation carrying this
	 * name is never chosen.
	 */
	private static final String ALL_DIFFERENT = "global:allDifferent";

	private final String file;
	private Document document;

	/**
	 * Linked maps keep first-seen order; a repeated name replaces the earlier value but keeps its
	 * original position.
	 */
	private final Map<String, PAgent> mapOfAgents = new LinkedHashMap<String, PAgent>();
	private final Map<String, PDomain> mapOfDomains = new LinkedHashMap<String, PDomain>();
	private final Map<String, PVariable> mapOfVariables = new LinkedHashMap<String, PVariable>();
	private final Map<String, PRelation> mapOfRelations = new LinkedHashMap<String, PRelation>();
	private final Map<String, PPredicate> mapOfPredicates = new LinkedHashMap<String, PPredicate>();
	private final Map<String, PConstraint> mapOfConstraints = new LinkedHashMap<String, PConstraint>();

	/**
	 * Only stores the path for the header of toString; nothing is read until loadInstance is
	 * called.
	 */
	public InstanceParser(String file) {
		this.file = file;
	}

	/**
	 * The path argument is separate from the field given to the constructor. I/O and XML errors
	 * come back as unchecked RuntimeExceptions carrying the cause, and closing the buffered stream
	 * closes the file.
	 */
	public void loadInstance(String file) {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			// Decompression is chosen by suffix alone: "run.xml.bz2" is unpacked, "run.xml" is
			// read as is.
			InputStream xml = file.endsWith(".bz2") ? new BZip2CompressorInputStream(in) : in;
			document = new SAXBuilder().build(xml);
		} catch (IOException | JDOMException e) {
			throw new RuntimeException("Cannot read the instance " + file, e);
		}
	}

	/**
	 * Builds the model of the loaded document.
	 * 
	 * @param display
	 *            prints the model to stderr
	 */
	public void parse(boolean display) {
		// Clearing first lets parse run again, for example after convertToCSPModel, without
		// entries from the previous run.
		mapOfAgents.clear();
		mapOfDomains.clear();
		mapOfVariables.clear();
		mapOfRelations.clear();
		mapOfPredicates.clear();
		mapOfConstraints.clear();
		Element instance = document.getRootElement();

		// A missing or non-numeric id attribute makes Integer.parseInt throw
		// NumberFormatException.
		for (Element e : children(instance, "agents")) {
			String name = e.getAttributeValue("name");
			mapOfAgents.put(name, new PAgent(name, Integer.parseInt(e.getAttributeValue("id"))));
		}
		for (Element e : children(instance, "domains")) {
			String name = e.getAttributeValue("name");
			mapOfDomains.put(name, new PDomain(name, e.getText()));
		}
		// a variable without agent takes its rank among the variables as agent id
		int rank = 0;
		for (Element e : children(instance, "variables")) {
			// Incremented before use, so the rank counts from 1 over all variable elements: the
			// third element gets 3 even when the first two have agents.
			rank++;
			String name = e.getAttributeValue("name");
			// An agent attribute naming no known agent also yields null, so such a variable is
			// handled as agentless.
			PAgent agent = e.getAttributeValue("agent") == null ? null : mapOfAgents.get(e.getAttributeValue("agent"));
			mapOfVariables.put(name, new PVariable(name, Integer.parseInt(e.getAttributeValue("id")), agent,
					mapOfDomains.get(e.getAttributeValue("domain")), agent == null ? rank : agent.getId()));
		}
		for (Element e : children(instance, "relations")) {
			String name = e.getAttributeValue("name");
			mapOfRelations.put(name, new PRelation(name, e.getAttributeValue("semantics"),
					e.getAttributeValue("defaultCost"), e.getText()));
		}
		for (Element e : children(instance, "predicates")) {
			String name = e.getAttributeValue("name");
			mapOfPredicates.put(name, new PPredicate(name, e.getChildText("parameters"),
					e.getChild("expression").getChildText("functional")));
		}
		for (Element e : children(instance, "constraints")) {
			String name = e.getAttributeValue("name");
			String scopeText = e.getAttributeValue("scope").trim();
			// Splitting an empty string would yield one empty name, hence the explicit zero-length
			// scope; names missing from the variable map become null entries.
			String[] names = scopeText.isEmpty() ? new String[0] : scopeText.split("\\s+");
			PVariable[] scope = new PVariable[names.length];
			for (int i = 0; i < names.length; i++) {
				scope[i] = mapOfVariables.get(names[i]);
			}
			String reference = e.getAttributeValue("reference");
			PConstraint constraint;
			// Resolution order is allDifferent, then predicates, then relations, so a name present
			// in both maps resolves to the predicate.
			if (reference.equals(ALL_DIFFERENT)) {
				constraint = new PAllDifferentConstraint(name, scope);
			} else if (mapOfPredicates.containsKey(reference)) {
				constraint = new PIntensionConstraint(name, scope, mapOfPredicates.get(reference),
						e.getChildText("parameters"));
			} else if (mapOfRelations.containsKey(reference)) {
				constraint = new PExtensionConstraint(name, scope, mapOfRelations.get(reference));
			} else {
				// An Error rather than an Exception, so handlers catching Exception do not stop
				// it.
				throw new Error("Unknown reference : " + reference);
			}
			mapOfConstraints.put(name, constraint);
		}

		if (display) {
			System.err.println(toString());
		}
	}

	/**
	 * An absent section yields an empty list, so its loop in parse simply does nothing.
	 */
	private static Iterable<Element> children(Element instance, String section) {
		Element e = instance.getChild(section);
		return e == null ? Arrays.<Element> asList() : e.getChildren();
	}

	/**
	 * Each getter returns the live map, which the next parse clears and refills.
	 */
	public Map<String, PConstraint> getMapOfConstraints() {
		return mapOfConstraints;
	}

	public Map<String, PVariable> getMapOfVariables() {
		return mapOfVariables;
	}

	public Map<String, PAgent> getMapOfAgents() {
		return mapOfAgents;
	}

	public Map<String, PDomain> getMapOfDomains() {
		return mapOfDomains;
	}

	public Map<String, PRelation> getMapOfRelations() {
		return mapOfRelations;
	}

	public Map<String, PPredicate> getMapOfPredicates() {
		return mapOfPredicates;
	}

	/**
	 * @return a graph with an edge per pair of variables of each constraint, labelled with the constraint's name
	 */
	public UndirectedGraph<VarIdentifier> getConstraintGraph() {
		// A constraint of arity k adds k(k-1)/2 edges: three variables give the pairs (0,1), (0,2)
		// and (1,2), and a unary constraint adds none.
		UndirectedGraph<VarIdentifier> graph = new UndirectedGraph<VarIdentifier>();
		for (PConstraint c : mapOfConstraints.values()) {
			PVariable[] scope = c.getScope();
			for (int i = 0; i < scope.length; i++) {
				for (int j = i + 1; j < scope.length; j++) {
					graph.addEdge(scope[i].getVarIdentifier(), scope[j].getVarIdentifier(), c.getName());
				}
			}
		}
		return graph;
	}

	/**
	 * @return the instance in the DOT language: the variables, in a cluster per agent, and an edge per pair of
	 *         variables of each constraint, labelled with the constraint's name
	 */
	public String toDOT() {
		StringBuilder sb = new StringBuilder("graph instance {\n");
		// Variables are matched to clusters by identity; this works because parse gives each
		// variable the very PAgent object stored in mapOfAgents.
		for (PAgent agent : mapOfAgents.values()) {
			sb.append("\tsubgraph \"cluster_").append(agent.getName()).append("\" {\n");
			sb.append("\t\tlabel=\"").append(agent.getName()).append("\";\n");
			for (PVariable v : mapOfVariables.values()) {
				if (v.getAgent() == agent) {
					sb.append("\t\t\"").append(v.getName()).append("\";\n");
				}
			}
			sb.append("\t}\n");
		}
		// Variables without an agent are written at top level, outside every cluster.
		for (PVariable v : mapOfVariables.values()) {
			if (v.getAgent() == null) {
				sb.append("\t\"").append(v.getName()).append("\";\n");
			}
		}
		for (PConstraint c : mapOfConstraints.values()) {
			PVariable[] scope = c.getScope();
			for (int i = 0; i < scope.length; i++) {
				for (int j = i + 1; j < scope.length; j++) {
					sb.append("\t\"").append(scope[i].getName()).append("\" -- \"").append(scope[j].getName());
					sb.append("\" [label=\"").append(c.getName()).append("\"];\n");
				}
			}
		}
		return sb.append("}\n").toString();
	}

	/**
	 * Turns the loaded document into the same problem as a centralized CSP: no agents, no agent attributes on the
	 * variables, presentation type CSP.
	 */
	public void convertToCSPModel() {
		Element instance = document.getRootElement();
		instance.removeChild("agents");
		for (Element e : children(instance, "variables")) {
			e.removeAttribute("agent");
		}
		Element presentation = instance.getChild("presentation");
		// When no presentation element exists, one is inserted as the first child so the type
		// attribute can be set.
		if (presentation == null) {
			presentation = new Element("presentation");
			instance.addContent(0, presentation);
		}
		presentation.setAttribute("type", "CSP");
	}

	/**
	 * Writes the document as plain XML to the file path/name.
	 */
	public void saveXML(String path, String name) {
		// Missing directories are created first; the output is uncompressed XML even when the
		// input was bzip2.
		new File(path).mkdirs();
		try (OutputStream out = new FileOutputStream(new File(path, name))) {
			new XMLOutputter(Format.getPrettyFormat()).output(document, out);
		} catch (IOException e) {
			throw new RuntimeException("Cannot write " + path + File.separator + name, e);
		}
	}

	@Override
	public String toString() {
		// The header uses the constructor's path, which may differ from the one passed to
		// loadInstance.
		StringBuilder sb = new StringBuilder("Instance " + file + "\n");
		for (PVariable v : mapOfVariables.values()) {
			sb.append("variable ").append(v.getName()).append(' ').append(v.getVarIdentifier());
			sb.append(" domain ").append(Arrays.toString(v.getDomain().getValues())).append('\n');
		}
		for (PConstraint c : mapOfConstraints.values()) {
			sb.append("constraint ").append(c.getName()).append(' ').append(c.getClass().getSimpleName());
			for (PVariable v : c.getScope()) {
				sb.append(' ').append(v.getName());
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
