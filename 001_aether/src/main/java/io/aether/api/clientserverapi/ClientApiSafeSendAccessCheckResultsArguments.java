/*
 * Carries an array of AccessCheckResult values as a message argument and encodes it as a packed
 * count followed by each element in order. META_BODY does the element-by-element work through
 * AccessCheckResult.META. META wraps META_BODY so that read failures reach the caller as
 * SecurityConnectionDropException. The constructor rejects a null array, and deserialize also
 * builds its result through that constructor. Equality and hashing compare the array contents
 * element by element.
 */
package io.aether.api.clientserverapi;

import io.aether.api.common.AccessCheckResult;
import io.aether.net.fastMeta.DeserializerPackNumber;
import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.net.fastMeta.SerializerPackNumber;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ClientApiSafeSendAccessCheckResultsArguments implements ToString {
	public static final FastMetaType<ClientApiSafeSendAccessCheckResultsArguments> META_BODY =
		new FastMetaType<ClientApiSafeSendAccessCheckResultsArguments>() {
			@Override
			public void serialize(
				MetaContext context,
				ClientApiSafeSendAccessCheckResultsArguments obj,
				DataOut out
			) {
				// The count goes first so the reader knows how many elements follow. An empty
				// array writes only a count of 0.
				SerializerPackNumber.INSTANCE.put(out, obj.results.length);
				for (AccessCheckResult result : obj.results) {
					AccessCheckResult.META.serialize(context, result, out);
				}
			}

			@Override
			public ClientApiSafeSendAccessCheckResultsArguments deserialize(MetaContext context, DataIn in) {
				try {
					// The count is read as a packed number and narrowed with intValue. A negative
					// result is rejected before any element is read.
					int arraySize = DeserializerPackNumber.INSTANCE.put(in).intValue();
					if (arraySize < 0) throw new IllegalArgumentException("Negative array size: " + arraySize);
					// The initial capacity is capped at 16 so that a large declared count does not
					// reserve memory before the elements arrive. For example, a declared count of
					// 1,000,000 starts with room for 16, and the list grows only as reads succeed.
					List<AccessCheckResult> resultList = new ArrayList<>(Math.min(arraySize, 16));
					for (int i = 0; i < arraySize; i++) {
						resultList.add(AccessCheckResult.META.deserialize(context, in));
					}
					// A count of 0 yields an empty array, which the constructor accepts.
					AccessCheckResult[] results = resultList.toArray(new AccessCheckResult[0]);
					return new ClientApiSafeSendAccessCheckResultsArguments(results);
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Body error: " + e.getMessage());
				}
			}
		};

	public static final FastMetaType<ClientApiSafeSendAccessCheckResultsArguments> META =
		new FastMetaType<ClientApiSafeSendAccessCheckResultsArguments>() {

			@Override
			public void serialize(
				MetaContext context,
				ClientApiSafeSendAccessCheckResultsArguments obj,
				DataOut out
			) {
				META_BODY.serialize(context, obj, out);
			}

			@Override
			public ClientApiSafeSendAccessCheckResultsArguments deserialize(MetaContext context, DataIn in) {
				try {
					return META_BODY.deserialize(context, in);
				} catch (SecurityConnectionDropException se) {
					throw se;
				} catch (Exception e) {
					throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
				}
			}
		};

	protected final AccessCheckResult[] results;

	public ClientApiSafeSendAccessCheckResultsArguments(AccessCheckResult[] results) {
		if (results == null) throw new NullPointerException("Field 'results' cannot be null.");
		this.results = results;
	}

	public AccessCheckResult[] getResults() {
		return results;
	}

	public boolean resultsContains(AccessCheckResult el) {
		// Scans the array on every call.
		return Arrays.asList(results).contains(el);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || !(o instanceof ClientApiSafeSendAccessCheckResultsArguments)) return false;
		ClientApiSafeSendAccessCheckResultsArguments that = (ClientApiSafeSendAccessCheckResultsArguments) o;
		return Arrays.equals(results, that.results);
	}

	@Override
	public int hashCode() {
		// Hashes the array contents to match Arrays.equals in equals, so two instances holding
		// equal elements in the same order get the same hash.
		return Objects.hash(Arrays.hashCode(results));
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(AString sb) {
		sb.add("ClientApiSafeSendAccessCheckResultsArguments(");
		sb.add("results:");
		sb.add(results);
		sb.add(')');
		return sb;
	}
}
