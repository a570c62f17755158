package com.ralnoro.scheduler.api.servers.ip.engine.jgroups;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jgroups.JChannel;
import org.jgroups.blocks.ReplicatedHashMap;
import org.jgroups.util.Util;

/**
 * The cluster's replicated map, whose state reaches a joining node entry by entry: JGroups
 * addresses, such as the master's, are Streamable but not Serializable, so the map cannot be
 * written as one serialized object, as ReplicatedHashMap itself does.
 */
class ReplicatedDataHash extends ReplicatedHashMap<Object, Object> {
	ReplicatedDataHash(JChannel channel) {
		super(channel);
	}

	@Override
	public void getState(OutputStream ostream) throws Exception {
		Map<Object, Object> copy = new HashMap<Object, Object>(map);
		DataOutputStream out = new DataOutputStream(ostream);
		out.writeInt(copy.size());
		for (Map.Entry<Object, Object> entry : copy.entrySet()) {
			Util.objectToStream(entry.getKey(), out);
			Util.objectToStream(entry.getValue(), out);
		}
		out.flush();
	}

	@Override
	public void setState(InputStream istream) throws Exception {
		DataInputStream in = new DataInputStream(istream);
		Map<Object, Object> state = new HashMap<Object, Object>();
		for (int count = in.readInt(); count > 0; count--)
			state.put(Util.objectFromStream(in), Util.objectFromStream(in));
		_clear();
		_putAll(state);
	}
}
