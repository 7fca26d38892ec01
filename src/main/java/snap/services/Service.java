package snap.services;

import java.io.Serializable;

/**
 * Defines anything that a service should be able to do
 */
public interface Service {

	/**
	 * Sets the name of the service
	 */
	public void setName(String name);
	
	/**
	 * Get the name of the service 
	 */
	public String getName();
	
	/**
	 * Get the configuration class for this service
	 */
	public Class<? extends Serializable> getConfigClass();

	/**
	 * Raw unparsed configuration specific to the service
	 */
	public void setConfig(Object config) throws ServiceException;

	/**
	 * Get the service configuration
	 */
	public Object getConfig();
	
	/**
	 * Is the service running
	 * 
	 * @return true - the service is running, false - the service is not running 
	 */
	public boolean isRunning();
	
	/**
	 * get the status of the running service
	 * @return the current status of the running service
	 */
	public String getStatus();
	
	/**
	 * Starts the service
	 */
	public void startService() throws ServiceException;
	
	/**
	 * Stops the service
	 */
	public void stopService() throws ServiceException;
}
