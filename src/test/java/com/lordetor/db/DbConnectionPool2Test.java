/*
 * Tests DbConnectionPool2 against an in-memory H2 database: host parsing from JDBC URLs, handing
 * out and replacing connections while pings succeed, and refusing connections when the ping fails.
 * Each test builds its pool through pool() with the shared Recorder as listener. The @After method
 * tears the pool down and restores the static PING_TIMEOUT, which silentHostOpensNothing changes.
 */
package com.lordetor.db;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.slf4j.Logger;

/**
 * The jobs of DbConnectionPool2, whose monitor pings the database host each pass.
 */
public class DbConnectionPool2Test extends PoolTestSupport
{
	/**
	 * Saved because PING_TIMEOUT is static, so a changed value would otherwise carry into later
	 * tests in the same JVM.
	 */
	private final int pingTimeout = DbConnectionPool2.PING_TIMEOUT;
	private final Recorder listener = new Recorder();
	private DbConnectionPool2 pool;
	/**
	 * pool() reads this field, so a test that swaps the logger must do so before calling pool().
	 */
	private Logger logger = DbConnectionPool2.DEFAULT_LOGGER;

	private DbConnectionPool2 pool()
	{
		pool = new DbConnectionPool2(logger, DRIVER, URL, "sa", "", 1, 1, DbConnectionPool2.DEFAULT_MAX_CONN_TIME_DAYS, 60, 1);
		pool.setListener(listener);
		return pool;
	}

	@After
	public void destroy()
	{
		try
		{
			// The SQLException is swallowed so a test that leaves a connection out still reaches
			// the PING_TIMEOUT reset below.
			pool.destroy(10);
		}
		catch (SQLException stillHeld)
		{
		}
		DbConnectionPool2.PING_TIMEOUT = pingTimeout;
	}

	@Test
	public void hostComesFromTheDescriptorAndMustResolve()
	{
		DbConnectionPool2 p = pool();
		// The key is found as "host=" here and "HOST=" below, and an H2 URL with no descriptor
		// gives the empty string.
		assertEquals("db.example", p.getHost("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(host=db.example)(PORT=1521))(CONNECT_DATA=(SID=X)))"));
		assertEquals("", p.getHost(URL));

		// The ".invalid" domain is reserved and never resolves, so the constructor is expected to
		// reject it.
		assertThrows(IllegalArgumentException.class, () -> new DbConnectionPool2(DRIVER, "jdbc:x:@(HOST=nowhere.invalid)", "sa", "", 1));
	}

	@Test
	public void answeringHostHandsOutConnectionsAndReplacesClosedOnes() throws Exception
	{
		// holds the monitor at its first log line, before its first ping, for 300 ms
		final CountDownLatch monitorGo = new CountDownLatch(1);
		// Only threads named "DbConnPool-" block. Boolean.FALSE is returned for boolean methods
		// because a null result there would fail on unboxing.
		logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] { Logger.class }, (proxy, method, args) ->
		{
			if (Thread.currentThread().getName().startsWith("DbConnPool-"))
			{
				monitorGo.await();
			}
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
		DbConnectionPool2 p = pool();
		// The first getConnection below runs while the monitor thread is still parked.
		Executors.newSingleThreadScheduledExecutor().schedule(monitorGo::countDown, 300, TimeUnit.MILLISECONDS);

		DbConnection c = p.getConnection();
		assertTrue(c.connection().createStatement().executeQuery(DbConnectionPool2.DEFAULT_SQL_TEST_CONNECTION).next());
		p.freeConnection(c);
		assertTrue(waitFor(() -> p.getUseCount() == 0));

		c.connection().close();
		assertTrue(waitFor(() -> listener.events.contains("testNOK 0")));
		// The startup "created 0" comes before the failure, so only a later replacement can make
		// lastIndexOf exceed indexOf.
		assertTrue(waitFor(() -> listener.events.lastIndexOf("created 0") > listener.events.indexOf("testNOK 0")));
		// Recorder.created holds the newest connection, so the replacement is what is handed out.
		assertSame(listener.created, p.getConnection());
	}

	@Test
	public void silentHostOpensNothing() throws Exception
	{
		// With a timeout of -1, the test expects ping() to report failure.
		DbConnectionPool2.PING_TIMEOUT = -1;
		DbConnectionPool2 p = pool();

		assertFalse(p.ping());
		assertTrue(waitFor(() -> listener.events.contains("pingNOK")));
		// With the host silent, no connection is opened or handed out.
		assertNull(p.getConnection());
		assertEquals(0, p.getAliveCount());
	}
}
