/*
 * Node like a converter, except that each conversion returns a future. The converted value reaches
 * the opposite gate's inside only once that future gives a result. A null future or a null result
 * acknowledges the original value with success and forwards nothing. Values without data cross
 * with a type cast.
 */
package io.aether.utils.streams;

import io.aether.utils.RU;
import io.aether.utils.futures.ARFuture;

import org.jetbrains.annotations.NotNull;

public abstract class NodeConverterAsync<TDown2, TUp2, TUp, TDown> implements Node<TDown2, TUp2, TUp, TDown> {

	protected abstract ARFuture<TDown> toDownConverter(TDown2 value);

	protected abstract ARFuture<TUp2> toUpConverter(TUp value);


	@Override
	public String toString() {
		return "async converter";
	}

	@Override
	public FGate<TDown2, TUp2> gUp() {
		return up;
	}

	@Override
	public FGate<TUp, TDown> gDown() {
		return down;
	}

	private final FGate<TUp, TDown> down = FGate.of(new FGate.Pair<TUp, TDown, TUp2>(this) {
		@Override
		public FGate<?, TUp2>.@NotNull InsideGate pair() {
			return up.inSide;
		}

		@Override
		public void send(FGate<TUp, TDown> fGate, Value<TUp> value) {
			// This side treats any value with null data as control and forwards it, while the up
			// side tests isData instead.
			if (value.data() == null) {
				pair().send(RU.cast(value));
			} else {
				ARFuture<TUp2> res = toUpConverter(value.data());
				if (res == null) {
					value.success(this);
				} else {
					res.to(v -> {
						if (v == null) {
							value.success(this);
						} else {
							// Forwarding happens in the future's callback, so it follows the end
							// of the conversion rather than the send call.
							pair().send(value.map2(v));
						}
					});
				}
			}
		}
	});

	private final FGate<TDown2, TUp2> up = FGate.of(new FGate.Pair<TDown2, TUp2, TDown>(this) {
		@Override
		public FGate<?, TDown>.@NotNull InsideGate pair() {
			return down.inSide;
		}

		@Override
		public void send(FGate<TDown2, TUp2> fGate, Value<TDown2> value) {
			if (!value.isData()) {
				pair().send(RU.cast(value));
			} else {
				ARFuture<TDown> res = toDownConverter(value.data());
				if (res == null) {
					value.success(this);
				} else {
					res.to(v -> {
						if (v == null) {
							value.success(this);
						} else {
							pair().send(value.map2(v));
						}
					});
				}
			}
		}
	});

}
