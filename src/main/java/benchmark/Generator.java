package benchmark;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * A generator writes the instances of a benchmark and the experiments file that lists them; run()
 * reads that file back and solves every instance it names.
 */
public abstract class Generator {

	/** the name of the benchmark */
	protected String typeOfBenchmark;

	/** the kind of agents of the instances */
	protected String agentType;

	/** the model written on the constraints */
	protected String constraintsModel;

	/** the experiments file read by run() */
	protected File experimentation;

	public Generator(String benchmark, String agentType, String model) {
		this.typeOfBenchmark = benchmark;
		this.agentType = agentType;
		this.constraintsModel = model;
	}

	public Generator(File experiments) {
		this.experimentation = experiments;
	}

	/**
	 * The presentation element of instance number; type is the kind of problem (DisCSP, DCOP).
	 */
	public Element getPresentation(int number, String type) {
		Element presentation = new Element("presentation");
		presentation.setAttribute("name", typeOfBenchmark + number);
		presentation.setAttribute("type", type);
		presentation.setAttribute("benchmark", typeOfBenchmark);
		presentation.setAttribute("model", constraintsModel);
		presentation.setAttribute("agentType", agentType);
		return presentation;
	}

	/**
	 * Writes the document bzip2-compressed to path/name.bz2.
	 */
	public void save(String path, String name, Document document) {
		try (OutputStream out = new BZip2CompressorOutputStream(
				new BufferedOutputStream(new FileOutputStream(new File(path, name + ".bz2"))))) {
			new XMLOutputter(Format.getPrettyFormat()).output(document, out);
		} catch (IOException e) {
			throw new RuntimeException("cannot write " + path + File.separator + name + ".bz2", e);
		}
	}

	/**
	 * Writes the document as plain XML to path/name.
	 */
	public void saveXML(String path, String name, Document document) {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(path, name)))) {
			new XMLOutputter(Format.getPrettyFormat()).output(document, out);
		} catch (IOException e) {
			throw new RuntimeException("cannot write " + path + File.separator + name, e);
		}
	}

	/** Writes the instances and the experiments file. */
	public abstract void generate();

	/** Solves the instances named by the experiments file and writes the results. */
	public abstract void run();
}
