/*
 * PlaylistAdapter marks the current row only while Playing or Paused.
 */
package com.meldetec.teloletbusshd;

/**
 * States of AudioService's player. The names travel as the STATE extra of its broadcasts.
 */
enum PlayerState {
	Idle, Preparing, Playing, Paused, Stopped
}
