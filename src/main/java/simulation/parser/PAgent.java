package simulation.parser;

/**
 * An agent of an instance: its name and its id.
 */
public class PAgent {

	private final String name;
	private final int id;

	public PAgent(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
}
