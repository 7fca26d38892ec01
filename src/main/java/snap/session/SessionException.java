/*
 * Checked exception that SessionManager throws when a manager name is already taken or cannot be
 * found; every constructor passes straight through to Exception.
 */
package snap.session;

public class SessionException extends Exception {

	private static final long serialVersionUID = 1L;

	public SessionException() {
		super();
	}

	public SessionException(String message, Throwable cause) {
		super(message, cause);
	}

	public SessionException(String message) {
		super(message);
	}

	public SessionException(Throwable cause) {
		super(cause);
	}

}
