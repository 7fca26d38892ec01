/*
 * Builds and starts a set of services described by a directory of property files. The constructor
 * reads manager.properties for the manager's name and registers itself under it, then walks the
 * directory tree. Each other .properties file becomes a ServiceDefinition that instantiates the
 * named class and needs a matching .json file. Dependencies are expanded into each definition's
 * set of transitive dependants, and the definitions are sorted so a service comes after those it
 * depends on. In that order each JSON configuration is read, passed to the service with its name,
 * and the service is started.
 */
package snap.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManager
{
  private static final Logger log = LoggerFactory.getLogger(ServiceManager.class);
  /**
   * Keyed by the "name" property of manager.properties. The constructor rejects a second manager
   * with a name already present.
   */
  private static final Map<String, ServiceManager> serviceManagers = new HashMap<>();  
  private Properties configuration = new Properties();
  private File location;
  private String name;
  private Map<String, ServiceDefinition> services = new HashMap<>();
  /**
   * Null until processServiceDependancies fills it. Config reading, configuring and starting all
   * iterate it in its sorted order.
   */
  private ServiceDefinition serviceList[] = null; 
  private ObjectMapper jsonObjectMapper = new ObjectMapper();
  
  public static ServiceManager getServiceManager(String name)
  {
    return serviceManagers.get(name);
  }
  
  public static ServiceManager createServiceManager (File location) throws ServiceException
  {
    return new ServiceManager (location);
  }

  
  private ServiceManager (File location) throws ServiceException
  {
    this.location = location;
    if (!location.exists())
    {
      throw new ServiceException("Service Manager can not start up. The file location '" + location.getAbsolutePath() + "' does not exist.");
    }
    if (!location.isDirectory())
    {
      throw new ServiceException("Service Manager can not start up. The file location '" + location.getAbsolutePath() + "' is not a directory.");
    }
    
    File serviceManagerConfigFile = new File(location.getAbsolutePath() + "/manager.properties");
    try (FileInputStream in = new FileInputStream(serviceManagerConfigFile))
    {
      configuration.load(in);
    }
    catch (FileNotFoundException e)
    {
      throw new ServiceException("Service Manager can not start up. The manager properties file location '" + serviceManagerConfigFile.getAbsolutePath() + "' can not be found.");
    }
    catch (IOException e)
    {
      throw new ServiceException("Service Manager can not start up. The manager properties file location '" + serviceManagerConfigFile.getAbsolutePath() + "' can not read.");
    }
    
    // The name is registered before any service is read, so it is already in the map if a later
    // step throws.
    name = configuration.getProperty("name");
    if (serviceManagers.containsKey(name))
    {
      throw new ServiceException("A service manager call '" + name + "' has allready been started.");
    }
    serviceManagers.put(name, this);
    
    // The order is required. Dependency lookups need every definition in services, sorting must
    // precede starting, and configureServices passes the objects readAllServiceConfigurations
    // produced.
    try
    {
      // read service definitions and create services.
      readAllServiceDefinitions(this.location);
      
      // figure out interdependacy
      processServiceDependancies();
      
      // load configuration
      readAllServiceConfigurations();

      // now for each configured service configure
      configureServices();
      
      // start all services
      startServices();
    }
    catch (FileNotFoundException e)
    {
      // Checked failures from reading or instantiating are logged and wrapped. A ServiceException
      // from any step propagates unchanged.
      log.error(e.getMessage(), e);
      throw new ServiceException("Error reading service defnintions '" + this.location.getAbsolutePath() + "'", e);
    }
    catch (IOException e)
    {
      log.error(e.getMessage(), e);
      throw new ServiceException("Error reading service defnintions '" + this.location.getAbsolutePath() + "'", e);
    }
    catch (InstantiationException e)
    {
      log.error(e.getMessage(), e);
      throw new ServiceException("Error reading service defnintions '" + this.location.getAbsolutePath() + "'", e);
    }
    catch (IllegalAccessException e)
    {
      log.error(e.getMessage(), e);
      throw new ServiceException("Error reading service defnintions '" + this.location.getAbsolutePath() + "'", e);
    }
    catch (ClassNotFoundException e)
    {
      log.error(e.getMessage(), e);
      throw new ServiceException("Error reading service defnintions '" + this.location.getAbsolutePath() + "'", e);
    }
    
  }
  
  public String getName()
  {
    return name;
  }
  
  private void startServices() throws ServiceException
  {
    for (ServiceDefinition sd : serviceList)
    {
      log.info("Starting service " + sd.name +  "");
      sd.startService();
      // A service that returns without running only gets a warning, and the remaining services
      // still start. An exception stops the loop.
      if (sd.service.isRunning())
      {
        log.info("Started service " + sd.name +  "");
      }
      else
      {
          log.warn("Failed to start service " + sd.name +  "");
      }
    }
  }
  
  private void configureServices() throws ServiceException
  {
    for (ServiceDefinition sd : serviceList)
    {
      sd.configureService();
    }
  }

  private void readAllServiceConfigurations() throws JsonParseException, JsonMappingException, IOException 
  {
    for (ServiceDefinition d : serviceList)
    {
      d.readConfig();
    }
  }

  private void processServiceDependancies() throws ServiceException 
  {
    // convert to array for sorterning in dependancy order
    
    serviceList = new ServiceDefinition[services.size()];
    int count = 0;
    for (ServiceDefinition d : services.values())
    {
      serviceList[count++] = d;
      // Must run after every definition exists, because buildParents looks dependencies up by name
      // in services.
      d.buildParents();
    }
    
    // sort it using a simple exchange sort
    
    for (int t = 0; t < serviceList.length-1; t++)
    {
      for (int u = t + 1; u < serviceList.length; u++)
      {
        // Swaps when the element at t depends on the one at u, moving the dependency forward. With
        // B depending on A and the order [B, A], B.compareTo(A) is 1, giving [A, B].
        if (serviceList[t].compareTo(serviceList[u]) > 0)
        { 
          ServiceDefinition tmp = serviceList[t];
          serviceList[t] = serviceList[u];
          serviceList[u] = tmp;
        }
      }
    }

    for (ServiceDefinition d : serviceList)
    {
      log.debug("" + d.name );
      for (String child : d.dependants)
      {
        log.debug(">>" + child);
      }
    }
    
  }

  private void readAllServiceDefinitions(File location) throws FileNotFoundException, IOException, ServiceException, InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    // Descends into subdirectories, taking files in whatever order listFiles returns. Any file
    // whose name ends in manager.properties is skipped, not only the top-level one.
    if (location.isDirectory())
    {
      File[] files = location.listFiles();
      for (File file : files)
      {
        readAllServiceDefinitions(file);
      }
    }
    else if (location.getName().endsWith(".properties") && !location.getName().endsWith("manager.properties"))
    {
      new ServiceDefinition(location);
    }
  }
  
  class ServiceDefinition implements Comparable<ServiceDefinition>
  {
    private File definitionFile;
    private File configurationFile;
    private Service service;
    private Properties definition = new Properties();
    private Object configuration;
    private String name;
    private Set<String> dependancies = new HashSet<String>();
    private Set<String> dependants = new HashSet<String>();
    
    private ServiceDefinition (File definitionFile) throws FileNotFoundException, IOException, ServiceException, InstantiationException, IllegalAccessException, ClassNotFoundException
    {
      this.definitionFile = definitionFile;
      try (FileInputStream in = new FileInputStream(this.definitionFile))
      {
        definition.load(in);
      }
      this.name = definition.getProperty("name");
      // A comma-separated list of other definitions' "name" values, each trimmed. Missing or empty
      // means no dependencies. Unknown names are rejected later in addToParent.
      String dependanciesList = definition.getProperty("dependencies");
      if (dependanciesList != null && dependanciesList.length() != 0)
      {
        String[] ds = dependanciesList.split(",");
        for (String dependancy : ds)
        {
          dependancies.add(dependancy.trim());
        }
      }
      
      // A definition whose name repeats replaces the earlier one, so only the last one read is
      // sorted and started.
      services.put(this.name, this);  
      // Creates the service through its no-argument constructor. For Hub this also sets the static
      // hub instance.
      service = (Service)Class.forName(definition.getProperty("class")).newInstance();
      
      String filename = definitionFile.getAbsolutePath();
      // "dir/db.properties" pairs with "dir/db.json". The file must exist and must not be a
      // directory.
      filename = filename.substring(0, filename.lastIndexOf(".properties")) + ".json";
      configurationFile = new File(filename);
      if (!configurationFile.exists())
      {
        throw new ServiceException("Config file '" + filename + "' for Service '" + this.name + "' defined in '" + definitionFile.getAbsolutePath() + "' can not be found.");
      }
      if (configurationFile.isDirectory())
      {
        throw new ServiceException("Config file '" + filename + "' for Service '" + this.name + "' defined in '" + definitionFile.getAbsolutePath() + "' is a directory not a file.");
      }
    }
    
    public void startService() throws ServiceException
    {
      service.startService();
    }
    
    public void configureService() throws ServiceException
    {
      // The name is set before the configuration, so the service knows its own name by the time it
      // is configured and started.
      service.setName(name);
      service.setConfig(configuration);
    }

    private void readConfig() throws JsonParseException, JsonMappingException, IOException 
    {
      // The service decides the target type, so readConfig needs service already instantiated.
      Class<?> configClass = service.getConfigClass();
      this.configuration = jsonObjectMapper.readValue(configurationFile, configClass);
    }
    
    private void buildParents() throws ServiceException
    {
      addToParent(this);
    }

    /**
     * Recursively walks the parent's dependencies, adding this service as a dependant of each one;
     * a parent that already has it was walked before and is not walked again. If a parent already
     * lists this service among this service's own dependants, or the walk leads back to this
     * service, the services depend on each other and a cycle is reported.
     */
    private void addToParent(ServiceDefinition parent) throws ServiceException
    {
      if (parent != this)
      {
        if (this.dependants.contains(parent.name))
        {
          throw new ServiceException("Found service '" + this.name + "' and service '" + parent.name + "' to be defined with cyclic dependancies.");
        }
        if (!parent.dependants.add(this.name))
        {
          return;
        }
      }
      for (String dn : parent.dependancies)
      {
        ServiceDefinition parentsParent = services.get(dn);
        if (parentsParent == null)
        {
          throw new ServiceException("Could not find dependancie service '" + dn + "' defined for service '" + parent.name + "'");
        }
        // For A depending on B and B depending on A, B's walk adds B to A's dependants, then A's
        // dependency leads back to B, and this check throws.
        if (parentsParent == this)
        {
          throw new ServiceException("Found service '" + this.name + "' and service '" + parent.name + "' to be defined with cyclic dependancies.");
        }
        addToParent(parentsParent);
      }
    }

    /**
     * Positive if this service depends on sd, directly or indirectly, so sd sorts earlier;
     * negative in the opposite case.
     */
    @Override
    public int compareTo(ServiceDefinition sd )
    {
      if (sd.dependants.contains(name))
      {
        return 1;
      }
      if (dependants.contains(sd.name))
      {
        return -1;
      }
      
      // Unrelated services compare equal, so the sort never swaps them with each other directly.
      return 0;
    }
  }
}
