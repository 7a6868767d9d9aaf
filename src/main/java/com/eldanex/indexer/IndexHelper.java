/*
 * Closes a JDBC result set and its statement. Either may be null, and close failures are logged
 * and swallowed so callers need no SQLException handling.
 */
package com.eldanex.indexer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IndexHelper
{

	private static final Log log = LogFactory.getLog(IndexHelper.class);

	/**
	 * Utility method to close statement and result set
	 */
	public static void closeStatementAndResultSetWithoutSQLException(Statement statementToClose,
			ResultSet resultSetToClose)
	{
		log.debug(">>closeStatementAndResultSetWithoutSQLException()");
		// The result set is closed first. A failure there is only logged, so the statement is
		// still closed.
		if (resultSetToClose != null)
		{
			try
			{
				resultSetToClose.close();
			}

			catch (SQLException e)
			{
				log.warn("Unable to close result set: " + e, e);
			}
		}

		if (statementToClose != null)
		{

			try
			{
				statementToClose.close();
			}
			catch (SQLException e)
			{
				log.warn("Unable to close statement: " + e, e);
			}
		}
		log.trace("<<closeStatementAndResultSetWithoutSQLException()");
	}
}
