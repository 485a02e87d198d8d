/*
 * A plain two-constant enum with no fields or methods.
 */
package com.meldetec.teloletbusshd;

/**
 * Why a playlist moves on: the user asked (MANUAL) or the track ended (AUTOMATIC).
 */
enum AdvanceReason {
	MANUAL, AUTOMATIC
}
