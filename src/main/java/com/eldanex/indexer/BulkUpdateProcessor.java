/*
 * Buffers rows for one parameterized update statement from an otConnect parent and ends its
 * transaction. Callers bind parameters with the set methods, call addBatch for each row, call
 * executeBatch for any rows still queued, then call close. Every method returns the shared
 * _isError flag, so true means failure. Once a step fails, later binds, adds and executes do
 * nothing, and close rolls back and closes the parent connection instead of committing.
 */
package com.eldanex.indexer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkUpdateProcessor {
    private static Log _Log  = LogFactory.getLog(BulkUpdateProcessor.class);

    private PreparedStatement _preparedStmt=null;
    /**
     * Stays true once set; nothing clears it.
     */
    private boolean _isError;
    private otConnect _jdbcParent;
    /**
     * Rows queued since the last successful executeBatch.
     */
    private int _batchCount=0;
    /**
     * addBatch sends the queue automatically when it holds this many rows.
     */
    private static int MAX_BATCH_SIZE=100;

    public BulkUpdateProcessor(String updateSQL, otConnect oParent)
        throws SQLException {
        _isError=false;
        _jdbcParent = oParent;
        try {
            _preparedStmt = _jdbcParent.createPreparedStatement(updateSQL, false);
        }
        catch (SQLException ex) {
            _Log.error("Unable to create Prepared Statement.", ex);
            _isError = true;
            throw ex;
        }

    }

    public boolean setStringParam(int index, String value)
    throws SQLException {
        if(!_isError) {
            try {
                _preparedStmt.setString(index, value);
            }
            catch (SQLException ex) {
                _Log.error("Unable to set string parameter [" + value + "].", ex);
                _isError = true;
                throw ex;
            }
        }
        return _isError;
    }

    public boolean setIntegerParam(int index, Integer value)
    throws SQLException {
        if(!_isError) {
            try {
                if(value == null)
                    _preparedStmt.setNull(index, Types.INTEGER );
                else
                    _preparedStmt.setInt(index, value.intValue());
            }
            catch (SQLException ex) {
                _Log.error("Unable to set integer parameter [" + value + "].", ex);
                _isError = true;
                throw ex;
            }
        }
        return _isError;
    }

    /**
     * A null value is not turned into SQL NULL: value.getTime() throws NullPointerException, which
     * is not caught here, so _isError stays false.
     */
    public boolean setDateParam(int index, Date value)
    throws SQLException {
        if(!_isError) {
            try {
                Timestamp time = new Timestamp(value.getTime());
                _preparedStmt.setTimestamp(index, time);
            }
            catch (SQLException ex) {
                _Log.error("Unable to set date parameter [" + value + "].", ex);
                _isError = true;
                throw ex;
            }
        }
        return _isError;
    }
    public boolean addBatch()
    throws SQLException {
        if(!_isError) {
            try {
                _preparedStmt.addBatch();
                // Counted only after the driver accepts the row, so a failed add leaves the count
                // unchanged.
                _batchCount++;
            }
            catch (SQLException ex) {
                _Log.error("Unable to add to batch.", ex);
                _isError = true;
                throw ex;
            }
            // For example, the 100th successful add sends all 100 rows and resets the count to 0.
            if(_batchCount >= MAX_BATCH_SIZE)
                executeBatch();
        }
        return _isError;
    }
    public boolean executeBatch()
    throws SQLException {
        // With an empty queue nothing is sent and the current flag is returned.
        if(!_isError && _batchCount > 0) {
            try {
                _preparedStmt.executeBatch();
                _batchCount=0;
            }
            catch (SQLException ex) {
                _Log.error("Unable to execute batch.", ex);
                _isError = true;
                throw ex;
            }
        }
        return _isError;
    }
    /**
     * Rows still queued are not sent here, so callers must call executeBatch first.
     */
    public boolean close()
    throws SQLException {
        try {
            closePreparedStatement();
            if(!_isError) {
                try {
                    _jdbcParent.commit();
                }
                catch (SQLException ex) {
                    _Log.error("Unable to commit transaction.", ex);
                    _isError = true;
                    throw ex;
                }
            }
            else {
                try {
                    _jdbcParent.rollback();
                }
                catch (SQLException ex) {
                    _Log.error("Unable to rollback transaction.", ex);
                    _isError = true;
                    throw ex;
                }
            }

       }
       finally {
            // A failed commit or rollback has set the flag, so the parent connection is closed.
            // Otherwise it is kept and only its auto-commit setting is reset.
            if(_isError)
                _jdbcParent.close();
            else
                _jdbcParent.resetAutoCommit();
       }
        return _isError;
    }
    private void closePreparedStatement() {
        _jdbcParent.closeStatement(_preparedStmt);
    }
}
