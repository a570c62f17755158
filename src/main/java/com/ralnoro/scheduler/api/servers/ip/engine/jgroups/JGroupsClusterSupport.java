/*
 * Joins this scheduler node to a JGroups cluster over up to three channels. The main channel
 * carries request/reply control traffic. The hash channel backs a replicated map holding the
 * master address, serialized sessions and users, and trigger times. The optional execution channel
 * is used to score, dispatch and kill jobs on worker nodes. Requests are Object[] payloads whose
 * first element names the operation; MyRequestHandler answers most of them with a matching
 * "_Response" message that carries the caller's GUID back, which setResponse files for the thread
 * registered through addResponder.
 */
package com.ralnoro.scheduler.api.servers.ip.engine.jgroups;

import com.ralnoro.net.crypto.SealedString;
import com.ralnoro.scheduler.api.servers.ip.engine.AbstractUserSession;
import com.ralnoro.scheduler.api.servers.ip.engine.ClientLogger;
import com.ralnoro.scheduler.api.servers.ip.engine.ClusterSupport;
import com.ralnoro.scheduler.api.servers.ip.engine.DeferredManagerAction;
import com.ralnoro.scheduler.api.servers.ip.engine.ExecutionContext;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowHistory;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowInstance;
import com.ralnoro.scheduler.api.servers.ip.engine.FlowManager;
import com.ralnoro.scheduler.api.servers.ip.engine.HistorySearchOptions;
import com.ralnoro.scheduler.api.servers.ip.engine.Job;
import com.ralnoro.scheduler.api.servers.ip.engine.JobRendererInfo;
import com.ralnoro.scheduler.api.servers.ip.engine.JobResourceRequirements;
import com.ralnoro.scheduler.api.servers.ip.engine.MasterServer;
import com.ralnoro.scheduler.api.servers.ip.engine.RunningJob;
import com.ralnoro.scheduler.api.servers.ip.engine.RunningJobResourceRequirements;
import com.ralnoro.scheduler.api.servers.ip.engine.ShutdownException;
import com.ralnoro.scheduler.api.servers.ip.engine.TopLevelFlow;
import com.ralnoro.scheduler.api.servers.ip.engine.TopLevelFlowIDInfo;
import com.ralnoro.scheduler.api.servers.ip.engine.UserInfo;
import com.ralnoro.scheduler.api.servers.ip.engine.threadpool.ThreadPool;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.ReplicatedHashMap;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.blocks.ResponseMode;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

public class JGroupsClusterSupport extends ClusterSupport {
	public static final String Default_Cluster_Name = "D-IPScheduler";

	public static final String Config_HashChannelPort = "PIP.JGroupsPort_HashChannelPort";
	public static final String Config_MainChannelPort = "PIP.JGroupsPort_MainChannelPort";
	public static final String Config_JGroupsAddress = "PIP.JGroupsMulticastAddress";

	/**
	 * Keys in the replicated data hash. MasterKey holds the Address of the current master, and
	 * SessionKey holds a map from session ID to serialized session.
	 */
	protected static final String MasterKey = "MasterKey";
	protected static final String SessionKey = "SessionKey";

	/**
	 * Maps user ID to the user's serialized form; persistSessionHook writes it and
	 * updateWithMasterServerData reads it.
	 */
	protected static final String UserKey = "UserKey";

	/**
	 * Maps flow ID to that flow's used trigger times, as written by saveUsedTimes and read by
	 * getUsedTimesImpl.
	 */
	protected static final String TriggerTimesKey = "TriggerTimesKey";

	/**
	 * The main channel joins this name as-is, while the hash and execution channels append "Hash"
	 * and "Execution", so every node of one cluster must use the same value.
	 */
	protected String mGroupName;
	protected JChannel mChannel;
	protected JChannel mHashChannel;
	protected JChannel mExecutionChannel;
	protected MessageDispatcher mDispatcher;
	protected MessageDispatcher mExecutionDispatcher;
	/**
	 * Kept so reinitialize can rebuild the channels from the same configuration string.
	 */
	protected String mChannelPropertiesString;

	/**
	 * Source of the random part of getAcceptJobScore.
	 */
	protected Random mRandom;

	/**
	 * Replicated to every node connected to the hash channel. Only a put propagates a change, so
	 * code that edits a map stored under a key puts it back afterwards.
	 */
	protected ReplicatedHashMap mDataHash;
	/**
	 * Written from JGroups view callbacks through getMasterServer as well as from caller threads,
	 * hence volatile.
	 */
	protected volatile boolean mIsMaster;
	/**
	 * Timeout in milliseconds for every synchronous cast, and also for the initial state fetch
	 * when the replicated hash starts.
	 */
	protected long mTimeOutMS;

	/**
	 * True when scheduler nodes also run jobs. Only then does initialize create an execution
	 * channel, and only then does executeJob send anything.
	 */
	protected boolean mSchedulersAreJobServers = false;

	// indicates multiple eligible masters among remote servers
	protected boolean mIsLimitingMasters;

	protected boolean mIsStaticMaster;

	/**
	 * While false, becomeMaster does nothing and isMasterServer reports false, even if MasterKey
	 * happens to hold this node's address.
	 */
	protected boolean mIsEligibleMaster;

	/**
	 * initialize replaces a null value with an empty Properties.
	 */
	protected Properties mServerProperties;

	/**
	 * When positive, its value replaces mcast_port in the main channel configuration, and the
	 * execution channel uses this value plus two. A value of -1 leaves the configured port
	 * unchanged.
	 */
	protected int mMainPort;

	/**
	 * When positive, its value replaces mcast_port in the hash channel configuration.
	 */
	protected int mHashPort;

	protected ClientLogger mLogger;

	/**
	 * Pending replies keyed by operation GUID. Every access synchronizes on this map, because
	 * replies arrive on dispatcher threads while callers poll from their own threads.
	 */
	protected Map<String, ResponseHolder> mResponderMap;

	/**
	 * Full constructor. The node does not become an eligible master here; that happens only
	 * through a later call to setIsEligibleMaster.
	 */
	public JGroupsClusterSupport(String jgroupName,
			String channelPropertiesString, long defaultTimeout,
			boolean jobServersAreSeparate, boolean limitingMasters,
			Properties serverProperties, int mainPort, int hashPort,
			ClientLogger logger) throws Exception {
		mChannelPropertiesString = channelPropertiesString;
		mSchedulersAreJobServers = !jobServersAreSeparate;
		mIsStaticMaster = false;
		mIsLimitingMasters = limitingMasters;
		mIsEligibleMaster = false; // defer setting to true until right
		// schedulers are setup
		mServerProperties = serverProperties;
		mLogger = logger;
		mMainPort = mainPort;
		mHashPort = hashPort;
		// Must run last, because initialize reads the logger, the ports and the server properties
		// assigned above.
		initialize(jgroupName, channelPropertiesString, defaultTimeout);
	}

	/**
	 * Builds an eligible-master node whose schedulers also run jobs, using the FlowManager default
	 * logger and the given port overrides.
	 */
	public JGroupsClusterSupport(String jgroupName,
			String channelPropertiesString, long defaultTimeout, int mainPort,
			int hashPort) throws Exception {
		mChannelPropertiesString = channelPropertiesString;
		mIsStaticMaster = false;
		mIsLimitingMasters = false;
		mIsEligibleMaster = true;
		mSchedulersAreJobServers = true;
		mLogger = FlowManager.getDefaultLogger();
		mMainPort = mainPort;
		mHashPort = hashPort;
		initialize(jgroupName, channelPropertiesString, defaultTimeout);
	}

	/**
	 * Same as the previous constructor, but with both ports set to -1, so the channel
	 * configuration string is used unchanged.
	 */
	public JGroupsClusterSupport(String jgroupName,
			String channelPropertiesString, long defaultTimeout)
			throws Exception {
		mChannelPropertiesString = channelPropertiesString;
		mIsStaticMaster = false;
		mIsLimitingMasters = false;
		mIsEligibleMaster = true;
		mSchedulersAreJobServers = true;
		mLogger = FlowManager.getDefaultLogger();
		mMainPort = -1;
		mHashPort = -1;
		initialize(jgroupName, channelPropertiesString, defaultTimeout);
	}

	/**
	 * Brings the node into the cluster in a fixed order: main channel, hash channel (whose
	 * replicated map is needed for master selection), optional execution channel, then
	 * dispatchers. Master selection comes last because it reads both the main view and mDataHash.
	 */
	protected void initialize(String jgroupName,
			String channelPropertiesString, long defaultTimeout)
			throws Exception {

		if (mServerProperties == null)
			mServerProperties = new Properties();

		mLogger.logMessage(Level.INFO, "DIP: Initializing JGroups "
				+ "cluster support: " + jgroupName);

		mIsMaster = false;
		mRandom = new Random();
		mGroupName = jgroupName;
		mTimeOutMS = defaultTimeout;
		mResponderMap = new HashMap<String, ResponseHolder>();

		long startTime = System.currentTimeMillis();

		createMainChannel(channelPropertiesString);

		initMainChannel();

		createHashChannel(channelPropertiesString);

		initHashChannel();

		long endTime = System.currentTimeMillis();

		mLogger.logMessage(Level.FINE, "Time to create channels="
				+ (endTime - startTime));

		// reinitialize clears mExecutionChannel so that this check recreates it. A channel already
		// set by a subclass is kept.
		if (mSchedulersAreJobServers && mExecutionChannel == null) { // may
			// have
			// been
			// inited
			// already
			// from
			// subclasses
			// doing
			// special
			// things
			createExecutionChannel(channelPropertiesString);

			initExecutionChannel();
		}

		createDispatcher();

		// In limiting mode the node only claims mastership itself, which does nothing unless it is
		// eligible and has a manager. Otherwise the first member of the main view is published as
		// master.
		if (mIsLimitingMasters) {
			becomeMaster(false);
		} else {
			// JGroups gives every member the same view order, so every node picks the same
			// address. For a view [A, B, C], each node writes A.
			Address masterAddress = mChannel.getView().getMembers()
					.get(0);
			mDataHash.put(MasterKey, masterAddress);
			// allowInit is false, so master data is not loaded during startup, before a manager
			// may be attached.
			updateMasterStatus(masterAddress, false);
		}
	}

	/**
	 * The channel must be connected before the replicated map is built on it. start(mTimeOutMS)
	 * waits up to the timeout to receive the current contents from existing members.
	 */
	protected void initHashChannel() throws Exception {
		mHashChannel.connect(mGroupName + "Hash");
		mDataHash = new ReplicatedDataHash(mHashChannel);
		// With blocking updates, a put waits until the change has been applied across the group
		// rather than returning right after sending it.
		mDataHash.setBlockingUpdates(true);
		mDataHash.start(mTimeOutMS);
	}

	protected void initMainChannel() throws Exception {
		mChannel.connect(mGroupName);
	}

	protected void initExecutionChannel() throws Exception {
		mExecutionChannel.connect(mGroupName + "Execution");
	}

	/**
	 * The hash channel gets its own port override (mHashPort), separate from the main and
	 * execution channels.
	 */
	protected void createHashChannel(String channelPropertiesString)
			throws Exception {

		if (mHashPort > 0)
			channelPropertiesString = changeCurrentPort(
					channelPropertiesString, mHashPort);

		mHashChannel = new JChannel(channelPropertiesString);
	}

	/**
	 * Both dispatchers hand incoming requests to the same handler type, which holds a
	 * back-reference to this object. Only the main dispatcher gets the membership listener, so
	 * master re-evaluation follows main-view changes only.
	 */
	protected void createDispatcher() {
		mDispatcher = new MessageDispatcher(mChannel, null);
		mDispatcher.setRequestHandler(new MyRequestHandler(this));
		mDispatcher.setMembershipListener(new ClusterMembershipListener(this));

		// Without an execution channel, mExecutionDispatcher stays null; sendMessage, killJob and
		// assignExecutionContext all rely on it.
		if (mExecutionChannel != null) {
			mExecutionDispatcher = new MessageDispatcher(mExecutionChannel,
					null);
			mExecutionDispatcher.setRequestHandler(new MyRequestHandler(this));
		}
	}

	/**
	 * Creates the channel and connects it to the group name with the "Execution" suffix.
	 */
	protected void createExecutionChannel(String channelPropertiesString)
			throws Exception {

		// The port is offset by two from the main port, so a main port of 1000 gives the execution
		// channel port 1002.
		if (mMainPort > 0)
			channelPropertiesString = changeCurrentPort(
					channelPropertiesString, mMainPort + 2);

		mExecutionChannel = new JChannel(channelPropertiesString);

		mExecutionChannel.connect(mGroupName + "Execution");
	}

	/**
	 * Creates the main channel and connects it to the group name as-is.
	 */
	protected void createMainChannel(String channelPropertiesString)
			throws Exception {
		if (mMainPort > 0)
			channelPropertiesString = changeCurrentPort(
					channelPropertiesString, mMainPort);

		mChannel = new JChannel(channelPropertiesString);

		mChannel.connect(mGroupName);
	}

	/**
	 * Reacts to main-channel membership events on behalf of one JGroupsClusterSupport.
	 */
	static class ClusterMembershipListener implements MembershipListener {
		private JGroupsClusterSupport mSupport;

		public ClusterMembershipListener(JGroupsClusterSupport support) {
			mSupport = support;
		}

		public void block() {

		}

		/** Called when a member is suspected */
		public void suspect(Address address) {
			if (mSupport.mManager != null) {
				mSupport.mManager.getLogger().logMessage(Level.INFO,
						"Address is suspect: " + address);
			}
		}

		/**
		 * Called when a new view arrives; re-evaluates the master server
		 */
		public void viewAccepted(View view) {
			// Called for its side effects: getMasterServer may move MasterKey to the new first
			// member, update mIsMaster, or claim mastership. Skipped until a manager is attached.
			if (mSupport.mManager != null) {
				mSupport.getMasterServer();
			}
		}
	}

	/**
	 * Casts to a single target over the execution dispatcher and blocks for that target's reply,
	 * up to mTimeOutMS. DONT_BUNDLE and NO_FC send the message at once, without bundling or flow
	 * control, and anycasting sends it to the listed member rather than multicasting it to the
	 * group.
	 */
	protected RspList sendMessage(Address target, Message message)
			throws Exception {

		List<Address> targetNodes = new ArrayList<Address>();
		targetNodes.add(target);

		RequestOptions opts = new RequestOptions(ResponseMode.GET_ALL, mTimeOutMS)
				.flags(Message.Flag.DONT_BUNDLE, Message.Flag.NO_FC).anycasting(true);
		return getExecutionDispatcher().castMessage(targetNodes,
				message.getBuffer2(), opts);
	}

	/**
	 * Ships a job to the worker chosen in the execution context. The payload is [op, job XML,
	 * rendezvous ID, user or null, flow instance ID, flow ID], which the ExecuteJobOnWorker branch
	 * reads by the same indexes.
	 */
	boolean executeJob(Job j, String flowID, String flowInstanceID,
			String rendevousID, JGroupsExecutionContext context, UserInfo user) {

		// Returns false at once when schedulers do not run jobs, because then there is no
		// execution dispatcher to send on.
		if (!mSchedulersAreJobServers)
			return false;

		try {
			Message message = new Message();
			/* Here we can specify the operation on worker node to execute */
			Object[] data = new Object[6];
			data[0] = "ExecuteJobOnWorker";
			data[1] = j.toSerializedForm();
			data[2] = rendevousID;
			if (user != null)
				data[3] = user.toSerializedForm();

			data[4] = flowInstanceID;
			data[5] = flowID;

			message.setObject(data);

			RspList response = sendMessage(context.getWorker(), message);

			// True only when the worker's first reply is Boolean.TRUE; a timeout, a null reply,
			// any other value or an exception gives false.
			return Boolean.TRUE.equals(response.getFirst());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public MessageDispatcher getDispatcher() {
		return mDispatcher;
	}

	public MessageDispatcher getExecutionDispatcher() {
		return mExecutionDispatcher;
	}

	public JChannel getChannel() {
		return mChannel;
	}

	/**
	 * Sets mIsMaster from whether the given address is this node's own. Master data is loaded only
	 * on the transition from non-master to master, and only when allowInit is true.
	 */
	protected void updateMasterStatus(Address currentMasterAddress,
			boolean allowInit) {

		if (currentMasterAddress != null
				&& mChannel.getAddress().equals(currentMasterAddress)) {

			if (!mIsMaster && allowInit)
				updateWithMasterServerData();

			mIsMaster = true;
		} else {// just in case updates were delayed, not in master
			// status....want to avoid data corruption on session
			// state
			mIsMaster = false;

			// Runs on every call that finds this node is not the master, not only on the
			// transition, so the execution provider is told to drop mastership each time.
			if (mManager != null) {
				mManager.getExecutionProvider().loseMastership();
			}
		}
	}

	/**
	 * Finds the current master, fixing MasterKey on the way. Returns null when there is no view or
	 * no reachable master in limiting mode. The third constructor argument of the returned object
	 * is the first member of the execution view.
	 */
	public MasterServer getMasterServer() {
		Address masterAddress = (Address) mDataHash.get(MasterKey);

		View currentView = mChannel.getView();

		if (currentView == null)
			return null; // some problem...let's not crash and burn here

		// Limiting mode: a stored master that is still in the view is trusted as is.
		if (mIsLimitingMasters) {
			if (masterAddress != null
					&& currentView.containsMember(masterAddress))
				return new JGroupsMasterServer(this, masterAddress, null);

			// An eligible node claims mastership with reinit true, so its master data is loaded,
			// then re-reads the key to see whether its claim took hold.
			if (mIsEligibleMaster) { // then possible that I'm it (only
				// eligible master)
				becomeMaster(true); // even syncs data

				// let's try again
				masterAddress = (Address) mDataHash.get(MasterKey);

				if (masterAddress != null
						&& masterAddress.equals(mChannel.getAddress()))
					return new JGroupsMasterServer(this, masterAddress, null);
			}

			// A master is recorded but is absent from the view. The channels are rebuilt and the
			// check is repeated; null results if the master is still absent.
			if (masterAddress != null) {
				try {
					reinitialize(); // node might be in a funny state,
					// let's refresh it

					masterAddress = (Address) mDataHash.get(MasterKey);

					currentView = mChannel.getView();

					if (!currentView.containsMember(masterAddress))
						return null; // can't do anything without a master server as it's
					// not active

					return new JGroupsMasterServer(this, masterAddress, null);
				} catch (Exception e) {
					mLogger.logMessage(Level.WARNING, e);
					return null;
				}
			}

			return null; // don't really know what to say here...master has failed
		} else {
			Address oldMaster;

			// Non-limiting mode: the first view member is always the master. For example, with A
			// stored and A leaving so the view becomes [B, C], MasterKey is overwritten with B,
			// the manager is marked uninitialized, and B loads master data through
			// updateMasterStatus.
			Address realMasterAddress = currentView.getMembers().get(0);

			// all eligible...simple

			if (masterAddress != null && masterAddress.equals(realMasterAddress)) {
				updateMasterStatus(masterAddress, true);
			} else {
				oldMaster = masterAddress;

				masterAddress = realMasterAddress;

				// Marked uninitialized before the new master is published, so the manager is not
				// treated as initialized across the change.
				mManager.setServerUninitialized();

				mDataHash.put(MasterKey, masterAddress);

				getManager().getLogger().logMessage(
						Level.INFO,
						"Moving master from " + oldMaster + " to "
								+ masterAddress);

				updateMasterStatus(masterAddress, true);
			}

			// The execution address is null when this node has no execution channel.
			return new JGroupsMasterServer(
					this,
					masterAddress,
					(mExecutionChannel == null) ? null : mExecutionChannel
							.getView().getMembers().get(0));

		}
	}

	/**
	 * Called last in updateWithMasterServerData, after the manager has been initialized with the
	 * rebuilt sessions.
	 */
	protected void redeployFlowsFromExternalSource() {
		// subclasses can override this method and redeploy flows
	}

	/**
	 * Rebuilds users and sessions from their serialized forms in the replicated hash and hands
	 * them to the execution provider before initializing the manager. Entries that fail to parse
	 * (null result) are dropped. Only IllegalArgumentException is caught; other exceptions reach
	 * the caller.
	 */
	protected void updateWithMasterServerData() {
		Map<String, String> sessionMap = (Map) mDataHash.get(SessionKey);

		Map<String, String> userMap = (Map) mDataHash.get(UserKey);

		Map<String, AbstractUserSession> realSessionMap = new HashMap<String, AbstractUserSession>();

		Map<String, UserInfo> realUserMap = new HashMap<String, UserInfo>();

		if (userMap != null) {
			for (Iterator<String> iter = userMap.values().iterator(); iter
					.hasNext();) {
				String userData = iter.next();
				UserInfo info = UserInfo.createFromData(userData);

				// Keyed by the user ID found in the parsed data, not by the key under which the
				// entry was replicated.
				if (info != null)
					realUserMap.put(info.getUserID(), info);
			}
		}

		if (sessionMap != null) {
			for (Iterator<String> iter = sessionMap.values().iterator(); iter
					.hasNext();) {
				String sessionData = iter.next();
				AbstractUserSession session = mManager
						.getExecutionProvider().constructSession(sessionData);

				if (session != null) {
					// Deserialized sessions have no manager yet, so each one is pointed at this
					// node's manager before use.
					session.setFlowManager(this.getManager()); // reset the
					// flow manager
					// reference
					realSessionMap.put(session.getSessionID(), session);
				}
			}
		}

		try {
			// Mastership is assumed before the maps are reset and the manager is initialized, so
			// the provider is in master mode when initialize runs.
			mManager.getExecutionProvider().assumeMastership();

			mManager.getExecutionProvider()
					.resetUserAndSessionMaps(realUserMap, realSessionMap);

			mManager.initialize();

			redeployFlowsFromExternalSource();
		} catch (IllegalArgumentException e) {
			mManager.getLogger().logMessage(Level.WARNING, e);
		}

	}

	/**
	 * True only for an eligible node whose address is stored under MasterKey. It is false while no
	 * master has been published yet.
	 */
	public boolean isMasterServer() {
		if (!mIsEligibleMaster)
			return false;

		Address masterAddress = (Address) mDataHash.get(MasterKey);

		if (masterAddress == null)
			return false; // cluster is not ready

		if (masterAddress.equals(mChannel.getAddress())) {
			return true;
		} else
			return false;
	}

	/**
	 * Asks the worker node that runs the job to kill it.
	 * 
	 * @param rj
	 * @param force
	 */
	public void killJob(RunningJob rj, boolean force) {
		Message message = new Message();
		/* Here we can specify the operation on worker node to execute */
		Object[] data = new Object[3];
		data[0] = "KillJob";
		data[1] = rj.getUniqueInstanceID(); // the rendevousID
		data[2] = force;

		message.setObject(data);

		// Assumes the context came from assignExecutionContext, which creates a
		// JGroupsExecutionContext.
		Address workerNode = ((JGroupsExecutionContext) rj
				.getExecutionContext()).getWorker();

		List<Address> adrsList = new ArrayList<Address>();
		adrsList.add(workerNode);

		RequestOptions opts = new RequestOptions(ResponseMode.GET_ALL, mTimeOutMS)
				.flags(Message.Flag.DONT_BUNDLE, Message.Flag.NO_FC);

		try {
			getExecutionDispatcher().castMessage(adrsList,
					message.getBuffer2(), opts);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The score is a random value from 2 to 101, lowered by 15 on the master node and floored at
	 * 1. For example, nextInt returning 5 gives 7; on the master that becomes -8 and is raised to
	 * 1. Since the score is never below 1, it always passes the positive-score test in
	 * assignExecutionContext.
	 */
	protected int getAcceptJobScore(RunningJobResourceRequirements j) {
		int score = mRandom.nextInt(100) + 2;

		if (isMasterServer()) // let's try to reserve master for administrative
			// tasks if possible
			score -= 15;

		score = Math.max(score, 1);

		return score;
	}

	/**
	 * Dispatches incoming Object[] requests by operation name. Most requests are read at once, run
	 * on the thread pool, and answered by a separate "_Response" message to the caller; the
	 * immediate return value is then null or the operation GUID. GetAcceptJobScore and
	 * ExecuteJobOnWorker are answered synchronously through the return value instead.
	 */
	static class MyRequestHandler implements RequestHandler {
		private JGroupsClusterSupport mClusterSupport;

		public MyRequestHandler(JGroupsClusterSupport clusterObject) {
			mClusterSupport = clusterObject;
		}

		public Object handle(Message msg) {
			Object data = msg.getObject();

			// Payloads that are not Object[] are ignored and answered with null.
			if (!(data instanceof Object[])) {
				return null;
			}

			try {
				Object[] elements = (Object[]) data;

				// Captured before the work is handed to a pool thread, so the reply goes back to
				// the node that sent the request.
				final Address caller = msg.getSrc();

				final String opName = (String) elements[0];

				// Layout is [op, GUID]. The reply carries the manager's server configuration in
				// the text form written by Properties.store.
				if (opName.equals("GetMasterServerConfig")) {
					final String operationGUID = (String) elements[1];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							Properties props = mClusterSupport.getManager()
									.getServerConfig();

							// An empty Properties is used when the manager has no configuration,
							// so the reply still carries a string.
							if (props == null)
								props = new Properties(); // shouldn't happen

							ByteArrayOutputStream out = new ByteArrayOutputStream();
							try {
								props.store(out, "");
							} catch (IOException e) {
								e.printStackTrace(); // shouldn't happen
							}

							String propString = out.toString();

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "GetMasterServerConfig_Response";
							data[1] = operationGUID; // encode guid
							data[2] = propString;
							message.setObject(data);
							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return null;
				}

				// The reply side of each operation only files element 2 under the GUID for the
				// waiting caller; no work is done on this thread.
				if (opName.equals("GetMasterServerConfig_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow IDs, count per flow, GUID]. The reply holds each
				// history's serialized form as a String[].
				if (opName.equals("GetFlowHistories")) {
					final String sessionID = (String) elements[1];
					final String[] flowIDs = (String[]) elements[2];
					final Integer countPerFlow = (Integer) elements[3];
					final String operationGUID = (String) elements[4];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							FlowHistory[] histories = mClusterSupport
							.getManager().getFlowHistories(
									sessionID, flowIDs, countPerFlow);

							List<String> resultList = new ArrayList<String>();

							for (int i = 0; i < histories.length; i++) {
								FlowHistory history = histories[i];
								resultList.add(history.toSerializedForm());
							}
							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "GetFlowHistories_Response";
							data[1] = operationGUID; // encode guid
							data[2] = resultList.toArray(new String[0]);
							message.setObject(data);
							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return (operationGUID);
				}

				if (opName.equals("GetFlowHistories_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, serialized search options, GUID]. When the options do
				// not parse, the reply still goes out, with an empty array.
				if (opName.equals("SearchHistory")) {
					final String sessionID = (String) elements[1];
					final String searchOptionsString = (String) elements[2];
					final String operationGUID = (String) elements[3];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							HistorySearchOptions options = HistorySearchOptions
							.createFromSerializedForm(searchOptionsString);

							List<String> resultList = new ArrayList<String>();

							if (options != null) {
								FlowHistory[] histories = mClusterSupport
								.getManager().getFlowHistory(
										sessionID, options);

								for (int i = 0; i < histories.length; i++) {
									FlowHistory history = histories[i];
									resultList.add(history.toSerializedForm());
								}
							}
							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "SearchHistory_Response";
							data[1] = operationGUID; // encode guid
							data[2] = resultList.toArray(new String[0]);
							message.setObject(data);
							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return (operationGUID);
				}

				if (opName.equals("SearchHistory_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow IDs, GUID]. The reply is a String[] of
				// serialized flow definitions.
				if (opName.equals("GetFlowDefinitions")) {
					final String sessionID = (String) elements[1];
					final String[] flowIDs = (String[]) elements[2];
					final String operationGUID = (String) elements[3];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							TopLevelFlow[] flows = mClusterSupport.getManager()
							.getFlowDefinitions(sessionID, flowIDs);

							List<String> resultList = new ArrayList<String>();

							for (int i = 0; i < flows.length; i++) {
								TopLevelFlow flow = flows[i];

								resultList.add(flow.toSerializedForm());
							}

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "GetFlowDefinitions_Response";
							data[1] = operationGUID; // encode guid
							data[2] = resultList.toArray(new String[0]);
							message.setObject(data);
							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return (operationGUID);
				}

				if (opName.equals("GetFlowDefinitions_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, instance IDs, GUID]. The reply is a String[] of
				// serialized flow instances.
				if (opName.equals("GetInstanceDefinitions")) {
					final String sessionID = (String) elements[1];
					final String[] instanceIDs = (String[]) elements[2];
					final String operationGUID = (String) elements[3];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							FlowInstance[] flows = mClusterSupport.getManager()
							.getInstanceDefinitions(sessionID,
									instanceIDs);

							List<String> resultList = new ArrayList<String>();

							for (int i = 0; i < flows.length; i++) {
								FlowInstance flowInstance = flows[i];

								resultList.add(flowInstance.toSerializedForm());
							}

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "GetInstanceDefinitions_Response";
							data[1] = operationGUID; // encode guid
							data[2] = resultList.toArray(new String[0]);
							message.setObject(data);
							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return (operationGUID);
				}

				if (opName.equals("GetInstanceDefinitions_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow name, GUID]. The reply carries the flow ID
				// returned by the manager, which may be null.
				if (opName.equals("GetFlowByName")) {
					final String sessionID = (String) elements[1];
					final String flowName = (String) elements[2];
					final String operationGUID = (String) elements[3];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							String flowID = mClusterSupport.getManager()
							.getFlowID(sessionID, flowName);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "GetFlowByName_Response";
							data[1] = operationGUID; // encode guid
							data[2] = flowID;
							message.setObject(data);
							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return null;
				}

				if (opName.equals("GetFlowByName_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);

					return null;
				}

				// Layout is [op, session ID, flow ID, instance ID, job ID, start position as Long,
				// max characters as Integer, GUID]. The reply packs the count of characters read
				// and the text read into elements 2 and 3.
				if (opName.equals("GetOutputData")) {
					final String sessionID = (String) elements[1];
					final String flowID = (String) elements[2];
					final String instanceID = (String) elements[3];
					final String jobID = (String) elements[4];
					final Long startPos = (Long) elements[5];
					final Integer maxChars = (Integer) elements[6];

					final String operationGUID = (String) elements[7];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							StringBuffer buffer = new StringBuffer();

							int charsRead = mClusterSupport.getManager()
							.getOutputStreamData(sessionID, flowID,
									instanceID, jobID, startPos,
									maxChars, buffer);

							Message message = new Message();
							Object[] data = new Object[4];
							data[0] = "GetOutputData_Response";
							data[1] = operationGUID; // encode guid
							data[2] = charsRead;
							data[3] = buffer.toString();
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);

						}
					});

					return operationGUID;
				}

				if (opName.equals("GetOutputData_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];

					int charsRead = ((Integer) elements[2]).intValue();

					String readData = (String) elements[3];

					// Wrapping the count and the text into one object lets the waiting caller get
					// both from a single getResponse.
					OutputHolder holder = new OutputHolder(charsRead, readData);

					mClusterSupport.setResponse(guid, holder);

					return null;
				}

				// Layout is [op, GUID]. Each renderer snapshot is sent in its serialize() form
				// inside a String[].
				if (opName.equals("GetRendererSnapshots")) {

					final String operationGUID = (String) elements[1];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);
							Collection<JobRendererInfo> infos = mClusterSupport
							.getManager().getJobRendererSnapshots();

							Message message = new Message();

							Object[] data = new Object[3];
							data[0] = "GetRendererSnapshots_Response";
							data[1] = operationGUID; // encode guid

							List<String> serInfos = new ArrayList<String>();

							for (JobRendererInfo info : infos) {
								serInfos.add(info.serialize());
							}

							data[2] = serInfos.toArray(new String[0]);
							message.setObject(data);
							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("GetRendererSnapshots_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Same layout and reply shape as GetOutputData, but reads the job's error stream.
				if (opName.equals("GetErrorData")) {
					final String sessionID = (String) elements[1];
					final String flowID = (String) elements[2];
					final String instanceID = (String) elements[3];
					final String jobID = (String) elements[4];
					final Long startPos = (Long) elements[5];
					final Integer maxChars = (Integer) elements[6];

					final String operationGUID = (String) elements[7];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							StringBuffer buffer = new StringBuffer();

							int charsRead = mClusterSupport.getManager()
							.getErrorStreamData(sessionID, flowID,
									instanceID, jobID, startPos,
									maxChars, buffer);

							Message message = new Message();
							Object[] data = new Object[4];
							data[0] = "GetErrorData_Response";
							data[1] = operationGUID; // encode guid
							data[2] = charsRead;
							data[3] = buffer.toString();
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);

						}
					});

					return operationGUID;
				}

				if (opName.equals("GetErrorData_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];

					int charsRead = ((Integer) elements[2]).intValue();

					String readData = (String) elements[3];

					OutputHolder holder = new OutputHolder(charsRead, readData);

					mClusterSupport.setResponse(guid, holder);

					return null;
				}

				// Layout is [op, user ID, password string or null, GUID]. The password is wrapped
				// into a SealedString only when present.
				if (opName.equals("CreateSession")) {
					final String userID = (String) elements[1];
					final SealedString password = (elements[2] == null) ? null
							: new SealedString((String) elements[2]);

					final String operationGUID = (String) elements[3];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							AbstractUserSession session = mClusterSupport
							.getManager().createSession(userID,
									password);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "CreateSession_Response";
							data[1] = operationGUID; // encode guid
							// A null element 2 tells the caller that no session was created.
							data[2] = (session != null) ? session.toSerializedForm() : null;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);

						}
					});

					return null;
				}

				if (opName.equals("CreateSession_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, GUID]. The reply carries the manager's boolean
				// result.
				if (opName.equals("TerminateSession")) {
					final String sessionID = (String) elements[1];
					final String operationGUID = (String) elements[2];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							boolean success = mClusterSupport.getManager()
							.terminateSession(sessionID);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "TerminateSession_Response";
							data[1] = operationGUID; // encode guid
							data[2] = success;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);

						}
					});

					return null;
				}

				if (opName.equals("TerminateSession_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow XML strings, GUID]. Each definition is parsed
				// separately; one that fails is logged and left out, and only the parsed flows are
				// passed to addFlows.
				if (opName.equals("AddFlows")) {
					final String sessionID = (String) elements[1];
					final String[] flowDefs = (String[]) elements[2];
					final String operationGUID = (String) elements[3];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							List<TopLevelFlow> newFlows = new ArrayList<TopLevelFlow>();

							for (int i = 0; i < flowDefs.length; i++) {
								String flowString = flowDefs[i];
								TopLevelFlow flow;
								try {
									flow = TopLevelFlow
									.createFromXML(
											new BufferedReader(
													new StringReader(
															flowString)),
															mClusterSupport.getManager()
															.getLogger());
									newFlows.add(flow);
								} catch (Exception e) {
									mClusterSupport.mLogger.logMessage(
											Level.WARNING, e);
								}

							}

							String[] flowIDs = mClusterSupport.getManager()
							.addFlows(sessionID,
									newFlows.toArray(new TopLevelFlow[0]));

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "AddFlows_Response";
							data[1] = operationGUID; // encode guid
							data[2] = flowIDs;

							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("AddFlows_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow XML, GUID]. success stays false when parsing or
				// the update throws, and the reply is sent in every case.
				if (opName.equals("UpdateFlow")) {
					final String sessionID = (String) elements[1];
					final String flowDef = (String) elements[2];

					final String operationGUID = (String) elements[3];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							boolean success = false;

							TopLevelFlow flow;
							try {
								flow = TopLevelFlow.createFromXML(
										new BufferedReader(new StringReader(
												flowDef)),
												mClusterSupport.getManager()
												.getLogger());

								success = mClusterSupport.getManager()
								.updateFlow(sessionID, flow);
							} catch (Exception e) {
								mClusterSupport.mLogger.logMessage(
										Level.WARNING, e);
							}

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "UpdateFlow_Response";
							data[1] = operationGUID; // encode guid
							data[2] = success;

							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("UpdateFlow_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);
					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow instance IDs, force flag, GUID]. The reply lists
				// the IDs the manager reports as failed.
				if (opName.equals("KillFlows")) {
					final String sessionID = (String) elements[1];
					final String[] flowInstanceIDs = (String[]) elements[2];
					final Boolean force = (Boolean) elements[3];

					final String operationGUID = (String) elements[4];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {
							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							String[] failedIDs = mClusterSupport.getManager()
							.killFlowInstances(sessionID, flowInstanceIDs, force);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "KillFlows_Response";
							data[1] = operationGUID; // encode guid
							data[2] = failedIDs;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("KillFlows_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow IDs, GUID]. The reply lists the IDs the manager
				// held successfully; ReleaseFlows below mirrors this.
				if (opName.equals("HoldFlows")) {
					final String sessionID = (String) elements[1];
					final String[] flowIDs = (String[]) elements[2];
					final String operationGUID = (String) elements[3];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							String[] successfulIDs = mClusterSupport
							.getManager().holdFlows(sessionID,
									flowIDs);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "HoldFlows_Response";
							data[1] = operationGUID; // encode guid
							data[2] = successfulIDs;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("HoldFlows_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				if (opName.equals("ReleaseFlows")) {
					final String sessionID = (String) elements[1];
					final String[] flowIDs = (String[]) elements[2];
					final String operationGUID = (String) elements[3];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							String[] successfulIDs = mClusterSupport
							.getManager().releaseFlows(sessionID,
									flowIDs);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "ReleaseFlows_Response";
							data[1] = operationGUID; // encode guid
							data[2] = successfulIDs;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("ReleaseFlows_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}
				// Layout is [op, session ID, flow instance ID, sub-item ID, force flag, GUID]. The
				// reply is the manager's boolean.
				if (opName.equals("KillExecutionItem")) {
					final String sessionID = (String) elements[1];
					final String flowInstanceID = (String) elements[2];
					final String subItemID = (String) elements[3];
					final Boolean force = (Boolean) elements[4];
					final String operationGUID = (String) elements[5];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {
							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							boolean success = mClusterSupport
							.getManager().killExecutionItem(sessionID,
									flowInstanceID,
									subItemID, force);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "KillExecutionItem_Response";
							data[1] = operationGUID; // encode guid
							data[2] = success;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("KillExecutionItem_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow instance ID, sub-item ID, GUID]. The reply is
				// the manager's boolean.
				if (opName.equals("TriggerExecutionItem")) {
					final String sessionID = (String) elements[1];
					final String flowInstanceID = (String) elements[2];
					final String subItemID = (String) elements[3];

					final String operationGUID = (String) elements[4];
					ThreadPool.instance().executeAsynchronously(new Runnable() {

						public void run() {
							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							boolean success = mClusterSupport
							.getManager().triggerExecutionItem(
									sessionID, flowInstanceID,
									subItemID);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "TriggerExecutionItem_Response";
							data[1] = operationGUID; // encode guid
							data[2] = success;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("TriggerExecutionItem_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow IDs, GUID]. The reply lists the IDs that failed
				// to delete.
				if (opName.equals("DeleteFlows")) {
					final String sessionID = (String) elements[1];
					final String[] flowIDs = (String[]) elements[2];
					final String operationGUID = (String) elements[3];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							String[] failedIDs = mClusterSupport.getManager()
							.deleteFlows(sessionID, flowIDs);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "DeleteFlows_Response";
							data[1] = operationGUID; // encode guid
							data[2] = failedIDs;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);

						}
					});

					return operationGUID;
				}

				if (opName.equals("DeleteFlows_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, flow IDs, GUID]. The reply lists the instance IDs
				// created by the run.
				if (opName.equals("RunFlows")) {
					final String sessionID = (String) elements[1];
					final String[] flowIDs = (String[]) elements[2];
					final String operationGUID = (String) elements[3];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							String[] newInstanceIDs = mClusterSupport
							.getManager().runFlows(sessionID,
									flowIDs);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "RunFlows_Response";
							data[1] = operationGUID; // encode guid
							data[2] = newInstanceIDs;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("RunFlows_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];

					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, GUID]. The result is passed back as a Boolean object.
				if (opName.equals("IsAdministrator")) {
					final String sessionID = (String) elements[1];

					final String operationGUID = (String) elements[2];
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							Boolean result = mClusterSupport
							.getManager().isAdministrator(sessionID);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "IsAdministrator_Response";
							data[1] = operationGUID; // encode guid
							data[2] = result;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);

						}
					});

					return null;

				}
				if (opName.equals("IsAdministrator_Response")) {
					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, session ID, GUID]. Each ID info goes back in its serialized form
				// inside a String[].
				if (opName.equals("GetAllFlowIDs")) {
					final String sessionID = (String) elements[1];

					final String operationGUID = (String) elements[2];

					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							TopLevelFlowIDInfo[] idInfos = mClusterSupport
							.getManager().getAllFlowIDs(sessionID);

							List<String> results = new ArrayList<String>();

							for (int i = 0; i < idInfos.length; i++) {
								TopLevelFlowIDInfo info = idInfos[i];
								results.add(info.toSerializedForm());
							}

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "GetAllFlowIDs_Response";
							data[1] = operationGUID; // encode guid
							data[2] = results.toArray(new String[0]);
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);

						}
					});

					return operationGUID;

				}

				if (opName.equals("GetAllFlowIDs_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Layout is [op, flow IDs, GUID, start time in milliseconds]; the GUID comes
				// before the time here, unlike the other operations.
				if (opName.equals("GetNextTriggerTimes")) {
					final String[] flowIDs = (String[]) elements[1];
					final String operationGUID = (String) elements[2];
					final long startTime = ((Long) elements[3]).longValue();
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {

							mClusterSupport.mLogger.logMessage(Level.FINEST,
									"Using thread to perform JGroups cluster operation: "
											+ opName);

							List<String> inputs = new ArrayList<String>();

							inputs.addAll(Arrays.asList(flowIDs));

							// The milliseconds are rebuilt into a Calendar in this node's default
							// time zone before the manager computes the next times.
							Calendar startCal = Calendar.getInstance();

							startCal.setTimeInMillis(startTime);

							List<Long> results = mClusterSupport.getManager()
							.getNextTriggerTimes(inputs, startCal);

							Long[] numbers = results.toArray(new Long[0]);

							Message message = new Message();
							Object[] data = new Object[3];
							data[0] = "GetNextTriggerTimes_Response";
							data[1] = operationGUID; // encode guid
							data[2] = numbers;
							message.setObject(data);

							mClusterSupport.postReplyMessage(message, caller);
						}
					});

					return operationGUID;
				}

				if (opName.equals("GetNextTriggerTimes_Response")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster response operation: "
									+ opName);

					String guid = (String) elements[1];
					mClusterSupport.setResponse(guid, elements[2]);
					return null;
				}

				// Sent by killJob. No reply is sent back, and the kill runs only if this node has
				// a manager attached.
				if (opName.equals("KillJob")) {
					final String rendevousID = (String) elements[1];

					// the force flag is sent as the third element
					boolean force = false;
					// When no third Boolean element is present, the kill is not forced.
					if (elements.length >= 3 && elements[2] instanceof Boolean)
						force = ((Boolean) elements[2]).booleanValue();

					final boolean finalForce = force;
					ThreadPool.instance().executeAsynchronously(new Runnable() {
						public void run() {
							if (mClusterSupport.getManager() != null) {
								mClusterSupport.mLogger.logMessage(Level.FINEST,
										"Using thread to perform JGroups cluster operation: "
												+ opName);

								mClusterSupport.getManager()
								.getExecutionProvider().killJob(
										rendevousID, finalForce);
							}
						}
					});

					return null;
				}

				// Answered synchronously: the returned Integer is the reply that
				// assignExecutionContext compares across nodes.
				if (opName.equals("GetAcceptJobScore")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster operation: " + opName);

					String requirements = (String) elements[1];

					RunningJobResourceRequirements runningReq = RunningJobResourceRequirements
					.createObjectFromSerializedForm(requirements);

					return mClusterSupport
							.getAcceptJobScore(runningReq);
				}

				// Layout is [op, running job ID, status code, exit code]. The work goes to the
				// manager's no-persistence async queue instead of the thread pool, and no reply is
				// sent.
				if (opName.equals("MarkJobFinished")) {
					final String runningJobID = (String) elements[1];
					final int statusCode = ((Integer) elements[2]).intValue();
					final int exitCode = ((Integer) elements[3]).intValue();

					mClusterSupport.getManager().addActionToNoPersistenceAsyncQueue(
							new DeferredManagerAction(mClusterSupport.getManager()) {
								public void execute() throws ShutdownException {
									mClusterSupport.mLogger.logMessage(Level.FINEST,
											"Using thread to perform JGroups cluster operation: "
													+ opName);
									mClusterSupport.getManager().markJobFinished(
											runningJobID,
											statusCode, exitCode);
								}
							});
					return null;
				}

				// Answered synchronously: the execution provider's return value is the reply that
				// executeJob tests against Boolean.TRUE. Element 3 is null when the sender had no
				// user.
				if (opName.equals("ExecuteJobOnWorker")) {

					mClusterSupport.mLogger.logMessage(Level.FINEST,
							"Performing JGroups cluster operation: " + opName);

					String jobDef = (String) elements[1];
					Job job = Job.createFromXML(new BufferedReader(
							new StringReader(jobDef)), mClusterSupport.mLogger);

					String rendevousID = (String) elements[2];

					String userString = (String) elements[3];

					String flowInstanceID = (String) elements[4];

					String flowID = (String) elements[5];

					UserInfo userInfo = null;

					if (userString != null)
						userInfo = UserInfo.createFromData(userString);

					return mClusterSupport.getManager()
					.getExecutionProvider().execute(job, flowID,
							flowInstanceID, rendevousID, userInfo);
				}

				// Layout is [op, running job ID, start time as Long, renderer, optional queue
				// name]. jobQueue is null when the fifth element is absent.
				if (opName.equals("UpdateJobStart")) {
					final String runningJobID = (String) elements[1];
					final long startTime = ((Long) elements[2]).longValue();
					final String renderer = (String) elements[3];

					String tempRunQueue = null;

					if (elements.length > 4)
						tempRunQueue = (String) elements[4];

					final String jobQueue = tempRunQueue;

					mClusterSupport.getManager().addActionToNoPersistenceAsyncQueue(
							new DeferredManagerAction(mClusterSupport.getManager()) {
								public void execute() throws ShutdownException {
									mClusterSupport.mLogger.logMessage(Level.FINEST,
											"Using thread to perform JGroups cluster operation: "
													+ opName);

									mClusterSupport.getManager().updateJobStartInfo(
											runningJobID, startTime,
											renderer, jobQueue);
								}
							});
					return null;
				}

				// Operation names that match no branch are logged and answered with null.
				mClusterSupport.mLogger.logMessage(Level.WARNING,
						"Unknown operation attempted: " + opName);

				return null;
			} catch (Exception e) {
				// Any failure, such as a bad cast or a missing element, is logged, and the request
				// is answered with null.
				mClusterSupport.mLogger.logMessage(Level.WARNING, e);
				return null;
			}
		}
	}

	/**
	 * Sends a "_Response" message to the requesting node over the main dispatcher of the manager's
	 * clustering server, where MyRequestHandler passes it to setResponse. The call blocks up to
	 * mTimeOutMS; failures are only printed, so the waiting caller then never sees a result.
	 */
	private void postReplyMessage(Message message, Address target) {
		List<Address> targetNodes = new ArrayList<Address>();
		targetNodes.add(target);

		JGroupsClusterSupport cluster = (JGroupsClusterSupport) getManager()
		.getExecutionProvider().getClusteringServer();

		RequestOptions opts = new RequestOptions(ResponseMode.GET_ALL, mTimeOutMS)
		.flags(Message.Flag.DONT_BUNDLE, Message.Flag.NO_FC);

		try {
			cluster.getDispatcher().castMessage(
					targetNodes, message.getBuffer2(), opts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the superclass cleanup first, then closes the channels and stops the dispatchers.
	 * Fields keep their references; reinitialize clears the ones it needs rebuilt.
	 */
	public void cleanup() {
		super.cleanup();
		if (mChannel != null)
			mChannel.close();

		if (mHashChannel != null)
			mHashChannel.close();

		if (mExecutionChannel != null)
			mExecutionChannel.close(); // could be not initialized in subclasses

		if (mDispatcher != null)
			mDispatcher.stop();

		if (mExecutionDispatcher != null)
			mExecutionDispatcher.stop(); // could be null for subclasses
	}

	/**
	 * Broadcasts [GetAcceptJobScore, serialized requirements] to every member of the execution
	 * group (a null target list) and keeps the sender with the highest positive score; on a tie
	 * the first one seen stays. For example, replies A=40, B=72 and C=null pick B. Returns null
	 * when no node qualifies or the cast fails.
	 */
	public ExecutionContext assignExecutionContext(RunningJob rj) {
		Message message = new Message();

		/* Here we can specify the operation on worker node to execute */
		Object[] data = new Object[2];
		data[0] = "GetAcceptJobScore";

		JobResourceRequirements requirements = rj.getJob()
		.getJobResourceRequirements();

		RunningJobResourceRequirements runningRequirements = null;

		// Jobs without resource requirements still get an empty requirements object, so workers
		// always receive one to parse.
		if (requirements == null) {
			runningRequirements = new RunningJobResourceRequirements();
		} else {
			runningRequirements = new RunningJobResourceRequirements(requirements);
		}

		runningRequirements.setUser(rj.getUserName());
		runningRequirements.setCommandLine(rj.getJob().getCommand());

		data[1] = runningRequirements.toSerializedForm();

		message.setObject(data);

		RequestOptions opts = new RequestOptions(ResponseMode.GET_ALL, mTimeOutMS)
		.flags(Message.Flag.DONT_BUNDLE, Message.Flag.NO_FC);

		Rsp<Object> bestRsp = null;
		Address sender = null;
		Address bestSender = null;
		// everyone to evaluate the proposed run job operation
		try {
			RspList<Object> response = getExecutionDispatcher().castMessage(
					null, message.getBuffer2(), opts);
			for (Map.Entry<Address, Rsp<Object>> entry : response
			.entrySet()) {
				sender = entry.getKey(); // it's an invalid sender if no values
				// are ever returned
				Rsp<Object> rsp = entry.getValue();

				// A null value means that member timed out, failed, or gave no answer, so it is
				// not a candidate.
				if (rsp.getValue() == null)
					continue; // error or can't execute this kind of job

				// The reply is parsed from its string form, so a non-numeric reply throws, and the
				// method falls through to the catch block.
				int score = Integer.parseInt(rsp.getValue().toString());

				if (score > 0
						&& (bestRsp == null || score > Integer.parseInt(bestRsp
								.getValue().toString()))) {
					bestRsp = rsp;
					bestSender = sender; // remember who we should send it to
				}

				if (bestRsp == null) { // can't execute or some error
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bestSender != null ? new JGroupsExecutionContext(this, bestSender) : null;
	}

	/**
	 * Adds or replaces one session and its user in the replicated maps. The maps are changed in
	 * place and then put back under their keys, because only a put is replicated to the other
	 * nodes.
	 */
	public void persistSessionHook(UserInfo user, AbstractUserSession session) {
		Map<String, String> sessionMap = (Map) mDataHash.get(SessionKey);

		Map<String, String> userMap = (Map) mDataHash.get(UserKey);

		// On first use an empty map is stored, then it is stored again with content at the end of
		// the method.
		if (sessionMap == null) {
			sessionMap = new HashMap<String, String>();
			mDataHash.put(SessionKey, sessionMap);
		}

		if (userMap == null) {
			userMap = new HashMap<String, String>();
			mDataHash.put(UserKey, userMap);
		}

		sessionMap.put(session.getSessionID(), session.toSerializedForm());

		userMap.put(user.getUserID(), user.toSerializedForm());

		mDataHash.put(SessionKey, sessionMap);
		mDataHash.put(UserKey, userMap);
	}

	/**
	 * Replaces the used trigger times stored for one flow; the whole table is put back so the
	 * change is replicated.
	 */
	public void saveUsedTimes(String flowID, Map<String, Long> usedTimes) {
		Map<String, Map<String, Long>> currentHashTable = (Map) mDataHash
		.get(TriggerTimesKey);

		if (currentHashTable == null) {
			currentHashTable = new HashMap<String, Map<String, Long>>();
			mDataHash.put(TriggerTimesKey, currentHashTable);
		}

		currentHashTable.put(flowID, usedTimes);

		mDataHash.put(TriggerTimesKey, currentHashTable);
	}

	/**
	 * Returns a new outer map, so callers can add or remove flows without touching the replicated
	 * table; the per-flow inner maps are the same objects. An empty map is returned when nothing
	 * has been saved.
	 */
	public Map<String, Map<String, Long>> getUsedTimesImpl() {
		Map<String, Map<String, Long>> currentHashTable = (Map) mDataHash
		.get(TriggerTimesKey);

		if (currentHashTable != null) { // return a copy since we don't want
			// original table modified
			Map<String, Map<String, Long>> copy = new HashMap<String, Map<String, Long>>();
			copy.putAll(currentHashTable);
			return copy;
		} else {
			return new HashMap<String, Map<String, Long>>();
		}
	}

	public boolean isEligibleMaster() {
		return mIsEligibleMaster;
	}

	/**
	 * Marks the node eligible and tries at once to claim mastership, which takes effect only in
	 * limiting mode with a manager attached.
	 */
	public void setIsEligibleMaster() {
		mIsEligibleMaster = true;

		becomeMaster(false);
	}

	/**
	 * Acts only when the node is eligible, masters are limited and a manager is attached.
	 * Mastership is assumed before this address is published, so if assumeMastership throws,
	 * MasterKey keeps its old value. The address is written whatever MasterKey held before.
	 */
	public void becomeMaster(boolean reinit) {
		if (mIsEligibleMaster && mIsLimitingMasters && getManager() != null) {
			try {
				getManager().getExecutionProvider().assumeMastership();

				mDataHash.put(MasterKey, mChannel.getAddress());

				updateMasterStatus(mChannel.getAddress(), reinit);
				mLogger.logMessage(Level.INFO, "This node is now the master");
			} catch (Exception e) {
				mLogger.logMessage(Level.FINE,
						"Node failed to become master: " + mChannel.getAddress());
			}
		}
	}

	public long getTimeout() {
		return mTimeOutMS;
	}

	public void setTimeout(long timeoutMS) {
		mTimeOutMS = timeoutMS;
	}

	// we need to move master back and forth between servers
	protected void setManager(FlowManager manager) {
		super.setManager(manager);
		becomeMaster(false);
	}

	/**
	 * Replaces the value between "mcast_port=" and the next ';'. For example,
	 * "UDP(mcast_port=1000;ip_ttl=8)" with port 2000 becomes "UDP(mcast_port=2000;ip_ttl=8)". The
	 * string comes back unchanged when the key is absent or no ';' follows it.
	 */
	protected static String changeCurrentPort(String channelPropertiesString,
			int newPort) {
		String searchString = "mcast_port=";

		// A null or empty configuration becomes "udp.xml", which contains no mcast_port and is
		// therefore returned as is.
		if (channelPropertiesString == null
				|| channelPropertiesString.length() == 0)
			channelPropertiesString = "udp.xml"; // use JGroups default if
		// nothing specified

		int mc = channelPropertiesString.indexOf(searchString);
		if (mc >= 0) {
			int nextSemi = channelPropertiesString.indexOf(';', mc);

			if (nextSemi >= 0) {
				channelPropertiesString = channelPropertiesString.substring(0,
						mc + searchString.length())
						+ newPort
						+ channelPropertiesString.substring(nextSemi);
			}
		}
		return channelPropertiesString;
	}

	/**
	 * Tears down and rebuilds all channels with the stored group name, configuration and timeout.
	 * Clearing mExecutionChannel lets initialize create it again, and initialize replaces the hash
	 * channel and mDataHash itself.
	 */
	public void reinitialize() throws Exception {
		cleanup(); // discard channels; start over; let's assume problems with
		// remote servers
		mChannel = null;
		mExecutionChannel = null;

		initialize(mGroupName, mChannelPropertiesString, mTimeOutMS);
	}

	/**
	 * Must be called before the request is sent: setResponse ignores GUIDs it does not know, so an
	 * early reply would be lost.
	 */
	public void addResponder(Thread waitingThread, String guid) {
		synchronized (mResponderMap) {
			mResponderMap.put(guid, new ResponseHolder(waitingThread));
		}
	}

	/**
	 * A reply for an unknown GUID, for example one arriving after getResponse removed the entry,
	 * is dropped.
	 */
	public void setResponse(String guid, Object result) {
		synchronized (mResponderMap) {
			ResponseHolder holder = mResponderMap.get(guid);

			if (holder != null) {
				holder.setResult(result);
				holder.clearThread();
			}
		}
	}

	/**
	 * One-shot: the entry is removed, so a second call with the same GUID returns null. null is
	 * also returned for an unknown GUID or a null result.
	 */
	public Object getResponse(String guid) {
		synchronized (mResponderMap) {
			ResponseHolder holder = mResponderMap.remove(guid);

			if (holder != null)
				return holder.getResult();
			else
				return null;
		}
	}

	/**
	 * Lets a caller poll for a reply without removing it; false for an unknown GUID.
	 */
	public boolean hasResponse(String guid) {
		synchronized (mResponderMap) {
			ResponseHolder holder = mResponderMap.get(guid);

			if (holder != null)
				return holder.isValueSet();
			else
				return false;
		}
	}

	/**
	 * Carries the character count and the text of one output or error stream read, as filed by the
	 * GetOutputData and GetErrorData reply branches.
	 */
	static class OutputHolder {
		private int mCharsRead;

		private String mData;

		public OutputHolder(int charsRead, String data) {
			mCharsRead = charsRead;

			mData = data;
		}

		public int getCharsRead() {
			return mCharsRead;
		}

		public String getData() {
			return mData;
		}
	}

}
