/*
 * Result set of T that callers narrow with limit, filter and order expressions and then read
 * through a future; each operation carries a @Command number, select defers to selectAll and
 * remove does nothing by default.
 */
package io.aether.common;

import io.aether.common.expressions.Expression;
import io.aether.net.fastMeta.Command;
import io.aether.utils.futures.ARFuture;

import java.util.List;

public interface AResultSet<T> {

    @Command(3)
    void limit(int limit);

    @Command(4)
    default ARFuture<List<T>> select() {
        return selectAll();
    }

    @Command(5)
    ARFuture<List<T>> selectAll();

    @Command(6)
    default void remove() {
    }

    @Command(7)
    void filter(Expression expression);

    @Command(8)
    void order(Expression expression);
}
