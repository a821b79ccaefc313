/*
 * Keeps a concurrent cache that maps each key to a future for its value, fed by source gates and
 * read by input gates. A get on an unresolved key marks its future as requested and sends the key
 * up through the output switcher to linked sources. Values that come back down, or that are passed
 * to set or accept, resolve the key's future or merge into it. The future then pushes the value up
 * through the input switcher toward input gates. Each gate keeps its own set of keys already sent,
 * so replays skip what it has seen, and a reject removes the key so it can go out again.
 */
package io.aether.utils.streams;

import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.RU;
import io.aether.utils.flow.Flow;
import io.aether.utils.interfaces.ABiFunction;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;
import io.aether.utils.slots.AMFuture;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MapBase<K, V> implements AConsumer<V> {

	/**
	 * Switcher behind the addInput gates: keys arrive from consumers, and cached values go back to
	 * them.
	 */
	private class MSwitcherInput extends Switcher2<V, K> {
		class SplitterUpGateHard2 extends SplitterUpGateHard implements SplitterUpGate2<K> {
			/**
			 * Keys whose values were already sent through this gate; a reject removes a key again.
			 */
			final Set<K> old = new ConcurrentHashSet<>();

			public Set<K> getOld() {
				return old;
			}
		}

		class SplitterUpGateSoft2 extends SplitterUpGateSoft implements SplitterUpGate2<K> {
			final Set<K> old = new ConcurrentHashSet<>();

			public Set<K> getOld() {
				return old;
			}
		}

		@Override
		public Gate<K, V> linkUpHard() {
			FGate<K, V> gInner = FGate.of(new SplitterUpGateHard2());
			return gInner.outSide();
		}

		@Override
		public Gate<K, V> linkUp() {
			FGate<K, V> gInner = FGate.of(new SplitterUpGateSoft2());
			return gInner.outSide();
		}

		@Override
		protected void sendToDown2(SplitterUpGate sup, final FGate<K, V> fGate, Value<K> value) {
			final SplitterUpGate2<K> s = RU.cast(sup);
			if (value.isData()) {
				final K key = value.data();
				AMFuture<V> f = MapBase.this.get(key);
				if (f.isDone()) {
					if (s.getOld().add(key)) {
						fGate.inSide.send(Value.of(f.getNow()).onReject((o, id) -> {
							s.getOld().remove(key);
						}));
					}
				}
			}
		}

		@Override
		protected void onFirstRequest(SplitterUpGate sup, FGate<K, V> fGate, Value<K> value) {
			SplitterUpGate2<K> s = RU.cast(sup);
			for (Map.Entry<K, ARMultiFuture2<V>> e : cache.entrySet()) {
				if (e.getValue().isDone()) {
					if (s.getOld().add(e.getKey())) {
						fGate.inSide.send(new ValueOfData<V>(e.getValue().getNow()) {
							@Override
							public void reject(Object owner, long blockId) {
								s.getOld().remove(e.getKey());
							}
						});
					}
				}
			}
		}

		@Override
		protected void sendUp(Value<V> value, FGate<K, V> g, AtomicInteger abortCounter, AtomicBoolean finalFlag) {
			SplitterUpGate2<K> sup = RU.cast(g.acceptor);
			// The key is marked as sent through this gate, so a request or first request does not
			// send it again; updates and refreshes of the key still go out.
			if (value.isData()) {
				sup.getOld().add(keyGetter.apply(value.data()));
			}
			super.sendUp(value, g, abortCounter, finalFlag);
		}
	}

	private interface SplitterUpGate2<KK> {
		Set<KK> getOld();
	}

	/**
	 * Switcher behind the source gates: pending keys go up to sources as requests, and values from
	 * sources come down into the cache.
	 */
	private class MSwitcherOutput extends Switcher2<K, V> {

		class SplitterUpGateHard2 extends SplitterUpGateHard implements SplitterUpGate2<K> {
			final Set<K> old = new ConcurrentHashSet<>();

			public Set<K> getOld() {
				return old;
			}
		}

		class SplitterUpGateSoft2 extends SplitterUpGateSoft implements SplitterUpGate2<K> {
			final Set<K> old = new ConcurrentHashSet<>();

			public Set<K> getOld() {
				return old;
			}
		}

		@Override
		protected void onFirstRequest(SplitterUpGate sup, FGate<V, K> fGate, Value<V> value) {
			SplitterUpGate2<K> s = RU.cast(sup);
			for (Map.Entry<K, ARMultiFuture2<V>> e : cache.entrySet()) {
				if (!e.getValue().isDone()) {
					if (s.getOld().add(e.getKey())) {
						fGate.inSide.send(new ValueOfData<K>(e.getKey()) {
							@Override
							public void reject(Object owner, long blockId) {
								s.getOld().remove(e.getKey());
							}
						});
					}
				}
			}
		}

		@Override
		public Gate<V, K> linkUpHard() {
			FGate<V, K> gInner = FGate.of(new SplitterUpGateHard2());
			return gInner.outSide();
		}

		@Override
		public Gate<V, K> linkUp() {
			FGate<V, K> gInner = FGate.of(new SplitterUpGateSoft2());
			return gInner.outSide();
		}

		@Override
		protected void sendToDown2(SplitterUpGate sup, FGate<V, K> fGate, Value<V> value) {

			// A data request from a source lets it take pending keys. Each key goes to one source
			// only, because tryRequest returns true just for the first caller. The global block is
			// checked again before each key, so nothing more is sent once output is blocked.
			if (value.isRequestData()) {
				for (final Map.Entry<K, ARMultiFuture2<V>> e : cache.entrySet()) {
					if (!output.blockMgrGlobal.isBlocked()) {
						if (!e.getValue().isDone()) {
							if (e.getValue().tryRequest()) {
								fGate.inSide.send(Value.of(e.getKey()).onReject((owner, id) -> {
									// Only a still-unresolved key is released for another request;
									// a key answered in the meantime keeps its flag.
									if (!e.getValue().isDone()) {
										e.getValue().request.set(false);
									}
								}));
							}
						}
					}
				}
			}
			// Data from a source is stored as if it were passed to set, so it is merged and pushed
			// to the inputs.
			if (value.isData()) {
				MapBase.this.set(value.data());
			}
			// Every value from a source is acknowledged with the map as owner, whether or not it
			// carried data.
			value.success(MapBase.this);
		}

		@Override
		protected void sendUp(Value<K> value, FGate<V, K> g, AtomicInteger abortCounter, AtomicBoolean finalFlag) {
			final SplitterUpGate2<K> sup = RU.cast(g.acceptor);
			// Marked as sent, so a first request does not replay the key; flush still resends it.
			if (value.isData()) {
				sup.getOld().add(value.data());
			}
			super.sendUp(value, g, abortCounter, finalFlag);
		}
	}

	private final MSwitcherOutput output = new MSwitcherOutput();
	private final MSwitcherInput input = new MSwitcherInput();
	/**
	 * Shared by every future of this map and decremented on each tryRequest, whether or not the
	 * request wins.
	 */
	final AtomicInteger futuresWithoutRequest = new AtomicInteger();
	/**
	 * One future per key; an entry is created on the first set or get for that key and is never
	 * removed here.
	 */
	private final ConcurrentHashMap<K, ARMultiFuture2<V>> cache = new ConcurrentHashMap<>();
	private final AFunction<V, K> keyGetter;
	/**
	 * Merges the stored value with a new one; the default updater keeps the new value.
	 */
	private final ABiFunction<V, V, V> updater;
	boolean withLog;
	String logName;

	public MapBase(AFunction<V, K> keyGetter) {
		this(keyGetter, (v, v2) -> v2);
	}

	public MapBase(AFunction<V, K> keyGetter, ABiFunction<V, V, V> updater) {
		this.keyGetter = keyGetter;
		this.updater = updater;
	}

	/**
	 * The key must already be cached; for an absent key get returns null and the call throws a
	 * NullPointerException.
	 */
	public void refreshKey(K key) {
		cache.get(key).refresh();
	}

	public void refresh(V c) {
		K key = keyGetter.apply(c);
		cache.get(key).refresh();
	}

	public Gate<K, V> addInputHard() {
		return input.linkUpHard();
	}

	public Gate<K, V> addInput() {
		return input.linkUp();
	}

	public Gate<K, V> addInputByRequestHard() {
		return addInputHard().distinctWrite("MapBase(" + logName + ") addInputByRequestHard");
	}

	/**
	 * Future that records whether its key has already been requested from a source.
	 */
	public static class ARMultiFuture2<T> extends AMFuture<T> {
		private final AtomicBoolean request = new AtomicBoolean(false);
		private final AtomicInteger futuresWithoutRequest;

		public ARMultiFuture2(AtomicInteger futuresWithoutRequest) {
			this.futuresWithoutRequest = futuresWithoutRequest;
		}

		public boolean tryRequest() {
			// Only the call that flips the flag from false to true gets true. Later calls get
			// false until a reject handler sets the flag back to false.
			boolean res = request.compareAndSet(false, true);
			futuresWithoutRequest.decrementAndGet();
			return res;
		}
	}

	private class MyARMultiFuture2 extends ARMultiFuture2<V> {
		public MyARMultiFuture2() {
			super(futuresWithoutRequest);
		}

		@Override
		public boolean set(V value) {
			V vv = this.value;
			if (vv == null) {
				if (UPDATER.compareAndSet(this, null, value)) {
					eventConsumer.fire(value);
					// One manager per first value, so the block records in its reject handler
					// belong to this value alone.
					final BlockMgr blockMgr = new BlockMgr();
					input.sendUp(new ValueOfData<V>(value) {
						@Override
						public void reject(Object owner, long blockId) {
							// resend unless this block is already registered
							if (!blockMgr.block(blockId))
								input.sendUp(this);
						}
					});
					return true;
				} else
					return set(value);
			} else if (vv == value) return false;
			else {
				V merged = updater.apply(vv, value);
				if (!UPDATER.compareAndSet(this, vv, merged))
					return set(value);
				value = merged;
				eventConsumer.fire(value);
				// Rejections of merged updates are ignored, unlike the first value, which is
				// resent.
				input.sendUp(new ValueOfData<V>(value) {
					@Override
					public void reject(Object owner, long blockId) {
					}
				});
				return true;
			}
		}

		@Override
		public void refresh() {
			super.refresh();
			V v = getNow();
			if (v != null) {
				input.sendUp(new ValueOfData<V>(v) {
					@Override
					public void reject(Object owner, long blockId) {

					}
				});

			}
		}
	}

	@Override
	public void accept2(V v) {
		set(v);
	}

	@Override
	public void accept(V v) {
		set(v);
	}

	/**
	 * The key is taken from the value itself through keyGetter.
	 */
	public void set(V val) {
		set0(keyGetter.apply(val), val);
	}

	public void setAll(Iterable<V> val) {
		for (V e : val) {
			set(e);
		}
	}

	/**
	 * Throws IllegalStateException when the given key differs from the key that keyGetter derives
	 * from the value.
	 */
	public void set(K key, V val) {
		if (!keyGetter.apply(val).equals(key))
			throw new IllegalStateException();
		set0(key, val);
	}


	private ARMultiFuture2<V> makeFuture(K k) {
		return new MyARMultiFuture2();
	}


	protected void set0(K key, V val) {
		// computeIfAbsent lets concurrent setters of one key share a single future.
		ARMultiFuture2<V> f = cache.computeIfAbsent(key, this::makeFuture);
		if (f.getNow() == null) {
			f.set(val);
		} else {
			// An existing value is merged by set and then sent out again by refresh.
			f.set(val);
			f.refresh();
		}
	}

	public MapBase<K, V> withLog() {
		withLog = true;
		return this;
	}

	public <K2, V2> MapBase<K2, V2> map(String name, AFunction<V, V2> valConverter1, AFunction<K2, K> keyConverter2, AFunction<V2, K2> keyConverter3) {
		// The derived map takes its keys with keyConverter3. It is fed by this map's hard input
		// gate, mapped with valConverter1 and keyConverter2, so its requests reach this map and
		// this map's values flow into it.
		MapBase<K2, V2> res = new MapBase<K2, V2>(keyConverter3).withLog(name);
		res.addSourceHard(addInputHard().map("MapBase (" + logName + "->" + name + ") remap", valConverter1, keyConverter2));
		return res;
	}

	public AMFuture<V> get(K key, AFunction<K, V> orCreate) {
		// The factory stores the result of orCreate straight away, so a non-null result leaves the
		// future done and no request goes to sources.
		ARMultiFuture2<V> res = cache.computeIfAbsent(RU.cast(key), k -> {
			ARMultiFuture2<V> res2 = makeFuture(k);
			res2.set(orCreate.apply(k));
			return res2;
		});

		if (!res.isDone() && res.tryRequest()) {
			output.sendUp(Value.of(key));
		}
		return res;
	}

	public AMFuture<V> get(K key) {
		// Requests each unresolved key only once; a reject clears the flag so a later get or a
		// source's data request can send the key again.
		ARMultiFuture2<V> res = cache.computeIfAbsent(RU.cast(key), this::makeFuture);
		if (!res.isDone() && res.tryRequest()) {
			output.sendUp(new ValueOfData<K>(key) {
				@Override
				public void reject(Object owner, long blockId) {
					res.request.set(false);
				}
			});
		}
		return res;
	}

	public void flush() {
		// Sends every pending key again, even keys already requested, with rejections ignored,
		// then flushes both switchers.
		for (Map.Entry<K, ARMultiFuture2<V>> e : cache.entrySet()) {
			if (e.getValue().isDone())
				continue;
			output.sendUp(new ValueOfData<K>(e.getKey()) {
				@Override
				public void reject(Object owner, long blockId) {
				}
			});
		}
		output.flushUp();
		input.flushUp();
	}

	public Flow<V> values() {
		// Keys that have no value yet are skipped.
		return Flow.flow(cache.values()).map(AMFuture::getNow).filterNotNull();
	}

	public void addSource(Gate<K, V> src) {
		// Source gates are buffered before they are linked to the output switcher.
		output.linkUp(src.buffer());
	}

	public void addSourceHard(Gate<K, V> src) {
		output.linkUpHard(src.buffer());
	}

	/**
	 * Returns a new buffered source gate: keys are requested through it and values written into
	 * it.
	 */
	public Gate<V, K> addSourceHard() {
		return output.linkUpHard().buffer();
	}

	public MapBase<K, V> withLog(String logName) {
		this.logName = logName;
		return withLog();
	}


}
