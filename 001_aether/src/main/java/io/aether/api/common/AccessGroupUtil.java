/*
 * Tests UUID membership by binary search over getData, which must be sorted.
 */
package io.aether.api.common;

import java.util.Arrays;
import java.util.UUID;

public interface AccessGroupUtil {

  public UUID[] getData();

  default boolean contains(UUID uid) {
    return Arrays.binarySearch(getData(), uid)>=0;
  }

}
