/*
 * Named, process-wide registries of sessions keyed by session id. Creating a manager adds it to a
 * static name map and schedules its cleanUp on one shared timer every 20 s. Callers look a manager
 * up by name, add sessions, and fetch them with getSession, which also touches a live session so
 * that reading it extends its life.
 */
package snap.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Sessions with a fixed name in the JVM there must be only one Session
 * Manager with a specif name
 */
public class SessionManager<sessionType extends Session> {

	private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

	/**
	 * Static for the whole JVM, so a name stays taken for as long as the process runs; nothing
	 * shown ever removes an entry.
	 */
	private static Map<String, SessionManager<? extends Session>> sessionManagers = new HashMap<String, SessionManager<? extends Session>>();
	/**
	 * Passing true makes the timer thread a daemon, so it does not keep the JVM alive, and every
	 * manager's cleanup task runs on this one thread.
	 */
	private static Timer cleanUpTimer = new Timer(true);

	@SuppressWarnings("unchecked")
	public static <typeExpected extends Session> SessionManager<typeExpected> getSessionManager(String sessionManagerName) throws SessionException {
		// The cast is unchecked, so asking for the wrong session type does not fail here; a
		// ClassCastException appears only later, when a session is used as that type.
		SessionManager<typeExpected> sessionManager = (SessionManager<typeExpected>) sessionManagers.get(sessionManagerName);
		if (sessionManager == null) {
			throw new SessionException("Can not find session manager called '" + sessionManagerName + "'");
		}
		return sessionManager;
	}
	
	private Map<String, sessionType> sessions = new HashMap<String, sessionType>();

	public SessionManager(String sessionManagerName) throws SessionException {

		// The check and the put happen under the class lock, so two threads creating the same name
		// cannot both succeed.
		synchronized (SessionManager.class) {
			if (sessionManagers.containsKey(sessionManagerName)) {
				throw new SessionException("Session Manager called '" + sessionManagerName + "' already created. Can not morew then one session manager with the same name.");
			}
			sessionManagers.put(sessionManagerName, this);
			cleanUpTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The exception is caught because an uncaught exception in a TimerTask ends
					// the shared Timer thread, which would stop cleanup for every manager.
					try {
						cleanUp();
					} catch (Exception e) {
						log.error(e.getMessage(),e);
					}					
				}
			}, 20000, 20000);
		}

	}

	public sessionType getSession(String sessionId) {
		sessionType session = sessions.get(sessionId);
		if (session != null) {
			// Touching here moves the expiry forward, so any successful lookup keeps the session
			// alive for another idle window.
			if (session.hasExpired() == false) {
				session.touch();

				return session;
			}
			synchronized (sessions) {
				sessions.remove(sessionId);
			}
		}
		// Returns null for both an unknown id and an expired one; an expired entry is also removed
		// first.
		return null;
	}

	public void cleanUp() {
		synchronized(sessions) {
			// Expired keys are collected first and removed afterwards, because removing while
			// iterating the keySet would throw ConcurrentModificationException.
			List<String> removeSet = new ArrayList<String>();
			for(String key: sessions.keySet() ) {
				if( sessions.get(key).hasExpired() ) {
					removeSet.add(key);
				}
			}
			for( String key: removeSet ) {
				sessions.remove(key);
			}
		}
	}
	
	public void addSession(sessionType session) {
		// A live session already stored under the same id is kept and the new one is silently
		// dropped; the new session replaces the old one only if that id is absent or its session
		// has expired.
		if (sessions.containsKey(session.getSessionId()) == false
				|| sessions.get(session.getSessionId()).hasExpired()) {
			synchronized (sessions) {
				sessions.put(session.getSessionId(), session);
			}
		}
	}

}
