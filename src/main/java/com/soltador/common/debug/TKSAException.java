package com.soltador.common.debug;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * One recorded uncaught exception, kept as plain strings so it can be stored as JSON by
 * TKSAExceptionHandler.
 */
public class TKSAException
{
	private int identifier;
	private long time;
	private String className;
	private String message;
	private String stackTrace;

	public TKSAException(Throwable throwable)
	{
		time = System.currentTimeMillis();
		className = throwable.getClass().getName();
		message = throwable.getMessage();
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		stackTrace = writer.toString();
		// Folds the time into an int and mixes in the trace's hash; overflow wraps. Ids are not
		// guaranteed unique.
		identifier = (int)(time ^ (time >>> 32)) * 31 + stackTrace.hashCode();
	}

	public int getIdentifier()
	{
		return identifier;
	}

	/**
	 * @return the entry of the list with this identifier, or null.
	 */
	public static TKSAException findById(int id, List<TKSAException> exceptions)
	{
		if(exceptions == null)
		{
			return null;
		}
		// Null entries are skipped; the first entry with a matching id wins.
		for(TKSAException exception : exceptions)
		{
			if(exception != null && exception.identifier == id)
			{
				return exception;
			}
		}
		return null;
	}
}
