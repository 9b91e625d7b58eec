/*
 * Keeps a fixed-capacity array of JDBC connections that callers borrow through getConnection,
 * getConnectionTimedWait or getConnectionNoWait and hand back through freeConnection. The
 * constructor starts a background thread that, every periodCheckout seconds, logs and clears
 * warnings, then checks each slot below size. It fills empty slots, recycles connections held past
 * maxCheckout or older than maxConnTime, and runs a test query on idle ones. Borrowers and the
 * monitor coordinate through per-connection monitors and a shared wait/notify lock. Listener
 * events are forwarded, and destroy stops the thread and closes every connection.
 */
package com.lordetor.db;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbConnectionPool implements DbConnectionListener, Runnable
{
	/**
	 * Age limit in days after which an idle connection is reopened; the default 30000 days
	 * effectively disables it.
	 */
	public static double DEFAULT_MAX_CONN_TIME_DAYS = 30000.00;

	public static int DEFAULT_MAX_CHECKOUT_SECONDS = 60 * 60;		// 1 hour
	public static int DEFAULT_PERIOD_CHECKOUT_SECONDS = 15; 		// 4 times per minute
	public static int DEFAULT_LOGIN_TIMEOUT_SECONDS = 3;
	public static int DEFAULT_SOCKET_TIMEOUT_SECONDS = 60; 		// 60 seconds

	public static String DEFAULT_SQL_TEST_CONNECTION = "select sysdate from dual";

	public static Logger DEFAULT_LOGGER = LoggerFactory.getLogger(DbConnectionPool.class);

	public static String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
	public static String TIMESTEN_DRIVER="com.timesten.jdbc.TimesTenDriver";
	public static String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	public static String MSSQL_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	public static String JTDS_DRIVER = "net.sourceforge.jtds.jdbc.Driver";


	/**
	 * Shared by all pools and guarded by the class monitor in init, so each pool's thread gets a
	 * distinct "DbConnPool-N" name.
	 */
	private static int threadCounter = 0;

	private Logger logger = DEFAULT_LOGGER;

	/**
	 * Monitor used only for waitForConnection and notifyWaiters, so waiting borrowers don't
	 * contend with the per-connection or pool monitors.
	 */
	private final Object lock = new Object();

	/**
	 * Allocated with maxConns slots; only indices below size are scanned, and a slot stays null
	 * until its connection is first created.
	 */
	private DbConnection []connections;

	private int maxConns;
	/**
	 * Number of slots in use; starts at minConns and grows one at a time in getConnectionNoWait up
	 * to maxConns.
	 */
	private int size;
	/**
	 * Slot handed out last; the next scan starts just after it so load rotates across connections.
	 */
	private int lastIndex;

	private String dbDriver;
	private String dbServer;

	private String dbLogin;
	private String dbPassword;

	private int loginTimeout = DEFAULT_LOGIN_TIMEOUT_SECONDS;

	private int socketTimeout = DEFAULT_SOCKET_TIMEOUT_SECONDS;

	private int maxCheckout = DEFAULT_MAX_CHECKOUT_SECONDS;
	private double maxConnTime = DEFAULT_MAX_CONN_TIME_DAYS;
	private long maxConnTimeMillis;
	private int periodCheckout = DEFAULT_PERIOD_CHECKOUT_SECONDS;
	private long periodCheckoutMillis;

	private String sqlTestConnection = DEFAULT_SQL_TEST_CONNECTION;

	private Thread thread;
	private volatile boolean running;

	/**
	 * Holds only the warning chain most recently read by checkWarnings.
	 */
	private volatile SQLWarning warning;

	private DbConnectionRefactory refactory;

	private DbConnectionListener listener;

	/**
	 * Runs no init, so the array stays unallocated and no monitor thread is started.
	 */
	DbConnectionPool()
	{
	}

	/**
	 * Passing minConns as both the minimum and maximum makes the pool fixed-size.
	 */
	public DbConnectionPool(
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns)
	{
		this(DEFAULT_LOGGER, dbDriver, dbServer, dbLogin, dbPassword, minConns, minConns);
	}

	public DbConnectionPool(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns)
	{
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns, minConns);
	}

	public DbConnectionPool(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, DbConnectionRefactory refactory)
	{
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns, minConns, refactory);
	}

	public DbConnectionPool(
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, DbConnectionRefactory refactory)
	{
		this(DEFAULT_LOGGER, dbDriver, dbServer, dbLogin, dbPassword, minConns, minConns, refactory);
	}

	public DbConnectionPool(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, int maxConns)
	{
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns, maxConns, DEFAULT_MAX_CONN_TIME_DAYS);
	}

	public DbConnectionPool(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, int maxConns, DbConnectionRefactory refactory)
	{
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns, maxConns, DEFAULT_MAX_CONN_TIME_DAYS, DEFAULT_MAX_CHECKOUT_SECONDS, DEFAULT_PERIOD_CHECKOUT_SECONDS, refactory);
	}

	public DbConnectionPool(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, int maxConns, double maxConnTime)
	{
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns, maxConns, maxConnTime, DEFAULT_MAX_CHECKOUT_SECONDS, DEFAULT_PERIOD_CHECKOUT_SECONDS);
	}

	public DbConnectionPool(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, int maxConns, double maxConnTime,  DbConnectionRefactory refactory)
	{
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns, maxConns, maxConnTime, DEFAULT_MAX_CHECKOUT_SECONDS, DEFAULT_PERIOD_CHECKOUT_SECONDS, refactory);
	}

	public DbConnectionPool(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, int maxConns,
			double maxConnTime, int maxCheckout, int periodCheckout)
	{
		this(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns, maxConns, maxConnTime, maxCheckout, periodCheckout, null);
	}

	public DbConnectionPool(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, int maxConns,
			double maxConnTime, int maxCheckout, int periodCheckout,
			DbConnectionRefactory refactory)
	{
		init(logger, dbDriver, dbServer, dbLogin, dbPassword, minConns, maxConns, maxConnTime, maxCheckout, periodCheckout, refactory);
	}

	/**
	 * size is set to minConns without opening anything; the monitor thread's first pass sees null
	 * slots and creates them, so early borrowers may wait until it does.
	 */
	private void init(
			Logger logger,
			String dbDriver, String dbServer,
			String dbLogin, String dbPassword,
			int minConns, int maxConns,
			double maxConnTime, int maxCheckout, int periodCheckout,
			DbConnectionRefactory refactory)
	{
		this.setLogger(logger);
		this.setDbDriver(dbDriver);
		this.setDbServer(dbServer);
		this.setDbLogin(dbLogin);
		this.setDbPassword(dbPassword);

		this.size = minConns;
		this.maxConns = maxConns;
		this.setMaxConnTime(maxConnTime);
		this.setMaxCheckout(maxCheckout);
		this.setPeriodCheckout(periodCheckout);

		this.refactory = refactory;

		if (logger.isInfoEnabled())
		{
			StringBuffer buffer = new StringBuffer();

			buffer.append("\n-----------------------------------------");
			buffer.append("\nStarting DbConnectionPool:");
			buffer.append("\n + dbDriver: [" + dbDriver + "]");
			buffer.append("\n + dbServer: [" + dbServer + "]");
			buffer.append("\n + dbLogin: [" + dbLogin + "]");
			buffer.append("\n + minconnections: [" + minConns + "]");
			buffer.append("\n + maxconnections: [" + maxConns + "]");
			buffer.append("\n + total refresh interval: [" + maxConnTime + " days]");
			buffer.append("\n + maxCheckoutSeconds: [" + maxCheckout + "]");
			buffer.append("\n + periodCheckoutSeconds: [" + periodCheckout + "]");
			buffer.append("\n-----------------------------------------");

			logger.info(buffer.toString());
		}

		this.connections = new DbConnection[maxConns];

		String threadName;
		int tid;

		// The counter is static, so the class monitor is needed to keep names unique across
		// concurrently built pools.
		synchronized (DbConnectionPool.class)
		{
			tid = threadCounter;
			threadCounter++;
		}

		threadName = "DbConnPool-"+tid;

		// running is set before start() so the thread's first loop test already sees true.
		this.running = true;
		this.thread = new Thread(this, threadName);
		this.thread.start();
	}

	public Logger getLogger()
	{
		return this.logger;
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void setListener(DbConnectionListener listener)
	{
		this.listener = listener;
	}

	public int getMaxConns()
	{
		return this.maxConns;
	}

	public String getDbDriver()
	{
		return this.dbDriver;
	}

	public void setDbDriver(String dbDriver)
	{
		this.dbDriver = dbDriver;
	}

	public String getDbServer()
	{
		return this.dbServer;
	}

	public void setDbServer(String dbServer)
	{
		this.dbServer = dbServer;
	}

	public String getDbLogin()
	{
		return this.dbLogin;
	}

	public void setDbLogin(String dbLogin)
	{
		this.dbLogin = dbLogin;
	}

	public String getDbPassword()
	{
		return this.dbPassword;
	}

	public void setDbPassword(String dbPassword)
	{
		this.dbPassword = dbPassword;
	}

	public int getLoginTimeout()
	{
		return loginTimeout;
	}

	public void setLoginTimeout(int loginTimeout)
	{
		this.loginTimeout = loginTimeout;
	}

	public int getMaxCheckout()
	{
		return this.maxCheckout;
	}

	public void setMaxCheckout(int maxCheckout)
	{
		this.maxCheckout = maxCheckout;
	}

	public double getMaxConnTime()
	{
		return this.maxConnTime;
	}

	public void setMaxConnTime(double maxConnTime)
	{
		this.maxConnTime = maxConnTime;

		// Days become milliseconds: 30000 days gives 2,592,000,000,000 ms, while 0.0001 days gives
		// 8640 ms and is raised to the 30-second floor.
		this.maxConnTimeMillis = (long) (this.maxConnTime * (86400*1000.0));
		if (this.maxConnTimeMillis < (30*1000))
		{
			this.maxConnTimeMillis = (30*1000);
		}
	}

	public int getPeriodCheckout()
	{
		return this.periodCheckout;
	}

	/**
	 * A zero or negative period falls back to 15 s, so the monitor's sleep is 15000 ms instead of
	 * zero or invalid.
	 */
	public void setPeriodCheckout(int periodCheckout)
	{
		this.periodCheckout = periodCheckout;

		if (this.periodCheckout <= 0)
		{
			this.periodCheckout = DEFAULT_PERIOD_CHECKOUT_SECONDS;
		}

		this.periodCheckoutMillis = (this.periodCheckout * 1000);
	}

	public String getSqlTestConnection()
	{
		return this.sqlTestConnection;
	}

	/**
	 * A null or empty query is replaced by the default, so testConnections always has a statement
	 * to run.
	 */
	public void setSqlTestConnection(String sql)
	{
		if (sql == null || sql.length() == 0)
		{
			sql = DEFAULT_SQL_TEST_CONNECTION;
		}

		this.sqlTestConnection = sql;
	}


	/**
	 * Each failure is logged inside the loop so one bad pass doesn't end the monitor; an
	 * interrupt, as sent by destroy, ends the loop.
	 */
	public void run()
	{
		if (logger.isInfoEnabled())
		{
			logger.info(Thread.currentThread().getName() + " is executing");
		}

		while (this.running)
		{
			try
			{
				try
				{
					runChecks();
				}
				catch (Throwable t)
				{
					if (logger.isErrorEnabled())
					{
						logger.error("*** Unhandled throwable ***", t);
					}
				}
			}
			finally
			{
				try
				{
					if (this.running)
					{
						// Skipped once destroy has cleared running, so shutdown isn't delayed by a
						// full period.
						Thread.sleep(periodCheckoutMillis);
					}
				}
				catch (InterruptedException ie)
				{
					this.running = false;
				}
			}
		}

		if (logger.isInfoEnabled())
		{
			logger.info(Thread.currentThread().getName() + " is terminated");
		}
	}

	/**
	 * Warnings and tests are guarded separately, so a failure in one still lets the other run on
	 * this pass.
	 */
	private void runChecks() throws Throwable
	{
		try
		{
			checkWarnings();
		}
		catch (Exception e)
		{
			if (logger.isErrorEnabled())
			{
				logger.error("*** Unhandled exception ***", e);
			}
		}

		try
		{
			testConnections();
		}
		catch (Exception e)
		{
			if (logger.isErrorEnabled())
			{
				logger.error("*** Unhandled exception ***", e);
			}
		}
	}

	/**
	 * Clearing after logging keeps the same warnings from being reported again on the next pass.
	 */
	private void checkWarnings()
	{
		// size is read once, so a slot added during the pass is checked on the next one.
		int sz = this.size;
		int i;
		DbConnection conn;

		for (i = 0; i < sz && this.running; i++)
		{
			conn = this.connections[i];
			try
			{
				if (conn != null)
				{
					this.warning = conn.connection().getWarnings();
					if (this.warning != null)
					{
						if (logger.isWarnEnabled())
						{
							logger.warn("Warnings on connection ["+i+"] - [" + this.warning + "]");
						}

						conn.connection().clearWarnings();
					}
				}
			}
			catch (SQLException e)
			{
				if (logger.isWarnEnabled())
				{
					logger.warn("Can't access warnings of connection ["+i+"] - [" + e + "]");
				}
			}
		}
	}

	/**
	 * A null slot, a checkout held too long, an expired age, a failed test query or a closed
	 * connection all throw SQLException; the shared catch closes the old connection and creates a
	 * replacement at the same index.
	 */
	private void testConnections()
	{
		int sz = this.size;
		int i;
		DbConnection conn;
		long checkoutMillis;
		long time;
		long useTime;
		Statement stmt = null;

		for (i = 0; i < sz && this.running; i++)
		{
			conn = this.connections[i];
			try
			{
				try
				{
					if (conn == null)
					{
						throw new SQLException("Connection ["+i+"] is not established");
					}

					// With the default 3600 s this is 3,600,000 ms, so a connection held for
					// 3,600,001 ms is forcibly recycled.
					checkoutMillis = (this.maxCheckout * 1000);
					time = System.currentTimeMillis();

					// Synchronizes on the same monitor that getConnectionNoWait holds while
					// checking holders() and calling checkOut(), so a borrower can't take the
					// connection between the holders check here and holdForTest.
					synchronized (conn)
					{
						if (conn.holders() > 0)
						{
							// connection is checked out: only recycle it when held too long
							useTime = (time - conn.checkedOutAt()); 
							if (useTime > checkoutMillis)
							{
								throw new SQLException("Warning: Connection ["+i+"] failed to be returned in time(in use for " + useTime + " ms)");
							}

							// A borrowed connection within its time limit is left alone; continue
							// still runs the finally block.
							continue;
						}
						else
						{
							conn.holdForTest();
						}
					}

					useTime = (System.currentTimeMillis() - conn.createdAt());
					if (useTime > this.maxConnTimeMillis)
					{
						throw new SQLException("Connection ["+i+"] force a reset at the max conn time");
					}

					try
					{
						stmt = conn.connection().createStatement();
						stmt.executeQuery(this.sqlTestConnection);
					}
					catch (SQLException e)
					{
						// The listener is told before the exception reaches the recycling path
						// below.
						onDbConnectionTestNOK(conn);
						throw e;
					}

					// Released only after a successful test; notifyWaiters then wakes borrowers
					// that may be waiting for this slot.
					conn.release();

					onDbConnectionTestOK(conn);

					if (logger.isDebugEnabled())
					{
						logger.debug("Connection ["+i+"] is OK");
					}

					notifyWaiters();

					if (conn.connection().isClosed())
					{
						throw new SQLException("Connection ["+i+"] is closed");
					}
				}
				catch (SQLException e)
				{
					// A null conn means the slot was never filled, which is the normal startup
					// path rather than a failure.
					if (conn == null)
					{
						if (logger.isInfoEnabled())
						{
							logger.info("Creating new connection ["+i+"] at startup");
						}
					}
					else
					{
						if (logger.isWarnEnabled())
						{
							logger.warn("Recycling connection ["+i+"] - [" + e + "]");
						}

						try
						{
							conn.connection().close();
						}
						catch (SQLException ee)
						{
							if (logger.isErrorEnabled())
							{
								logger.error("Error: Can't close connection ["+i+"] - [" + ee + "] - Recycling connection anyway");
							}
						}
					}

					try
					{
						// createConnection stores the new object in connections[i], so the old one
						// is replaced only on success.
						conn = createConnection(i);
						onDbConnectionCreated(conn);
					}
					catch (SQLException ee)
					{
						if (logger.isErrorEnabled())
						{
							logger.error("Error: Failed to create connection ["+i+"] - [" + ee + "]");
						}

						// If creation failed, the old closed connection stays in the slot;
						// releasing it lets the next pass find it idle, fail its test and retry
						// creation.
						if (conn != null)
						{
							conn.release();
						}

						onDbConnectionCreateFail(i, ee);
					}
				}
			}
			finally
			{
				try
				{
					if (stmt != null)
					{
						stmt.close();
					}
				}
				catch (SQLException e)
				{
					if (logger.isErrorEnabled())
					{
						logger.error("Error: Can't close test statement ["+i+"] - [" + e + "]");
					}
				}
			}
		}
	}

	/**
	 * Polls in 250 ms waits that notifyWaiters can cut short; returns null only if the pool stops
	 * running.
	 */
	public DbConnection getConnection() throws InterruptedException
	{
		DbConnection c;
		long timeout = 250;

		while ((c = getConnectionNoWait()) == null && this.running)
		{
			waitForConnection(timeout);
		}

		return c;
	}

	/**
	 * Tries once, waits up to timeout or a notify, and tries once more, so the result can be null;
	 * timeout 0 or below means wait like getConnection.
	 */
	public DbConnection getConnectionTimedWait(long timeout) throws InterruptedException
	{
		DbConnection c;

		if (timeout <= 0)
		{
			return getConnection();
		}

		c = getConnectionNoWait();
		if (c == null)
		{
			waitForConnection(timeout);
			c = getConnectionNoWait();
		}

		return c;
	}

	/**
	 * Scans every slot below size once, round-robin from lastIndex + 1: with lastIndex 2 and size
	 * 3 it checks 0, 1, 2. If none is free, it opens a new slot when below maxConns.
	 */
	public DbConnection getConnectionNoWait()
	{
		DbConnection c = null;
		DbConnection t;

		boolean handout = false;
		int counter = 0;

		if (this.running)
		{
			try
			{
				int i = (this.lastIndex + 1);
				if (i >= this.size)
				{
					i = 0;
				}

				do
				{
					t = this.connections[i];

					if (t != null)
					{
						// Same monitor as testConnections, so the holders check and checkOut act
						// as one step against the monitor and other borrowers.
						synchronized (t)
						{
							if (t.holders() < 1 && !t.connection().isClosed())
							{
								this.lastIndex = i;

								handout = true;
								c = t;
								c.checkOut();

								break;
							}
						}
					}

					counter++;

					i++;
					if (i >= this.size)
					{
						i = 0;
					}
				}
				while (!handout && counter < this.size && this.running);
			}
			catch (SQLException e)
			{
				if (logger.isErrorEnabled())
				{
					logger.error("Error:", e);
				}
			}

			if (!handout && this.running)
			{
				// Serializes growth so two callers can't both create a connection at the same
				// index.
				synchronized (this)
				{
					if (this.size < this.maxConns)
					{
						try
						{
							c = createConnection(this.size);
							c.checkOut();
							// size grows only after checkOut, so scanners bounded by size never
							// see the new slot free before its creator holds it.
							this.size++;

							onDbConnectionCreated(c);
						}
						catch (SQLException e)
						{
							if (logger.isErrorEnabled())
							{
								logger.error("Error: Unable to create new connection [" + e +"]");
							}

							// this.size has not been incremented, so the listener gets the index
							// the failed slot would have used.
							onDbConnectionCreateFail(this.size, e);
						}
					}
				}
			}
		}
		else
		{
			if (logger.isErrorEnabled())
			{
				logger.error("Unsuccessful getConnection() request during destroy()");
			}
		}

		if (logger.isDebugEnabled() && c != null)
		{
			logger.debug("Handing out connection [" + c.index() +"]");
		}

		return c;
	}

	public void freeConnection(DbConnection c)
	{
		if (c == null)
		{
			if (logger.isErrorEnabled())
			{
				logger.error("Error: Could not free null connection");
			}
		}
		else
		{
			// The identity check rejects a connection whose slot the monitor has since recycled,
			// so a stale object can't release its replacement.
			if (this.connections[c.index()] == c)
			{
				long xTime = c.checkedOutAt();
				c.release();

				if (logger.isDebugEnabled())
				{
					xTime = System.currentTimeMillis() - xTime;
					logger.debug("Freed connection ["+c.index()+"], used time " + xTime + " ms");
				}

				notifyWaiters();
			}
			else
			{
				if (logger.isErrorEnabled())
				{
					logger.error("Error: Could not free connection ["+c.index()+"]");
				}
			}
		}
	}

	private DbConnection createConnection(int index) throws SQLException
	{
		try
		{
			DbConnection dc;
			Connection c;

			logger.info("Creating connection ["+index+"] ...");

			// Loading the named class lets the driver register with DriverManager; a missing class
			// is rethrown as SQLException.
			Class.forName(this.dbDriver);

			Properties p = new Properties();
			if (dbLogin != null)
			{
				p.put("user", dbLogin);
			}
			if (dbPassword != null)
			{
				p.put("password", dbPassword);
			}

			// DriverManager's login timeout is a static setting, so this value applies to every
			// DriverManager connection in the JVM.
			DriverManager.setLoginTimeout(this.loginTimeout);

			c = DriverManager.getConnection(this.dbServer, p);
			if (c == null) throw new SQLException("Can't create connection (connection is null)");

			dc = new DbConnection(index, c);
			if (this.refactory != null)
			{
				// The refactory may wrap or replace the connection, and whatever it returns is
				// what gets stored and handed out.
				dc = this.refactory.refactory(index, dc);
			}

			this.connections[index] = dc;

			if (logger.isInfoEnabled())
			{
				logger.info("Created connection ["+index+"]");
			}

			return dc;
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new SQLException("Not found driver class " + this.dbDriver);
		}
	}

	private void waitForConnection(long timeout) throws InterruptedException
	{
		synchronized (this.lock)
		{
			// Returns on notify or after timeout; Object.wait(0) would wait without limit, which
			// getConnectionTimedWait avoids by treating 0 or below separately.
			this.lock.wait(timeout);
		}
	}

	private void notifyWaiters()
	{
		synchronized (this.lock)
		{
			this.lock.notifyAll();
		}
	}

	/**
	 * Clearing running first stops new handouts and ends the monitor's scans; the interrupt wakes
	 * it from sleep, and join waits up to timeout.
	 */
	public void destroy(long timeout) throws SQLException
	{
		int use;
		this.running = false;

		thread.interrupt();
		try
		{
			this.thread.join(timeout);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}

		long time = System.currentTimeMillis();
		// Checks every 500 ms until no connection is held or timeout has elapsed: with timeout
		// 2000 and one connection still held, it gives up after about 2 seconds.
		while ((use = getUseCount()) > 0 && (System.currentTimeMillis() - time) <= timeout)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ie)
			{
				// Keeps the interrupt and stops waiting; the connections are closed below.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Connections are closed whether or not they are still held; use keeps the last count seen
		// by the wait loop.
		for (int i = 0; i < this.size; i++)
		{
			try
			{
				DbConnection c = this.connections[i];
				if (c != null)
				{
					c.connection().close();
				}
			}
			catch (SQLException e)
			{
				if (logger.isErrorEnabled())
				{
					logger.error("Can't close connections on destroy [" + e + "]");
				}
			}
		}

		if (use > 0)
		{
			throw new SQLException("Unsafe shutdown: Had to close ["+ use + "] active connections after ["+timeout+" ms]");
		}
	}

	public void destroy()
	{
		try
		{
			// With Long.MAX_VALUE, this waits until all checked-out connections are returned or the
			// thread is interrupted. The exception for active connections is ignored.
			destroy(Long.MAX_VALUE);
		}
		catch (SQLException e)
		{
		}
	}

	/**
	 * Counts slots whose holders() is above zero, which can include a connection held only for the
	 * monitor's test.
	 */
	public int getUseCount()
	{
		int cnt = 0;
		DbConnection c;

		for (int i = 0; i < this.size; i++)
		{
			c = this.connections[i];
			if (c != null && c.holders() > 0) cnt++;
		}

		return cnt;
	}

	public int getAliveCount()
	{
		int cnt = 0;
		DbConnection c;

		for (int i = 0; i < this.size; i++)
		{
			c = this.connections[i];
			if (c != null)
			{
				try
				{
					// A connection whose isClosed call fails is not counted as alive.
					if (!c.connection().isClosed()) cnt++;
				}
				catch (SQLException e)
				{
				}
			}
		}

		return cnt;
	}

	public int getSize()
	{
		return this.size;
	}

	public void onDbConnectionCreateFail(int index,	SQLException e)
	{
		// The listener is copied to a local first, so a concurrent setListener(null) can't null it
		// between the check and the call.
		DbConnectionListener l = this.listener;
		if (l != null)
		{
			l.onDbConnectionCreateFail(index, e);
		}
	}

	public void onDbConnectionCreated(DbConnection c)
	{
		DbConnectionListener l = this.listener;
		if (l != null)
		{
			l.onDbConnectionCreated(c);
		}
	}

	public void onDbConnectionTestOK(DbConnection c)
	{
		DbConnectionListener l = this.listener;
		if (l != null)
		{
			l.onDbConnectionTestOK(c);
		}
	}

	public void onDbConnectionTestNOK(DbConnection c)
	{
		DbConnectionListener l = this.listener;
		if (l != null)
		{
			l.onDbConnectionTestNOK(c);
		}
	}

	public void onPingOK(InetAddress server)
	{
		// nothing to do
	}

	public void onPingNOK(InetAddress server)
	{
		// nothing to do
	}

	/**
	 * Ignores a null argument and swallows close errors, so it can sit in a finally block without
	 * masking another exception.
	 */
	public static void close(ResultSet r)
	{
		try
		{
			if (null != r) r.close();
		}
		catch (SQLException e)
		{
			// nothing to do
		}
	}

	public static void close(Statement s)
	{
		try
		{
			if (null != s) s.close();
		}
		catch (SQLException e)
		{
			// nothing to do
		}
	}
}
