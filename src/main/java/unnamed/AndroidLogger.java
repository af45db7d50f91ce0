/*
 * Logger that writes INFO-level messages to the Android log while its threshold allows them.
 */
package unnamed;

import android.util.Log;

public final class AndroidLogger implements Logger {
  private int level;

  public AndroidLogger(byte b) {
    this.level = Log.INFO;
  }

  public AndroidLogger() {
    this.level = Log.DEBUG;
  }

  @Override
  public final boolean isLoggable(int level) {
    // Lower levels are more verbose, so a DEBUG threshold still passes INFO.
    return this.level <= level;
  }

  @Override
  public final void log(String str, String str2) {
    if (this.isLoggable(Log.INFO)) {
      Log.println(Log.INFO, str, str2);
    }
  }
}
