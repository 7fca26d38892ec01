/*
 * Defines a key-value configuration store with three operations: a plain read with a default, a
 * read under a lock with a callback, and a write that creates or replaces the value. The
 * implementations shown keep values either in a Properties object, where the TransactionHandler is
 * ignored, or in database rows reached through a Db and the given TransactionHandler. The locked
 * read lets a read-modify-write cycle run inside the listener, which receives the store itself and
 * can call setValue before the lock is released.
 */
package snap.db.connection;

public interface DbConfiguration {

	/**
	 * The shown implementations call this once per getValueSynchronized call, passing the stored
	 * value, or the default when the key is missing.
	 */
	public interface ConfigurationValueListener {
		/**
		 * Called from getValueSynchronized while the configuration value is locked.
		 * This allows changes to the configuration in a synchronized way.
		 * @param key
		 * @param value
		 * @param config
		 */
		public void value(String key, String value, DbConfiguration config);
	}
	
	/**
	 * Returns a value from a configuration location. 
	 * @param transactionHandler If the confguration is stored in a database a valid TransactionHandler must be used. Otherwise null should be passed.
	 * @param key The name of the property.
	 * @param defaultValue The value to use if there are not configuration values found for the key.
	 * @return The value of the key.
	 */
	public String getValue(TransactionHandler transactionHandler, String key, String defaultValue);
	
	/**
	 * Returns a value from a configuration location while holding a lock on the configuration value.
	 * This method should be used in place of getValue to get a configuration value that will be set with setValue.
	 * @param transactionHandler If the configuration is stored in a database a valid TransactionHandler must be used. Otherwise null should be passed.
	 * @param key The name of the property.
	 * @param defaultValue The value to use if there are not configuration values found for the key.
	 * @param configurationValueListener This class passed will be called from within getValueSynchronized while the configuration value is locked. This will allow updates
	 * to be done to this value.
	 */
	public void getValueSynchronized(TransactionHandler transactionHandler, String key, String defaultValue, ConfigurationValueListener configurationValueListener);

	/**
	 * Sets a value into a configuration location.
	 * setValue automatically handles the creation of the configuration value if it does not already exist.
	 * @param transactionHandler If the configuration is stored in a database a valid TransactionHandler must be used. Otherwise null should be passed.
	 * @param key The name of the property.
	 * @param value The value to store in the configuration location.
	 */
	public void setValue(TransactionHandler transactionHandler, String key, String value);
}
