/*
 * Lookup tables that map each enum constant's ordinal to a small case number starting at 1, so
 * code can switch on an int. Each array is sized by its enum's values() at class load, and each
 * store sits in its own try, so a constant missing at run time raises NoSuchFieldError, which is
 * swallowed and leaves that slot at 0, a value that matches no case.
 */
package com.meldetec.teloletbusshd;

final class EnumOrdinalMap
{
  /**
   * Example: if SHUFFLE has ordinal 1, PLAYLIST_MODE_CASES[1] holds 2; any ordinal without a store
   * stays 0.
   */
  static final int[] PLAYLIST_MODE_CASES = new int[PlaylistMode.values().length];
  static final int[] PLAYLIST_STATUS_CASES;
  static final int[] PLAYER_STATE_CASES;
  static final int[] REPEAT_MODE_CASES;

  static
  {
    try
    {
      PLAYLIST_MODE_CASES[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      PLAYLIST_MODE_CASES[PlaylistMode.SHUFFLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    // Each later array is created just before its own stores and sized by its own enum.
    PLAYLIST_STATUS_CASES = new int[PlaylistStatus.values().length];
    try
    {
      PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      PLAYLIST_STATUS_CASES[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
    // PlayerState gets four case numbers, Preparing 1 through Paused 4; any further PlayerState
    // constant maps to 0.
    PLAYER_STATE_CASES = new int[PlayerState.values().length];
    try
    {
      PLAYER_STATE_CASES[PlayerState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      PLAYER_STATE_CASES[PlayerState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      PLAYER_STATE_CASES[PlayerState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      PLAYER_STATE_CASES[PlayerState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError e) {}
    REPEAT_MODE_CASES = new int[RepeatMode.values().length];
    try
    {
      REPEAT_MODE_CASES[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      REPEAT_MODE_CASES[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      REPEAT_MODE_CASES[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
  }
}
