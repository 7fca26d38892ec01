/*
 * Keeps one session's id, timestamps, interaction count and a map of serializable properties, and
 * treats expiry as a sliding idle window. Each touch counts an interaction and moves the expiry to
 * the touch time plus the idle time, so a session stays alive while it is in use.
 */
package snap.session;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

abstract public class Session implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;

	private Date created;
	private Date lastTouched;
	private Date expires;
	private long idleTimeMs = 1000 * 60;
	private long interactions;

	private Map<String,Serializable> properties = new HashMap<String, Serializable>();

	public Session(String sessionId) {
		this.sessionId = sessionId;
		created = new Date();
        // The default idle time is already set when this runs, so a new session expires 60 seconds
        // from now, and its interaction count starts at 1.
        touch();
	}

	public void expire() {
		// Setting expiry one millisecond in the past makes hasExpired true at once.
		this.expires = new Date(System.currentTimeMillis() - 1);
	}

	public void touch() {
		interactions++;
		lastTouched = new Date();
		expires = new Date(lastTouched.getTime() + idleTimeMs);
	}

	public long getIdleTimeMs() {
		return idleTimeMs;
	}

	public void setIdleTimeMs(long idleTimeMs) {
		this.idleTimeMs = idleTimeMs;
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
		// An expiry equal to the current time counts as expired.
		return !expires.after(new Date());
	}

}
