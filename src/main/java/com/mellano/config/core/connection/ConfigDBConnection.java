/*
 * Wraps one shared JDBC connection and hands out proxies that count how many are still reachable.
 * That count, together with the time the last proxy was released, decides when the repository may
 * drop the entry.
 */
package com.mellano.config.core.connection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

public class ConfigDBConnection
{
	private Connection m_connection;
	/**
	 * This is set at construction, so an entry that never hands out a proxy becomes removable ten
	 * minutes later.
	 */
	private long m_lastRefRemoved;
	private int m_refCount = 0;
	
	public ConfigDBConnection(Connection con)
	{
		m_connection = con;
		m_lastRefRemoved = System.currentTimeMillis();
	}

	public Connection getConnection()
	{
		// Each call creates a new handler, and that handler's constructor raises the count.
		return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] { Connection.class }, new DBConnectionProxy());
	}
	
	public boolean canBeClosed()
	{
		if ( (m_refCount == 0) && (System.currentTimeMillis() - m_lastRefRemoved >= 600000L) )
			return true;
		return false;
	}
	
	protected void finalize() throws Throwable
	{
		m_connection.close();
		m_connection = null;
		super.finalize();
	}
	
	private synchronized void increaseRefCount()
	{
		m_refCount++;
	}

	private synchronized void decreaseRefCount()
	{
		m_refCount--;
		if (m_refCount == 0)
			m_lastRefRemoved = System.currentTimeMillis();
	}


	private class DBConnectionProxy implements InvocationHandler
	{
		public DBConnectionProxy()
		{
			increaseRefCount();
		}

		/**
		 * Other calls go to the real connection, and unwrapping InvocationTargetException lets
		 * callers see the original SQLException or other error.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			// the shared connection stays open; closing is left to the repository
			if (method.getName().equals("close"))
				return null;

			try
			{
				return method.invoke(m_connection, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getTargetException();
			}
		}
		
		/**
		 * The count drops only when the garbage collector finalizes an unreachable handler.
		 */
		protected void finalize() throws Throwable
		{
			decreaseRefCount();
			super.finalize();
		}
	}
}
