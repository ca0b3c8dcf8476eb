/*
 * Formats a snapshot of all live threads as text: for each thread, a line with its quoted name and
 * state, one tab-indented "at" line per stack frame, then a blank line.
 */
package com.vallalor.connect.core;

import java.util.Map;

public class Threading {

  /**
   * Returns the name, state and whole stack of every live thread.
   */
  public static String dumpThreads() {
    final StringBuilder dump = new StringBuilder();
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      dump.append('"').append(entry.getKey().getName()).append("\" ").append(entry.getKey().getState()).append('\n');
      for (StackTraceElement frame : entry.getValue()) {
        dump.append("\tat ").append(frame).append('\n');
      }
      dump.append('\n');
    }
    return dump.toString();
  }
}
