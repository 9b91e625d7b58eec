package com.lordetor.db;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which maintain a connection pool to a database.
 * 
 */
public class DbConnectionPool2 implements DbConnectionListener, Runnable {

	public static int PING_TIMEOUT = 4000;

	/**
	 * in days
	 */
	public static double DEFAULT_MAX_CONN_TIME_DAYS = 30000.0;

	public static int DEFAULT_MAX_CHECKOUT_SECONDS = 60 * 60;
	public static int DEFAULT_PERIOD_CHECKOUT_SECONDS = 15;
	public static int DEFAULT_LOGIN_TIMEOUT_SECONDS = 3;
	public static int DEFAULT_SOCKET_TIMEOUT_SECONDS = 60;
	public static String DEFAULT_SQL_TEST_CONNECTION = "select sysdate from dual";

	public static Logger DEFAULT_LOGGER = LoggerFactory
			.getLogger(DbConnectionPool2.class);

	public static String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
	public static String TIMESTEN_DRIVER = "com.timesten.jdbc.TimesTenDriver";
	public static String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	public static String MSSQL_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	public static String JTDS_DRIVER = "net.sourceforge.jtds.jdbc.Driver";

	private static int poolCount = 0;

	private Logger logger = DEFAULT_LOGGER;
	private final Object lock = new Object();

	private DbConnection[] connections;

	private int maxConns;
	private int size;
	private int lastIndex;

	private String dbDriver;
	private String dbServer;
	private String dbLogin;
	private String dbPassword;

	/**
	 * #SEC
	 */
	private int loginTimeout = DEFAULT_LOGIN_TIMEOUT_SECONDS;

	/**
	 * #SEC
	 */
	private int socketTimeout = DEFAULT_SOCKET_TIMEOUT_SECONDS;

	/**
	 * #SEC
	 */
	private int maxCheckout = DEFAULT_MAX_CHECKOUT_SECONDS;

	/**
	 * in days
	 */
	private double maxConnTime = DEFAULT_MAX_CONN_TIME_DAYS;

	private long maxConnTimeMillis;

	/**
	 * #SEC
	 */
	private int periodCheckout = DEFAULT_PERIOD_CHECKOUT_SECONDS;

	/**
	 * #MILLISEC
	 */
	private long periodCheckoutMillis;

	/**
	 * SQL
	 */
	private String sqlTestConnection = DEFAULT_SQL_TEST_CONNECTION;

	private Thread thread;

	private volatile boolean running;

	private volatile SQLWarning lastWarning;

	private DbConnectionRefactory refactory;
	private DbConnectionListener listener;

	/** DB server 서버 ip는 up인가? */
	private volatile boolean alive = true;

	/** DB server ip. */
	private InetAddress address;

	DbConnectionPool2() {
	}

	public DbConnectionPool2(String dbDriver, String dbServer, String dbLogin,
			String dbPassword, int connections) {
		this(DEFAULT_LOGGER, dbDriver, dbServer, dbLogin, dbPassword,
				connections, connections);
	}

	public DbConnectionPool2(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int connections) {
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, connections,
				connections);
	}

	public DbConnectionPool2(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int connections,
			DbConnectionRefactory refactory) {
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, connections,
				connections, refactory);
	}

	public DbConnectionPool2(String dbDriver, String dbServer, String dbLogin,
			String dbPassword, int connections, DbConnectionRefactory refactory) {
		this(DEFAULT_LOGGER, dbDriver, dbServer, dbLogin, dbPassword,
				connections, connections, refactory);
	}

	public DbConnectionPool2(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int minConns, int maxConns) {
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns,
				maxConns, DEFAULT_MAX_CONN_TIME_DAYS);
	}

	public DbConnectionPool2(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int minConns, int maxConns,
			DbConnectionRefactory refactory) {
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns,
				maxConns, DEFAULT_MAX_CONN_TIME_DAYS,
				DEFAULT_MAX_CHECKOUT_SECONDS, DEFAULT_PERIOD_CHECKOUT_SECONDS,
				refactory);
	}

	public DbConnectionPool2(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int minConns, int maxConns,
			double maxConnTimeDays) {
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns,
				maxConns, maxConnTimeDays, DEFAULT_MAX_CHECKOUT_SECONDS,
				DEFAULT_PERIOD_CHECKOUT_SECONDS);
	}

	public DbConnectionPool2(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int minConns, int maxConns,
			double maxConnTimeDays, DbConnectionRefactory refactory) {
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns,
				maxConns, maxConnTimeDays, DEFAULT_MAX_CHECKOUT_SECONDS,
				DEFAULT_PERIOD_CHECKOUT_SECONDS, refactory);
	}

	public DbConnectionPool2(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int minConns, int maxConns,
			double maxConnTimeDays, int maxCheckoutSeconds,
			int periodCheckoutSeconds) {
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns,
				maxConns, maxConnTimeDays, maxCheckoutSeconds,
				periodCheckoutSeconds, null);
	}

	public DbConnectionPool2(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int minConns, int maxConns,
			double maxConnTimeDays, int maxCheckoutSeconds,
			int periodCheckoutSeconds, DbConnectionRefactory refactory) {
		initialize(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns,
				maxConns, maxConnTimeDays, maxCheckoutSeconds,
				periodCheckoutSeconds, refactory);
	}

	/**
	 * Resolves the host before any field is set, so an unresolvable host fails construction with
	 * IllegalArgumentException and no monitor thread is started.
	 */
	private void initialize(Logger logger, String dbDriver, String dbServer,
			String dbLogin, String dbPassword, int minConns, int maxConns,
			double maxConnTimeDays, int maxCheckoutSeconds,
			int periodCheckoutSeconds, DbConnectionRefactory refactory) {

		// Returns "" when dbServer holds no (HOST=...) part, so a plain JDBC URL resolves whatever
		// InetAddress gives for an empty name and the ping checks that address.
		String host = getHost(dbServer);

		try {
			address = InetAddress.getByName(host); // 도메인 아이피 처리.
		} catch (UnknownHostException e1) {
			throw new IllegalArgumentException(e1);
		}

		setLogger(logger);
		setDbDriver(dbDriver);
		setDbServer(dbServer);
		setDbLogin(dbLogin);
		setDbPassword(dbPassword);
		this.size = minConns;
		this.maxConns = maxConns;
		setMaxConnTime(maxConnTimeDays);
		setMaxCheckout(maxCheckoutSeconds);
		setPeriodCheckout(periodCheckoutSeconds);
		this.refactory = refactory;

		// Print summary of settings
		if (logger.isInfoEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("\n-----------------------------------------");
			buffer.append("\nStarting DbConnectionPool2:");
			buffer.append("\n + dbDriver: [" + dbDriver + "]");
			buffer.append("\n + dbServer: [" + dbServer + "]");
			buffer.append("\n + dbLogin: [" + dbLogin + "]");
			buffer.append("\n + minconnections: [" + minConns + "]");
			buffer.append("\n + maxconnections: [" + maxConns + "]");
			buffer.append("\n + total refresh interval: [" + maxConnTimeDays
					+ " days]");
			buffer.append("\n + maxCheckoutSeconds: [" + maxCheckoutSeconds
					+ "]");
			buffer.append("\n + periodCheckoutSeconds: [" + periodCheckoutSeconds
					+ "]");
			buffer.append("\n-----------------------------------------");
			logger.info(buffer.toString());
		}
		// Start the first batch of connections
		this.connections = new DbConnection[maxConns];

		int id;
		synchronized (DbConnectionPool2.class) {
			// Class-level lock so pools built on different threads still get distinct thread
			// names.
			id = poolCount++;
		}
		String threadName = "DbConnPool-" + id;

		// Initialize this thread
		this.running = true;
		thread = new Thread(this, threadName);
		// Started last so the thread sees fully set fields; the first monitor pass creates the
		// initial minConns connections.
		thread.start();
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setListener(DbConnectionListener listener) {
		this.listener = listener;
	}

	public int getMaxConns() {
		return maxConns;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}

	public String getDbServer() {
		return dbServer;
	}

	public void setDbServer(String dbServer) {
		this.dbServer = dbServer;
	}

	public String getDbLogin() {
		return dbLogin;
	}

	public void setDbLogin(String dbLogin) {
		this.dbLogin = dbLogin;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	/**
	 * #SEC
	 * 
	 * @param loginTimeout
	 */

	public void setLoginTimeout(int loginTimeout) {
		this.loginTimeout = loginTimeout;
	}

	public int getMaxCheckout() {
		return maxCheckout;
	}

	public void setMaxCheckout(int maxCheckout) {
		this.maxCheckout = maxCheckout;
	}

	public double getMaxConnTime() {
		return maxConnTime;
	}

	/**
	 * in days, at least 30 seconds
	 * 
	 * @param maxConnTime
	 */
	public void setMaxConnTime(double maxConnTime) {
		this.maxConnTime = maxConnTime;
		// Days to millis, e.g. 1.0 gives 86,400,000; the default 30000 days gives about 2.6e12,
		// which fits in a long.
		this.maxConnTimeMillis = (long) (maxConnTime * (1000.0 * 24.0 * 3600.0));
		// Floor of 30 seconds so a tiny or negative value cannot force a reset on every pass.
		if (this.maxConnTimeMillis < 30000)
			this.maxConnTimeMillis = 30000;

	}

	public int getPeriodCheckout() {
		return periodCheckout;
	}

	public void setPeriodCheckout(int periodCheckout) {
		this.periodCheckout = periodCheckout;
		// Zero or negative would make the monitor loop spin without sleeping, so the default is
		// used instead.
		if (this.periodCheckout <= 0) {
			this.periodCheckout = DEFAULT_PERIOD_CHECKOUT_SECONDS;
		}
		// int product; e.g. the default 15 gives 15000 ms.
		this.periodCheckoutMillis = this.periodCheckout * 1000;
	}

	public String getSqlTestConnection() {
		return sqlTestConnection;
	}

	/**
	 * SQL
	 * 
	 * @param sqlTestConnection
	 */

	public void setSqlTestConnection(String sqlTestConnection) {
		if (sqlTestConnection == null || sqlTestConnection.length() == 0) {
			sqlTestConnection = DEFAULT_SQL_TEST_CONNECTION;
		}
		this.sqlTestConnection = sqlTestConnection;
	}

	/**
	 * The method called by the watch thread, this is the heart of the code that
	 * runs the watch thread.
	 */
	@Override
	public void run() {
		if (logger.isInfoEnabled())
			logger.info(Thread.currentThread().getName() + " is executing");

		// Any throwable from one pass is logged and the loop goes on; only running = false or an
		// interrupt during the sleep ends it.
		while (running) {
			try {
				monitor();
			} catch (Throwable throwable) {
				if (logger.isErrorEnabled())
					logger.error("*** Unhandled throwable ***", throwable);
			} finally {
				try {
					if (running)
						Thread.sleep(periodCheckoutMillis);
				} catch (InterruptedException ie) {
					// destroy() interrupts the thread, which wakes the sleep and ends the loop.
					running = false;
				}
			}
		}

		if (logger.isInfoEnabled()) {
			logger.info(Thread.currentThread().getName() + " is terminated");
		}
	}

	/**
	 * When the host does not answer, warnings and connection tests are skipped for this pass and
	 * the pool is left untouched.
	 */
	private void monitor() throws Throwable {

		alive = ping();

		if (!alive) {
			onPingNOK(address);
		}

		// dbserver ping ok
		else {
			onPingOK(address);
			// Collect any warnings for debugging purposes
			try {
				checkWarnings();
			} catch (Exception e) {
				if (logger.isErrorEnabled())
					logger.error("*** Unhandled exception ***", e);
			}

			// Test and replace any "dead" connections
			try {
				testConnections();
			} catch (Exception e) {
				if (logger.isErrorEnabled())
					logger.error("*** Unhandled exception ***", e);
			}
		}
	}

	private void checkWarnings() {
		// Copied once so a size grown by getConnectionNoWait during the pass does not change the
		// loop bound.
		int size = this.size;
		for (int index = 0; index < size && running; index++) {
			DbConnection connection = connections[index];
			try {
				if (connection != null) {
					this.lastWarning = connection.connection().getWarnings();
					if (lastWarning != null) {
						if (logger.isWarnEnabled()) {
							logger.warn("Warnings on connection [" + index
									+ "] - [" + lastWarning + "]");
						}
						connection.connection().clearWarnings();
					}
				}
			} catch (SQLException e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Can't access warnings of connection [" + index
							+ "] - [" + e + "]");
				}
			}
		}
	}

	private void testConnections() {
		Statement statement = null;
		int index = 0;

		int size = this.size;
		for (index = 0; index < size && running; index++) {
			DbConnection connection = connections[index];
			try {
				// New connection (at startup) or broken connection
				if (connection == null) {
					throw new SQLException("Connection [" + index
							+ "] is not established");
				}

				// Test connection for use (> 0) and check for timeout
				long maxMillis = maxCheckout * 1000;
				long now = System.currentTimeMillis();
				// Locked on the connection so the in-use check and holdForTest() cannot interleave
				// with a checkout in getConnectionNoWait.
				synchronized (connection) {
					// Connection is in use
					if (connection.holders() > 0) {
						long usedMillis = (now - connection.checkedOutAt());
						// A connection held longer than maxCheckout is closed and replaced under
						// its holder; a shorter hold is left alone this pass.
						if (usedMillis > maxMillis) {
							throw new SQLException("Warning: Connection ["
									+ index
									+ "] failed to be returned in time(in use for "
									+ usedMillis + " ms)");
						}
						continue;
					}
					// Connection is free
					connection.holdForTest();
				}

				// Check for max connection time
				now = System.currentTimeMillis();
				if ((now - connection.createdAt()) > maxConnTimeMillis) {
					throw new SQLException("Connection [" + index
							+ "] force a reset at the max conn time");
				}

				// Test the connection
				try {
					statement = connection.connection()
							.createStatement();
					statement.executeQuery(sqlTestConnection);
				} catch (SQLException e) {
					onDbConnectionTestNOK(connection);
					throw e;
				}
				connection.release();
				onDbConnectionTestOK(connection);
				if (logger.isDebugEnabled()) {
					logger.debug("Connection [" + index + "] is OK");
				}
				// A connection that passed may be free, so threads blocked in waitForConnection
				// are woken to retry.
				notifyWaiters();

				if (connection.connection().isClosed()) {
					throw new SQLException("Connection [" + index
							+ "] is closed");
				}
			} catch (SQLException e) {
				// Report on the problem
				if (connection == null) {
					if (logger.isInfoEnabled()) {
						logger.info("Creating new connection [" + index
								+ "] at startup");
					}
				} else {
					if (logger.isWarnEnabled()) {
						logger.warn("Recycling connection [" + index + "] - ["
								+ e + "]");
					}

					// Shutdown broken connection
					try {
						connection.connection().close();
					} catch (SQLException sqe) {
						if (logger.isErrorEnabled()) {
							logger.error("Error: Can't close connection ["
									+ index + "] - [" + sqe
									+ "] - Recycling connection anyway");
						}
					}
				}

				// Create replacement connection
				try {
					DbConnection newconnection = createConnection(index);
					onDbConnectionCreated(newconnection);
				} catch (SQLException sqe) {
					if (logger.isErrorEnabled()) {
						logger.error("Error: Failed to create connection ["
								+ index + "] - [" + sqe + "]");
					}
					// Calls release() on the old object when replacement fails, the same call
					// freeConnection makes on return.
					if (connection != null) {
						connection.release();
					}
					onDbConnectionCreateFail(index, sqe);
				}
			} finally {
				try {
					// statement is not reset per iteration, so a later index may close the same
					// statement again; closing an already closed Statement is a no-op under JDBC.
					if (statement != null) {
						statement.close();
					}
				} catch (SQLException sqle) {
					if (logger.isErrorEnabled()) {
						logger.error("Error: Can't close test statement ["
								+ index + "] - [" + sqle + "]");
					}
				}
			}
		}
	}

	/**
	 * Requests a DbConnection instance from the pool.
	 * 
	 * <p>
	 * The method will wait until a free connection is found.
	 * 
	 * @return A connection from the pool.
	 */
	public DbConnection getConnection() throws InterruptedException {
		// Returns null without waiting while the host last failed a ping; the monitor pass updates
		// alive again.
		if (!alive) { // 서버 죽었으면 null io return
			return null;
		}
		alive = ping();
		if (!alive) { // 서버 죽었으면 null io return
			return null;
		}

		DbConnection connection;
		// Polls every 250 ms as well as on notify, since a free connection or pool growth does not
		// always notify; returns null once the pool stops running.
		while ((connection = getConnectionNoWait()) == null && running) {
			waitForConnection(250); // 1/4sec
		}
		return connection;
	}

	/**
	 * Requests a DbConnection instance from the pool.
	 * 
	 * <p>
	 * The method will only wait a specified amount of time for a connection to
	 * be freed.
	 * 
	 * @param timeout
	 *           The maximum number of milliseconds to wait in case no free
	 *           connection is currently available.
	 * @return A connection from the pool.
	 */
	public DbConnection getConnectionTimedWait(long timeout)
			throws InterruptedException {
		// Try to find connection right away
		DbConnection connection = getConnectionNoWait();
		// Could not get connection, so wait for one
		if (connection == null) {
			// A single wait; if another thread takes the freed connection first, this returns null
			// before the timeout ends.
			waitForConnection(timeout);
			connection = getConnectionNoWait();
		}
		return connection;
	}

	/**
	 * Takes a free connection from the pool without waiting.
	 */
	public DbConnection getConnectionNoWait() {
		// Get a connection
		DbConnection connection = null;
		// Set to true if an available connection is found
		boolean found = false;
		if (running) {
			try {
				// For each connection
				int count = 0;
				// Starts after the last handed-out slot so checkouts rotate over connections
				// rather than always using slot 0.
				int index = lastIndex + 1;
				if (index >= size) {
					index = 0;
				}
				do {
					// Available?
					DbConnection temp = connections[index];
					if (temp != null) {
						synchronized (temp) {
							// holders() < 1 means not in use; checked and checkOut() called under
							// the connection's lock so two callers cannot take the same one.
							if (temp.holders() < 1
									&& !temp.connection().isClosed()) {
								lastIndex = index;
								found = true;
								connection = temp;
								connection.checkOut();
								break;
							}
						}
					}
					count++;
					index++;
					if (index >= size) {
						index = 0;
					}
				} while (!found && count < size && running);
			} catch (SQLException sqle) {
				if (logger.isErrorEnabled()) {
					logger.error("Error:", sqle);
				}
			}

			// No connection found?
			if (!found && running) {
				// Try to add a new connection to the pool
				synchronized (this) {
					// Grows one slot at a time under the pool lock; size is raised only after
					// createConnection succeeds, so a failure leaves it unchanged. The new
					// connection is not returned here; a later call picks it up.
					if (size < maxConns) {
						try {
							DbConnection newconnection = createConnection(size);
							size = size + 1;
							onDbConnectionCreated(newconnection);
						} catch (SQLException sqle) {
							if (logger.isErrorEnabled()) {
								logger.error("Error: Unable to create new connection ["
										+ sqle + "]");
							}
							onDbConnectionCreateFail(size, sqle);
						}
					}
				}
			}
		} else {
			if (logger.isErrorEnabled()) {
				logger.error("Unsuccessful getConnection() request during destroy()");
			}
		}
		if (logger.isDebugEnabled() && connection != null) {
			logger.debug("Handing out connection [" + connection.index() + "]");
		}
		return connection;
	}

	/**
	 * Returns a DbConnection instance to the pool.
	 * 
	 * @param connection
	 *           The connection to return to the pool.
	 */
	public void freeConnection(DbConnection connection) {

		if (connection == null) {
			if (logger.isErrorEnabled()) {
				logger.error("Error: Could not free null connection");
			}
			return;
		}

		// Could not free the connection
		if (connections[connection.index()] != connection) {
			if (logger.isErrorEnabled()) {
				logger.error("Error: Could not free connection ["
						+ connection.index() + "]");
			}
		}
		// Freed the connection
		else {
			// checkedOutAt() is read before release() so the logged time in use covers this
			// checkout.
			long millis = connection.checkedOutAt();
			connection.release();
			if (logger.isDebugEnabled()) {
				long timeInUse = System.currentTimeMillis() - millis;
				logger.debug("Freed connection [" + connection.index()
						+ "], used time " + timeInUse + " ms");
			}
			notifyWaiters();
		}
	}

	/**
	 * Creates a DbConnection instance with a given index.
	 * 
	 * @param index
	 *           The index to assign the new connection.
	 */
	private DbConnection createConnection(int index) throws SQLException {
		try {
			logger.info("Creating connection [" + index + "] ...");

			Class.forName(dbDriver);
			Properties properties = new Properties();

			// Use login and password or not?
			if (dbLogin != null) {
				properties.put("user", dbLogin);
			}

			if (dbPassword != null) {
				properties.put("password", dbPassword);
			}

			/**
			 * #SEC
			 */
			DriverManager.setLoginTimeout(loginTimeout);

			Connection connection = DriverManager.getConnection(dbServer,
					properties);

			if (connection != null) {
				// Replace current connection, if any

				DbConnection temp = new DbConnection(index, connection);
				if (this.refactory != null) {
					// The refactory may wrap or replace the DbConnection; whatever it returns is
					// what gets stored in the slot.
					temp = this.refactory.refactory(index, temp);
				}
				// Overwrites the old object in the slot, so later freeConnection calls on it are
				// rejected by the identity check.
				connections[index] = temp;
				if (logger.isInfoEnabled()) {
					logger.info("Created connection [" + index + "]");
				}
				return temp;
			} else // connection is null
			{
				throw new SQLException(
						"Can't create connection (connection is null)");
			}
		} catch (ClassNotFoundException cnfe) {
			throw new SQLException("Not found driver class " + dbDriver);
		}
	}

	private void waitForConnection(long timeout) throws InterruptedException {
		synchronized (lock) {
			lock.wait(timeout);
		}
	}

	private void notifyWaiters() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Frees up internal resources and allows for a safe shutdown.
	 * 
	 * @param wait
	 *           Max milliseconds to wait for active connections to be
	 *           closed before destroying them anyway
	 */
	public void destroy(long wait) throws SQLException {

		// Cleared first so getConnectionNoWait refuses new checkouts and waiting callers stop
		// looping.
		running = false;
		thread.interrupt();
		try {
			thread.join(wait);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}

		// Wait for active connections to be retuned via freeConnection()
		int count = 0;
		long delay = 500;
		long start = System.currentTimeMillis();
		// Polls every 500 ms until no connection is in use or wait has passed; count keeps the
		// last observed in-use total.
		while (((count = getUseCount()) > 0)
				&& ((System.currentTimeMillis() - start) <= wait)) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// Keeps the interrupt and stops waiting; the connections are closed below.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// Close and remove all connections
		for (int index = 0; index < size; index++) {
			try {
				DbConnection connection = connections[index];
				if (connection != null) {
					connection.connection().close();
				}
			} catch (SQLException e) {
				if (logger.isErrorEnabled()) {
					logger.error("Can't close connections on destroy [" + e
							+ "]");
				}
			}
		}

		// Indicate if all active connections was successfully closed
		if (count > 0) {
			throw new SQLException("Unsafe shutdown: Had to close [" + count
					+ "] active connections after [" + wait + " ms]");
		}
	}

	public void destroy() {
		try {
			// Long.MAX_VALUE makes join and the in-use wait unbounded unless the thread is
			// interrupted.
			destroy(Long.MAX_VALUE);
		} catch (SQLException e) {
		}
	}

	/**
	 * Returns the number of active connections.
	 * 
	 * @return The number of active connections.
	 */
	public int getUseCount() {
		int count = 0;
		for (int index = 0; index < size; index++) {
			DbConnection connection = connections[index];
			if (connection != null) {
				if (connection.holders() > 0) {
					count++;
				}
			}
		}
		return count;
	}

	public int getAliveCount() {
		int count = 0;
		for (int index = 0; index < size; index++) {
			DbConnection connection = connections[index];
			if (connection != null) {
				try {
					if (!connection.connection().isClosed()) {
						count++;
					}
				} catch (SQLException e) {
				}
			}
		}
		return count;
	}

	public int getSize() {
		return this.size;
	}

	@Override
	public void onDbConnectionCreateFail(int index, SQLException sqe) {
		// Read once into a local so a concurrent change of the listener field cannot cause a null
		// call between check and use.
		DbConnectionListener listener = this.listener;
		if (listener != null) {
			listener.onDbConnectionCreateFail(index, sqe);
		}
	}

	@Override
	public void onDbConnectionCreated(DbConnection connection) {
		DbConnectionListener listener = this.listener;
		if (listener != null) {
			listener.onDbConnectionCreated(connection);
		}
	}

	@Override
	public void onDbConnectionTestOK(DbConnection connection) {
		DbConnectionListener listener = this.listener;
		if (listener != null) {
			listener.onDbConnectionTestOK(connection);
		}
	}

	@Override
	public void onDbConnectionTestNOK(DbConnection connection) {
		DbConnectionListener listener = this.listener;
		if (listener != null) {
			listener.onDbConnectionTestNOK(connection);
		}
	}

	@Override
	public void onPingOK(InetAddress address) {
		DbConnectionListener listener = this.listener;
		if (listener != null) {
			listener.onPingOK(address);
		}
	}

	@Override
	public void onPingNOK(InetAddress address) {
		DbConnectionListener listener = this.listener;
		if (listener != null) {
			listener.onPingNOK(address);
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException sqle) {
			}
		}
	}

	public static void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();

			} catch (SQLException sqle) {
			}
		}
	}

	public boolean ping() {
		try {
			// isReachable uses ICMP or a TCP echo port depending on privileges, so a blocked echo
			// makes a live server look down.
			boolean alive = address.isReachable(PING_TIMEOUT);
			if (logger.isDebugEnabled()) {
				logger.debug(address + " is " + (alive ? "alive" : "died"));
			}
			return alive;
		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger.debug("Ping exception", e);
			return false;
		}
	}

	public String getHost(String dbServer) {

		// Extracts the host from a descriptor part like (HOST=...)
		Pattern pattern = Pattern.compile("\\(HOST=([^)]+)\\)",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(dbServer);
		if (matcher.find()) {
			return matcher.group(1);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Not found host in [" + dbServer + "]");
		}
		return "";
	}
}
