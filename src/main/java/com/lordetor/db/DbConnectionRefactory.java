/*
 * Optional hook the pool calls to replace each newly created connection.
 */
package com.lordetor.db;

import java.sql.SQLException;

public interface DbConnectionRefactory {

	DbConnection refactory(int index, DbConnection connection) throws SQLException;
	
}
