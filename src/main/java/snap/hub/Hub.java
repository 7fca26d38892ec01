/*
 * Routes messages to named processes through an asynchronous task queue. Processes register under
 * a destination name that fixDestinationName qualifies with the hub's service name. deliver wraps
 * each message in a HubTask, which the task manager runs later: it qualifies the destination the
 * same way and hands the message to the registered process, or logs it as JSON when none is
 * registered. The most recently constructed Hub is kept in a static field used by register and
 * getHub. The hub counts as running only while startService's task manager exists.
 */
package snap.hub;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snap.hub.message.MessageIn;
import snap.services.AbstractService;
import snap.services.ServiceException;
import snap.task.Task;
import snap.task.TaskManager;
import snap.task.TaskManagerAsynchronous;

/**
 * The Hub is an exchange for messages within the SNAP system.
 *
 */
public class Hub extends AbstractService
{
  private static final Logger log = LoggerFactory.getLogger(Hub.class);
  
  /**
   * Assigned by the constructor. register needs it to exist, and getHub also needs it to be
   * running.
   */
  private static Hub hub = null;
  public static Hub getHub()
  {
    if (hub != null && hub.isRunning())
    {
      return hub;
    }
    throw new RuntimeException("Hub service is not started yet when it was requested as a singleton.");
  }

  /**
   * Keys are always qualified names such as "hub.orders". The map is synchronized because lookups
   * happen on the task manager's threads.
   */
  private Map<String, HubProcess> processors = Collections.synchronizedMap(new HashMap<>());  
  private TaskManager<HubTask> taskManager;
  private HubConfig hubConfig;

  private static final String LOCALHUB = "localhub";

  public Hub()
  {
    hub = this;
  }
  
  @Override
  public void setConfig(Object config) throws ServiceException
  {
    hubConfig = (HubConfig)config;
  }
  
  @Override
  public Object getConfig()
  {
    return hubConfig;
  }
  
  @Override
  public boolean isRunning()
  {
    return taskManager != null;
  }

  @Override
  public String getStatus()
  {
    return isRunning() ? "Running" : "Waiting";
  }
  
  @Override
  public void startService() throws ServiceException
  {
    log.info("Starting Hub");
    if (taskManager != null)
    {
      throw new ServiceException("The service " + getName() + " was allready started when an atempt was made to start it again.");
    }
    // setConfig must have run first, since the thread count comes from hubConfig.
    taskManager = new TaskManagerAsynchronous<>(hubConfig.getThreads());
  }

  
  @Override
  public void stopService() throws ServiceException
  {
    log.info("Stopping Hub");
    if (taskManager == null)
    {
      throw new ServiceException("The service " + getName() + " was not started when an atempt was made to stop it.");
    }

    taskManager.shutdown();
    // Nulling the manager makes isRunning false, so getHub rejects the hub and startService may
    // run again.
    taskManager = null;
  }

  public void deliver(String destination, MessageIn message)
  {
    // Valid only while running, since taskManager is null outside that window. The destination is
    // resolved when the task executes, not here.
    taskManager.addTask(new HubTask(destination, message));
  }
  
  public static void register(String name, HubProcess process)
  {
    if (hub == null)
    {
      throw new RuntimeException("Hub service is not initialized yet when it was requested as a singleton.");
    }
    hub.processors.put(fixDestinationName(name), process);
  }
  
  private static String fixDestinationName(String destination)
  {
    if (hub == null)
    {
      throw new RuntimeException("Hub service is not initialized yet when it was requested as a singleton.");
    }
    
    // With the hub named "hub": "orders" becomes "hub.orders", "localhub.orders" keeps ".orders"
    // and becomes "hub.orders", and "other.orders" is left unchanged.
    if (destination.indexOf(".") == -1)
    {
      // must contain the service name first
      destination = hub.getName() + "." + destination;
    }
    else if (destination.startsWith(LOCALHUB))
    {
      destination = hub.getName() + destination.substring(destination.indexOf("."));
    }
    
    return destination;
  }
  
  class HubTask implements Task
  {
    private static final long serialVersionUID = 1L;
    private String destination;
    private MessageIn message;
    
    public HubTask(String destination, MessageIn message)
    {
      this.destination = destination;
      this.message = message;
    }
    
    @Override
    public void execute()
    {
      // Resolving with the same rule as register means "orders" and "localhub.orders" reach the
      // same process.
      destination = fixDestinationName(destination);
      
      HubProcess processor = processors.get(destination);
      if (processor != null)
      {
        processor.process(message);
      }
      else 
      {
        // A message for an unknown destination is dropped after logging. If JSON conversion fails,
        // the error is logged without the body, together with the conversion exception.
        ObjectMapper jsonObjectMapper = new ObjectMapper();
        try
        {
          log.error("Can not process message designated for '" + destination + "' that destination does not exist. {}", jsonObjectMapper.writeValueAsString(message));   
        }
        catch (Exception e)
        {
          log.error("Can not process message designated for '" + destination + "' that destination does not exist.");   
          log.error("Can not convert message to JSON.", e);
        }
      }
    }    
  }

  /**
   * ServiceManager reads this service's JSON configuration file into this class before calling
   * setConfig.
   */
  @Override
  public Class<? extends Serializable> getConfigClass()
  {
    return HubConfig.class;
  }
}
