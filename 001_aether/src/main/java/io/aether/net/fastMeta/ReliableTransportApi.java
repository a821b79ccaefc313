/*
 * Ties a reliable transport to a fast-meta API. The constructor builds an AutoFlushContext that
 * holds the local API and passes each flush's data to send, so outgoing calls leave through the
 * transport. Each payload the transport delivers is wrapped in a DataInOutStatic and handed to
 * meta.makeLocal with that same context. The short constructor takes the journal, reorder and
 * timeout limits from ReliableTransport's defaults.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOutStatic;

import java.time.Duration;

public abstract class ReliableTransportApi<T> extends ReliableTransport {
  final FastMetaApi<T, ? extends T> meta;
  final T localApi;
  final AutoFlushContext ctx;

  public ReliableTransportApi(FastMetaApi<T, ? extends T> meta, T localApi) {
    this(
        DEFAULT_MAX_JOURNAL_PACKETS,
        DEFAULT_MAX_JOURNAL_BYTES,
        DEFAULT_MAX_REORDER_PACKETS,
        DEFAULT_RETRANSMIT_TIMEOUT,
        DEFAULT_MAX_UNACKNOWLEDGED_AGE,
        meta,
        localApi);
  }

  public ReliableTransportApi(
      int maxJournalPackets,
      long maxJournalBytes,
      int maxReorderPackets,
      Duration retransmitTimeout,
      Duration maxUnacknowledgedAge,
      FastMetaApi<T, ? extends T> meta,
      T localApi) {
    super(maxJournalPackets, maxJournalBytes, maxReorderPackets, retransmitTimeout, maxUnacknowledgedAge);
    this.meta = meta;
    this.localApi = localApi;
    ctx = new AutoFlushContext();
    ctx.localApi = localApi;
    ctx.onFlushData(this::send);
  }

  @Override
  protected void deliverPayload(byte[] payload) {
    meta.makeLocal(ctx, new DataInOutStatic(payload));
  }
}
