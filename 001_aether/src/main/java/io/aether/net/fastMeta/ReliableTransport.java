/*
 * Provides a reliable, ordered stream of byte payloads over a raw packet callback by tagging every
 * data packet with a generation and a sequence number. Sent payloads stay in a journal until a
 * cumulative ACK removes them; a timer resends stale entries and NACKs request missing ranges.
 * Incoming data is delivered in order, with a bounded reorder buffer for early arrivals. A full
 * journal, a NACK for packets no longer journaled, an entry unacknowledged too long, or a
 * generation mismatch triggers a REQUEST/READY/COMMIT/COMMIT_ACK handshake that moves both peers
 * to a new generation with counters at zero, while new sends wait in a queue. start() must precede
 * send and receive, and stateLock guards all mutable state.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOut;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ReliableTransport provides an ordered, reliable packet stream over a byte[] based transport.
 *
 * <p>Position values are loaded and saved through callbacks, and raw packet bytes are sent through
 * another callback.</p>
 *
 * <p>The transport itself decides when a full state synchronization is required. The application is
 * notified through {@link #synchronizeState(boolean, Runnable)} and must call the supplied callback
 * when its own state synchronization is finished.</p>
 */
public abstract class ReliableTransport implements AutoCloseable {

	/**
	 * The first byte of every packet is one of these tags; processReceived silently drops any
	 * other value.
	 */
	static final byte FLAG_DATA = 0x01;
	static final byte FLAG_NACK = 0x04;
	static final byte FLAG_ACK = 0x08;
	static final byte FLAG_SYNC_REQUEST = 0x10;
	static final byte FLAG_SYNC_READY = 0x11;
	static final byte FLAG_SYNC_COMMIT = 0x12;
	static final byte FLAG_SYNC_COMMIT_ACK = 0x13;

	/**
	 * A data packet is flag, generation and sequence number (1 + 8 + 8 = 17 bytes) followed by the
	 * payload. An ACK has the same 17-byte shape with an acknowledged sequence number, a NACK adds
	 * a second number for 25 bytes, and handshake packets carry only a generation (9 bytes).
	 */
	static final int DATA_HEADER_SIZE = 1 + Long.BYTES + Long.BYTES;
	static final int CONTROL_PACKET_SIZE = 1 + Long.BYTES + Long.BYTES;
	static final int NACK_PACKET_SIZE = 1 + Long.BYTES * 3;
	static final int SYNC_PACKET_SIZE = 1 + Long.BYTES;

	/**
	 * With these defaults the journal holds up to 1024 packets or 16 MiB of payload, and a stale
	 * packet is resent after 500 ms. An entry still unacknowledged after 30 s forces a new
	 * generation.
	 */
	protected final static int DEFAULT_MAX_JOURNAL_PACKETS = 1024;
	protected final static long DEFAULT_MAX_JOURNAL_BYTES = 16L * 1024L * 1024L;
	protected final static int DEFAULT_MAX_REORDER_PACKETS = 1024;
	protected final static Duration DEFAULT_RETRANSMIT_TIMEOUT = Duration.ofMillis(500);
	protected final static Duration DEFAULT_MAX_UNACKNOWLEDGED_AGE = Duration.ofSeconds(30);

	/**
	 * Guards the journal, buffers, counters and handshake flags, including
	 * StoredPacket.lastSendNanos.
	 */
	private final Object stateLock = new Object();

	/**
	 * receive() turns each packet into a task, and only the thread that wins `receiving` runs
	 * them. Incoming packets are therefore handled one at a time even when several threads call
	 * receive().
	 */
	private final ConcurrentLinkedQueue<Runnable> receivedPackets = new ConcurrentLinkedQueue<>();
	private final AtomicBoolean receiving = new AtomicBoolean();
	private final AtomicBoolean timerStarted = new AtomicBoolean();
	private final AtomicBoolean closed = new AtomicBoolean();

	/**
	 * The journal holds sent but unacknowledged packets by sequence number, and journalBytes is
	 * the sum of their payload lengths. The reorder buffer holds payloads that arrived ahead of
	 * nextExpectedSeqNo, and pendingPayloads holds sends deferred by a handshake.
	 */
	private final TreeMap<Long, StoredPacket> journal = new TreeMap<>();
	private final TreeMap<Long, byte[]> reorderBuffer = new TreeMap<>();
	private final ArrayDeque<byte[]> pendingPayloads = new ArrayDeque<>();

	private final int maxJournalPackets;
	private final long maxJournalBytes;
	private final int maxReorderPackets;
	private final long retransmitTimeoutNanos;
	private final long maxUnacknowledgedAgeNanos;

	/**
	 * Set once by start() under the lock; volatile so ensureReady and the timer can read it
	 * without locking.
	 */
	private volatile boolean initialized;
	private volatile ScheduledFuture<?> retransmitTask;

	/**
	 * These three values form the persisted Position; every change after start() is followed by
	 * savePositionLocked.
	 */
	private long generation;
	private long nextSendSeqNo;
	private long nextExpectedSeqNo;

	private long journalBytes;

	/**
	 * Handshake state for one round. synchronizationGeneration is the target generation, or -1
	 * when idle. lastSynchronizationPacket is the latest handshake packet, which the timer resends
	 * until the round finishes.
	 */
	private boolean synchronizing;
	private long synchronizationGeneration = -1;
	private boolean synchronizationInitiatedLocally;
	private boolean synchronizationCallbackStarted;
	private boolean localSynchronizationReady;
	private boolean remoteSynchronizationReady;
	private boolean generationApplied;
	private boolean remoteCommitReceived;
	private boolean remoteCommitAcknowledged;
	private byte[] lastSynchronizationPacket;
	private long lastSynchronizationSendNanos;

	protected ReliableTransport() {
		this(DEFAULT_MAX_JOURNAL_PACKETS,
				DEFAULT_MAX_JOURNAL_BYTES,
				DEFAULT_MAX_REORDER_PACKETS,
				DEFAULT_RETRANSMIT_TIMEOUT,
				DEFAULT_MAX_UNACKNOWLEDGED_AGE);
	}

	/**
	 * Rejects non-positive limits and durations with IllegalArgumentException. Durations are
	 * converted to nanoseconds here so they can be compared directly with System.nanoTime
	 * differences.
	 */
	protected ReliableTransport(int maxJournalPackets,
								long maxJournalBytes,
								int maxReorderPackets,
								Duration retransmitTimeout,
								Duration maxUnacknowledgedAge) {
		this.maxJournalPackets = requirePositive(maxJournalPackets, "maxJournalPackets");
		this.maxJournalBytes = requirePositive(maxJournalBytes, "maxJournalBytes");
		this.maxReorderPackets = requirePositive(maxReorderPackets, "maxReorderPackets");
		Objects.requireNonNull(retransmitTimeout, "retransmitTimeout");
		Objects.requireNonNull(maxUnacknowledgedAge, "maxUnacknowledgedAge");
		if(retransmitTimeout.isZero() || retransmitTimeout.isNegative())
			throw new IllegalArgumentException("retransmitTimeout must be positive");
		if(maxUnacknowledgedAge.isZero() || maxUnacknowledgedAge.isNegative())
			throw new IllegalArgumentException("maxUnacknowledgedAge must be positive");
		this.retransmitTimeoutNanos = retransmitTimeout.toNanos();
		this.maxUnacknowledgedAgeNanos = maxUnacknowledgedAge.toNanos();
	}

	/**
	 * Loads the stored transport position. If this method returns {@code null}, {@link Position#initial()} is used.
	 */
	protected abstract Position loadPosition();

	/**
	 * Stores the current transport position.
	 */
	protected abstract void savePosition(Position position);

	/**
	 * Sends a raw packet over the underlying transport.
	 */
	protected abstract void sendPacket(byte[] data);

	/**
	 * Delivers a complete ordered payload to the application.
	 */
	protected abstract void deliverPayload(byte[] data);

	/**
	 * Called when a full state synchronization begins.
	 * <p>
	 * The application must synchronize its complete local state and call the supplied callback when it
	 * is finished. The transport itself switches to the new generation and resets its sequence numbers.
	 */
	protected abstract void synchronizeState(boolean initiatedLocally, Runnable synchronizationComplete);

	/**
	 * ensureOpen runs first, so a closed transport cannot be restarted. After the first success,
	 * later calls return at once. Negative stored values throw and leave the transport
	 * uninitialized.
	 */
	public final void start() {
		ensureOpen();
		synchronized(stateLock) {
			if(initialized)
				return;
			Position loaded = loadPosition();
			if(loaded == null)
				loaded = Position.initial();
			validatePosition(loaded);
			generation = loaded.generation();
			nextSendSeqNo = loaded.nextSendSeqNo();
			nextExpectedSeqNo = loaded.nextExpectedSeqNo();
			initialized = true;
		}
	}

	/**
	 * Starts the transport and enables the retransmission timer.
	 */
	public final void start(ScheduledExecutorService scheduler, Duration scanPeriod) {
		// The task passes ignoreSendErrors=true, so packet send failures on the scheduler thread
		// are swallowed instead of escaping the periodic task.
		Objects.requireNonNull(scheduler, "scheduler");
		Objects.requireNonNull(scanPeriod, "scanPeriod");
		if(scanPeriod.isZero() || scanPeriod.isNegative())
			throw new IllegalArgumentException("scanPeriod must be positive");
		start();
		// Only the first call schedules a timer; later calls with another scheduler or period
		// change nothing.
		if(!timerStarted.compareAndSet(false, true))
			return;
		long scanPeriodNanos = scanPeriod.toNanos();
		retransmitTask = scheduler.scheduleWithFixedDelay(() -> retransmitExpired(true),
				scanPeriodNanos,
				scanPeriodNanos,
				TimeUnit.NANOSECONDS);
	}

	/**
	 * Starts the transport and checks expired packets at half of the retransmission timeout.
	 */
	public final void start(ScheduledExecutorService scheduler) {
		// With the default 500 ms timeout the scan runs every 250 ms; the 1 ms floor applies only
		// to timeouts under 2 ms.
		long scanNanos = Math.max(TimeUnit.MILLISECONDS.toNanos(1), retransmitTimeoutNanos / 2L);
		start(scheduler, Duration.ofNanos(scanNanos));
	}

	/**
	 * Sends one ordered payload. The payload is copied before this method returns.
	 */
	public final void send(byte[] data) {
		// The payload is copied before locking, so the caller may reuse its array. A null array
		// throws NullPointerException from copy.
		ensureReady();
		byte[] payload = copy(data);
		StoredPacket packet = null;
		boolean synchronizationRequired = false;
		long requestedGeneration = -1;
		synchronized(stateLock) {
			// During a handshake the payload waits and is sent in the new generation once the
			// round finishes. If the queue already holds maxJournalPackets entries,
			// IllegalStateException is thrown.
			if(synchronizing) {
				enqueuePendingLocked(payload);
				return;
			}
			// Only ACKs can shrink the journal, so a full journal queues the payload and asks for
			// a new generation. With the defaults, the 1025th unacknowledged send lands here.
			if(!canAppendToJournalLocked(payload.length)) {
				enqueuePendingLocked(payload);
				synchronizationRequired = true;
				requestedGeneration = generation + 1L;
			} else {
				// The number is assigned and the new position saved under the lock, before the
				// packet is transmitted.
				long seqNo = nextSendSeqNo++;
				packet = new StoredPacket(generation, seqNo, payload, System.nanoTime());
				journal.put(seqNo, packet);
				journalBytes += payload.length;
				savePositionLocked();
			}
		}
		// beginSynchronization runs outside the lock because it may call synchronizeState.
		if(synchronizationRequired) {
			beginSynchronization(true, requestedGeneration);
			return;
		}
		// A send failure propagates to the caller, but the packet stays journaled with
		// lastSendNanos reset to 0, so the next scan resends it.
		transmitStoredPacket(packet, false);
	}

	/**
	 * Processes a raw incoming packet. Queued packets are processed sequentially.
	 */
	public final void receive(byte[] raw) {
		// Null and empty packets are ignored. The copy is needed because the packet may be
		// processed later, by whichever thread is draining.
		ensureReady();
		if(raw == null || raw.length == 0)
			return;
		byte[] copy = Arrays.copyOf(raw, raw.length);
		receivedPackets.add(() -> processReceived(copy));
		// If another thread is already draining, this call returns at once and that thread
		// processes the packet.
		drainReceivedPackets();
	}

	/**
	 * Forces a full state synchronization from the current sender position.
	 */
	public final void forceSynchronization() {
		ensureReady();
		long requestedGeneration;
		synchronized(stateLock) {
			// Targets the next generation; beginSynchronization joins a running round whose target
			// is already at least this high.
			requestedGeneration = generation + 1L;
		}
		beginSynchronization(true, requestedGeneration);
	}

	/**
	 * Scans the local send journal and retransmits expired packets. This method can be called by tests
	 * or by applications that only need explicit retransmission ticks.
	 */
	public final void retransmitExpired() {
		// Unlike the timer, an explicit call rethrows send failures from the underlying transport.
		retransmitExpired(false);
	}

	/**
	 * Returns the current stored position.
	 */
	public final Position getPosition() {
		ensureReady();
		synchronized(stateLock) {
			return currentPositionLocked();
		}
	}

	/**
	 * These diagnostic getters take the lock but do not require start().
	 */
	public final int getJournalSize() {
		synchronized(stateLock) {
			return journal.size();
		}
	}

	public final long getJournalBytes() {
		synchronized(stateLock) {
			return journalBytes;
		}
	}

	public final int getReorderBufferSize() {
		synchronized(stateLock) {
			return reorderBuffer.size();
		}
	}

	public final int getPendingPayloadCount() {
		synchronized(stateLock) {
			return pendingPayloads.size();
		}
	}

	public final boolean isSynchronizing() {
		synchronized(stateLock) {
			return synchronizing;
		}
	}

	@Override
	public final void close() {
		// Only the first call does anything. cancel(false) lets a scan already in progress finish;
		// that scan and later ones return early once closed is set. The position is not saved and
		// the peer is not notified.
		if(!closed.compareAndSet(false, true))
			return;
		ScheduledFuture<?> task = retransmitTask;
		if(task != null)
			task.cancel(false);
		receivedPackets.clear();
		synchronized(stateLock) {
			journal.clear();
			reorderBuffer.clear();
			pendingPayloads.clear();
			journalBytes = 0L;
			lastSynchronizationPacket = null;
		}
	}

	/**
	 * receiving is cleared in finally, so a handler exception does not block later drains. The
	 * exception propagates to the receive caller, and packets still queued wait for the next
	 * drain.
	 */
	private void drainReceivedPackets() {
		if(!receiving.compareAndSet(false, true))
			return;
		do {
			try {
				Runnable next;
				while((next = receivedPackets.poll()) != null)
					next.run();
			} finally {
				receiving.set(false);
			}
		} while(!receivedPackets.isEmpty() && receiving.compareAndSet(false, true));
	}

	/**
	 * raw has at least one byte because receive drops empty packets. A packet shorter than its
	 * type's fixed size is dropped.
	 */
	private void processReceived(byte[] raw) {
		byte flag = raw[0];
		switch(flag) {
			case FLAG_DATA:
				if(raw.length >= DATA_HEADER_SIZE)
					handleData(raw);
				break;
			case FLAG_ACK:
				if(raw.length >= CONTROL_PACKET_SIZE)
					handleAck(raw);
				break;
			case FLAG_NACK:
				if(raw.length >= NACK_PACKET_SIZE)
					handleNack(raw);
				break;
			case FLAG_SYNC_REQUEST:
				if(raw.length >= SYNC_PACKET_SIZE)
					handleSynchronizationRequest(raw);
				break;
			case FLAG_SYNC_READY:
				if(raw.length >= SYNC_PACKET_SIZE)
					handleSynchronizationReady(raw);
				break;
			case FLAG_SYNC_COMMIT:
				if(raw.length >= SYNC_PACKET_SIZE)
					handleSynchronizationCommit(raw);
				break;
			case FLAG_SYNC_COMMIT_ACK:
				if(raw.length >= SYNC_PACKET_SIZE)
					handleSynchronizationCommitAck(raw);
				break;
			default:
				break;
		}
	}

	private void handleData(byte[] raw) {
		DataInOut in = new DataInOut(raw);
		in.readByte(); // FLAG_DATA
		long packetGeneration = in.readLong();
		long seqNo = in.readLong();
		// Negative generations or sequence numbers are never produced by the builders here, so
		// such packets are dropped.
		if(packetGeneration < 0 || seqNo < 0)
			return;
		// The payload is whatever follows the 17-byte header and may be empty.
		byte[] payload = Arrays.copyOfRange(raw, DATA_HEADER_SIZE, raw.length);
		long currentGeneration;
		boolean synchronizingNow;
		synchronized(stateLock) {
			currentGeneration = generation;
			synchronizingNow = synchronizing;
		}
		// A sender still on an older generation gets our COMMIT so it can complete the round it
		// missed. A sender on a newer generation pulls this side into that round.
		if(packetGeneration < currentGeneration) {
			sendPacketSafely(buildSynchronizationPacket(FLAG_SYNC_COMMIT, currentGeneration));
			return;
		}
		if(packetGeneration > currentGeneration) {
			beginSynchronization(false, packetGeneration);
			return;
		}
		// During a handshake, data in the current generation is dropped without an ACK.
		if(synchronizingNow)
			return;

		// Delivers this payload and then any directly following buffered payloads.
		for(;;) {
			synchronized(stateLock) {
				// A duplicate is answered with an ACK of the highest delivered number, letting the
				// sender trim its journal.
				if(seqNo < nextExpectedSeqNo) {
					sendPacketSafely(buildControlPacket(FLAG_ACK, generation, nextExpectedSeqNo - 1L));
					return;
				}
				// Example: with nextExpectedSeqNo 5, packet 8 is buffered, then ACK 4 and NACK
				// 5..7 are sent. When nothing has been delivered yet there is no ACK, since
				// handleAck rejects -1.
				if(seqNo > nextExpectedSeqNo) {
					if(!reorderBuffer.containsKey(seqNo) && reorderBuffer.size() < maxReorderPackets) {
						// A duplicate or a packet arriving while the buffer is full is not stored,
						// but the NACK is still sent.
						reorderBuffer.put(seqNo, copy(payload));
					}
					if(nextExpectedSeqNo > 0L)
						sendPacketSafely(buildControlPacket(FLAG_ACK, generation, nextExpectedSeqNo - 1L));
					sendPacketSafely(buildNackPacket(generation, nextExpectedSeqNo, seqNo - 1L));
					return;
				}
			}

			// Delivery happens outside the lock. If a handshake switched the generation or reset
			// the counters during the callback, the loop stops without advancing.
			deliverPayload(copy(payload));
			synchronized(stateLock) {
				if(generation != packetGeneration || nextExpectedSeqNo != seqNo)
					return;
				nextExpectedSeqNo++;
				savePositionLocked();
				// Drains consecutive buffered payloads. Example: after 5 is delivered with 6, 7
				// and 9 buffered, 6 and 7 follow, then ACK 7 is sent and 9 stays buffered.
				Map.Entry<Long, byte[]> next = reorderBuffer.firstEntry();
				if(next != null && next.getKey() == nextExpectedSeqNo) {
					seqNo = next.getKey();
					payload = reorderBuffer.remove(seqNo);
					continue;
				}
				sendPacketSafely(buildControlPacket(FLAG_ACK, generation, nextExpectedSeqNo - 1L));
				return;
			}
		}
	}

	/**
	 * ACKs are cumulative: every journal entry at or below ackedThrough is removed. ACKs for
	 * another generation, or for numbers never sent, are ignored.
	 */
	private void handleAck(byte[] raw) {
		DataInOut in = new DataInOut(raw);
		in.readByte(); // FLAG_ACK
		long packetGeneration = in.readLong();
		long ackedThrough = in.readLong();
		synchronized(stateLock) {
			if(packetGeneration != generation)
				return;
			if(ackedThrough < 0 || ackedThrough >= nextSendSeqNo)
				return;
			// The keys are copied first so removal does not disturb iteration over the map view.
			List<Long> acknowledged = new ArrayList<>(journal.headMap(ackedThrough, true).keySet());
			for(long seqNo : acknowledged) {
				StoredPacket removed = journal.remove(seqNo);
				if(removed != null)
					journalBytes -= removed.payload.length;
			}
		}
	}

	/**
	 * Resends only when every number in the range is still journaled without gaps; otherwise the
	 * data is gone and a new generation is started. Example: with a journal of 3..9, NACK 1..5
	 * resends 3, 4 and 5, while NACK 1..12 reaches 10 after 9 and starts a handshake.
	 */
	private void handleNack(byte[] raw) {
		DataInOut in = new DataInOut(raw);
		in.readByte(); // FLAG_NACK
		long packetGeneration = in.readLong();
		long fromSeqNo = in.readLong();
		long toSeqNo = in.readLong();
		if(fromSeqNo < 0 || toSeqNo < fromSeqNo)
			return;
		List<StoredPacket> packets = new ArrayList<>();
		long requestedGeneration = -1L;
		boolean missingJournalEntry = false;
		synchronized(stateLock) {
			// NACKs for another generation, or arriving during a handshake, are ignored.
			if(packetGeneration != generation || synchronizing)
				return;
			// Numbers below the oldest one in the journal were acknowledged already (the ACK
			// overtook this NACK), so they are not resent.
			long expected = Math.max(fromSeqNo, journal.isEmpty() ? nextSendSeqNo : journal.firstKey());
			for(StoredPacket packet : journal.subMap(fromSeqNo, true, toSeqNo, true).values()) {
				if(packet.seqNo != expected) {
					missingJournalEntry = true;
					break;
				}
				packets.add(packet);
				expected++;
			}
			if(expected <= toSeqNo)
				missingJournalEntry = true;
			if(missingJournalEntry)
				requestedGeneration = generation + 1L;
		}
		if(missingJournalEntry) {
			beginSynchronization(true, requestedGeneration);
			return;
		}
		// Resends on the receive path swallow send errors.
		for(StoredPacket packet : packets)
			transmitStoredPacket(packet, true);
	}

	/**
	 * A request below the current generation is answered with our COMMIT. A request equal to it
	 * still starts a round for generation + 1, because beginSynchronization never targets the
	 * current generation or lower.
	 */
	private void handleSynchronizationRequest(byte[] raw) {
		long requestedGeneration = readSynchronizationGeneration(raw);
		if(requestedGeneration < 0)
			return;
		long currentGeneration;
		synchronized(stateLock) {
			currentGeneration = generation;
		}
		if(requestedGeneration < currentGeneration) {
			sendPacketSafely(buildSynchronizationPacket(FLAG_SYNC_COMMIT, currentGeneration));
			return;
		}
		beginSynchronization(false, requestedGeneration);
	}

	/**
	 * Starts or joins a round when idle or when the peer targets a higher generation. The ready
	 * flag is set only if this side is then in that exact round.
	 */
	private void handleSynchronizationReady(byte[] raw) {
		long generationId = readSynchronizationGeneration(raw);
		if(generationId < 0)
			return;
		boolean begin;
		synchronized(stateLock) {
			// A READY for the round that has already finished is a repeat and is ignored.
			if(!synchronizing && generationId == generation)
				return;
			begin = !synchronizing || generationId > synchronizationGeneration;
		}
		if(begin)
			beginSynchronization(false, generationId);
		List<byte[]> outgoing = new ArrayList<>();
		synchronized(stateLock) {
			if(!synchronizing || generationId != synchronizationGeneration)
				return;
			remoteSynchronizationReady = true;
			prepareSynchronizationCommitLocked(outgoing);
		}
		sendPacketsSafely(outgoing);
	}

	/**
	 * A repeated COMMIT for the finished round is re-acknowledged so the peer can finish too. A
	 * COMMIT also implies the peer is ready. The ACK is sent only once the generation has been
	 * applied here, and queued payloads are resent after the lock is released.
	 */
	private void handleSynchronizationCommit(byte[] raw) {
		long generationId = readSynchronizationGeneration(raw);
		if(generationId < 0)
			return;
		synchronized(stateLock) {
			if(!synchronizing && generationId == generation) {
				sendPacketSafely(buildSynchronizationPacket(FLAG_SYNC_COMMIT_ACK, generationId));
				return;
			}
		}
		boolean begin;
		synchronized(stateLock) {
			begin = !synchronizing || generationId > synchronizationGeneration;
		}
		if(begin)
			beginSynchronization(false, generationId);
		List<byte[]> outgoing = new ArrayList<>();
		List<byte[]> payloads = null;
		synchronized(stateLock) {
			if(!synchronizing || generationId != synchronizationGeneration)
				return;
			remoteSynchronizationReady = true;
			remoteCommitReceived = true;
			prepareSynchronizationCommitLocked(outgoing);
			if(generationApplied)
				outgoing.add(buildSynchronizationPacket(FLAG_SYNC_COMMIT_ACK, generationId));
			payloads = finishSynchronizationIfPossibleLocked();
		}
		sendPacketsSafely(outgoing);
		sendPendingPayloads(payloads);
	}

	/**
	 * Accepted only after the generation was applied here, which is when our own COMMIT went out.
	 */
	private void handleSynchronizationCommitAck(byte[] raw) {
		long generationId = readSynchronizationGeneration(raw);
		if(generationId < 0)
			return;
		List<byte[]> payloads;
		synchronized(stateLock) {
			if(!synchronizing || generationId != synchronizationGeneration || !generationApplied)
				return;
			remoteCommitAcknowledged = true;
			payloads = finishSynchronizationIfPossibleLocked();
		}
		sendPendingPayloads(payloads);
	}

	/**
	 * The target is at least generation + 1. Example with generation 3 and no round running: a
	 * request for 2 targets 4. If a round for 5 is running, a request for 4 joins it, while a
	 * request for 6 restarts with fresh flags, an empty reorder buffer and a new REQUEST. Neither
	 * the journal nor the pending queue is touched here.
	 */
	private void beginSynchronization(boolean initiatedLocally, long requestedGeneration) {
		byte[] initialPacket = null;
		boolean startCallback = false;
		boolean initiator = false;
		long finalGeneration;
		synchronized(stateLock) {
			finalGeneration = Math.max(requestedGeneration, generation + 1L);
			if(synchronizing && finalGeneration <= synchronizationGeneration) {
				finalGeneration = synchronizationGeneration;
				if(initiatedLocally)
					synchronizationInitiatedLocally = true;
			} else {
				synchronizing = true;
				synchronizationGeneration = finalGeneration;
				synchronizationInitiatedLocally = initiatedLocally;
				synchronizationCallbackStarted = false;
				localSynchronizationReady = false;
				remoteSynchronizationReady = false;
				generationApplied = false;
				remoteCommitReceived = false;
				remoteCommitAcknowledged = false;
				reorderBuffer.clear();
				initialPacket = buildSynchronizationPacket(FLAG_SYNC_REQUEST, finalGeneration);
				rememberSynchronizationPacketLocked(initialPacket);
			}
			// The application callback runs once per round; a restarted round clears the flag, so
			// the application is asked again for the new target.
			if(!synchronizationCallbackStarted) {
				synchronizationCallbackStarted = true;
				startCallback = true;
				initiator = synchronizationInitiatedLocally;
			}
		}
		if(initialPacket != null)
			sendPacketSafely(initialPacket);
		if(!startCallback)
			return;
		long completedGeneration = finalGeneration;
		boolean completedInitiator = initiator;
		// The generation is captured so that a completion arriving for a superseded round is
		// ignored.
		synchronizeState(completedInitiator, () -> synchronizationCompleted(completedGeneration));
	}

	/**
	 * May run on any thread the application uses; repeated calls do nothing. Sends READY, plus
	 * COMMIT if the peer was already ready.
	 */
	private void synchronizationCompleted(long completedGeneration) {
		List<byte[]> outgoing = new ArrayList<>();
		synchronized(stateLock) {
			if(!synchronizing || completedGeneration != synchronizationGeneration || localSynchronizationReady)
				return;
			localSynchronizationReady = true;
			byte[] packet = buildSynchronizationPacket(FLAG_SYNC_READY, completedGeneration);
			outgoing.add(packet);
			rememberSynchronizationPacketLocked(packet);
			prepareSynchronizationCommitLocked(outgoing);
		}
		sendPacketsSafely(outgoing);
	}

	/**
	 * Runs only once both sides are ready. The first call switches generation, resets both
	 * counters to 0, drops the journal and reorder buffer, and saves. Every call re-sends COMMIT
	 * and makes it the packet the timer retransmits.
	 */
	private void prepareSynchronizationCommitLocked(List<byte[]> outgoing) {
		if(!localSynchronizationReady || !remoteSynchronizationReady)
			return;
		if(!generationApplied) {
			generation = synchronizationGeneration;
			nextSendSeqNo = 0L;
			nextExpectedSeqNo = 0L;
			journal.clear();
			reorderBuffer.clear();
			journalBytes = 0L;
			generationApplied = true;
			savePositionLocked();
		}
		byte[] commit = buildSynchronizationPacket(FLAG_SYNC_COMMIT, synchronizationGeneration);
		outgoing.add(commit);
		rememberSynchronizationPacketLocked(commit);
	}

	/**
	 * Returns null until the generation is applied, the peer's COMMIT has arrived and our COMMIT
	 * is acknowledged. It then clears the round and hands the queued payloads to the caller, which
	 * sends them outside the lock.
	 */
	private List<byte[]> finishSynchronizationIfPossibleLocked() {
		if(!generationApplied || !remoteCommitReceived || !remoteCommitAcknowledged)
			return null;
		synchronizing = false;
		synchronizationGeneration = -1L;
		synchronizationCallbackStarted = false;
		localSynchronizationReady = false;
		remoteSynchronizationReady = false;
		generationApplied = false;
		remoteCommitReceived = false;
		remoteCommitAcknowledged = false;
		lastSynchronizationPacket = null;
		lastSynchronizationSendNanos = 0L;
		List<byte[]> payloads = new ArrayList<>(pendingPayloads);
		pendingPayloads.clear();
		return payloads;
	}

	/**
	 * Each payload goes through send, so it may be queued again if another round starts or the
	 * journal fills. All payloads are tried, and the first failure is rethrown afterwards.
	 */
	private void sendPendingPayloads(List<byte[]> payloads) {
		if(payloads == null || payloads.isEmpty())
			return;
		RuntimeException failure = null;
		for(byte[] payload : payloads) {
			try {
				send(payload);
			} catch(RuntimeException ex) {
				if(failure == null)
					failure = ex;
			}
		}
		if(failure != null)
			throw failure;
	}

	/**
	 * During a handshake only the last handshake packet is resent. Otherwise an oldest entry older
	 * than maxUnacknowledgedAge forces a new generation, and any entry never sent or last sent at
	 * least retransmitTimeout ago is resent. Defaults: a packet sent 600 ms ago is resent, and one
	 * created 31 s ago triggers a handshake.
	 */
	private void retransmitExpired(boolean ignoreSendErrors) {
		if(closed.get() || !initialized)
			return;
		byte[] syncPacket = null;
		List<StoredPacket> expired = new ArrayList<>();
		boolean startSynchronization = false;
		long requestedGeneration = -1L;
		long now = System.nanoTime();
		synchronized(stateLock) {
			if(synchronizing) {
				if(lastSynchronizationPacket != null && now - lastSynchronizationSendNanos >= retransmitTimeoutNanos) {
					syncPacket = copy(lastSynchronizationPacket);
					lastSynchronizationSendNanos = now;
				}
			} else if(!journal.isEmpty()) {
				StoredPacket oldest = journal.firstEntry().getValue();
				if(now - oldest.createdNanos >= maxUnacknowledgedAgeNanos) {
					startSynchronization = true;
					requestedGeneration = generation + 1L;
				} else {
					for(StoredPacket packet : journal.values()) {
						if(packet.lastSendNanos == 0L || now - packet.lastSendNanos >= retransmitTimeoutNanos)
							expired.add(packet);
					}
				}
			}
		}
		if(startSynchronization) {
			beginSynchronization(true, requestedGeneration);
			return;
		}
		if(syncPacket != null) {
			if(ignoreSendErrors)
				sendPacketSafely(syncPacket);
			else
				sendPacket(syncPacket);
		}
		for(StoredPacket packet : expired)
			transmitStoredPacket(packet, ignoreSendErrors);
	}

	/**
	 * Skips packets already acknowledged or replaced, packets from an old generation, and any send
	 * during a handshake. lastSendNanos is stamped under the lock before sending. After a failure
	 * it is reset to 0 so the next scan picks the packet up at once.
	 */
	private void transmitStoredPacket(StoredPacket packet, boolean ignoreSendErrors) {
		if(packet == null)
			return;
		byte[] raw;
		synchronized(stateLock) {
			StoredPacket current = journal.get(packet.seqNo);
			if(current != packet || packet.generation != generation || synchronizing)
				return;
			packet.lastSendNanos = System.nanoTime();
			raw = buildDataPacket(packet.generation, packet.seqNo, packet.payload);
		}
		try {
			sendPacket(raw);
		} catch(RuntimeException ex) {
			synchronized(stateLock) {
				StoredPacket current = journal.get(packet.seqNo);
				if(current == packet)
					packet.lastSendNanos = 0L;
			}
			if(!ignoreSendErrors)
				throw ex;
		}
	}

	/**
	 * Both limits apply. Example: with 16 MiB allowed and 10 bytes of room left, an 11-byte
	 * payload is refused.
	 */
	private boolean canAppendToJournalLocked(int payloadLength) {
		if(journal.size() >= maxJournalPackets)
			return false;
		return journalBytes + payloadLength <= maxJournalBytes;
	}

	/**
	 * The queue shares maxJournalPackets as its cap.
	 */
	private void enqueuePendingLocked(byte[] payload) {
		if(pendingPayloads.size() >= maxJournalPackets)
			throw new IllegalStateException("ReliableTransport synchronization queue is full");
		pendingPayloads.add(payload);
	}

	/**
	 * The stored copy is resent by the timer once retransmitTimeout has passed since this
	 * timestamp.
	 */
	private void rememberSynchronizationPacketLocked(byte[] packet) {
		lastSynchronizationPacket = copy(packet);
		lastSynchronizationSendNanos = System.nanoTime();
	}

	private void sendPacketsSafely(List<byte[]> packets) {
		for(byte[] packet : packets)
			sendPacketSafely(packet);
	}

	private void sendPacketSafely(byte[] packet) {
		try {
			sendPacket(packet);
		} catch(RuntimeException ignored) {
			// Send failures are ignored here; the last synchronization packet is resent by the timer.
		}
	}

	/**
	 * savePosition is always called here while stateLock is held.
	 */
	private void savePositionLocked() {
		savePosition(currentPositionLocked());
	}

	private Position currentPositionLocked() {
		return new Position(generation, nextSendSeqNo, nextExpectedSeqNo);
	}

	private void ensureReady() {
		ensureOpen();
		if(!initialized)
			throw new IllegalStateException("ReliableTransport.start() must be called first");
	}

	private void ensureOpen() {
		if(closed.get())
			throw new IllegalStateException("ReliableTransport is closed");
	}

	/**
	 * An empty payload yields just the 17-byte header.
	 */
	private static byte[] buildDataPacket(long generation, long seqNo, byte[] payload) {
		DataInOut out = new DataInOut();
		out.writeByte(FLAG_DATA);
		out.writeLong(generation);
		out.writeLong(seqNo);
		if(payload.length > 0)
			out.write(payload);
		return out.toArray();
	}

	private static byte[] buildControlPacket(byte flag, long generation, long value) {
		DataInOut out = new DataInOut();
		out.writeByte(flag);
		out.writeLong(generation);
		out.writeLong(value);
		return out.toArray();
	}

	private static byte[] buildNackPacket(long generation, long fromSeqNo, long toSeqNo) {
		DataInOut out = new DataInOut();
		out.writeByte(FLAG_NACK);
		out.writeLong(generation);
		out.writeLong(fromSeqNo);
		out.writeLong(toSeqNo);
		return out.toArray();
	}

	private static byte[] buildSynchronizationPacket(byte flag, long generation) {
		DataInOut out = new DataInOut();
		out.writeByte(flag);
		out.writeLong(generation);
		return out.toArray();
	}

	/**
	 * Callers have already checked that the packet holds at least the 9 bytes read here.
	 */
	private static long readSynchronizationGeneration(byte[] raw) {
		DataInOut in = new DataInOut(raw);
		in.readByte();
		return in.readLong();
	}

	private static byte[] copy(byte[] data) {
		Objects.requireNonNull(data, "data");
		return Arrays.copyOf(data, data.length);
	}

	private static int requirePositive(int value, String name) {
		if(value <= 0)
			throw new IllegalArgumentException(name + " must be positive");
		return value;
	}

	private static long requirePositive(long value, String name) {
		if(value <= 0)
			throw new IllegalArgumentException(name + " must be positive");
		return value;
	}

	/**
	 * All three values must be zero or greater; start() throws on the first negative one.
	 */
	private static void validatePosition(Position position) {
		if(position.generation() < 0 || position.nextSendSeqNo() < 0 || position.nextExpectedSeqNo() < 0)
			throw new IllegalArgumentException("ReliableTransport position values must not be negative");
	}

	/**
	 * Immutable snapshot of generation and both counters, loaded by start() and saved after each
	 * change.
	 */
	public static final class Position {

		private final long generation;
		private final long nextSendSeqNo;
		private final long nextExpectedSeqNo;

		public Position(long generation, long nextSendSeqNo, long nextExpectedSeqNo) {
			this.generation = generation;
			this.nextSendSeqNo = nextSendSeqNo;
			this.nextExpectedSeqNo = nextExpectedSeqNo;
		}

		/**
		 * Generation 0 with both counters at 0, used when loadPosition returns null.
		 */
		public static Position initial() {
			return new Position(0L, 0L, 0L);
		}

		public long generation() {
			return generation;
		}

		public long nextSendSeqNo() {
			return nextSendSeqNo;
		}

		public long nextExpectedSeqNo() {
			return nextExpectedSeqNo;
		}
	}

	/**
	 * A journal entry. createdNanos drives the max-age handshake, and lastSendNanos drives
	 * retransmission, with 0 meaning not successfully sent.
	 */
	private static final class StoredPacket {

		private final long generation;
		private final long seqNo;
		private final byte[] payload;
		private final long createdNanos;
		private long lastSendNanos;

		private StoredPacket(long generation, long seqNo, byte[] payload, long createdNanos) {
			this.generation = generation;
			this.seqNo = seqNo;
			this.payload = payload;
			this.createdNanos = createdNanos;
		}
	}
}
