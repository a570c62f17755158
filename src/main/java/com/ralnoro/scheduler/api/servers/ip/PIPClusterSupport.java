/*
 * Builds the JGroups hash and main channels for cluster communication, using a multicast
 * configuration read from the server properties when no implementation class is given and the
 * inherited channel creation otherwise. Both channels share the multicast address and TTL settings
 * but read separate port keys. Cleanup runs the inherited teardown before disconnecting and
 * closing this class's own channel field. Static helpers forward typed property lookups to
 * IPUtilities.
 */
package com.ralnoro.scheduler.api.servers.ip;

import com.ralnoro.scheduler.api.servers.ip.engine.ClientLogger;
import com.ralnoro.scheduler.api.servers.ip.engine.IPUtilities;
import com.ralnoro.scheduler.api.servers.ip.engine.jgroups.JGroupsClusterSupport;
import com.ralnoro.svcs.cluster.DefaultMulticastProperties;

import java.util.Properties;
import java.util.logging.Level;

import org.jgroups.JChannel;

public class PIPClusterSupport
		extends JGroupsClusterSupport
{
	private JChannel mFactory;
	
	public PIPClusterSupport(String jgroupName, String implClass, long timeout, boolean jobServersAreSeparate, 
			Properties serverProperties, ClientLogger logger) throws Exception
	{
		super(jgroupName, implClass, timeout, jobServersAreSeparate, true, serverProperties, -1, -1, logger);
	}
	
	protected void createHashChannel(String implClass) throws Exception
	{
		if (implClass == null) 
		{
			if (mFactory != null)
			{
				try 
				{
					mHashChannel = new JChannel(implClass);
					return;
				}
				catch (Exception e)
				{
					mLogger.logMessage(Level.WARNING, e);
				}
			}
			int port = getIntegerValue(mServerProperties, Config_HashChannelPort, -1, mLogger);
			DefaultMulticastProperties props = new DefaultMulticastProperties();
			props.setPort(port);
			String address = mServerProperties.getProperty(Config_JGroupsAddress, "228.10.10.10");
			props.setAddress(address);
			int newTTL = getIntegerValue(mServerProperties, "PIP.JGroupsMulticastTTL", 2, mLogger);
			// TTL must fit the IP header's 0 to 255 range, so a configured 300 or -1 is replaced
			// by the default 2.
			if ((newTTL < 0) || (newTTL > 255))
				newTTL = 2;
			props.setTtl(newTTL);
			mHashChannel = new JChannel(props.getPropertiesElement());
			return;
		}

		// A non-null class name bypasses the multicast settings entirely.
		super.createHashChannel(implClass);
	}

	protected void createMainChannel(String implClass) throws Exception
	{
		if (implClass == null) 
		{
			boolean allowSingleChannelAttempt = !("false".equalsIgnoreCase(System.getProperty("DIP_DisallowSingleChannel")));
			
			int port = getIntegerValue(mServerProperties, Config_MainChannelPort, -1, mLogger);
			DefaultMulticastProperties props = new DefaultMulticastProperties();
			props.setPort(port);
			String address = mServerProperties.getProperty(Config_JGroupsAddress, "228.10.10.10");
			props.setAddress(address);
			int newTTL = getIntegerValue(mServerProperties, "PIP.JGroupsMulticastTTL", 2, mLogger);
			if ((newTTL < 0) || (newTTL > 255))
				newTTL = 2;
			props.setTtl(newTTL);
			mLogger.logMessage(Level.INFO, "PIP main channel port= " + port);
			mLogger.logMessage(Level.INFO, "PIP main channel address= " + address);
			mLogger.logMessage(Level.INFO, "PIP multicast TTL= " + newTTL);
			
			// An existing main channel is kept, so only the first call with a null class builds
			// one, though the settings are logged on every call.
			if (mChannel == null)
				mChannel = new JChannel(props.getPropertiesElement());
			return;
		}
		
		super.createMainChannel(implClass);
	}

	public void cleanup()
	{
		// Inherited teardown runs first, then this class's channel is disconnected before it is
		// closed.
		super.cleanup();
		if (mFactory != null) 
		{
			mFactory.disconnect();
			mFactory.close();
		}
	}

	
	/**
	 * Forwards to IPUtilities so callers get its default and logging handling through this class.
	 */
	public static int getIntegerValue(Properties props, String key, int defaultValue, ClientLogger logger)
	{
		return IPUtilities.getIntegerValue(props, key, defaultValue, logger);
	}
	
	public static long getLongValue(Properties props, String key, long defaultValue, ClientLogger logger)
	{
		return IPUtilities.getLongValue(props, key, defaultValue, logger);
	}
	
	public static boolean getBooleanValue(Properties props, String key, boolean defaultValue, ClientLogger logger)
	{
		return IPUtilities.getBooleanValue(props, key, defaultValue, logger);
	}
}
