/*
 * Generates a proof-of-work pool for a salt and suffix, then checks that the verifier accepts it.
 * The verifier must reject a changed entry, a repeated entry and an empty list, and generation
 * must fail when the search cannot finish.
 */
package io.aether.utils;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class WorkProofUtilTest {
    private static final String SALT = "$2a$04$abcdefghijklmnopqrstuu";
    private static final int MAX = 1 << 27;

    @Test
    void poolIsAcceptedAndTamperedProofsAreNot() {
        int[] pool = WorkProofUtil.generateProofOfWorkPool(SALT, "suffix", MAX, 4, 10_000);
        assertTrue(WorkProofUtil.checkProofOfWorkHashList(SALT, "suffix", pool, MAX));

        // Candidates are tried in ascending order, so a number below the last one that is not in
        // the pool is known to fail.
        int gap = 0;
        while (Arrays.binarySearch(pool, gap) >= 0) gap++;
        // gap is the smallest non-negative int missing from the pool, and the binary search that
        // finds it needs the pool in ascending order.
        int[] tampered = pool.clone();
        tampered[tampered.length - 1] = gap;
        assertFalse(WorkProofUtil.checkProofOfWorkHashList(SALT, "suffix", tampered, MAX));

        int[] repeated = {pool[0], pool[0]};
        assertFalse(WorkProofUtil.checkProofOfWorkHashList(SALT, "suffix", repeated, MAX));
        assertFalse(WorkProofUtil.checkProofOfWorkHashList(SALT, "suffix", new int[0], MAX));
    }

    @Test
    void searchStopsAtTheTimeout() {
        // With 0 in the place of MAX and 200 as the last argument, generation is expected to give
        // up with IllegalStateException well inside ten seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalStateException.class,
                () -> WorkProofUtil.generateProofOfWorkPool(SALT, "suffix", 0, 1_000, 200)));
    }
}
