package ime.server.jcl.exception;

/**
 * JclException
 * 
 */
public class JclException extends RuntimeException {
	/**
	 * RuntimeException subclass, so it needs no throws clause; the fixed serialVersionUID keeps
	 * serialized instances compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public JclException() {
		super();
	}

	/**
	 * Constructor with a description string
	 * 
	 * @param s a description string
	 */
	public JclException(String s) {
		super(s);
	}

	/**
	 * Constructor with a root exception
	 * 
	 * @param e the thrown exception
	 */
	public JclException(Throwable e) {
		super(e);
	}

	/**
	 * Constructor with an description string and a root exception
	 * 
	 * @param message the description string
	 * @param cause the root exception
	 */
	public JclException(String message, Throwable cause) {
		super(message, cause);
	}
}
