package com.eldanex.indexer;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This is a wrapper class for Jakarta StopWatch. It provides convenience
 * methods that ignore exceptions in StopWatch. Timing is only done when trace logging is enabled.
 * </p>
 */

public class IndexStopWatch
{

	private enum WatchState
	{
		RUNNING,
		SUSPENDED
	}

	private static Log          _log	          = LogFactory.getLog(IndexStopWatch.class);
	private final Object _syncObject    = new Object();
	private WatchState         _currentState = WatchState.SUSPENDED;
	private StopWatch           _timer         = new StopWatch();
	// this is only used for logging messages to indicate which instance had the exception,
	// there is no other use
	private String                   _name	    = null;


	/**
	 * Constructor that starts a timer in the suspended state
	 */
	public IndexStopWatch(String name)
	{
		_name = name;
		// StopWatch can only be resumed after it has been started and suspended, so the watch
		// begins suspended with zero elapsed time.
		_timer.start();
		_timer.suspend();
	}


	public void resume()
	{
		// With trace logging off the timer is never resumed, so it stays suspended and reports no
		// elapsed time.
		if (!_log.isTraceEnabled())
			return;

		try
		{
			synchronized (_syncObject)
			{
				_timer.resume();
				_currentState = WatchState.RUNNING;
			}
		}
		catch (Exception se)
		{
			logMessage(se, "Resume");
		}
	}


	public void suspend()
	{
		if (!_log.isTraceEnabled())
			return;

		try
		{
			synchronized (_syncObject)
			{
				_timer.suspend();
				_currentState = WatchState.SUSPENDED;
			}
		}
		catch (Exception se)
		{
			logMessage(se, "Suspend");
		}
	}


	public String getTimingString()
	{
		String msg = null;
		try
		{
			msg = _timer.toString(); // Formatted elapsed time
									 // since start
			synchronized (_syncObject)
			{
				// Restart so the next call reports only the time since this one, then re-suspend
				// if the caller left the watch suspended.
				_timer.reset();
				_timer.start();
				if (_currentState == WatchState.SUSPENDED)
					_timer.suspend();
			}
		}
		catch (Exception se)
		{
			logMessage(se, "getTimingString");
		}
		return msg;
	}


	private void logMessage(Exception se, String operation)
	{

		if (!_log.isTraceEnabled())
			return;

		String logMessage = "Ignoring StopWatch Exception " + _name + " (" + operation + ") : "; 
		_log.trace(logMessage + se.getMessage());
	}

}
