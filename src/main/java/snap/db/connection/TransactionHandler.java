/*
 * Groups the JDBC connections of one logical transaction; they are opened lazily by name and
 * shared by everything that holds the same handler. A static map keyed by each handler's number
 * holds a per-name connection map, so copies made by deserialization reach the same connections.
 * Connections come either from driver settings in a static Properties or from a JNDI DataSource.
 * Commit and rollback act on all of them and then close and forget them, so the handler opens
 * fresh connections if it is used again.
 */
package snap.db.connection;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionHandler implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(TransactionHandler.class);
	/**
	 * The outer key is handlerNumber; the inner key is the connection name passed to
	 * getConnection.
	 */
	private final static Map<Long,Map<String, Connection>> connections = Collections.synchronizedMap(new HashMap<Long,Map<String, Connection>>());
	private static long nextTransactionHandlerNum = 0;
	private static Properties config = null;
	
	private long handlerNumber;
	private boolean clone = false;
	private Throwable createdBy = null;
	
	public TransactionHandler() {
		synchronized(connections) {
			// The counter is incremented under the connections lock, so two constructed handlers
			// always get distinct numbers.
			handlerNumber = nextTransactionHandlerNum++;
		}
		if(log.isTraceEnabled()) {
			// Recorded only when trace logging is on, so finalize can show where a handler that
			// was never closed was built.
			createdBy = new Throwable("Create Stack Trace. (This is not an exception)");
		}
		// The static config is replaced from Db.getConfig on every construction, so a value given
		// to setConfig holds only until the next handler is built.
		config = Db.getConfig();
	}
	
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		clone = true; // a deserialized copy never closes the shared connections
	}
	
	public static void setConfig(Properties config) {
		TransactionHandler.config = config;
	}

	public Connection getConnection(String name) throws SQLException  {
		Map<String, Connection> cm = getHandlerConnections();
		Connection c = cm.get(name);		
		// Checks again under the per-handler map lock, so two threads asking for the same missing
		// or closed name build only one connection.
		if(c == null || c.isClosed()) {
			synchronized(cm) {
				c = cm.get(name);		
				if(c == null || c.isClosed()) {
					c  = buildNewConnection(name);
					cm.put(name, c);
				}
			}
		}
		return c;
	}

	private Connection buildNewConnection(String name) throws SQLException {
		Connection connection = null;
		// For a name such as main, the keys main.url, main.user, main.password and main.class give
		// a DriverManager connection with auto-commit off; without main.url, the name itself is
		// looked up in JNDI as a DataSource.
		if (config.containsKey(name + ".url")) {
			String url = config.getProperty(name + ".url");
			String user = config.getProperty(name + ".user");
			String password = config.getProperty(name + ".password");
			String databaseClass = config.getProperty(name + ".class");
			try {
				Class.forName(databaseClass);
			} catch (ClassNotFoundException e) {
				throw new SQLException(e);
			}
			connection = DriverManager.getConnection(url, user, password);
			connection.setAutoCommit(false);
		} else {
			Context initialContext = null;
			try {
				initialContext = new InitialContext();
				DataSource dataSource = (DataSource) initialContext.lookup(name);
				connection = dataSource.getConnection();
			} catch (NamingException e) {
				throw new SQLException("Could not find data source " + name);
			} finally {
				if (initialContext != null) {
					try {
						initialContext.close();
					} catch (NamingException e) {
						log.warn("Error closing context in finally block " + e, e);				
					}
				}
			}
		}
		return connection;
	}

	private Map<String, Connection> getHandlerConnections() {
		Map<String, Connection> cm = connections.get(handlerNumber);
		if (cm == null) {
			synchronized(connections){
				cm = connections.get(handlerNumber);
				if (cm == null) {
					cm = Collections.synchronizedMap(new HashMap<String, Connection>());
					connections.put(handlerNumber, cm);
				}
			}
		}
		return cm;
	}

	public void commit() throws SQLException {
		Collection<Connection> cl;
		Map<String, Connection> ml = connections.get(handlerNumber);
		if(ml != null) {
			cl = ml.values();
			if(cl != null) {
				for(Connection c : cl) 
					c.commit();
			}
		}
		// Commit ends this use of the connections: they are closed and removed, and the next
		// getConnection opens new ones.
		close();
	}

	public void rollback() throws SQLException {
		Collection<Connection> cl;
		Map<String, Connection> ml = connections.get(handlerNumber);
		if(ml != null) {
			cl = ml.values();
			if(cl != null) {
				for(Connection c : cl) 
					c.rollback();
			}
		}
		close();
	}

	public void close() {
		if (!clone) {
			Collection<Connection> cl;
			Map<String, Connection> ml = connections.get(handlerNumber);
			if(ml != null) {
				cl = ml.values();
				if(cl != null) {
					for(Connection c : cl) {
						try {
							c.close();
						} catch (SQLException e) {
							log.warn(e.getMessage(), e);
						}
					}
					synchronized(connections) {
						// Removing the entry is what later tells finalize that close has already
						// run.
						connections.get(handlerNumber).clear();
						connections.remove(handlerNumber);
					}
				}
			}
		}
	}

	@Override
	public void finalize() {
		if (!clone) {
			if (connections.get(handlerNumber) != null) {
				if (createdBy != null) {
					log.warn(
							"Transaction Handler is closed by garbage collection not by application. The following Stack trace shows where this handler was built.",
							createdBy);
				} else {
					log
							.warn("Transaction Handler is closed by garbage collection not by application.");
				}
			}
			close();
		}
	}
}
