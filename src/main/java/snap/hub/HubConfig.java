/*
 * Serializable settings holder for the hub: a thread count and an array of remote hub
 * configurations. Both getters return the stored values as they are, so the array reference is
 * shared with the caller.
 */
package snap.hub;

import java.io.Serializable;

/**
 *	Configuration for the Hub
 */
public class HubConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	private int threads;
	private RemoteHubConfig[] remoteHubs;
	
	public int getThreads() {
		return threads;
	}
	public void setThreads(int threads) {
		this.threads = threads;
	}
	/**
	 * Remote hubs
	 */
	public RemoteHubConfig[] getRemoteHubs() {
		return remoteHubs;
	}
	public void setRemoteHubs(RemoteHubConfig[] remoteHubs) {
		this.remoteHubs = remoteHubs;
	}

}
