/*
 * Turns log nodes into text rows and prints them to standard output. The constructor subscribes to
 * Log with the filter, so each accepted node reaches printRow, which runs printNode over the
 * columns in order. The line is printed at once, or, after enableAsyncOutput, put on a bounded
 * queue that one daemon thread drains. Columns come from the col, splitter and colAll factories
 * and can be wrapped by the Column decorators for padding, quoting and styling. The columns of one
 * row share a set of keys already printed, and colAll uses it to print only the remaining fields.
 */
package io.aether.logger;

import io.aether.utils.AString;
import io.aether.utils.RU;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class LogPrinter implements AutoCloseable {
  public final LogFilter filter;
  final Column[] columns;
  /**
   * Holds each column's key; splitter and colAll columns add null.
   */
  final Set<String> keys;
  final AutoCloseable closeable;
  /**
   * Upper bound on lines waiting in the async queue; lines beyond it are counted as dropped
   * instead of queued.
   */
  private static final int MAX_ASYNC_OUTPUT_LINES = 10000;
  private final ConcurrentLinkedQueue<String> outputQueue = new ConcurrentLinkedQueue<>();
  /**
   * Tracked apart from the queue because ConcurrentLinkedQueue.size walks the whole queue;
   * printRow and drainOutput keep it equal to the number of queued lines.
   */
  private final AtomicInteger outputQueueSize = new AtomicInteger();
  private final AtomicInteger droppedOutputLines = new AtomicInteger();
  private final AtomicBoolean asyncOutputStarted = new AtomicBoolean();
  /**
   * Read on every printRow without locking, so volatile makes a switch to async output visible to
   * all logging threads.
   */
  private volatile boolean asyncOutput;
  private volatile Thread outputThread;

  public LogPrinter(Column[] columns) {
    this(columns, new LogFilter());
  }

  public LogPrinter(Column[] columns, LogFilter filter) {
    this.columns = columns;
    this.filter = filter;

    keys = new ObjectOpenHashSet<>();
    for (Column c : columns) keys.add(c.getKey());

    // Each row starts from an empty AString; the returned handle is closed in close to end the
    // subscription.
    closeable = Log.addListener(filter, (n) -> {
      printRow(AString.of(), n);
    });
  }

  public void printRow(AString s, LNode n) {
    String line = printNode(s, n).toString();
    if (!asyncOutput) {
      System.out.println(line);
      return;
    }
    // Reserving a slot before offering lets concurrent callers respect the cap without a lock: the
    // caller that pushes the count to 10001 undoes its increment and drops its line.
    int queueSize = outputQueueSize.incrementAndGet();
    if (queueSize > MAX_ASYNC_OUTPUT_LINES) {
      outputQueueSize.decrementAndGet();
      droppedOutputLines.incrementAndGet();
      return;
    }
    outputQueue.offer(line);
  }

  @Override
  public void close() {
    try {
      closeable.close();
    } catch (Exception e) {
      RU.error(e);
    }
    // Copied to a local so the null check and the interrupt use the same thread reference.
    Thread t = outputThread;
    if (t != null) t.interrupt();
  }

  public void enableAsyncOutput() {
    // Set before the compare-and-set so every call turns async output on, while only the first
    // call starts the thread.
    asyncOutput = true;
    if (!asyncOutputStarted.compareAndSet(false, true)) return;
    Thread thread = new Thread(this::drainOutput, "AETHER_LOG_OUTPUT");
    // As a daemon the drainer does not keep the JVM alive, so lines still queued at exit may never
    // print.
    thread.setDaemon(true);
    outputThread = thread;
    thread.start();
  }

  public boolean isAsyncOutput() {
    return asyncOutput;
  }

  private void drainOutput() {
    while (true) {
      String line = outputQueue.poll();
      if (line != null) {
        outputQueueSize.decrementAndGet();
        System.out.println(line);
        continue;
      }
      // Drops are reported only once the queue has run empty, as one summary line per idle pass.
      int dropped = droppedOutputLines.getAndSet(0);
      if (dropped != 0) {
        System.out.println("AETHER_LOG_DROPPED_LINES=" + dropped);
      }
      try {
        // Polls every 1 ms while idle. Only an interrupt ends the loop, once the lines queued
        // before it are printed.
        Thread.sleep(1);
      } catch (InterruptedException e) {
        // Restoring the flag makes each later sleep throw at once, so the loop keeps draining
        // without pausing and returns on the first pass that finds the queue empty.
        Thread.currentThread().interrupt();
        if (outputQueue.isEmpty()) return;
      }
    }
  }

  public AString printNode(AString s, LNode n) {
    // A fresh set per row, so the keys printed by one row's earlier columns affect only the later
    // columns of that same row.
    Set<String> kk = new ObjectOpenHashSet<>();
    for (Column c : columns) c.print(this, s, n, kk);
    return s;
  }

  /**
   * Receives the shared key set, so a printer can mark extra keys as printed.
   */
  public interface ColumnPrinter {
    void print(AString s, LNode node, Set<String> keysToSkipLater);
  }

  /**
   * Like ColumnPrinter, but without access to the key set.
   */
  public interface ColumnPrinter2 {
    void print(AString s, LNode node);
  }

  public interface Column {
    void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater);

    String getKey();

    /**
     * Writes begin, then this column's output, then end, into the same AString; the key stays the
     * same.
     */
    default Column quote(AConsumer<AString> begin, AConsumer<AString> end) {
      var self = this;
      return new Column() {
        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          begin.accept(s);
          self.print(p, s, n, keysToSkipLater);
          end.accept(s);
        }

        @Override
        public String getKey() {
          return self.getKey();
        }
      };
    }

    /**
     * Hands the wrapped column s.limit(i) in place of s; the key stays the same.
     */
    default Column max(int i) {
      var self = this;
      return new Column() {
        @Override
        public String getKey() {
          return self.getKey();
        }

        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          self.print(p, s.limit(i), n, keysToSkipLater);
        }
      };
    }

    /**
     * Sets the foreground colour before the wrapped column prints and clears the style after it.
     */
    default Column foregroundColorRGB(int r, int g, int b) {
      var self = this;
      return new Column() {
        @Override
        public String getKey() {
          return self.getKey();
        }

        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          s.styleForeground(null, r, g, b);
          self.print(p, s, n, keysToSkipLater);
          s.styleClear();
        }
      };
    }

    default Column backgroundColorRGB(int r, int g, int b) {
      var self = this;
      return new Column() {
        @Override
        public String getKey() {
          return self.getKey();
        }

        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          s.styleBackground(null, r, g, b);
          self.print(p, s, n, keysToSkipLater);
          s.styleClear();
        }
      };
    }

    default Column style(AString.Style style, AString.Color color) {
      var self = this;
      return new Column() {
        @Override
        public String getKey() {
          return self.getKey();
        }

        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          s.style(style, color);
          self.print(p, s, n, keysToSkipLater);
          s.styleClear();
        }
      };
    }

    /**
     * Pads to the widest output this wrapper has produced so far. Example: a first row of 5
     * characters sets min to 5, and a later row of 3 characters gets 2 trailing spaces. Longer
     * output is never cut.
     */
    default Column minAuto() {
      var self = this;
      return new Column() {
        // Kept per wrapper instance across rows, so the width only grows.
        int min = 0;

        @Override
        public String getKey() {
          return self.getKey();
        }

        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          int l = s.length();
          self.print(p, s, n, keysToSkipLater);
          int l2 = s.length();
          int d = l2 - l;
          if (min <= d) min = d;
          else {
            for (int i = 0; i < min - d; i++) s.add(' ');
          }
        }
      };
    }

    /**
     * Pads to a fixed width of i without truncating. Example: with i = 8 and 5 characters written,
     * 3 spaces are appended; 10 characters stay as they are.
     */
    default Column min(int i) {
      var self = this;
      return new Column() {
        @Override
        public String getKey() {
          return self.getKey();
        }

        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          int l = s.length();
          self.print(p, s, n, keysToSkipLater);
          int l2 = s.length();
          int d = l2 - l;
          if (d < i) {
            for (int ii = 0; ii < i - d; ii++) s.add(" ");
          }
        }
      };
    }

    /**
     * The mapper is applied even when the node has no value for key, and the key is marked as
     * printed in either case.
     */
    static <T> Column of(String key, AFunction<T, Object> mapper) {
      return new Column() {


        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          s.add(mapper.apply(RU.cast(n.get(key))));
          keysToSkipLater.add(key);
        }

        @Override
        public String getKey() {
          return key;
        }
      };
    }

    /**
     * Appends nothing when the value is null, but still marks the key as printed, so colAll will
     * not list it.
     */
    static Column of(String key) {
      return new Column() {
        @Override
        public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
          Object v = n.get(key);
          if (v != null) s.add(v);
          keysToSkipLater.add(key);
        }

        @Override
        public String getKey() {
          return key;
        }
      };
    }
  }

  /**
   * The printer runs first and the key is marked afterwards, so the printer still sees the set as
   * earlier columns left it.
   */
  public static Column col(String key, ColumnPrinter printer) {
    return new Column() {
      @Override
      public String getKey() {
        return key;
      }

      @Override
      public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
        printer.print(s, n, keysToSkipLater);
        keysToSkipLater.add(key);
      }
    };
  }

  public static Column col(String key, ColumnPrinter2 printer) {
    return new Column() {
      @Override
      public String getKey() {
        return key;
      }

      @Override
      public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
        printer.print(s, n);
        keysToSkipLater.add(key);
      }
    };
  }

  public static Column col(String key) {
    return Column.of(key);
  }

  /**
   * Appends fixed text and marks no key.
   */
  public static Column splitter(String s) {
    return new Column() {
      @Override
      public void print(LogPrinter p, AString str, LNode n, Set<String> keysToSkipLater) {
        str.add(s);
      }

      @Override
      public String getKey() {
        return null;
      }
    };
  }

  public static <T> Column col(String key, AFunction<T, Object> mapper) {
    return Column.of(key, mapper);
  }

  /**
   * Prints every field not yet marked as {k=v, ...}, with strings in double quotes, then the
   * node's exception in square brackets with its root cause first.
   */
  public static Column colAll() {
    return new Column() {
      @Override
      public void print(LogPrinter p, AString s, LNode n, Set<String> keysToSkipLater) {
        s.add('{');
        // Added to the row's shared set, so the exception field is left out of the list here and
        // in any later column; it is printed separately below.
        keysToSkipLater.add("exception");
        n.foreach(keysToSkipLater, new ABiConsumer<>() {
          // True only before the first entry, so ", " goes between entries and never before the
          // first one.
          boolean f = true;

          @Override
          public void accept2(String k, Object v) throws Throwable {
            if (f) f = false;
            else s.add(", ");
            s.add(k);
            s.add('=');
            if (v instanceof String) s.add('"').add((String) v).add('"');
            else s.add(v);
          }
        });
        Throwable e = n.getException();
        if (e != null) {
          s.add(" [");
          LNode.writeRootFirstStackTrace(s, e);
          s.add("]");
        }

        s.add('}');
      }

      @Override
      public String getKey() {
        return null;
      }
    };
  }
}
