/*
 * Holds the sessions of one named manager by id, and keeps every manager in a static name registry
 * so other code can look one up by name. Each new manager registers itself and schedules its own
 * cleanUp on one shared daemon timer, first after 20 seconds and then every 20 seconds. getSession
 * returns only unexpired sessions and touches them, so each lookup extends the session's life.
 * Expired sessions are dropped either on lookup or by the periodic sweep.
 */
package snap.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager<sessionType extends Session> {

	private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

	private static Map<String, SessionManager<?>> sessionManagers = new HashMap<String, SessionManager<?>>();
	private static Timer cleanUpTimer = new Timer(true);

	@SuppressWarnings("unchecked")
	static public <typeExpected extends Session> SessionManager<typeExpected> getSessionManager(String sessionManagerName) throws SessionException {
		// The cast is unchecked, so the caller's expected type must match the session type the
		// manager was built with.
		SessionManager<typeExpected> sessionManager = (SessionManager<typeExpected>) sessionManagers.get(sessionManagerName);
		if ( sessionManager == null) throw new SessionException("Can not find session manager called '" + sessionManagerName + "'");
		return sessionManager;
	}

	/**
	 * Synchronized, as the timer thread's cleanUp changes it while callers read it; the blocks below
	 * lock it for their check and change together.
	 */
	private Map<String, sessionType> sessions = Collections.synchronizedMap(new HashMap<String, sessionType>());

	public SessionManager(String sessionManagerName) throws SessionException {

		// Registering under the class lock means only one manager can hold a name; a second one
		// with that name throws.
		synchronized (SessionManager.class) {
			if ( sessionManagers.containsKey(sessionManagerName)) throw new SessionException("Session Manager called '" + sessionManagerName
					+ "' already created. Can not morew then one session manager with the same name.");
			sessionManagers.put(sessionManagerName, this);
			cleanUpTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						cleanUp();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			}, 20000, 20000);
		}
	}

	public sessionType getSession(String sessionId) {
		sessionType session = sessions.get(sessionId);
		if ( session != null) {
			if ( session.hasExpired() == false) {
				session.touch();
				return session;
			} else {
				synchronized (sessions) {
					// removed only if no new session took the id in the meantime
					sessions.remove(sessionId, session);
				}
			}
		}
		return null;
	}

	public void  cleanUp() {
		synchronized (sessions) {
			// Keys are collected first and removed afterwards, because removing entries while
			// iterating keySet would throw ConcurrentModificationException.
			List<String> removeSet = new ArrayList<String>();
			for ( String key : sessions.keySet()) {
				if ( sessions.get(key).hasExpired()) removeSet.add(key);
			}
			for ( String key : removeSet) sessions.remove(key);
		}
	}

	public void addSession(sessionType session) {
		// A live session already stored under the same id is kept, and the new one is silently
		// ignored.
		synchronized (sessions) {
			if ( sessions.containsKey(session.getSessionId()) == false || sessions.get(session.getSessionId()).hasExpired()) {
				sessions.put(session.getSessionId(), session);
			}
		}
	}
	
}
