package com.vallalor.connect.service;

import com.elverel.util.LogHelpers;

public class QueryHelpers {
  static final int MAX_QUERY_LOG_LENGTH = 1024;

  /**
   * Format a query for the logs: obscured when it holds a blacklisted word, and cut to
   * MAX_QUERY_LOG_LENGTH characters unless the full query is asked for.
   */
  public static String formatQueryForLogs(String query, boolean full) {
    if (query == null) {
      return "";
    }
    String sanitized = LogHelpers.getSanitizedConnectString(query);
    if (full || sanitized.length() <= MAX_QUERY_LOG_LENGTH) {
      return sanitized;
    }
    return sanitized.substring(0, MAX_QUERY_LOG_LENGTH) + "...";
  }
}
