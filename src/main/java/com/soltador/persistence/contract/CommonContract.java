package com.soltador.persistence.contract;

/**
 * Base of the table contracts: each gives the statements that create and drop its table.
 */
public abstract class CommonContract
{
	public CommonContract()
	{
	}

	public abstract String SQL_CREATE();

	public abstract String SQL_DELETE();

	/**
	 * Joins two column (or type) lists, the first one first.
	 */
	public static String[] concat(String[] first, String[] second)
	{
		// The result is first.length + second.length long and keeps both orders. A list joined
		// with a type list joined in the same order stays aligned.
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
