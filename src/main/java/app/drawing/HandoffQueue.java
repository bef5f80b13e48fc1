/*
 * Hands single objects between threads with no buffering. offer waits up to 3 seconds for a taker
 * and then drops the object. receive and drain block until an object arrives.
 */
package app.drawing;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class HandoffQueue
{
	SynchronousQueue<Object> q = new SynchronousQueue<>();
	
	public HandoffQueue()
	{
	}

	public void offer(Object o)
	{
		try
		{
			q.offer(o, 3000, TimeUnit.MILLISECONDS);
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Waits with no timeout and returns def only when interrupted; the unchecked cast means a
	 * wrong T fails only where the caller uses the result.
	 */
	public  <T> T receive(T def)
	{
		T ret;
		
		try
		{
			@SuppressWarnings("unchecked")
			T x = (T) q.take();
			ret = x;
			
		} catch (InterruptedException e)
		{
			e.printStackTrace();
			ret = def;
		}
		return ret;
	}


	public void drain()
	{
		try
		{
			q.take();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
