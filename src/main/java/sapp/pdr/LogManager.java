/*
 * One shared instance whose write sends each line to android.util.Log at info level.
 */
package sapp.pdr;

import android.util.Log;

public final class LogManager {

  private static final LogManager INSTANCE = new LogManager();

  public static LogManager getInstance() {
    return INSTANCE;
  }

  public void write(String tag, String line) {
    Log.i(tag, line);
  }
}
