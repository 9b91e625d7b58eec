/*
 * Groups named integer error-code constants as public static finals, so other code can compare
 * against them by name.
 */
package com.lordetor.db;

public class OraErrCode {

	public static final int IO_EXCEPTION = 17002;
	public static final int ORA_NOT_AVAILABLE = 1034;
    public static final int INVALID_USERNAME_OR_PASSWORD = 1017;
	public static final int TABLE_NOT_EXTIST = 942;
	public static final int UNIQUE_CONSTRAINT = 1;
	
}
