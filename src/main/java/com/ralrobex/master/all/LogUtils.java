package com.ralrobex.master.all;

public class LogUtils {
  // Logging is a no-op.
  public static void logMessage(String message) {
  }

  /**
   * Both methods discard their arguments, but callers still pay to build the message string.
   */
  public static void logTagged(String tag, String message) {
  }
}
