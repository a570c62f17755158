package com.ralnoro.entities;

import java.util.UUID;

/**
 * Globally unique identifiers for sessions, flows, instances and requests.
 */
public class GUID {
	public static String newGUID() {
		return UUID.randomUUID().toString();
	}
}
