/*
 * Base for sessions that expire after a sliding idle window. Construction records the creation
 * time and performs the first touch. Each later touch counts one interaction and pushes the expiry
 * idleTimeMs past the moment of the touch. hasExpired compares that expiry with the current clock,
 * and expire forces it into the past.
 */
package snap.session;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract session extended for a specific purpose, all sessions should extend
 * this class
 */
public abstract class Session implements Serializable {

	private static final long serialVersionUID = 1L;
	private String sessionId;
	private Date created;
	private Date lastTouched;
	private Date expires;
	/**
	 * The field initializer runs before the constructor body, so the touch in the constructor
	 * already uses this 60000 ms default.
	 */
	private long idleTimeMs = 60000;
	private long interactions;
	private Map<String, Serializable> properties = new HashMap<String, Serializable>();

	/**
	 * Sets expire time to one millisecond in the past so the session has
	 * already expired
	 */
	public void expire() {
		this.expires = new Date(System.currentTimeMillis() - 1);
	}

	/**
	 * Creates a new session
	 * 
	 * @param sessionId
	 *            The Unique ID of the session
	 */
	public Session(String sessionId) {
		this.sessionId = sessionId;
		created = new Date();
		// After this first touch, interactions is 1 and expires is creation time plus 60000 ms.
		touch();
	}

	/**
	 * Sets the last interaction in a session to the current time
	 */
	public void touch() {
		interactions++;
		lastTouched = new Date();
		expires = new Date(lastTouched.getTime() + idleTimeMs);
	}

	/**
	 * Millis for the maximum amount of idle time available in a this session
	 */
	public long getIdleTimeMs() {
		return idleTimeMs;
	}

	public void setIdleTimeMs(long idleTimeMs) {
		this.idleTimeMs = idleTimeMs;
		// Changing the window restarts it from now and also counts as an interaction; for example,
		// setting 5000 makes the session expire 5 s after this call.
		touch();
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getCreated() {
		return created;
	}

	public Date getLastTouched() {
		return lastTouched;
	}

	public Date getExpires() {
		return expires;
	}

	public long getInteractions() {
		return interactions;
	}

	public Map<String, Serializable> getProperties() {
		return properties;
	}

	public boolean hasExpired() {
		// A session counts as expired at the exact millisecond its expiry equals the current time,
		// not only after it.
		return !expires.after(new Date());
	}
}
