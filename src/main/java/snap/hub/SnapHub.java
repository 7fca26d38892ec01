/*
 * Entry point that logs startup and builds a ServiceManager from the ./services/ directory, which
 * is resolved against the working directory. It then publishes that manager's name in a static
 * field.
 */
package snap.hub;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snap.services.ServiceException;
import snap.services.ServiceManager;

public class SnapHub {

	public static Logger log = LoggerFactory.getLogger(SnapHub.class);
	public static String PROTOHUB_SERVICE_MANAGER_NAME;
	
	/**
	 * Start up the hub
	 * @param args
	 */
	public static void main(String[] args) {
		
		log.info("Starting the Hub");
		
		try {
			ServiceManager sm = ServiceManager.createServiceManager(new File("./services/"));
			// The field stays null if creation throws, because main logs the failure and returns
			// without retrying.
			PROTOHUB_SERVICE_MANAGER_NAME = sm.getName();
		} catch (ServiceException e) {
			log.error("Could not start up ProtoHub service Manager", e);
		}

	}
	
}
