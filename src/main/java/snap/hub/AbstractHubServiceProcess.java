/*
 * Gives a hub process a service lifecycle and registers it with the hub whenever it is named. Once
 * it has a name, the instance can be reached through Hub under that name. isRunning and getStatus
 * always report a running, healthy service, and startService and stopService do nothing, so
 * subclasses only have to supply process and the configuration methods.
 */
package snap.hub;

import snap.services.AbstractService;
import snap.services.ServiceException;

/**
 * Provides an Abstract Hub service process class, a service that also processes hub messages
 */
public abstract class AbstractHubServiceProcess extends AbstractService implements HubProcess {

	public AbstractHubServiceProcess() {
		super();
	}

	/**
	 * Set the name of the service and register the service with the hub under that name
	 */
	public void setName(String name) {
		super.setName(name);
		// Registration uses getName() after super.setName, so it uses whatever name the superclass
		// stored, and every call to setName registers again.
		Hub.register(getName(), this);
	}

	public boolean isRunning() {
		return true;
	}

	public String getStatus() {
		return "Ok";
	}

	public void startService() throws ServiceException {
		// Do nothing
	}

	public void stopService() throws ServiceException {
		// Do nothing
	}

}
