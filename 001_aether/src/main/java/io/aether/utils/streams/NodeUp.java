package io.aether.utils.streams;

import io.aether.utils.ToString;

/**
 * Exposes the outer side of its down gate as down().
 */
public interface NodeUp<DownIn, DownOut> extends ToString {

    FGate<DownIn, DownOut> gDown();

    default Gate<DownIn, DownOut> down() {
        return gDown().outSide();
    }
}
