/*
 * Stores a service name and leaves configuration and the start, stop and status behaviour of
 * Service to concrete subclasses.
 */
package snap.services;

/**
 * Provides an Abstract Snap service class, this should be a basis for creating new services
 */
public abstract class AbstractService implements Service {

	private String serviceName;

	/**
	 * Set the name of the service
	 */
	@Override
	public void setName(String name) {

		this.serviceName = name;

	}

	/**
	 * get the name of the service
	 */
	@Override
	public String getName() {
		return serviceName;
	}

}
