/*
 * Static helpers that send info lines, and errors with their stack trace, to android.util.Log.
 */
package sapp.pdr;

import android.util.Log;

public final class PdrLog {

  public static void info(String tag, String message) {
    Log.i(tag, message);
  }

  public static void error(String tag, String message, Throwable error) {
    Log.e(tag, message, error);
  }
}
