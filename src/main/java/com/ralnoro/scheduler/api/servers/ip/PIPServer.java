package com.ralnoro.scheduler.api.servers.ip;

import com.ralnoro.scheduler.api.servers.ip.engine.ClientLogger;
import com.ralnoro.scheduler.api.servers.ip.engine.ClusterSupport;
import com.ralnoro.scheduler.api.servers.ip.engine.ExecutionProviderBase;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowManager;
import com.ralnoro.scheduler.api.servers.ip.engine.jgroups.JGroupsClusterSupport;
import com.ralnoro.scheduler.api.servers.ip.engine.mq.JMSClusterSupport;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Starts one server node: args[0] is its server properties file. With PIP.JMSBrokerURL set the
 * node joins a JMS cluster, else a PIP (JGroups) cluster; PIP.EligibleMaster makes it the master.
 */
public class PIPServer {
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		ClusterSupport cluster = start(props);
		Runtime.getRuntime().addShutdownHook(new Thread(cluster::cleanup));
		Thread.currentThread().join(); // stays up until stopped
	}

	/** Creates the node's cluster support and engine and sets them going. */
	public static ClusterSupport start(Properties props) throws Exception {
		ClientLogger logger = FlowManager.getDefaultLogger();
		long timeout = PIPClusterSupport.getLongValue(props, "PIP.ClusterTimeout", 10000, logger);
		boolean eligible = PIPClusterSupport.getBooleanValue(props, "PIP.EligibleMaster", true, logger);
		String brokerURL = props.getProperty("PIP.JMSBrokerURL");

		ClusterSupport cluster = (brokerURL != null)
				? new JMSClusterSupport(brokerURL, JGroupsClusterSupport.Default_Cluster_Name, eligible, logger)
				: new PIPClusterSupport(JGroupsClusterSupport.Default_Cluster_Name, null, timeout, false, props, logger);
		FlowManager manager = new FlowManager(props, new ExecutionProviderBase(cluster));
		manager.initialize();
		if (eligible && cluster instanceof PIPClusterSupport)
			((PIPClusterSupport) cluster).setIsEligibleMaster();
		return cluster;
	}
}
