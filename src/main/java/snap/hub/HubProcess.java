package snap.hub;

import snap.hub.message.MessageIn;

/**
 * Processor for the service.
 */
public interface HubProcess {

	/**
	 * Responsible for taking an in bound message and processing the message.
	 * 
	 * @param message the in bound message
	 */
	public void process(MessageIn message) ;

}
