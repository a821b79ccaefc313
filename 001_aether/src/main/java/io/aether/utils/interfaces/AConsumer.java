package io.aether.utils.interfaces;

import io.aether.utils.RU;

import java.lang.ref.WeakReference;
import java.util.function.Consumer;

public interface AConsumer<T> extends Consumer<T> {

	/**
	 * Overrides Consumer.accept, with failures routed through RU.error.
	 */
	@Override
	public default void accept(T t) {
		try {
			accept2(t);
		} catch (Throwable e) {
			RU.error(e);
		}
	}

	public void accept2(T t) throws Throwable;

	/**
	 * A consumer that holds this one weakly; once it is collected, calls are dropped.
	 */
	default AConsumer<T> weak() {
		return new Weak<>(this);
	}

	class Weak<T> implements AConsumer<T> {
		private final WeakReference<AConsumer<T>> ref;

		public Weak(AConsumer<T> consumer) {
			ref = new WeakReference<>(consumer);
		}

		public boolean isEmptyRef() {
			return ref.get() == null;
		}

		@Override
		public void accept2(T t) {
			AConsumer<T> c = ref.get();
			if (c != null) {
				c.accept(t);
			}
		}
	}
}
