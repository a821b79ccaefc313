/*
 * Node side that exposes an up gate; up() hands out the gate's outer end.
 */
package io.aether.utils.streams;

import io.aether.utils.ToString;

public interface NodeDown<Up_In, Up_Out> extends ToString {

	FGate<Up_In, Up_Out> gUp();

	default Gate<Up_In, Up_Out> up() {
		return gUp().outSide();
	}
}
