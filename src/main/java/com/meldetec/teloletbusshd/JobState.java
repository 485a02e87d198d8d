/*
 * PlaylistExpander and PlaylistFileStore step through these, and a cancel may come from another
 * thread.
 */
package com.meldetec.teloletbusshd;

/**
 * Life of a playlist job (a file read or write, an expansion).
 */
enum JobState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
