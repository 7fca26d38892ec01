/*
 * Stores configuration values as rows of a bean type, one row per key. It uses a Db to select,
 * insert, update and lock rows, and ObjectMapper to read and write the id and value fields by
 * name. Every operation builds a fresh Db instance by reflection from the example passed in,
 * attaches the caller's TransactionHandler and closes that instance in a finally block, so no Db
 * is shared between calls.
 */
package snap.db.connection;

import java.io.Serializable;
import java.sql.SQLException;

import snap.bean.ObjectMapper;

public class DbConfigurationDatabase<bean extends Serializable> implements DbConfiguration {
	private Db<bean> dbExample;
	private bean obj;
	private boolean insertMissingConfigurations;
	private String idField;
	private String valueField;

	public DbConfigurationDatabase(Db<bean> db, bean obj, String idField, String valueField) {
		this.dbExample = db;
		this.obj = obj;
		this.idField = idField;
		this.valueField = valueField;
		// Builds one throwaway copy up front, so a Db class without an accessible no-argument
		// constructor fails here instead of on first use.
		try {
			cloneDb();
		} catch (RuntimeException re) {
			throw new RuntimeException("The Db class passed to DbConfigurationDatabase must have a default constructor.", re);
		}
	}
	
	private Db<bean> cloneDb() {
		try {
			return (Db<bean>) dbExample.getClass().newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getValue(TransactionHandler transactionHandler, String key, String defaultValue) {
		Db<bean> db = cloneDb();
		try {
			db.setTransactionHandler(transactionHandler);
			bean configObject = db.select(key);
			if (configObject == null) {
				// A missing key is written back with the default only when this flag is set;
				// otherwise the default is returned without touching the table.
				if(insertMissingConfigurations) {
					setValue(transactionHandler, key, defaultValue);
				}
				return defaultValue;
			} else {
				return (String) ObjectMapper.getFieldValue(valueField, configObject);
			}
		} catch(SQLException e) {
			throw new RuntimeException("Could not load value'" + key + "' from config.", e);
		} finally {
			db.close();
		}
	}
	
	@Override
	public void getValueSynchronized(TransactionHandler transactionHandler, String key, String defaultValue, ConfigurationValueListener configurationValueListener) {
		Db<bean> db = cloneDb();
		try {
			db.setTransactionHandler(transactionHandler);
			// The lock on the key is taken before the read, which runs through the separate Db
			// instance that getValue creates. The listener runs before the finally block closes
			// this instance.
			db.lock(key);
			String value = getValue(transactionHandler, key, defaultValue);
			configurationValueListener.value(key, value, this);
		} catch(SQLException e) {
			throw new RuntimeException("Could not getValueSynchronized value'" + key + "' from config.", e);
		} finally {
			db.close();
		}
	}

	@Override
	public void setValue(TransactionHandler transactionHandler, String name, String value) {
		Db<bean> db = cloneDb();
		try {
			db.setTransactionHandler(transactionHandler);
			bean configObject = db.select(name);
			if (configObject == null) {
				// A new row is built from the example bean's class, which therefore needs an
				// accessible no-argument constructor.
				configObject = (bean) obj.getClass().newInstance();
				ObjectMapper.setFieldValue(idField, configObject, name);
				ObjectMapper.setFieldValue(valueField, configObject, value);
				db.insert(configObject);
			} else {
				ObjectMapper.setFieldValue(valueField, configObject, value);
				db.update(configObject);
			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException("Could not load value'" + name + "' from config.", e);
		} catch(SQLException e) {
			throw new RuntimeException("Could not setValue value'" + name + "' from config.", e);
		} finally {
			db.close();
		}
	}
}
