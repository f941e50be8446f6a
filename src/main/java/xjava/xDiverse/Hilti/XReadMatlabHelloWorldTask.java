/*
 * Connects to MATLAB through the proxy factory it is given, has MATLAB display a greeting, then
 * closes that MATLAB session. Any failure prints a stack trace and ends the JVM with status -1.
 */
package xjava.xDiverse.Hilti;

import matlabcontrol.MatlabInvocationException;
import matlabcontrol.MatlabProxy;
import matlabcontrol.MatlabProxyFactory;

final class XReadMatlabHelloWorldTask implements Runnable
{
	final MatlabProxyFactory matlabProxyFactory;

	XReadMatlabHelloWorldTask(MatlabProxyFactory matlabProxyFactory)
	{
		this.matlabProxyFactory = matlabProxyFactory;
	}

	@Override
	public void run()
	{
		System.out.println("Invoking disp('hello world!')");
		MatlabProxy proxy = null;
		try
		{
			//Get MATLAB
			proxy = this.matlabProxyFactory.getProxy();

			//Invoke MATLAB
			proxy.eval("disp('hello world!')");
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			System.exit(-1);
		}
		finally
		{
			try
			{
				if (proxy != null)
				{
					// The null check skips exit() when getProxy failed before proxy was assigned.
					proxy.exit();
				}
			}
			catch (MatlabInvocationException e)
			{
				e.printStackTrace(System.out);
				System.exit(-1);
			}
		}
	}
}
