/*
 * Generic base for table-per-bean data access. A subclass's initFields names the id field and sets
 * the DbType and IdType, then the constructor generates delete, select, update, insert, lock and
 * search SQL with named :field parameters, cached per data source and bean class. SnapStatement
 * turns that SQL into JDBC "?" SQL plus a map from parameter name to position and a set of blob
 * names, and binds values from bean getters or by name. Result rows are mapped back into new beans
 * through setters, with numeric conversion. Connections come from a TransactionHandler if one is
 * set, else from a per-thread pool when the static Properties hold "<name>.url", else from a JNDI
 * DataSource.
 */
package snap.db.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snap.bean.ObjectMapper;

/*
 *	The purpose of this class is to serve as a DAO. It will 1/2 generate sql.
 *
 *	This class also serves a blanket connection maanger between the DAOs it gives singletons sql
 *	on a per class based.  Use has to define fields in initFields. 
 *  
 * @param <bean>
 */
//TODO a setSearchFieldsInsteadofAll
//TODO foreign key support
public abstract class Db<bean extends Serializable> {
	private static Logger log = LoggerFactory.getLogger(Db.class);
	/**
	 * Threshold in milliseconds; the SnapStatement execute and result methods log a warning when a
	 * call takes longer than this.
	 */
	private static long slowSqlMs = 100;

	//Globals
	private static Map<String, Map<String, Integer>> globalPosistionMap = new HashMap<String, Map<String, Integer>>();
	/**
	 * Keyed by "dataSource/canonicalClass/snapSql" like globalPosistionMap and globalSqlMap;
	 * filled by the SnapStatement constructor with the names of parameters written as ::name.
	 */
	private static Map<String, Set<String>> globalBlobSet = new HashMap<String, Set<String>>();
	private static Map<String, String> globalSqlMap = new HashMap<String, String>();
	/**
	 * Keyed by "dataSource/canonicalClass"; holds the nine generated statements in the fixed order
	 * buildBasic uses.
	 */
	private static Map<String, String[]> globalBasicMap = new HashMap<String, String[]>();
	/**
	 * Holds "<basic key>.searchFieldsCount" so that instances reusing cached SQL know how many
	 * search parameters to bind.
	 */
	private static Map<String, Object> globalDetailsMap = new HashMap<String, Object>();
	/**
	 * Per data source, maps a thread id to the pooled connection that thread holds; used only when
	 * config has "<name>.url".
	 */
	private static Map<String, Map<Long, ConnectionHolder>> globalConnectionMap = new HashMap<String, Map<Long, ConnectionHolder>>();
	/**
	 * Per data source, holds the connections that close() released once their use count reached
	 * zero; getConnection takes from here before opening a new one.
	 */
	private static Map<String, List<ConnectionHolder>> globalUnusedConnectionMap = new HashMap<String, List<ConnectionHolder>>();
	/**
	 * Characters that continue a parameter name after its colon. It includes ':' so that "::name"
	 * is scanned as one token whose leading colon marks a blob.
	 */
	private static final String PARAM_SET = "_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:";//possible chars for a sql param

	/**
	 * Keys into the per-instance statements map, registered by buildBasic and used by the public
	 * CRUD methods.
	 */
	protected static final String UPDATE = "updateOne";
	protected static final String INSERT = "insertOne";
	protected static final String DELETE = "deleteOne";
	protected static final String SELECT = "selectOne";
	protected static final String SEARCH = "searchAll";
	protected static final String LOCK = "lockOne";
	protected static final String STARTTRANSACTION = "startTransaction";
	protected static final String COMMIT = "commit";
	protected static final String ROLLBACK = "rollback";

	// Id key types
	public enum IdType {
		/**
		 * insert leaves the id column out, then reads the generated id with
		 * dbType.sqlReturnLastAutoincrementId and sets it on the bean.
		 */
		AUTOINCREMENT { //This means the id is a autoincrementing field and is NOT inserted into
			@Override
			protected boolean insertIndex() {
				return false;
			}
			
			@Override
			protected boolean usesIdManager() {
				return false;
			}
		},
		/**
		 * The id column is inserted, and insert throws before executing if the bean's id getter
		 * returns null.
		 */
		USER_MANAGED { //The user sets the uniue id
			@Override
			protected boolean insertIndex() {
				return true;
			}
			
			@Override
			protected boolean usesIdManager() {
				return false;
			}
		},
		/**
		 * insert takes idManager.getNextId(), sets it on the bean through its setter, and then
		 * inserts it.
		 */
		ID_MANAGER_MANAGER { //A user provided IdManager will provide the unique int
			@Override
			protected boolean insertIndex() {
				return true;
			}
			
			@Override
			protected boolean usesIdManager() {
				return true;
			}
		};
		
		/**
		 * If the ID should be inserted
		 * @return
		 */
		protected abstract boolean insertIndex();
		/**
		 * When true, insert requires a non-null idManager and throws otherwise.
		 */
		protected abstract boolean usesIdManager();
	}

	/**
	 * Formats the bean's simple class name and field names into table and column names, both in
	 * the generated SQL and in mapIntoObject's column lookups. Parameter names keep the raw field
	 * name so that getters can still be found.
	 */
	public enum Naming {
		AllCaps {
			String format(String name) {
				return name.toUpperCase();
			}
		},
		CamelCase {
			String format(String name) {
				return name;
			}

		},
		AllLower {
			String format(String name) {
				return name.toLowerCase();
			}
		};
		abstract String format(String name);
	}

	//Instance level attributes
	private DbType dbType = null;
	private IdType idType = null;
	private String dataSourceBoundName;
	private Naming naming = null;// camelcase, allcaps, alllower
	private Connection connection = null;
	/**
	 * Per-instance statements keyed by name; each SnapStatement is an inner object bound to this
	 * instance's connection and naming.
	 */
	private Map<String, SnapStatement> statements = new HashMap<String, SnapStatement>();
	private Set<String> blobFields = new HashSet<String>();
	private String idFieldName = null;
	/**
	 * Number of :searchN parameters in the search SQL; incremented by buildSearch or copied from
	 * the global cache.
	 */
	private int searchFieldsCount = 0;
	private Class<?> beanClass;
	/**
	 * Throwaway instance used only for its class and ObjectMapper lookups while SQL is built and
	 * parsed.
	 */
	private Object beanObject;
	/**
	 * Static, so it is shared by every Db instance. Instances that already hold a cached
	 * connection keep it after a change.
	 */
	private static Properties config = null;//this is settable if you want to use a properties file, if this is not set we will use JNDI.
	private IdManager idManager = null;
	private TransactionHandler transactionHandler = null;

	/*
	 * Constructor for Db, init fields used to define table and id in the subclass.
	 * 
	 * @param dataSourceBoundName
	 * @param naming
	 * @param beanClass
	 * @throws SQLException
	 */
	protected Db(String dataSourceBoundName, Naming naming, Class<bean> beanClass) throws SQLException {
		// beanClass must have an accessible no-arg constructor; a failure here is rethrown as
		// SQLException.
		this.beanClass = beanClass;
		try {
			this.beanObject = beanClass.newInstance();
		} catch (InstantiationException e) {
			throw new SQLException(e);
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		}
		this.dataSourceBoundName = dataSourceBoundName;
		this.naming = naming;
		// initFields has to call setDbType and setIdType. Both are checked before the SQL builders
		// in buildBasic use them.
		idFieldName = initFields();
		log.trace("Still working . . . " + idFieldName);

		if (dbType == null) {
			throw new SQLException("DbType was not  set by " + getClass().getName() + " when calling initFields(). Must call setDbType during initFields.");
		}

		if (idType == null) {
			throw new SQLException("IdType was not  set by " + getClass().getName() + " when calling initFields(). Must call setIdType during initFields.");
		}
		// Runs only after initFields, because the builders read idFieldName, dbType, idType and
		// blobFields.
		buildBasic((bean) beanObject);
	}

	/**
	 * This sets the transaction handler to be used by this DB, when this is set the DB will not do connection pooling,
	 * rather it will defer the use of connections to the TranracitonHandler.
	 * 
	 * @param transactionHandler
	 * @throws SQLException
	 */
	public void setTransactionHandler(TransactionHandler transactionHandler) throws SQLException {
		// Both checks keep an instance from switching sources, since getConnection returns any
		// cached open connection before it consults the handler.
		if (this.transactionHandler != null) {
			throw new SQLException("You can not add a TransactionHandler, when a transactionHandler has allready been added to this db class");
		}
		if (connection != null) {
			throw new SQLException("You can not add a TransactionHandler, when a connection has allready been added to this db class");
		}
		this.transactionHandler = transactionHandler;
	}

	protected Db(String dataSourceBoundName, Class<bean> beanClass) throws SQLException {
		// CamelCase keeps class and field names as they are.
		this(dataSourceBoundName, Naming.CamelCase, beanClass);
	}

	public static void setConfig(Properties config) {
		Db.config = config;
	}
	
	public static Properties getConfig(){
		return Db.config;
	}

	public static boolean isUsingJNDI(Db db) {
		// Uses the same test as getConnection's pool branch, but ignores any TransactionHandler,
		// which getConnection checks first.
		return config == null || !config.containsKey(db.dataSourceBoundName + ".url");
	}

	/**
	 * Tells Db a field should be blob
	 * 
	 * @param field
	 */
	protected void addBlob(String field) {
		// Names must match the field names ObjectMapper reports, and the call must happen in
		// initFields. Insert and update emit "::name" only for fields in this set when the SQL is
		// first built, while mapIntoObject reads this instance's set for every row.
		blobFields.add(field);
	}

	/*
	 * Set's the Id type [USER_MANAGED, AUTOINCREMENT, ID_MANAGER_MANAGER].
	 * @param idType
	 */
	protected void setIdType(IdType idType) {
		this.idType = idType;
	}
	
	/*
	 * Sets the IdMOanger to be used by and instane of this class.
	 * This is not required if you dont set the IdType to ID_MANAGER_MANAGER
	 */
	protected void setIdManager(IdManager idManager) {
		// Needed only with ID_MANAGER_MANAGER; insert throws when that type is used without a
		// manager.
		this.idManager = idManager;
	}

	protected void setDbType(DbType dbType) {
		this.dbType = dbType;
	}

	/**
	 * The generated SQL is cached per data source and bean class. The first instance builds it,
	 * and later instances reuse it together with the stored searchFieldsCount. The cache is read
	 * and filled under its own lock, since instances may be built on several threads.
	 */
	private void buildBasic(bean obj) throws SQLException {
		// For example, data source "jdbc/app" and bean class a.b.User give the key
		// "jdbc/app/a.b.User".
		String key = dataSourceBoundName + "/" + obj.getClass().getCanonicalName();
		String[] sqls;
		synchronized (globalBasicMap) {
			log.trace("globalBasicMap " + globalBasicMap);
			if (globalBasicMap.containsKey(key)) {
				sqls = globalBasicMap.get(key);
				// The cached count must be restored, because search binds exactly that many
				// parameters.
				searchFieldsCount = (Integer) globalDetailsMap.get(key + ".searchFieldsCount");
			} else {
				log.trace("Creating Mappings...for bean " + obj);
				// Array indices are fixed and match the addSnapStatement calls below.
				sqls = new String[9];
				sqls[0] = buildDelete(obj);
				sqls[1] = buildSelect(obj);
				sqls[2] = buildUpdate(obj);
				sqls[3] = buildInsert(obj);
				sqls[4] = buildLock(obj);
				sqls[5] = "START TRANSACTION;";
				sqls[6] = "COMMIT;";
				sqls[7] = "ROLLBACK;";
				// Built last and stored after it runs, because buildSearch increments
				// searchFieldsCount as it adds each parameter.
				sqls[8] = buildSearch(obj);

				globalBasicMap.put(key, sqls);
				globalDetailsMap.put(key + ".searchFieldsCount", searchFieldsCount);
			}
		}
		// Registration happens outside the cache lock; addSnapStatement takes the same lock again
		// for each statement.
		addSnapStatement(DELETE, sqls[0]);
		addSnapStatement(SELECT, sqls[1]);
		addSnapStatement(UPDATE, sqls[2]);
		addSnapStatement(INSERT, sqls[3]);
		addSnapStatement(LOCK, sqls[4]);
		addSnapStatement(STARTTRANSACTION, sqls[5]);
		addSnapStatement(COMMIT, sqls[6]);
		addSnapStatement(ROLLBACK, sqls[7]);
		addSnapStatement(SEARCH, sqls[8]);
	}

	/**
	 * With bean class User, id field userId and AllCaps naming, this yields "delete from
	 * <b>USER<b> where USERID = :userId", where <b> is dbType.sqlNameBracket(). The id column is
	 * not bracketed here.
	 */
	private String buildDelete(bean obj) {
		StringBuffer sb = new StringBuffer();
		sb.append("delete from " + dbType.sqlNameBracket());
		sb.append(naming.format(obj.getClass().getSimpleName()));
		sb.append(dbType.sqlNameBracket() + " where ");
		sb.append(naming.format(idFieldName));
		sb.append(" = :");
		sb.append(idFieldName);
		log.debug("Delete statement " + sb.toString());
		return sb.toString();
	}

	/**
	 * Same shape as the delete statement, with "select *", so it returns every column for
	 * mapIntoObject.
	 */
	private String buildSelect(bean obj) {
		StringBuffer sb = new StringBuffer();
		sb.append("select * from " + dbType.sqlNameBracket());
		sb.append(naming.format(obj.getClass().getSimpleName()));
		sb.append(dbType.sqlNameBracket() + " where ");
		sb.append(naming.format(idFieldName));
		sb.append(" = :");
		sb.append(idFieldName);
		log.debug("Select statement " + sb.toString());
		return sb.toString();
	}

	// Only enum and String fields take part in the search
	private String buildSearch(bean obj) {
		ObjectMapper om = ObjectMapper.getObjectMapper(obj);
		StringBuffer sb = new StringBuffer();
		sb.append("select * from " + dbType.sqlNameBracket());
		sb.append(naming.format(obj.getClass().getSimpleName()));
		sb.append(dbType.sqlNameBracket() + " where ");
		boolean first = true;
		// Each matching field adds "<col> like :searchN", joined by " or ". For example, a String
		// field name and an enum field status give "where NAME like :search0 or STATUS like
		// :search1;" and a count of 2.
		for (String n : om.getFields()) {
			Class<?> fieldType = ObjectMapper.getFieldType(n, obj);
			// isAssignableFrom(String.class) is also true for field types that String is
			// assignable to, such as Object or CharSequence.
			if (fieldType.isEnum() || fieldType.isAssignableFrom(String.class)) {
				if (first) {
					first = false;
				} else {
					sb.append(" or ");
				}
				sb.append(dbType.sqlNameBracket());
				sb.append(naming.format(n));
				sb.append(dbType.sqlNameBracket());
				sb.append(" like :search" + (searchFieldsCount++));
			}
		}
		sb.append(";");
		log.debug("Create Search " + sb.toString());
		return sb.toString();
	}

	/**
	 * Both loops walk om.getFields() in the same order and use the same condition, so column list
	 * and value list line up. For example, fields id, name and a blob field data under
	 * AUTOINCREMENT give "insert into <b>User<b>(<b>name<b>,<b>data<b>) values (:name,::data)".
	 */
	private String buildInsert(bean obj) {
		ObjectMapper om = ObjectMapper.getObjectMapper(obj);
		StringBuffer sb = new StringBuffer();
		sb.append("insert into " + dbType.sqlNameBracket());
		sb.append(naming.format(obj.getClass().getSimpleName()));
		sb.append(dbType.sqlNameBracket() + "(");
		boolean first = true;
		for (String n : om.getFields()) {
			if (idType.insertIndex() || !idFieldName.equals(n)) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(dbType.sqlNameBracket());
				sb.append(naming.format(n));
				sb.append(dbType.sqlNameBracket());
			}
		}
		sb.append(") values (");
		first = true;
		for (String n : om.getFields()) {
			if (idType.insertIndex() || !idFieldName.equals(n)) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(":");
				if (blobFields.contains(n)) {
					sb.append(":");
				}
				sb.append(n);
			}
		}
		sb.append(")");
		log.debug("Create Insert " + sb.toString());
		return sb.toString();
	}

	/**
	 * Every non-id field goes into the set clause, using "::" for blob fields, and the id goes
	 * into the where clause. For example: "update <b>User<b> set <b>name<b> = :name ,<b>data<b> =
	 * ::data where <b>id<b> = :id".
	 */
	private String buildUpdate(bean obj) {
		ObjectMapper om = ObjectMapper.getObjectMapper(obj);
		StringBuffer sb = new StringBuffer();
		sb.append("update " + dbType.sqlNameBracket());
		sb.append(naming.format(obj.getClass().getSimpleName()));
		sb.append(dbType.sqlNameBracket());
		boolean first = true;
		for (String n : om.getFields()) {
			if (!idFieldName.equals(n)) {
				if (first) {
					first = false;
					sb.append(" set ");
				} else {
					sb.append(" ,");
				}
				sb.append(dbType.sqlNameBracket());
				sb.append(naming.format(n));
				sb.append(dbType.sqlNameBracket());
				sb.append(" = :");
				if (blobFields.contains(n)) {
					sb.append(":");
				}
				sb.append(n);
			}
		}
		sb.append(" where ");
		sb.append(dbType.sqlNameBracket());
		sb.append(naming.format(idFieldName));
		sb.append(dbType.sqlNameBracket());
		sb.append(" = :");
		sb.append(idFieldName);
		log.debug("Update statement " + sb.toString());
		return sb.toString();
	}

	/**
	 * dbType supplies a template with the placeholders TABLE and IDFIELD, which are replaced by
	 * the formatted names without brackets. lock(Object) and lock(Object, long) bind a parameter
	 * named "id", so setParam throws unless the template uses that name.
	 */
	private String buildLock(bean obj) throws SQLException {
		String sql = dbType.sqlLockRecord();
		sql = sql.replaceAll("TABLE", naming.format(obj.getClass().getSimpleName()));
		sql = sql.replaceAll("IDFIELD", naming.format(idFieldName));
		log.debug("Lock statement " + sql);
		return sql;
	}

	/**
	 * Inserts the bean into the DB, if you use autoincrement or idmanager the id will be set.
	 * If you have specified that it ius managed by the user, than you must make sure it is unique, etc.
	 * 
	 * @param obj
	 * @return
	 * @throws SQLException
	 */
	public Long insert(bean obj) throws SQLException {

		// Only the AUTOINCREMENT and ID_MANAGER_MANAGER paths assign this; for USER_MANAGED the
		// method returns 0.
		Long id = 0l;
		ObjectMapper om = ObjectMapper.getObjectMapper(obj);

		log.trace("IdType " + idType.name());
		log.trace("IdType UIDM "+idType.usesIdManager());
		if (idType.usesIdManager()) {
			log.trace("Id Manager used");
			if (idManager == null) {
				throw new SQLException("SNAPDB requires IdManager can not insert.");
			}
			try {
				id = idManager.getNextId();
				// The setter is looked up by field name and invoked with a Long; a setter that
				// cannot accept a Long fails with IllegalArgumentException, which is rethrown as
				// SQLException.
				om.getSetmap().get(idFieldName).invoke(obj, id);
				log.trace("Id selected for insert was " + id);
			} catch (IllegalArgumentException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} catch (IllegalAccessException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} catch (InvocationTargetException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			}
		}

		if (idType.insertIndex()) {
			try {
				// A getter with a primitive return type is boxed and never returns null, so this
				// check only rejects object-typed ids.
				Object indexValue = om.getGetmap().get(idFieldName).invoke(obj);
				if (indexValue == null) {
					throw new SQLException("ID field " + idFieldName + " not set can not call insert.");
				}
			} catch (IllegalArgumentException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} catch (IllegalAccessException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} catch (InvocationTargetException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			}
		}
		SnapStatement ss = getSnapStatement(INSERT);
		// prepare(obj) binds every named parameter that has a matching getter on the bean.
		PreparedStatement ps = ss.prepare(obj);
		log.trace("Prepared Statement = "+ss.snapSql);
		try {
			ps.executeUpdate();
		} finally {
			close(ps);
		}
		if (!idType.insertIndex()) {
			// Runs on the same cached connection as the insert just executed.
			PreparedStatement st = getConnection().prepareStatement(dbType.sqlReturnLastAutoincrementId());
			ResultSet rs = st.executeQuery();
			try {
				rs.next();
				id = rs.getLong(1);
			} finally {
				close(rs);
				close(st);
			}
			try {
				om.getSetmap().get(idFieldName).invoke(obj, id);
			} catch (IllegalArgumentException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} catch (IllegalAccessException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} catch (InvocationTargetException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			}
		}
		return id;
	}

	/**
	 * Updates the bean in the DB for all the fields excep the ID.
	 * 
	 * @param obj
	 * @throws SQLException
	 */
	public void update(bean obj) throws SQLException {
		// All parameters, including the id in the where clause, are bound from the bean's getters.
		SnapStatement ss = getSnapStatement(UPDATE);
		PreparedStatement ps = ss.prepare(obj);
		log.trace(ps.toString());
		try {
			ps.executeUpdate();
		} finally {
			close(ps);
		}
	}

	/**
	 * Deletes an object from the database in based on the ID.
	 * 
	 * @param obj
	 * @throws SQLException
	 */
	public void delete(Object obj) throws SQLException {
		// Binds the given raw id value to the id parameter. A call whose argument has the static
		// bean type resolves to delete(bean) instead.
		SnapStatement ss = getSnapStatement(DELETE);
		PreparedStatement ps = ss.prepare();
		try {
			ss.setParam(ps, idFieldName, obj);
			ps.executeUpdate();
		} finally {
			close(ps);
		}
	}

	/**
	 * Returns an instance by id based on the id.
	 * 
	 * @param obj
	 * @return
	 * @throws SQLException
	 */
	public bean select(Object obj) throws SQLException {
		// Maps only the first row into a fresh bean and returns null when no row matches; the
		// result set and statement are closed in both cases.
		SnapStatement ss = getSnapStatement(SELECT);
		PreparedStatement ps = ss.prepare();
		ss.setParam(ps, idFieldName, obj);
		ResultSet rs = ps.executeQuery();
		try {
			if (rs.next()) {
				try {
					return mapIntoObject(rs, (bean) beanClass.newInstance());
				} catch (InstantiationException e) {
					log.error(e.getMessage(), e);
					throw new SQLException(e);
				} catch (IllegalAccessException e) {
					log.error(e.getMessage(), e);
					throw new SQLException(e);
				}
			}else{
				return null;
			}
		} finally {
			close(rs);
			close(ps);
		}
	}

	/**
	 * Based on the static string that represents the fields to search, will return a list of beans based. 
	 * searchValue.
	 * 
	 * @param searchValue
	 * @return
	 * @throws SQLException
	 */
	public List<bean> search(String searchValue) throws SQLException {

		SnapStatement ss = getSnapStatement(SEARCH);
		PreparedStatement ps = ss.prepare();
		// Wrapped for a substring match: "bob" becomes "%bob%", and a null argument becomes
		// "%null%".
		searchValue = "%" + searchValue + "%";
		// The same pattern is bound to every :searchN, which makes the query match if any searched
		// column contains it.
		for (int t = 0; t < searchFieldsCount; t++) {
			ss.setParam(ps, "search" + t, searchValue);
		}
		// listResult executes the query, maps every row and closes both the result set and the
		// statement.
		return ss.listResult(ps);
	}

	/**
	 * Return the number of rows deleted
	 * @param obj
	 * @return
	 * @throws SQLException
	 */
	public int delete(bean obj) throws SQLException {
		// Returns the number of rows executeUpdate reports as deleted.
		SnapStatement ss = getSnapStatement(DELETE);
		PreparedStatement ps = ss.prepare(obj);
		try {
			return ps.executeUpdate();
		} finally {
			close(ps);
		}
	}

	/** 
	 * Locks the row of the given bean.
	 * @param obj
	 */
	public void lock(bean obj) throws SQLException {
		// Parameters in the lock template are bound from the bean's getters whose names match.
		SnapStatement ss = getSnapStatement(LOCK);
		PreparedStatement ps = ss.prepare(obj);
		try {
			ps.execute();
		} finally {
			close(ps);
		}
	}
	
	/**
	 * Locks the row with the given id, first trying to set the lock timeout; a failure to set the timeout is ignored.
	 * @param obj
	 * @param timeout
	 */
	public void lock(Object obj, long timeout) throws SQLException {
		SnapStatement ss = getSnapStatement(LOCK);
		log.debug(ss.sql);
		PreparedStatement ltps = null;
		try {
			// dbType's timeout statement takes one "?" bound to the timeout. Any SQLException
			// there is swallowed and the lock runs without it.
			ltps = getConnection().prepareStatement(dbType.sqlSetLockTimout());
			ltps.setLong(1, timeout);
			ltps.execute();
		} catch (SQLException e) {
		} finally {
			close(ltps);
		}
		PreparedStatement ps = ss.prepare();
		try {
			ss.setParam(ps, "id", obj);
			ps.execute();
		} finally {
			close(ps);
		}
	}

	public void lock(Object obj) throws SQLException {
		// Without a handler the method throws before any statement is prepared.
		if (transactionHandler == null) {
			throw new SQLException("You can only lock rows if you are using a transaction handler");
		}
		SnapStatement ss = getSnapStatement(LOCK);
		log.warn(ss.sql);
		PreparedStatement ps = ss.prepare();
		try {
			ss.setParam(ps, "id", obj);
			ps.execute();
		} finally {
			close(ps);
		}
	}

	/**
	 *  Selects the row matching the id of the given bean.
	 * @param obj
	 * @throws SQLException
	 */
	public bean select(bean obj) throws SQLException {
		SnapStatement ss = getSnapStatement(SELECT);
		PreparedStatement ps = ss.prepare(obj);
		ResultSet rs = ps.executeQuery();
		try {
			if (rs.next()) {
				try {
					return mapIntoObject(rs, (bean) beanClass.newInstance());
				} catch (InstantiationException e) {
					log.error(e.getMessage(), e);
					throw new SQLException(e);
				} catch (IllegalAccessException e) {
					log.error(e.getMessage(), e);
					throw new SQLException(e);
				}
			}
			return null;
		} finally {
			close(rs);
			close(ps);
		}
	}

	/**
	 * This is where you must add fields, tablename and id.
	 * 
	 * @return the name of the id field
	 * @throws SQLException
	 */
	protected abstract String initFields() throws SQLException;

	/**
	 * Returns the connection to the database.
	 * 
	 * @return
	 * @throws SQLException
	 */
	protected Connection getConnection() throws SQLException {
		// A cached connection that has been closed is dropped, so a fresh one is acquired below.
		if (connection != null && connection.isClosed()) {
			connection = null;
		}

		if (connection == null) {
			// Double-checked under the instance lock, so concurrent callers on one instance open
			// at most one connection.
			synchronized (this) {
				if (connection == null) {
					log.trace("Connectioning . . . " + dataSourceBoundName + ".url");
					// A handler takes precedence over both config and JNDI.
					if (transactionHandler != null) {
						connection = transactionHandler.getConnection(dataSourceBoundName);
					} else if (config != null && config.containsKey(dataSourceBoundName + ".url")) {
						log.trace("POJO Land");
						// Pooled connections are keyed by thread id, so Db instances used on one
						// thread share one connection and its holder counts them. For example, two
						// DAOs on thread 7 give usecount 2, and it returns to the unused list only
						// after both have called close().
						Long threadId = Thread.currentThread().getId();
						Map<Long, ConnectionHolder> connectionMap = null;
						synchronized (globalConnectionMap) {
							if (globalConnectionMap.containsKey(dataSourceBoundName)) {
								connectionMap = globalConnectionMap.get(dataSourceBoundName);
								if (connectionMap.containsKey(threadId)) {
									ConnectionHolder ch = connectionMap.get(threadId);
									connection = ch.c;
									if (!connection.isClosed()) {
										ch.usecount++;
										System.out.println("DB:" + Thread.currentThread().getId() + ":" + ch.usecount);
										return connection;
									} else {
										connection = null;
										// A closed holder is removed so that the code below can
										// find or open a replacement.
										connectionMap.remove(threadId);
									}
								}
							} else {
								// The per-thread map is synchronized because close() reads and
								// writes it.
								connectionMap = Collections.synchronizedMap(new HashMap<Long, ConnectionHolder>());
								globalConnectionMap.put(dataSourceBoundName, connectionMap);
							}
							// Unused pooled connections are scanned and closed ones are pruned. The
							// first open one is taken, registered to this thread and removed from the
							// unused list, so no other thread can pick it up as well.
							if (globalUnusedConnectionMap.containsKey(dataSourceBoundName)) {
								List<ConnectionHolder> removeList = new ArrayList<ConnectionHolder>();
								for (ConnectionHolder ch : globalUnusedConnectionMap.get(dataSourceBoundName)) {
									if (ch.c.isClosed()) {
										removeList.add(ch);
									} else {
										if (connection == null) {
											connection = ch.c;
											ch.usecount++;
											System.out.println("DB:" + Thread.currentThread().getId() + ":" + ch.usecount);
											connectionMap.put(threadId, ch);
											removeList.add(ch);
										}
									}
								}
								globalUnusedConnectionMap.get(dataSourceBoundName).removeAll(removeList);
							}
						}
						// No pooled connection was found, so a new one is opened from the
						// "<name>.url", ".user", ".password" and ".class" properties.
						// Class.forName loads the driver class first.
						if (connection == null) {
							String url = config.getProperty(dataSourceBoundName + ".url");
							String user = config.getProperty(dataSourceBoundName + ".user");
							String password = config.getProperty(dataSourceBoundName + ".password");
							String databaseClass = config.getProperty(dataSourceBoundName + ".class");

							log.trace(dataSourceBoundName + ".url=" + url);
							log.trace(dataSourceBoundName + ".user=" + user);
							log.trace(dataSourceBoundName + ".password=****");
							log.trace(dataSourceBoundName + ".class=" + databaseClass);

							try {
								Class.forName(databaseClass);
							} catch (ClassNotFoundException e) {
								throw new SQLException(e);
							}
							connection = DriverManager.getConnection(url, user, password);
							connection.setAutoCommit(true);

							// The new connection is registered to this thread with a use count of
							// 1.
							ConnectionHolder ch = new ConnectionHolder();
							ch.c = connection;
							ch.usecount++;
							log.debug("DB:" + Thread.currentThread().getId() + ":" + ch.usecount);
							connectionMap.put(threadId, ch);
						}
						log.trace("Connection " + connection);
					} else {
						// The JNDI path looks up the DataSource by dataSourceBoundName on every
						// new connection and closes the naming context afterwards.
						Context initialContext = null;
						try {
							initialContext = new InitialContext();
							DataSource dataSource = (DataSource) initialContext.lookup(this.dataSourceBoundName);
							connection = dataSource.getConnection();
						} catch (NamingException e) {
							log.error(e.getMessage(), e);
							throw new SQLException(e);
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
				}
			}
		}
		return connection;
	}

	/**
	 * Here we sub class add snap statements that we are going to use.
	 * The strings passed to this method can utilize the named substitution. NO MORE PStatement.set stuff
	 */
	protected void addSnapStatement(String name, String snapSql) throws SQLException {
		// Names are unique per instance and the nine built-in names are already taken, so
		// subclasses must add their own statements under other names.
		if (statements.containsKey(name)) {
			throw new SQLException("The SnapStatement named '" + name + "' has allready been added.");
		}
		// The parsed statements are cached in global maps, which are filled under the same lock as
		// the cache of buildBasic.
		synchronized (globalBasicMap) {
			statements.put(name, new SnapStatement(snapSql, beanObject));
		}
	}

	protected SnapStatement getSnapStatement(String name) {
		// Returns null for a name that was never added.
		return statements.get(name);
	}

	/**
	 * Encodes an object into a stream that will be stored as a blob.
	 * 
	 * @param object
	 * @return
	 * @throws IOException
	 */
	protected InputStream encodeObject(Serializable object) throws IOException {
		// Serializes the object with Java serialization into memory and returns the bytes as a
		// stream for setBlob. A null object yields null.
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ObjectOutputStream outbuf = new ObjectOutputStream(buf);
		outbuf.writeObject(object);
		outbuf.flush();
		buf.flush();
		buf.close();
		return new ByteArrayInputStream(buf.toByteArray());
	}

	/**
	 * Decodes a blob into an object.
	 * 
	 * @param stream
	 * @return
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unchecked")
	protected <x extends Serializable> x decodeObject(InputStream stream) throws IOException, ClassNotFoundException {
		// Reverses encodeObject; a null stream, as getBinaryStream returns for SQL NULL, yields
		// null. The cast is unchecked, so a wrong target type fails with ClassCastException at the
		// caller.
		if (stream == null) {
			return null;
		}
		ObjectInputStream instream = new ObjectInputStream(stream);
		return (x) instream.readObject();
	}

	/**
	 * Db#close() The Db object locally holds a connection to the database. It <b>must</b> be closed or there may be
	 * problems with memory leaks and database resources.
	 */
	public void close() {
		// With a TransactionHandler the handler owns the connection, so only the reference is
		// dropped.
		if (transactionHandler != null || connection == null) {
			connection = null;
		} else {
			synchronized (this) {
				if (connection != null) {
					// In pool mode the connection is never closed here. The thread's use count is
					// decremented, and at zero the holder moves from the thread map to the unused
					// list for reuse.
					if (config != null && config.containsKey(dataSourceBoundName + ".url")) {
						log.debug("POJO Land");
						synchronized (globalConnectionMap) {
							Map<Long, ConnectionHolder> threadConnectionMap = globalConnectionMap.get(dataSourceBoundName);
							ConnectionHolder ch = threadConnectionMap.get(Thread.currentThread().getId());
							if (ch != null) {
								ch.usecount--;
								log.debug("DB:" + Thread.currentThread().getId() + ":" + ch.usecount);
								if (ch.usecount <= 0) {
									threadConnectionMap.remove(Thread.currentThread().getId());

									if (!globalUnusedConnectionMap.containsKey(dataSourceBoundName)) {
										globalUnusedConnectionMap.put(dataSourceBoundName, new ArrayList<ConnectionHolder>());
									}
									globalUnusedConnectionMap.get(dataSourceBoundName).add(ch);
								}
								connection = null;
								return;
							}
						}
						// Closed on a thread that holds no pooled connection, such as the
						// finalizer's, the connection is only dropped, since the thread it is
						// registered to may still use it.
						connection = null;
						return;
					}
					// A JNDI connection is actually closed.
					try {
						if (!connection.isClosed()) {
							connection.close();
						}
						connection = null;
					} catch (SQLException e) {
						log.warn("Error in finally " + e, e);
					}
				}
			}
		}
	}

	/**
	 * Closes the result set, logging any error.
	 * 
	 * @param resultSet
	 */
	public void close(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				log.warn("Error in finally " + e, e);
			}
		}
	}

	/**
	 * Closes the prepared statement, logging any error.
	 * 
	 * @param statement
	 */
	public void close(PreparedStatement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				log.warn("Error in finally " + e, e);
			}
		}
	}

	/**
	 * For each bean field, reads the column naming.format(field) and passes the value to the
	 * field's setter, converting it where the types differ.
	 */
	protected bean mapIntoObject(ResultSet rs, bean obj) throws SQLException {
		ObjectMapper om = ObjectMapper.getObjectMapper(obj);
		// Map to bean

		for (String f : om.getFields()) {
			log.trace("Field " + f);
			Method m = om.getSetmap().get(f);
			Object value;
			// Enum columns are matched by equals against the constant names. A null, unmatched or
			// non-String value sets null.
			if (m.getParameterTypes()[0].isEnum()) {
				Object v = rs.getObject(naming.format(f));
				value = null;
				Enum<?>[] es = (Enum<?>[]) m.getParameterTypes()[0].getEnumConstants();
				for (Enum<?> e : es) {
					if (e.name().equals(v)) {
						value = e;
						break;
					}
				}
			} else if (blobFields.contains(f)) {
				try {
					value = decodeObject(rs.getBinaryStream(naming.format(f)));
				} catch (IOException e) {
					log.error(e.getMessage(), e);
					throw new SQLException(e);
				} catch (ClassNotFoundException e) {
					log.error(e.getMessage(), e);
					throw new SQLException(e);
				}
			} else {
				value = rs.getObject(naming.format(f));
			}
			Class<?> c = m.getParameterTypes()[0];
			// When the value's class differs from the setter parameter, integer boxes become
			// BigInteger and Float or Double become BigDecimal, and then are narrowed below. For
			// example, an Integer 5 for a long setter becomes BigInteger 5 and then 5L.
			if (value != null && c != value.getClass()) {
				if (value instanceof Long || value instanceof Short || value instanceof Integer) {
					value = new BigInteger("" + value);
				} else if (value instanceof Float || value instanceof Double) {
					value = new BigDecimal("" + value);
				}
			}
			if (value instanceof BigDecimal) {
				BigDecimal db = (BigDecimal) value;
				if (c == Long.class || c == long.class) {
					value = db.longValue();
				} else if (c == Double.class || c == double.class) {
					value = db.doubleValue();
				} else if (c == Integer.class || c == int.class) {
					value = db.intValue();
				} else if (c == Float.class || c == float.class) {
					value = db.floatValue();
				} else if (c == Boolean.class || c == boolean.class) {
					// Numeric to boolean: 1 gives true, any other value gives false.
					value = new Boolean(db.intValue() == 1);
				}
			} else if (value instanceof BigInteger) {
				BigInteger bi = (BigInteger) value;
				if (c == Long.class || c == long.class) {
					value = bi.longValue();
				} else if (c == Double.class || c == double.class) {
					value = bi.doubleValue();
				} else if (c == Integer.class || c == int.class) {
					value = bi.intValue();
				} else if (c == Float.class || c == float.class) {
					value = bi.floatValue();
				} else if (c == Boolean.class || c == boolean.class) {
					value = new Boolean(bi.intValue() == 1);
				}
			}

			try {
				// Values of other types pass through unchanged, so the setter must accept the
				// driver's type; a mismatch is logged with field and type and rethrown as
				// SQLException.
				m.invoke(obj, value);
			} catch (IllegalArgumentException e) {
				log.error("field = " + f + " dbType = " + (value == null ? null : value.getClass().getName()) + "\n" + e.getMessage(), e);
				throw new SQLException(e);
			} catch (IllegalAccessException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} catch (InvocationTargetException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			}
		}
		return obj;
	}

	@Override
	public void finalize() {
		//if using a transaction handler you must handle connection close manually
		if (transactionHandler == null) {
			// Releases a pooled connection or closes a JNDI one when the instance is collected.
			close();
		}
	}

	/**
	 * An inner class, so it uses the enclosing instance's dbType, getConnection, mapIntoObject and
	 * beanClass.
	 */
	public class SnapStatement {
		private String snapSql;
		private String sql;
		/**
		 * Maps a parameter name to its 1-based JDBC index in sql.
		 */
		private Map<String, Integer> positionMap = null;
		/**
		 * Names of parameters written as ::name; setParam serializes their values as blobs.
		 */
		private Set<String> blobSet = null;

		protected SnapStatement(String snapSql, Object obj) throws SQLException {
			this.snapSql = snapSql;
			// The cache key includes the full SQL text, so identical text is parsed once per data
			// source and bean class.
			String mapName = dataSourceBoundName + "/" + obj.getClass().getCanonicalName() + "/" + snapSql;
			positionMap = globalPosistionMap.get(mapName);
			sql = globalSqlMap.get(mapName);
			blobSet = globalBlobSet.get(mapName);

			if (positionMap == null) {
				positionMap = new HashMap<String, Integer>();
				blobSet = new HashSet<String>();
				StringBuffer sb = new StringBuffer();
				int count = 1;
				int pos = 0;
				// Each pass handles the text up to the next colon. A quoted region that begins
				// before the colon is copied whole, so colons inside string literals or quoted
				// names are never parameters.
				while (pos < snapSql.length()) {
					int start = pos;
					int next = pos + 1;
					int nextQuote = snapSql.indexOf("\"", pos);
					int nextSingleQuote = snapSql.indexOf("'", pos);
					int nextColon = snapSql.indexOf(":", pos);

					if (nextColon == -1) {
						next = snapSql.length();
						pos = next;
					} else {
						// A colon at the start counts as preceded by a space, and one at the end
						// counts as followed by a space.
						String before = nextColon != 0 ? snapSql.substring(nextColon - 1, nextColon) : " ";
						String after = nextColon < snapSql.length() - 1 ? snapSql.substring(nextColon + 1, nextColon + 2) : " ";
						if (nextQuote < nextColon && nextQuote != -1) {
							int closeQuote = snapSql.indexOf("\"", nextQuote + 1);
							if (closeQuote == -1) {
								throw new SQLException("Can not parse SnapSQL quote starting at " + nextQuote + " does not have matching close.");
							}
							next = closeQuote + 1;
							pos = next;
						} else if (nextSingleQuote < nextColon && nextSingleQuote != -1) {
							int closeSingleQuote = snapSql.indexOf("'", nextSingleQuote + 1);
							if (closeSingleQuote == -1) {
								throw new SQLException("Can not parse SnapSQL quote starting at " + nextSingleQuote + " does not have matching close.");
							}
							next = closeSingleQuote + 1;
							pos = next;
						} else if (" =()<>,".indexOf(before) != -1 && "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:".indexOf(after) != -1) {
							int endParam = nextColon + 1;
							while (endParam < snapSql.length() && PARAM_SET.indexOf(snapSql.substring(endParam, endParam + 1)) != -1) {
								endParam++;
							}
							next = nextColon;
							pos = endParam;
							// Text up to the colon is copied and the whole token is replaced by
							// "?". Setting start and next to pos makes the append after this
							// branch add nothing.
							sb.append(snapSql.substring(start, next));
							sb.append("?");
							next = pos;
							start = pos;
							String paramName = snapSql.substring(nextColon + 1, endParam);

							// a double colon marks a blob parameter
							if (paramName.startsWith(":")) {
								paramName = paramName.substring(1);
								blobSet.add(paramName);
							}
							// Positions count up in order of appearance. For example, "set a = :a
							// ,d = ::d where id = :id" becomes "set a = ? ,d = ? where id = ?"
							// with a=1, d=2, id=3 and blobSet {d}.
							positionMap.put(paramName, new Integer(count++));
						} else {
							// A colon that does not start a parameter is copied along with the
							// text before it.
							next = nextColon + 1;
							pos = next;
						}
					}
					sb.append(snapSql.substring(start, next));
				}

				sql = sb.toString();
				log.debug("sql = '" + sql + "'");

				globalSqlMap.put(mapName, sql);
				globalBlobSet.put(mapName, blobSet);
				globalPosistionMap.put(mapName, positionMap);
			}
		}

		public PreparedStatement prepare() throws SQLException {
			// Returns a new statement on the outer connection; the caller binds it with setParam
			// and must close it.
			return getConnection().prepareStatement(sql);
		}

		public void setParam(PreparedStatement ps, String name, Object value) throws SQLException {
			Integer pos = positionMap.get(name);
			// Unknown names throw with the statement text, rather than leaving a "?" unbound.
			if (pos == null) {
				throw new SQLException("Field '" + name + "' is not defined in the SnapStatement '" + snapSql + "'");
			}

			log.trace("Start Setting param " + name + " = " + value);
			// Conversions come before the blob check: an enum is bound as its name and any Date as
			// a Timestamp. Integer-type and floating boxes become BigDecimal when dbType does not
			// support primitive types.
			if (value instanceof Enum<?>) {
				value = ((Enum<?>) value).name();
			} else if (value instanceof Date) {
				value = new Timestamp(((Date) value).getTime());
			} else if (!dbType.supportsPrimitiveTypes() &&
					(value instanceof Long ||
							value instanceof Integer ||
							value instanceof Float ||
							value instanceof Double ||
							value instanceof Short)) {
				value = new BigDecimal(value.toString());
			}

			if (blobSet.contains(name)) {
				log.trace("Setting blob pos(" + pos + ") " + name + " = " + value);
				try {
					if (value != null) {
						// Blob values must be Serializable; another type fails with
						// ClassCastException.
						ps.setBlob(pos, encodeObject((Serializable) value));
					} else {
						ps.setNull(pos, Types.BLOB);
					}
				} catch (IOException e) {
					throw new SQLException(e);
				}
			} else {
				log.trace("Setting param " + name + " = " + value + " type " + (value == null ? "null" : value.getClass().getName()));
				ps.setObject(pos, value);
			}
		}

		/**
		 * Maps only the first row and closes the result set and the statement on both paths, so
		 * the caller must not reuse ps. Returns null when there is no row.
		 */
		public bean singleResult(PreparedStatement ps) throws SQLException {
			long start = System.currentTimeMillis();
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				try {
					return mapIntoObject(rs, (bean) beanClass.newInstance());
				} catch (InstantiationException e) {
					log.error(e.getMessage(), e);
					throw new SQLException(e);
				} catch (IllegalAccessException e) {
					log.error(e.getMessage(), e);
					throw new SQLException(e);
				} finally {
					rs.close();
					ps.close();
					if (System.currentTimeMillis() - start > slowSqlMs) {
						log.warn("Slow SQL (" + (System.currentTimeMillis() - start) + "ms) " + sql);
					}
				}
			}
			rs.close();
			ps.close();
			if (System.currentTimeMillis() - start > slowSqlMs) {
				log.warn("Slow SQL (" + (System.currentTimeMillis() - start) + "ms) " + sql);
			}
			return null;
		}

		/**
		 * Maps each row into a fresh bean in result order; an empty result gives an empty list.
		 * The result set and statement are closed in finally.
		 */
		public List<bean> listResult(PreparedStatement ps) throws SQLException {
			long start = System.currentTimeMillis();
			ResultSet rs = ps.executeQuery();
			List<bean> list = new ArrayList<bean>();
			try {
				while (rs.next()) {
					bean obj = (bean) beanClass.newInstance();
					mapIntoObject(rs, obj);
					list.add(obj);
				}
			} catch (InstantiationException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} catch (IllegalAccessException e) {
				log.error(e.getMessage(), e);
				throw new SQLException(e);
			} finally {
				rs.close();
				ps.close();
				if (System.currentTimeMillis() - start > slowSqlMs) {
					log.warn("Slow SQL (" + (System.currentTimeMillis() - start) + "ms) " + sql);
				}
			}
			return list;
		}

		public int execute(PreparedStatement ps) throws SQLException {
			long start = System.currentTimeMillis();
			// Returns the update count and closes the statement.
			int count = ps.executeUpdate();
			ps.close();
			if (System.currentTimeMillis() - start > slowSqlMs) {
				log.warn("Slow SQL (" + (System.currentTimeMillis() - start) + "ms) " + sql);
			}
			return count;
		}

		/**
		 * Returns column 1 of the first row, or null when there is no row, through an unchecked
		 * cast to the caller's type.
		 */
		public <valuetype> valuetype executeReturnSingleValue(PreparedStatement ps) throws SQLException {
			long start = System.currentTimeMillis();
			ResultSet rs = ps.executeQuery();
			valuetype result = null;

			if (rs.next()) {
				result = (valuetype) rs.getObject(1);
			}
			rs.close();
			ps.close();
			if (System.currentTimeMillis() - start > slowSqlMs) {
				log.warn("Slow SQL (" + (System.currentTimeMillis() - start) + "ms) " + sql);
			}
			return result;
		}

		/**
		 * Collects column 1 of every row through an unchecked cast to the caller's type.
		 */
		public <valuetype> List<valuetype> executeReturnValueList(PreparedStatement ps) throws SQLException {
			long start = System.currentTimeMillis();
			ResultSet rs = ps.executeQuery();
			List<valuetype> result = new ArrayList<valuetype>();

			while (rs.next()) {
				result.add((valuetype) rs.getObject(1));
			}
			rs.close();
			ps.close();
			if (System.currentTimeMillis() - start > slowSqlMs) {
				log.warn("Slow SQL (" + (System.currentTimeMillis() - start) + "ms) " + sql);
			}
			return result;
		}

		public PreparedStatement prepare(bean b) throws SQLException {
			PreparedStatement ps = getConnection().prepareStatement(sql);
			ObjectMapper om = ObjectMapper.getObjectMapper(b);
			// Binds each parameter whose name has a getter on the bean; parameters without a
			// getter stay unbound, and the caller must set them with setParam before executing.
			for (String field : positionMap.keySet()) {
				Method gm = om.getGetmap().get(field);
				if (gm != null) {
					try {
						Object value = gm.invoke(b);
						setParam(ps, field, value);
						log.debug("Setting paramater " + field + " = " + value);
					} catch (IllegalArgumentException e) {
						log.error(e.getMessage(), e);
						throw new SQLException(e);
					} catch (IllegalAccessException e) {
						log.error(e.getMessage(), e);
						throw new SQLException(e);
					} catch (InvocationTargetException e) {
						log.error(e.getMessage(), e);
						throw new SQLException(e);
					}
				}
			}
			return ps;
		}
	}

	/**
	 * Pairs a pooled connection with the number of getConnection calls on its owning thread not
	 * yet matched by close().
	 */
	static class ConnectionHolder {
		Connection c;
		int usecount = 0;
	}
}
