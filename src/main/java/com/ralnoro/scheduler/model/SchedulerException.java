/*
 * A checked exception for scheduler failures that carries a message and its cause.
 */
package com.ralnoro.scheduler.model;

public class SchedulerException extends Exception {
	public SchedulerException(String message, Throwable cause) {
		super(message, cause);
	}
}
