package com.lordetor.db;

import java.net.InetAddress;
import java.sql.SQLException;

/**
 * Hears what a pool's monitor and callers do to its connections, and whether its database host
 * answers a ping.
 */
public interface DbConnectionListener
{
	/**
	 * Gets only the slot index, since no DbConnection exists when creation fails.
	 */
	void onDbConnectionCreateFail(int index, SQLException e);

	void onDbConnectionCreated(DbConnection c);

	void onDbConnectionTestOK(DbConnection c);

	void onDbConnectionTestNOK(DbConnection c);

	void onPingOK(InetAddress server);

	void onPingNOK(InetAddress server);
}
