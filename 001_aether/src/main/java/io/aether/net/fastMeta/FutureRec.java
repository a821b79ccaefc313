/*
 * Callbacks for a registered request, reading either its result or error data.
 */
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataIn;

public interface FutureRec {

    void onDone(DataIn data);

    void onError(DataIn dataIn);


}
