package com.lordetor.db;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What both pools' tests share: the H2 database, a wait for the monitor and a listener that
 * records what it hears.
 */
public abstract class PoolTestSupport
{
	static final String DRIVER = "org.h2.Driver";
	/**
	 * With no name, each H2 in-memory connection gets its own private database, so no test sees
	 * another's data.
	 */
	static final String URL = "jdbc:h2:mem:;MODE=Oracle";

	/**
	 * Waits up to 10 s for the monitor to make the condition true.
	 */
	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		// The deadline is 10000 ms, checked every 50 ms. On timeout this returns false, so callers
		// assert the result.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	/**
	 * Records each event as its name and the slot's index.
	 */
	static class Recorder implements DbConnectionListener
	{
		/**
		 * Synchronized because monitor threads add events while the test thread reads them.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Volatile, because the monitor thread writes it and the test thread reads it.
		 */
		volatile DbConnection created;

		public void onDbConnectionCreateFail(int index, SQLException e)
		{
			events.add("createFail " + index);
		}

		public void onDbConnectionCreated(DbConnection c)
		{
			created = c;
			events.add("created " + c.index());
		}

		public void onDbConnectionTestOK(DbConnection c)
		{
			events.add("testOK " + c.index());
		}

		public void onDbConnectionTestNOK(DbConnection c)
		{
			events.add("testNOK " + c.index());
		}

		public void onPingOK(InetAddress server)
		{
			events.add("pingOK");
		}

		public void onPingNOK(InetAddress server)
		{
			events.add("pingNOK");
		}
	}
}
