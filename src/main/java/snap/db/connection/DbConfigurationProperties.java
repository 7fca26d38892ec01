/*
 * Keeps configuration values in a shared Properties object and locks on it for every call, so
 * reads, insertion of defaults and listener callbacks are atomic; the TransactionHandler argument
 * is ignored.
 */
package snap.db.connection;

import java.util.Properties;

public class DbConfigurationProperties implements DbConfiguration {
	private Properties properties;
	
	public DbConfigurationProperties(Properties properties) {
		this.properties = properties;
	}

	@Override
	public String getValue(TransactionHandler transactionHandler, String key, String defaultValue) {
		synchronized(properties) {
			if(!properties.containsKey(key)) {
				// A missing key is stored with its default, so later reads return it; Properties
				// rejects null values, so a null default for a missing key throws
				// NullPointerException.
				properties.put(key, defaultValue);
			}
			return properties.getProperty(key);
		}
	}
	
	@Override
	public void getValueSynchronized(TransactionHandler transactionHandler, String key, String defaultValue,
			ConfigurationValueListener configurationValueListener) {
		synchronized(properties) {
			if(!properties.containsKey(key)) {
				properties.put(key, defaultValue);
			}
			configurationValueListener.value(key, properties.getProperty(key), this);
		}
	}

	@Override
	public void setValue(TransactionHandler transactionHandler, String name, String value) {
		synchronized(properties) {
			properties.put(name, value);
		}
	}
}
