/*
 * Turns a failed HTTP response into an unchecked exception with three texts. The full message is
 * the status line plus any non-JSON body. The details come from the error_description field of a
 * JSON body, and the message comes from its message field.
 */
package com.vallalor.oauth.requestors.galop;

import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GalopRefreshTokenRequestError extends RuntimeException {
  public static final JsonFactory JSON_FACTORY = new GsonFactory();

  public String m_message;
  public String m_details;
  public String m_defaultMessage;

  public static final Logger LOGGER = LoggerFactory.getLogger(GalopRefreshTokenRequestError.class);

  public GalopRefreshTokenRequestError(HttpResponse response) {
    String contentType = response.getContentType();

    Map<String, String> details = new HashMap<>();
    String detailString = "";
    try {
      // The JSON branch needs a non-2xx status, a content type and a body. The type check ignores
      // parameters, so "application/json" or "application/json; charset=ISO-8859-1" also match,
      // and anything else is read as plain text into detailString.
      if (!response.isSuccessStatusCode() && contentType != null && response.getContent() != null
          && HttpMediaType.equalsIgnoreParameters("application/json; charset=UTF-8", contentType)) {
        JSON_FACTORY.createJsonParser(response.getContent(), response.getContentCharset()).parse(details);
      } else {
        detailString = response.parseAsString();
      }
    } catch (IOException exception) {
      LOGGER.error("Exception thrown while parsing out GalopRefreshTokenRequestError: {}", exception);
    }
    StringBuilder message = HttpResponseException.computeMessageBuffer(response);
    if (detailString != null && !detailString.isEmpty()) {
      message.append(StringUtils.LINE_SEPARATOR).append(detailString);
    }

    m_message = message.toString();
    m_details = details.get("error_description");
    m_defaultMessage = details.get("message");
  }

  public String getFullMessage() { return m_message; }

  /**
   * Returns the JSON "message" field rather than the built status text, so it is null for non-JSON
   * bodies; getFullMessage gives the status line.
   */
  @Override
  public String getMessage() { return m_defaultMessage; }

  public String getDetails() { return m_details; }
}
