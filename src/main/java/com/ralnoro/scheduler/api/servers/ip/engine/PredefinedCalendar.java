/*
 * Declares no members; MasterServer's calendar operations take and return it.
 */
package com.ralnoro.scheduler.api.servers.ip.engine;

public class PredefinedCalendar {
}
