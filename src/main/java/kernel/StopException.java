package kernel;

/**
 * Thrown to an agent or the master that waits for a message once the run is over.
 */
public class StopException extends Exception {

	private static final long serialVersionUID = 1L;
}
