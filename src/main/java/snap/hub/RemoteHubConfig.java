package snap.hub;

import java.io.Serializable;

/**
 *	Configuration of a remote hub, read from remoteHubs in the hub configuration
 */
public class RemoteHubConfig implements Serializable {

	private static final long serialVersionUID = 1L;

}
