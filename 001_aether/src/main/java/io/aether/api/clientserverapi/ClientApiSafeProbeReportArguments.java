/*
 * Wraps a single non-null ProbeReport as the arguments of one call and converts it to and from
 * bytes. The body is just the report's own encoding from ProbeReport.META, with nothing before or
 * after it. META adds no bytes and passes the work to META_BODY. Exceptions during reading become
 * SecurityConnectionDropException with a "Body error" or "Hierarchy error" prefix, so a bad
 * message ends the connection. Equality and hashing follow the report.
 */
package io.aether.api.clientserverapi;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.SecurityConnectionDropException;
import io.aether.utils.AString;
import io.aether.utils.ToString;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataOut;

import java.util.Objects;

public class ClientApiSafeProbeReportArguments implements ToString {
	public static final FastMetaType<ClientApiSafeProbeReportArguments> META_BODY = new FastMetaType<>() {

		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeProbeReportArguments obj, final DataOut out) {
			ProbeReport.META.serialize(serializeContext, obj.report, out);
		}

		@Override
		public ClientApiSafeProbeReportArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			// Two failures land in the catch and become a Body error: a report that fails to
			// decode, and one that decodes to null and is then refused by the constructor.
			try {
				final ProbeReport report = ProbeReport.META.deserialize(serializeContext, in);
				return new ClientApiSafeProbeReportArguments(report);
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Body error: " + e.getMessage());
			}
		}
	};

	public static final FastMetaType<ClientApiSafeProbeReportArguments> META = new FastMetaType<>() {
		@Override
		public void serialize(final MetaContext serializeContext, final ClientApiSafeProbeReportArguments obj, final DataOut out) {
			ClientApiSafeProbeReportArguments.META_BODY.serialize(serializeContext, obj, out);
		}

		@Override
		public ClientApiSafeProbeReportArguments deserialize(final MetaContext serializeContext, final DataIn in) {
			try {
				return ClientApiSafeProbeReportArguments.META_BODY.deserialize(serializeContext, in);
			} catch (SecurityConnectionDropException se) {
				throw se;
			} catch (Exception e) {
				throw new SecurityConnectionDropException("Hierarchy error: " + e.getMessage());
			}
		}
	};

	protected final ProbeReport report;

	/**
	 * Null is refused here, so serialize can hand obj.report to ProbeReport.META without checking
	 * it again.
	 */
	public ClientApiSafeProbeReportArguments(final ProbeReport report) {
		if (report == null) {
			throw new NullPointerException("Field 'report' cannot be null.");
		}
		this.report = report;
	}

	public ProbeReport getReport() {
		return this.report;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || !(o instanceof ClientApiSafeProbeReportArguments)) {
			return false;
		}
		final ClientApiSafeProbeReportArguments that = (ClientApiSafeProbeReportArguments) o;
		return Objects.equals(this.report, that.report);
	}

	@Override
	public int hashCode() {
		// Objects.hash over one value gives 31 plus the report's own hash; the result is
		// consistent with equals.
		return Objects.hash(this.report);
	}

	@Override
	public String toString() {
		return toString2();
	}

	@Override
	public AString toAString(final AString sb) {
		sb.add("ClientApiSafeProbeReportArguments(");
		sb.add("report:");
		sb.add(this.report);
		sb.add(')');
		return sb;
	}
}
