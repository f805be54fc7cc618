package com.meldarel.aaaqp;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
