package com.lordetor.db;

import java.sql.Connection;

/**
 * One pooled JDBC connection in its slot, with how many hold it and when it was created and last
 * checked out.
 */
public class DbConnection
{
	private final int index;
	private final Connection connection;
	private final long created = System.currentTimeMillis();

	/**
	 * Counts checkOut and holdForTest calls since the last release; any value above 0 means the
	 * slot is taken.
	 */
	private volatile int holders;
	/**
	 * Stays 0 until the first checkOut.
	 */
	private volatile long checkedOut;

	public DbConnection(int index, Connection connection)
	{
		this.index = index;
		this.connection = connection;
	}

	public int index()
	{
		return this.index;
	}

	public Connection connection()
	{
		return this.connection;
	}

	/**
	 * When it was created, in ms.
	 */
	public long createdAt()
	{
		return this.created;
	}

	/**
	 * How many hold it: above 0 it is taken, below 1 it is free.
	 */
	public int holders()
	{
		return this.holders;
	}

	/**
	 * It is free again.
	 */
	public void release()
	{
		// Drops every hold at once, so one call frees a slot even if it was held twice.
		this.holders = 0;
	}

	/**
	 * A caller checks it out.
	 */
	public void checkOut()
	{
		this.holders++;
		this.checkedOut = System.currentTimeMillis();
	}

	/**
	 * The monitor takes it for its test query.
	 */
	public void holdForTest()
	{
		// Leaves checkedOutAt alone, so a test hold does not restart the checkout clock.
		this.holders++;
	}

	/**
	 * When it was last checked out, in ms.
	 */
	public long checkedOutAt()
	{
		return this.checkedOut;
	}
}
