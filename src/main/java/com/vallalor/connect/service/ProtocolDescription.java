/*
 * Public, mutable pair of a protocol id and its URL.
 */
package com.vallalor.connect.service;

public class ProtocolDescription {

  public long protocolId;
  public String url;
  
  public ProtocolDescription(long protocolId, String url) {
    this.protocolId = protocolId;
    this.url = url;
  }

}
