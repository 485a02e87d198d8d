package com.meldetec.teloletbusshd;

/**
 * Tables indexed by enum ordinal that give each listed constant a case number starting at 1. Slots
 * not listed stay 0, the array default.
 */
final class EnumOrdinalMap
{
  static final int[] $SwitchMap$com$meldetec$teloletbusshd$PlaylistMode = new int[PlaylistMode.values().length];
  static final int[] $SwitchMap$com$meldetec$teloletbusshd$PlaylistStatus;
  static final int[] $SwitchMap$com$meldetec$teloletbusshd$PlayerState;
  static final int[] $SwitchMap$com$meldetec$teloletbusshd$RepeatMode;

  static
  {
    // Each store is guarded on its own. If a constant is gone from its enum, NoSuchFieldError is
    // swallowed, only that slot stays 0, and the rest still load.
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    // Each array is sized from values().length, so it covers every constant of the enum as loaded
    // at run time.
    $SwitchMap$com$meldetec$teloletbusshd$PlaylistStatus = new int[PlaylistStatus.values().length];
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
    $SwitchMap$com$meldetec$teloletbusshd$PlayerState = new int[PlayerState.values().length];
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlayerState[PlayerState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$PlayerState[PlayerState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError e) {}
    $SwitchMap$com$meldetec$teloletbusshd$RepeatMode = new int[RepeatMode.values().length];
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e) {}
    try
    {
      $SwitchMap$com$meldetec$teloletbusshd$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e) {}
  }
}
