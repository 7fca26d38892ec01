/*
 * Checks SessionManager. A manager registers under its name and can be found again by it. Sessions
 * are found by id until they expire, and cleanUp drops expired ones for good. Each test uses its
 * own manager name, since a taken name throws SessionException.
 */
package snap.session;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SessionManagerTest {

	/**
	 * Gives SessionManager a concrete session type; Session's constructor takes the session id.
	 */
	static class UserSession extends Session {
		private static final long serialVersionUID = 1L;

		UserSession(String sessionId) {
			super(sessionId);
		}
	}

	@Test
	public void addAndGetSessionAndFindManagerByName() throws Exception {
		SessionManager<UserSession> sm = new SessionManager<UserSession>("users");
		UserSession session = new UserSession("s1");
		sm.addSession(session);
		assertSame(session, sm.getSession("s1"));
		assertSame(sm, SessionManager.getSessionManager("users"));
	}

	@Test
	public void expiredSessionIsNotReturnedAndCleanUpDropsIt() throws Exception {
		SessionManager<UserSession> sm = new SessionManager<UserSession>("expiring");
		UserSession looked = new UserSession("looked");
		UserSession swept = new UserSession("swept");
		sm.addSession(looked);
		sm.addSession(swept);
		looked.expire();
		swept.expire();
		// An expired session is hidden from getSession even before cleanUp runs.
		assertNull(sm.getSession("looked"));
		sm.cleanUp();
		// touched again, a dropped session stays unknown
		looked.touch();
		swept.touch();
		// Both sessions were expired when cleanUp ran, so touching the objects afterwards cannot
		// make the manager return them.
		assertNull(sm.getSession("looked"));
		assertNull(sm.getSession("swept"));
	}

	@Test
	public void managerNamesAreUniqueAndKnown() throws Exception {
		new SessionManager<UserSession>("twice");
		try {
			new SessionManager<UserSession>("twice");
			fail("expected SessionException");
		} catch (SessionException e) {
			// expected
		}
		try {
			// An unknown name throws rather than returning null.
			SessionManager.getSessionManager("never");
			fail("expected SessionException");
		} catch (SessionException e) {
			// expected
		}
	}
}
