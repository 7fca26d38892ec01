/*
 * Lists the supported database products and gives, for each one, the capability flags and SQL
 * fragments that differ between them. Callers ask the constant instead of branching on product
 * names. An operation the product lacks either reports false or throws SQLException from the
 * matching sql method.
 */
package snap.db.connection;

import java.sql.SQLException;

public enum DbType {

	HSql {
		@Override
		public boolean supportsAutoIncrement() {
			return true;
		}

		@Override
		public String sqlReturnLastAutoincrementId() {
			return "call identity()";
		}

		@Override
		public String sqlLockRecord() {
			// TABLE, IDFIELD and :id are tokens in the template, not real names; unlike the other
			// two products, this HSQL form has no for update clause.
			return "select * from TABLE where IDFIELD=:id";
		}

		@Override
		public boolean supportsPrimitiveTypes() {
			return true;
		}

		@Override
		public String sqlNameBracket() {
			return "";
		}

		@Override
		public String sqlSetLockTimout() throws SQLException {
			throw new SQLException("SetLockTimout not supported on HSQL.");
		}
	},
	MYSql {
		@Override
		public boolean supportsAutoIncrement() {
			return true;
		}

		@Override
		public String sqlReturnLastAutoincrementId() {
			return "select last_insert_id()";
		}

		@Override
		public String sqlLockRecord() {
			return "select * from TABLE where IDFIELD=:id for update";
		}

		@Override
		public boolean supportsPrimitiveTypes() {
			return true;
		}

		@Override
		public String sqlNameBracket() {
			// Quote character for identifiers: a backtick on MySQL and empty on the others.
			return "`";
		}

		@Override
		public String sqlSetLockTimout() throws SQLException {
			// The single ? parameter takes the wait time, which MySQL's innodb_lock_wait_timeout
			// measures in seconds.
			return "SET innodb_lock_wait_timeout = ?";
		}
	},
	Oracle {
		@Override
		public boolean supportsAutoIncrement() {
			return false;
		}

		@Override
		public String sqlReturnLastAutoincrementId() throws SQLException {
			throw new SQLException("Autoincrement not supported on Oracle.");
		}

		@Override
		public String sqlLockRecord() {
			return "select * from TABLE where IDFIELD=:id for update";
		}

		@Override
		public boolean supportsPrimitiveTypes() {
			return false;
		}

		@Override
		public String sqlNameBracket() {
			return "";
		}

		@Override
		public String sqlSetLockTimout() throws SQLException {
			throw new SQLException("SetLockTimout not supported on Oracle.");
		}
	};
	
	public abstract boolean supportsAutoIncrement();
	public abstract boolean supportsPrimitiveTypes();
	public abstract String sqlReturnLastAutoincrementId() throws SQLException;
	public abstract String sqlLockRecord() throws SQLException;
	public abstract String sqlNameBracket();
	public abstract String sqlSetLockTimout() throws SQLException;

}
