/*
 * Tests DbConnectionPool against an in-memory H2 database: startup, growth to maxConns and waiting
 * for a freed connection, replacement through a refactory, forced closing past maxCheckout, a
 * missing driver, and shutdown with a connection still out. pool() builds each pool and keeps it
 * in a field so the @After method can destroy it. Checks that depend on the pool's monitor poll
 * with waitFor rather than asserting at once.
 */
package com.lordetor.db;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs of DbConnectionPool, through the pool as a caller builds it.
 */
public class DbConnectionPoolTest extends PoolTestSupport
{
	private DbConnectionPool pool;

	private DbConnectionPool pool(String driver, int minConns, int maxConns, int maxCheckout, DbConnectionRefactory refactory)
	{
		// A null refactory is passed by most tests, while
		// closedConnectionIsReplacedThroughTheRefactory passes one that records what it builds.
		pool = new DbConnectionPool(DbConnectionPool.DEFAULT_LOGGER, driver, URL, "sa", "", minConns, maxConns, DbConnectionPool.DEFAULT_MAX_CONN_TIME_DAYS, maxCheckout, 1, refactory);
		return pool;
	}

	@After
	public void destroy()
	{
		try
		{
			// Swallowed because several tests end with a connection still out, which makes destroy
			// throw.
			pool.destroy(10);
		}
		catch (SQLException stillHeld)
		{
		}
	}

	@Test
	public void startUpOpensMinConnsAndHandsOneOut() throws Exception
	{
		final DbConnectionPool p = pool(DRIVER, 2, 2, 60, null);
		// The two minimum connections are opened in the background, so the count is polled.
		assertTrue(waitFor(() -> p.getAliveCount() == 2));

		DbConnection c = p.getConnection();
		ResultSet r = c.connection().createStatement().executeQuery(DbConnectionPool.DEFAULT_SQL_TEST_CONNECTION);
		assertTrue(r.next());
		assertEquals(1, p.getUseCount());

		p.freeConnection(c);
		assertTrue(waitFor(() -> p.getUseCount() == 0));
	}

	@Test
	public void growsToMaxConnsAndWaitsForAFreedConnection() throws Exception
	{
		final DbConnectionPool p = pool(DRIVER, 1, 3, 60, null);
		assertTrue(waitFor(() -> p.getAliveCount() == 1));
		HashSet<DbConnection> out = new HashSet<DbConnection>();
		out.add(p.getConnection());
		// Starting from one slot, these calls make the pool grow. Three distinct non-null results
		// show that no connection is handed out twice.
		out.add(p.getConnectionNoWait());
		final DbConnection last = p.getConnectionNoWait();
		out.add(last);

		assertFalse(out.contains(null));
		assertEquals(3, out.size());
		assertEquals(3, p.getSize());
		assertEquals(3, p.getUseCount());
		assertNull(p.getConnectionNoWait());
		// At maxConns with every slot taken, both the no-wait call and a 300 ms wait return null.
		assertNull(p.getConnectionTimedWait(300));

		// The release comes after 200 ms, well inside the 5000 ms wait, so the waiter must get
		// that same object.
		new Thread(() ->
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
			}
			p.freeConnection(last);
		}).start();
		assertSame(last, p.getConnectionTimedWait(5000));
	}

	@Test
	public void closedConnectionIsReplacedThroughTheRefactory() throws Exception
	{
		final List<DbConnection> made = Collections.synchronizedList(new ArrayList<DbConnection>());
		// The refactory gets the slot index and a DbConnection and returns the one the pool hands
		// out. The list records each one it makes.
		DbConnectionPool p = pool(DRIVER, 1, 1, 60, (index, connection) ->
		{
			DbConnection wrapped = new DbConnection(index, connection.connection());
			made.add(wrapped);
			return wrapped;
		});

		DbConnection c = p.getConnection();
		assertSame(made.get(0), c);
		c.connection().close();
		p.freeConnection(c);

		// Freeing a closed connection is expected to make the pool call the refactory again for
		// the same slot 0.
		assertTrue(waitFor(() -> made.size() == 2));
		DbConnection n = p.getConnection();
		assertSame(made.get(1), n);
		assertEquals(0, n.index());
		assertFalse(n.connection().isClosed());
	}

	@Test
	public void connectionHeldPastMaxCheckoutIsClosedAndReplaced() throws Exception
	{
		// With maxCheckout 1, the connection is expected to be closed and its slot refilled while
		// the test still holds it.
		final DbConnectionPool p = pool(DRIVER, 1, 1, 1, null);
		final DbConnection c = p.getConnection();

		assertTrue(waitFor(() -> c.connection().isClosed() && p.getAliveCount() == 1));
		DbConnection n = p.getConnection();
		assertNotSame(c, n);

		// the old holder's late return must not free the new connection
		p.freeConnection(c);
		// The count stays at 1 because the replacement n is still out.
		assertEquals(1, p.getUseCount());
	}

	@Test
	public void missingDriverLeavesSlotsEmptyAndTellsTheListener() throws Exception
	{
		final Recorder listener = new Recorder();
		DbConnectionPool p = pool("no.such.Driver", 1, 2, 60, null);
		p.setListener(listener);

		// The failure for slot 1 is reported at once by this call. Slot 0's failure is awaited
		// because the listener was set after the pool was built.
		assertNull(p.getConnectionNoWait());
		assertTrue(listener.events.contains("createFail 1"));
		assertTrue(waitFor(() -> listener.events.contains("createFail 0")));
		assertEquals(1, p.getSize());
		assertEquals(0, p.getAliveCount());
	}

	@Test
	public void destroyWithAConnectionOutIsUnsafeAndClosesAll() throws Exception
	{
		DbConnectionPool p = pool(DRIVER, 1, 1, 60, null);
		DbConnection c = p.getConnection();

		try
		{
			// The test expects destroy to throw an "Unsafe shutdown" error while still closing the
			// held connection and leaving nothing to hand out.
			p.destroy(100);
			fail("destroy with a connection out must throw");
		}
		catch (SQLException e)
		{
			assertTrue(e.getMessage().startsWith("Unsafe shutdown"));
		}
		assertTrue(c.connection().isClosed());
		assertNull(p.getConnectionNoWait());
	}

	@Test
	public void interruptedDestroyStopsWaitingAndKeepsTheInterrupt() throws Exception
	{
		final DbConnectionPool p = pool(DRIVER, 1, 1, 60, null);
		DbConnection c = p.getConnection();
		// An array is used so the lambda can write a result that the test reads after join.
		final boolean[] interrupted = new boolean[1];
		Thread t = new Thread(() ->
		{
			p.destroy();
			interrupted[0] = Thread.currentThread().isInterrupted();
		});
		t.start();
		// The interrupt is expected to end destroy's wait, with the thread's interrupt flag still
		// set afterwards.
		t.interrupt();
		t.join(5000);

		assertFalse(t.isAlive());
		assertTrue(interrupted[0]);
		assertTrue(c.connection().isClosed());
	}
}
