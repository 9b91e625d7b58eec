package com.lordetor.db;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Builds a pool, runs a query on one of its connections and prints the rows and the pool's counts.
 * Arguments: driver URL login password query; with none, H2 in memory in Oracle mode.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			// The default query is the pool's own test query, so the run needs no tables.
			args = new String[] { "org.h2.Driver", "jdbc:h2:mem:example;MODE=Oracle", "sa", "", DbConnectionPool.DEFAULT_SQL_TEST_CONNECTION };
		}

		DbConnectionPool pool = new DbConnectionPool(args[0], args[1], args[2], args[3], 1);
		DbConnection c = pool.getConnection();

		Statement stmt = c.connection().createStatement();
		ResultSet r = stmt.executeQuery(args[4]);
		int columns = r.getMetaData().getColumnCount();
		while (r.next())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= columns; i++)
			{
				// JDBC column indexes start at 1. A tab goes before every column except the first.
				row.append(i > 1 ? "\t" : "").append(r.getString(i));
			}
			System.out.println(row);
		}
		// Closed before freeConnection, because the connection itself goes back to the pool for
		// reuse.
		DbConnectionPool.close(r);
		DbConnectionPool.close(stmt);
		pool.freeConnection(c);

		System.out.println("size " + pool.getSize() + ", in use " + pool.getUseCount() + ", alive " + pool.getAliveCount());
		// Called after freeConnection, so no connection is still out at shutdown.
		pool.destroy();
	}
}
