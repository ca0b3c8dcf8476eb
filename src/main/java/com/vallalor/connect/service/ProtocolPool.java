/*
 * Keeps the live Protocol instances of this service in a concurrent map keyed by protocol id, with
 * a separate map of per-id locks. constructProtocol takes the id from getProtocolId and returns an
 * existing instance for a known id, or builds a JDBC or OData protocol and stores it. getProtocol
 * looks one up, closeProtocol removes and closes it along with its lock entry, and orphan drops it
 * without closing. Callers serialize work on a protocol by pairing takeProtocolLock with
 * releaseProtocolLock on the same thread.
 */
package com.vallalor.connect.service;

import com.vallalor.connect.core.Threading;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.Protocol;
import com.elverel.jdbc.JDBCProtocolImpl;
import com.elverel.odata.ODataProtocolImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtocolPool {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolPool.class);

  /**
   * SQL state attached to the not-found error thrown by getProtocol.
   */
  public static final String SQL_STATE_DISCONNECT = "01002";

  // The protocol id is a monotonically increasing atomicLong;
  private AtomicLong m_nextId = new AtomicLong(1);

  /**
   * Counts orphan calls over the pool's life; nothing here decrements it.
   */
  private AtomicLong m_countOrphaned = new AtomicLong(0L);

  private Map<Long, Protocol> m_protocols = new ConcurrentHashMap<>();

  /**
   * Locks are created lazily by takeProtocolLock and live apart from the protocol map, so a lock
   * can exist for an id that has no protocol.
   */
  private Map<Long, ReentrantLock> m_locks = new ConcurrentHashMap<>();

  private final static String TABLEAU_CONNECT_PROTOCOL_ID_GENERATE =
	      "tableau.connect.protocol.id.generate";

  /**
   * Read once at class load; when true, ids come from m_nextId instead of the caller's attributes.
   */
  private final static boolean GENERATE_ID = Boolean.valueOf(System.getProperty(TABLEAU_CONNECT_PROTOCOL_ID_GENERATE));

  /**
   * Construct the Protocol, or return the existing one with the same id.
   */
  Protocol constructProtocol(ProtocolServiceProtos.ProtocolType type, String url,
    Map<String, String> properties, Map<String, String> attr) throws Exception {
    final long protocolId = getProtocolId(attr);

    // A known id returns the stored instance even if the type, url or maps differ from those it
    // was built with.
    if (m_protocols.containsKey(protocolId)) {
      return m_protocols.get(protocolId);
    }

    Protocol protocol = null;

    if (type == ProtocolServiceProtos.ProtocolType.JDBC) {
      // The JDBC protocol gets its own HashMap copies of both maps, while the OData one gets a
      // copy of attr only.
      protocol = new JDBCProtocolImpl(url, new HashMap<String, String>(properties), new HashMap<String, String>(attr), protocolId);
    } else if (type == ProtocolServiceProtos.ProtocolType.ODATA) {
      protocol = new ODataProtocolImpl(url, protocolId, properties,  new HashMap<>(attr));
    }
    else {
      throw new Exception(String.format("Unknown protocol type: %s", type.toString()));
    }
    
    m_protocols.put(protocolId, protocol);
    return protocol;
  }

  private long getProtocolId(Map<String, String> attr) {
    final long protocolId;
	// Generated ids start at 2, because m_nextId begins at 1 and incrementAndGet returns the
	// incremented value.
	if(GENERATE_ID) {
	  protocolId = m_nextId.incrementAndGet();
	} else {
	  if(!attr.containsKey(":protocol-id")) {
		throw new RuntimeException("Protocol attributes must contain protocol id.");
	  }
	  // A non-numeric value makes Long.parseLong throw NumberFormatException.
	  protocolId = Long.parseLong(attr.get(":protocol-id"));
	}
	return protocolId;
  }

  /**
   * Remove and close protocol if it exists.
   */
  void closeProtocol(long protocolId) throws Exception {
    final Protocol protocol = m_protocols.remove(protocolId);
    if (protocol != null) {
      protocol.close();
    }
    // The lock entry is dropped even when no protocol was stored under the id.
    m_locks.remove(protocolId);
  }

  /**
   * Remove protocol from map but do not attempt to close.
   */
  void orphan(long protocolId) {
    m_protocols.remove(protocolId);
    final long count = m_countOrphaned.incrementAndGet();
    // Each orphan logs the running count together with a thread dump.
    LOGGER.warn("Orphan connection count: {}\n{}", count, Threading.dumpThreads());
  }

  /**
   * Returns a description of each protocol; the URL is left empty.
   */
  List<ProtocolDescription> listProtocols() {
    final List<ProtocolDescription> descriptions = new ArrayList<>();
    synchronized (this) {
      for (java.util.Map.Entry<Long, Protocol> entry : m_protocols.entrySet()) {
        final ProtocolDescription description = new ProtocolDescription(entry.getKey(), "");
        descriptions.add(description);
      }
    }
    return descriptions;
  }

  Protocol getProtocol(long protocolId) throws Exception {
    final Protocol protocol = m_protocols.get(protocolId);
    if (protocol == null) {
      throw new SQLException(String.format("Protocol id %d not found", protocolId), SQL_STATE_DISCONNECT);
    }
    return protocol;
  }

  /**
   * Try to take the lock for a protocol, waiting up to 50 ms.
   *
   * @param protocolId protocol id
   * @return true if the lock obtained, false if unable to obtain the lock
   */
  boolean takeProtocolLock(long protocolId) {
    final ReentrantLock lock = m_locks.computeIfAbsent(protocolId, (id) -> new ReentrantLock());

    try {
      return lock.tryLock(50, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // If interrupted while waiting, report success only when this thread already held the lock.
      return lock.isHeldByCurrentThread();
    }
  }

  /**
   * Release the protocol lock if held by the current thread.
   *
   * @param protocolId protocol id
   */
  void releaseProtocolLock(long protocolId) {
    final ReentrantLock lock = m_locks.get(protocolId);
    // Checking ownership first means a release without a matching take is ignored instead of
    // making unlock throw IllegalMonitorStateException.
    if (null != lock && lock.isHeldByCurrentThread()) {
      lock.unlock();
    }
  }

  public long getSize() {
    return m_protocols.size();
  }

  public void closeAllProtocols() {
    // Protocols close in parallel and each failure is only logged; the entries stay in the map
    // afterwards.
    m_protocols.entrySet().parallelStream().forEach(kv -> {
      try {
        kv.getValue().close();
      } catch (Exception e) {
        LOGGER.error("Failure closing protocol.", e);
      }
    });
  }
}
