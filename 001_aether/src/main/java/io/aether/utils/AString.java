/*
 * Builds text through a small append-only interface: implementations supply add(char),
 * add(CharSequence), add(Object) and the CharSequence reads, and the default methods turn
 * primitives, arrays, iterables, ANSI escape sequences, $name templates and word-wrapped text into
 * those calls. add(Object) looks the value's class up in the shared renderers map, and getRenderer
 * fills that map lazily by walking interfaces and superclasses. Simple writes into a
 * StringBuilder, while limit and LimitByteArrays wrap another AString, forwarding to it and
 * cutting off long text or long byte arrays. Each add(Object) implementation counts its nesting
 * depth and drops output once it is deeper than ten levels.
 */
package io.aether.utils;

import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.AFunction;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public interface AString extends CharSequence {
    /**
     * Fallback for classes with no registered renderer; getRenderer compares against it by
     * identity to tell "nothing found" from a real match.
     */
    ABiConsumer<?, AString> DEFAULT_RENDERER = (v, s) -> s.add(String.valueOf(v));
    /**
     * Global class-to-renderer table shared by every AString, seeded in the instance initializer
     * of this anonymous map subclass; getRenderer later adds resolved lookups to it as a cache.
     */
    Map<Class<?>, ABiConsumer<?, AString>> renderers = new ConcurrentHashMap<>() {
        {
            // Inside each lambda v has the registered static type, so s.add(v) resolves at compile
            // time to the matching overload (add(ToString), add(byte[]), add(String)...) instead
            // of looping back into add(Object).
            putRenderer(ToString.class, (v, s) -> s.add(v));
            putRenderer(byte[].class, (v, s) -> s.add(v));
            putRenderer(short[].class, (v, s) -> s.add(v));
            putRenderer(int[].class, (v, s) -> s.add(v));
            putRenderer(long[].class, (v, s) -> s.add(v));
            putRenderer(float[].class, (v, s) -> s.add(v));
            putRenderer(double[].class, (v, s) -> s.add(v));
            putRenderer(char[].class, (v, s) -> s.add(v));
            // No add(boolean[]) overload exists, so the elements are joined here with ',' through
            // add(boolean), e.g. {true,false} gives "true,false".
            putRenderer(boolean[].class, (v, s) -> {
                for (int i = 0; i < v.length; i++) {
                    if (i > 0) s.add(',');
                    s.add(v[i]);
                }
            });
            putRenderer(String.class, (v, s) -> s.add(v));
            putRenderer(Byte.class, (v, s) -> s.add(v.byteValue()));
            putRenderer(Short.class, (v, s) -> s.add(v.shortValue()));
            putRenderer(Integer.class, (v, s) -> s.add(v.intValue()));
            putRenderer(Long.class, (v, s) -> s.add(v.longValue()));
            putRenderer(Float.class, (v, s) -> s.add(v.floatValue()));
            putRenderer(Double.class, (v, s) -> s.add(v.doubleValue()));
            putRenderer(CharSequence.class, (v, s) -> s.add(v));
            putRenderer(Character.class, (v, s) -> s.add(v.charValue()));
            // One formatter instance is captured by the Date renderer and shared by all renders;
            // the pattern gives month:day:hour:minute:second.fraction.
            DateFormat DATE_FORMAT = new SimpleDateFormat("MM:dd:HH:mm:ss.SSSS");
            // SimpleDateFormat is not thread-safe, so one render at a time uses it.
            putRenderer(Date.class, (v, s) -> {
                String text;
                synchronized (DATE_FORMAT) {
                    text = DATE_FORMAT.format(v);
                }
                s.add(text);
            });
            putRenderer(Boolean.class, (v, s) -> s.add(v.booleanValue()));
            // A cleared reference yields null, which add(Object) writes as "null".
            putRenderer(SoftReference.class, (v, s) -> {
                Object vv = v.get();
                s.add(vv);
            });
            // Writes SimpleName(message), e.g. an IOException with message "x" becomes
            // "IOException(x)"; with a null message the parentheses stay empty.
            putRenderer(Throwable.class, (v, s) -> {
                s.add(v.getClass().getSimpleName()).add("(");
                if (v.getMessage() != null) {
                    s.add(v.getMessage());
                }
                s.add(")");
            });
            // The most significant half is written from its top byte down in shift groups of 4, 2
            // and 2, the least significant half in groups of 2 and 6, with a '-' between groups.
            putRenderer(UUID.class, (v, sb) -> {
                long vv = v.getMostSignificantBits();
                HexUtils.toHexString(vv >> 56, sb);
                HexUtils.toHexString(vv >> 48, sb);
                HexUtils.toHexString(vv >> 40, sb);
                HexUtils.toHexString(vv >> 32, sb);
                sb.add('-');
                HexUtils.toHexString(vv >> 24, sb);
                HexUtils.toHexString(vv >> 16, sb);
                sb.add('-');
                HexUtils.toHexString(vv >> 8, sb);
                HexUtils.toHexString(vv >> 0, sb);
                sb.add('-');
                vv = v.getLeastSignificantBits();
                HexUtils.toHexString(vv >> 56, sb);
                HexUtils.toHexString(vv >> 48, sb);
                sb.add('-');
                HexUtils.toHexString(vv >> 40, sb);
                HexUtils.toHexString(vv >> 32, sb);
                HexUtils.toHexString(vv >> 24, sb);
                HexUtils.toHexString(vv >> 16, sb);
                HexUtils.toHexString(vv >> 8, sb);
                HexUtils.toHexString(vv >> 0, sb);
            });
        }

        // Typed helper so each lambda above gets a typed parameter; RU.cast turns it into the
        // wildcard type the map stores.
        private <T> void putRenderer(Class<T> cl, ABiConsumer<T, AString> f) {
            this.put(cl, RU.cast(f));
        }

    };

    /**
     * Codes are SGR foreground color numbers written between ESC[ and m by color() and style().
     */
    enum Color {
        BLACK("30"),
        RED("31"),
        GREEN("32"),
        ORANGE("33"),
        BLUE("34"),
        PURPLE("35"),
        CYAN("36"),
        WHITE("37");
        public final String code;

        Color(String code) {
            this.code = code;
        }
    }

    /**
     * SGR background color numbers, 40 to 47.
     */
    enum BackgroundColor {
        BLACK("40"),
        RED("41"),
        GREEN("42"),
        ORANGE("43"),
        BLUE("44"),
        PURPLE("45"),
        CYAN("46"),
        WHITE("47");

        public final String code;

        BackgroundColor(String code) {
            this.code = code;
        }
    }

    /**
     * style methods write a constant's ordinal as its numeric code, so CLEAR emits 0 and BRIGHT 1;
     * the UNKNOWN placeholders hold positions, and inserting or reordering constants changes the
     * codes emitted.
     */
    enum Style {
        CLEAR,
        BRIGHT,
        DIM,
        ITALIC,
        UNDERSCORE,
        BLINK,
        UNKNOWN1,
        REVERSE,
        HIDDEN,
        UNKNOWN2,
        CROSSED
    }

    enum Style2 {
        UNDERSCORE_DOUBLE("21"),
        BORDER("51"),
        BORDER2("52"),
        UNDERSCORE2("53");

        public final String code;

        Style2(String code) {
            this.code = code;
        }
    }

    /**
     * Returns a wrapper that writes into this AString until a budget of count - 3 characters is
     * used, keeping the three remaining characters for the "..." marker; e.g. limit(10) then
     * add("abcdefghij") writes "abcdefg...".
     */
    default AString limit(int count) {
        AString self = this;
        return new AString() {

            // Characters still allowed; reaches 0 once the budget is spent.
            int limit = count - 3;
            // Ensures the "..." marker is appended at most once, however many adds follow.
            boolean end = false;
            int cycleCounter;

            private void end() {
                if (end) return;
                self.add("...");
                end = true;
            }

            // Reads go to the wrapped AString, so the result also includes whatever it held before
            // the wrapper was made.
            @Override
            public @NotNull String toString() {
                return self.toString();
            }

            @Override
            public AString add(CharSequence val) {
                if (val.length() == 0) {
                    return this;
                }
                // An exact fit spends the budget without writing the marker; the next non-empty
                // add then falls into the else branch, appends an empty slice and writes "...".
                // E.g. budget 7 and "abcdefg" writes all seven characters, and a later "x" adds
                // only "...".
                if (val.length() == limit) {
                    limit = 0;
                    self.add(val);
                    return this;
                } else if (val.length() <= limit) {
                    limit -= val.length();
                    self.add(val);
                    return this;
                } else {
                    self.add(val.subSequence(0, limit));
                    limit = 0;
                    end();
                    return this;
                }
            }

            @Override
            public AString add(char val) {
                // Once the budget is zero a char triggers the marker instead of being written.
                if (limit == 0) {
                    end();
                    return this;
                }
                self.add(val);
                return this;
            }

            @Override
            public AString add(Object val) {
                // Depth of nested add(Object) calls on this wrapper; the finally block undoes each
                // increment so sibling values do not add up, and anything nested deeper than ten
                // levels is silently dropped, which stops self-referencing structures from
                // recursing without end.
                cycleCounter++;
                try {
                    if (cycleCounter > 10) {
                        return this;
                    }
                    if (val == null) {
                        addNull();
                        return this;
                    }
                    // Iterable is tested before the renderer lookup, so any collection is listed
                    // element by element even if its class has a registered renderer.
                    if (val instanceof Iterable) {
                        return add((Iterable<?>) val);
                    }
                    Class<?> cl = val.getClass();
                    // The renderer receives this wrapper, not the wrapped one, so nested values
                    // are also counted against the budget.
                    getLocalRenderer(cl).accept(RU.cast(val), this);
                    return this;
                } finally {
                    cycleCounter--;
                }
            }

            @Override
            public int length() {
                return self.length();
            }

            @Override
            public char charAt(int index) {
                return self.charAt(index);
            }

            @Override
            public @NotNull CharSequence subSequence(int start, int end) {
                return self.subSequence(start, end);
            }

        };
    }

    /**
     * Lets the object write itself through toAString; null becomes the literal "null".
     */
    default AString add(ToString val) {
        if (val == null) {
            addNull();
        } else {
            val.toAString(this);
        }
        return this;
    }

    AString add(CharSequence val);

    /**
     * Zero or negative counts write nothing.
     */
    default AString addSpace(int count) {
        if (count <= 0) {
            return this;
        }
        for (int i = 0; i < count; i++) {
            add(' ');
        }
        return this;
    }

    /**
     * A count of zero or less writes nothing; each repetition renders val again through
     * add(Object).
     */
    default AString repeat(int count, Object val) {
        for (int i = 0; i < count; i++) {
            add(val);
        }
        return this;
    }

    default AString repeat(int count, char val) {
        for (int i = 0; i < count; i++) {
            add(val);
        }
        return this;
    }

    default AString repeat(int count, String val) {
        for (int i = 0; i < count; i++) {
            add(val);
        }
        return this;
    }

    /**
     * Counts from begin to the current end of the text.
     */
    default int calcVisibleSymbols(int begin) {
        return calcVisibleSymbols(begin, this.length());
    }

    default int calcVisibleSymbols(int begin, int end) {
        if (end > this.length()) {
            throw new IllegalStateException();
        }
        int i = 0;
        while (begin < end) {
            if (charAt(begin) == 27) {
                while (begin < end && charAt(begin) != 'm') {
                    begin++;
                }
            } else {
                i++;
            }
            begin++;
        }

        return i;
    }

    /**
     * Forwards to add(CharSequence), so an implementation only has to provide that method; Simple
     * overrides it to append directly.
     */
    default AString add(String val) {
        return add((CharSequence) val);
    }

    /**
     * SGR code 0 resets all colors and styles.
     */
    default AString styleClear() {
        return add("\u001b[0m");
    }

    default AString styleForeground(Style mode, int red, int green, int blue) {
        add("\u001b[");
        if (mode != null) {
            add(mode.ordinal()).add(";");
        }
        add("38;2;").add(red).add(";").add(green).add(";").add(blue).add("m");
        return this;
    }

    default AString styleBackground(Style mode, int red, int green, int blue) {
        add("\u001b[");
        if (mode != null) {
            add(mode.ordinal()).add(";");
        }
        add("48;2;").add(red).add(";").add(green).add(";").add(blue).add("m");
        return this;
    }

    default AString color(Color color) {
        add("\u001b[").add(color.code).add("m");
        return this;
    }

    default AString style(Style mode, Color color) {
        if (color == null) {
            return style(mode);
        }
        add("\u001b[");
        if (mode != null) {
            add(mode.ordinal()).add(";");
        }
        add(color.code);
        add("m");
        return this;
    }

    default AString style(Style mode) {
        add("\u001b[");
        add(mode.ordinal());
        add("m");
        return this;
    }

    /**
     * Null or empty arrays write nothing at all, unlike the Object[] and numeric-array overloads,
     * which write "null" for null.
     */
    default AString add(char[] val) {
        if (val == null || val.length == 0) {
            return this;
        }
        add(val, 0, val.length);
        return this;
    }

    /**
     * Passes start offset and end offset + len; Simple overrides this to append the range
     * directly.
     */
    default AString add(char[] val, int offset, int len) {
        return add(new CharSequenceByArray(val, offset, offset + len));
    }

    /**
     * offset and len are turned into the start and end that subSequence expects.
     */
    default AString add(CharSequence val, int offset, int len) {
        return add(val.subSequence(offset, offset + len));
    }

    AString add(char val);

    /**
     * The primitive overloads all write the standard Java decimal or boolean text of the value.
     */
    default AString add(boolean val) {
        add(Boolean.toString(val));
        return this;
    }

    default AString add(int val) {
        add(Integer.toString(val));
        return this;
    }

    default AString add(byte val) {
        add(Byte.toString(val));
        return this;
    }

    default AString add(short val) {
        add(Short.toString(val));
        return this;
    }

    default AString add(long val) {
        add(Long.toString(val));
        return this;
    }

    default AString add(float val) {
        add(Float.toString(val));
        return this;
    }

    default AString add(double val) {
        add(Double.toString(val));
        return this;
    }

    /**
     * Writes the whole array as hex through HexUtils; LimitByteArrays overrides this to cap how
     * many bytes are written.
     */
    default AString add(byte[] val) {
        HexUtils.toHexString(val, 0, val.length, this);
        return this;
    }

    /**
     * Elements are separated by ", " and each is rendered through add(Object), e.g. {1, "a"} gives
     * "1, a"; getRenderer sends any array class missing from the map here.
     */
    default AString add(Object[] val) {
        if (val == null) {
            add("null");
            return this;
        }
        boolean first = true;
        for (Object j : val) {
            if (first) {
                first = false;
            } else {
                this.add(", ");
            }
            add(j);
        }
        return this;
    }

    /**
     * Numeric arrays use a bare ',' separator, e.g. {1,2,3} gives "1,2,3"; an empty array writes
     * nothing.
     */
    default AString add(int[] val) {
        if (val == null) {
            add("null");
            return this;
        }
        boolean first = true;
        for (int j : val) {
            if (first) {
                first = false;
            } else {
                this.add(',');
            }
            add(j);
        }
        return this;
    }

    default AString add(short[] val) {
        if (val == null) {
            add("null");
            return this;
        }
        boolean first = true;
        for (short j : val) {
            if (first) {
                first = false;
            } else {
                this.add(',');
            }
            add(j);
        }
        return this;
    }

    default AString add(long[] val) {
        if (val == null) {
            add("null");
            return this;
        }
        boolean first = true;
        for (long j : val) {
            if (first) {
                first = false;
            } else {
                this.add(',');
            }
            add(j);
        }
        return this;
    }

    default AString add(float[] val) {
        if (val == null) {
            add("null");
            return this;
        }
        boolean first = true;
        for (float j : val) {
            if (first) {
                first = false;
            } else {
                this.add(',');
            }
            add(j);
        }
        return this;
    }

    default AString add(double[] val) {
        if (val == null) {
            add("null");
            return this;
        }
        boolean first = true;
        for (double j : val) {
            if (first) {
                first = false;
            } else {
                this.add(',');
            }
            add(j);
        }
        return this;
    }

    /**
     * Hook that lets an implementation choose renderers itself; by default it uses the global
     * table.
     */
    default <T> ABiConsumer<T, AString> getLocalRenderer(Class<T> cl) {
        return getRenderer(cl);
    }

    default AString addNull() {
        add("null");
        return this;
    }

    /**
     * The trace is printed through toPrintWriter, so its text ends up in this AString rather than
     * on a console stream.
     */
    default AString addStackTrace(Throwable e) {
        e.printStackTrace(toPrintWriter());
        return this;
    }

    /**
     * Elements are joined with "," and no space, unlike Object[], which uses ", ".
     */
    default AString add(Iterable<?> val) {
        if (val == null) {
            addNull();
            return this;
        }
        boolean first = true;
        for (Object e : val) {
            if (first) {
                first = false;
            } else {
                add(",");
            }
            add(e);
        }
        return this;
    }

    AString add(Object val);


    default int indexOf(CharSequence c) {
        return indexOf(c, 0);
    }

    /**
     * Brute-force search returning the first index at or after offset where c matches, or -1. E.g.
     * "abcabc" with "ca" gives 2. A null c gives -1, a c longer than the text never enters the
     * loop, and an empty c matches at offset when offset is at most length().
     */
    default int indexOf(CharSequence c, int offset) {
        if (c == null) {
            return -1;
        }
        int len = this.length() - c.length();
        l1:
        for (int i = offset; i <= len; i++) {
            int ii = i;
            for (int j = 0; j < c.length(); j++) {
                if (charAt(ii++) != c.charAt(j)) {
                    continue l1;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Adapts this AString to a Writer: every write lands in add(char[], int, int). flush and close
     * do nothing, so closing the PrintWriter leaves the AString usable.
     */
    default PrintWriter toPrintWriter() {
        return new PrintWriter(new Writer() {
            @Override
            public void write(char @NotNull [] cbuf, int off, int len) throws IOException {
                add(cbuf, off, len);
            }

            @Override
            public void flush() throws IOException {

            }

            @Override
            public void close() throws IOException {

            }
        });
    }

    /**
     * vars are read as alternating key/value pairs, e.g. addVars("$n items", "n", 3) gives "3
     * items"; keys are matched with Objects.equals, and an unknown name maps to null and writes
     * nothing.
     */
    default AString addVars(CharSequence msg, Object... vars) {
        return addVars(msg, v -> {
            for (int i = 0; i < vars.length; i += 2) {
                if (Objects.equals(vars[i], v)) {
                    return vars[i + 1];
                }
            }
            return null;
        });
    }

    /**
     * Expands each '$' followed by Java identifier characters into f(name). E.g. "Hi $name!" with
     * name mapped to "Bob" gives "Hi Bob!". A null value drops the placeholder, and a lone '$'
     * asks f for an empty name. If rendering throws, "[[error]]: " and the value's toString are
     * written instead, or just "[[error]]" when that fails too.
     */
    default AString addVars(CharSequence msg, AFunction<CharSequence, Object> f) {
        // Finds the first '$'; without one the message is copied whole in a single add.
        int vi = -1;
        for (int i = 0; i < msg.length(); i++) {
            if (msg.charAt(i) == '$') {
                vi = i;
                break;
            }
        }
        if (vi == -1) {
            add(msg);
            return this;
        }
        int start = 0;
        restart:
        while (true) {
            // start is the first character not yet copied and vi the current '$'; the literal text
            // between them is written before the variable.
            final int vEnd = vi + 1;
            {
                add(msg, start, vi - start);
            }
            int i = vEnd;
            while (i < msg.length() && Character.isJavaIdentifierPart(msg.charAt(i))) {
                i++;
            }
            CharSequence key = msg.subSequence(vi + 1, i);
            Object v = f.apply(key);
            if (v != null) {
                try {
                    add(v);
                } catch (Exception e) {
                    try {
                        add("[[error]]: ").add(v.toString());
                    } catch (Exception e2) {
                        add("[[error]]");
                    }
                }
            }
            start = i;
            // Looks for the next '$' after the name; finding one restarts the loop with start at
            // the end of the previous name.
            while (i < msg.length()) {
                if (msg.charAt(i) == '$') {
                    vi = i;
                    continue restart;
                }
                i++;
            }
            // Copies the literal tail after the last variable.
            int l = msg.length() - start;
            if (l > 0) {
                add(msg, start, l);
            }
            return this;
        }
    }

    /**
     * Copies src into this AString, writing s in place of every char equal to sample, e.g. ("a.b",
     * '.', "::") gives "a::b"; src itself is not changed.
     */
    default AString replaceAll(CharSequence src, char sample, String s) {
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == sample) {
                add(s);
            } else {
                add(c);
            }
        }
        return this;
    }

    default AString limitByteArrays(int max) {
        AString self = this;
        return new LimitByteArrays(self, max);
    }

    /**
     * Encodes the full current text as UTF-8.
     */
    default byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Word-wraps txt split on single spaces: the first line gets indent - firstIndent spaces and
     * each later line gets indent. line counts only word characters, not the separating spaces.
     * E.g. width 6, indent 2, firstIndent 0 with "aaaa bbbb cc" gives "  aaaa\n  bbbb cc\n". A
     * newline is always written at the end.
     */
    default AString addWithAlign(int width, int firstIndent, int indent, String txt) {
        String[] text = txt.split(" ");
        int i = 0;
        int line = 0;
        this.addSpace(indent - firstIndent);
        while (i < text.length) {
            if (line + text[i].length() > width) {
                // a word longer than the width is put on its own line instead of wrapping forever
                if (line != 0 || text[i].length() <= width) {
                    line = 0;
                    add("\n");
                    addSpace(indent);
                    continue;
                }
            }
            if (line > 0) {
                add(" ");
            }
            add(text[i]);
            line += text[i].length();
            i++;
        }
        add("\n");
        return this;
    }

    /**
     * Wrapper that forwards all text to self but writes at most max bytes of any byte array,
     * followed by "...", e.g. max 2 with three bytes writes two bytes of hex and then "...".
     */
    class LimitByteArrays implements AString {
        private final AString self;
        private final int max;
        int cycleCounter;

        public LimitByteArrays(AString self, int max) {
            this.self = self;
            this.max = max;
        }

        @Override
        public AString add(CharSequence val) {
            self.add(val);
            return this;
        }

        @Override
        public @NotNull String toString() {
            return self.toString();
        }

        @Override
        public AString add(byte[] val) {
            // A null array writes nothing here; a null reaching add(Object) still becomes "null".
            if (val == null) {
                return this;
            }
            int l = Math.min(val.length, max);
            HexUtils.toHexString(val, 0, l, this);
            if (l != val.length) {
                this.add("...");
            }
            return this;
        }

        @Override
        public AString add(Object val) {
            // Same depth guard as Simple: values nested deeper than ten add(Object) calls are
            // dropped.
            cycleCounter++;
            try {
                if (cycleCounter > 10) {
                    return this;
                }
                // Tested before the renderer lookup so byte arrays always go to the capped
                // overload; renderers also get this wrapper, so byte arrays nested in lists or
                // other values are capped too.
                if (val instanceof byte[]) {
                    return add((byte[]) val);
                }
                if (val == null) {
                    addNull();
                    return this;
                }
                if (val instanceof Iterable) {
                    return add((Iterable<?>) val);
                }
                Class<?> cl = val.getClass();
                getLocalRenderer(cl).accept(RU.cast(val), this);
                return this;
            } finally {
                cycleCounter--;
            }
        }

        @Override
        public AString add(char val) {
            self.add(val);
            return this;
        }

        @Override
        public int length() {
            return self.length();
        }

        @Override
        public char charAt(int index) {
            return self.charAt(index);
        }

        @Override
        public @NotNull CharSequence subSequence(int start, int end) {
            return self.subSequence(start, end);
        }
    }

    /**
     * Registers or replaces a renderer for exactly cl. Subclasses already resolved by getRenderer
     * keep their cached entry, so registering late does not reach them.
     */
    static <T> void putRenderer(Class<T> cl, ABiConsumer<T, AString> f) {
        renderers.put(cl, f);
    }

    /**
     * Starts a Simple over a fresh, empty StringBuilder.
     */
    static AString of() {
        return of(new StringBuilder());
    }

    /**
     * The builder is kept as given, so every add appends straight into it.
     */
    static AString of(StringBuilder stringBuilder) {
        return new Simple(stringBuilder);
    }

    /**
     * Same effect as putRenderer.
     */
    static <T> void addRenderer(Class<T> type, ABiConsumer<T, AString> renderer) {
        renderers.put(type, renderer);
    }

    /**
     * Lookup order is the exact class, then each directly declared interface (recursively),
     * stopping at the first one that gives a non-default renderer. The superclass chain is tried
     * when no interface matched, or the class declares none. Whatever is found, including the
     * default, is cached under the class.
     */
    static <T> ABiConsumer<T, AString> getRenderer(Class<T> type) {
        // Reached through getSuperclass() of Object or of an interface, which return null, ending
        // the walk with the default.
        if (type == null) {
            return RU.cast(DEFAULT_RENDERER);
        }
        ABiConsumer<?, AString> renderer = renderers.get(type);
        if (renderer != null) {
            return RU.cast(renderer);
        }
        if (!type.isArray()) {
            for (Class<?> i : type.getInterfaces()) {
                renderer = getRenderer(i);
                // Identity test: a renderer found for an interface ends the interface scan.
                if (renderer != DEFAULT_RENDERER) {
                    break;
                }
            }
            // renderer is still null when the class declares no interfaces.
            if (renderer == null || renderer == DEFAULT_RENDERER) {
                renderer = getRenderer(type.getSuperclass());
            }
        } else {
            // Arrays with no exact entry, such as String[] or int[][], are rendered as Object[]
            // lists.
            renderer = (v, s) -> s.add((Object[]) v);
        }
        if (renderer == null) {
            renderer = DEFAULT_RENDERER;
        }
        // Concurrent lookups of one class may both compute and put; they arrive at the same
        // renderer.
        renderers.put(type, renderer);
        return RU.cast(renderer);
    }

    /**
     * Plain implementation backed by a StringBuilder; the char[] and String overloads append
     * directly instead of going through the wrapper objects of the defaults.
     */
    class Simple implements AString {
        private final StringBuilder stringBuilder;
        int cycleCounter;

        public Simple(StringBuilder stringBuilder) {
            this.stringBuilder = stringBuilder;
        }

        @Override
        public @NotNull String toString() {
            return stringBuilder.toString();
        }

        @Override
        public AString add(char val) {
            stringBuilder.append(val);
            return this;
        }

        @Override
        public AString add(Object val) {
            // Counts nested add(Object) calls on this instance; values nested deeper than ten
            // levels are dropped so cyclic structures stop.
            cycleCounter++;
            try {
                if (cycleCounter > 10) {
                    return this;
                }
                if (val == null) {
                    addNull();
                    return this;
                }
                if (val instanceof Iterable) {
                    return add((Iterable<?>) val);
                }
                Class<?> cl = val.getClass();
                getLocalRenderer(cl).accept(RU.cast(val), this);
                return this;
            } finally {
                cycleCounter--;
            }
        }

        @Override
        public AString add(CharSequence val) {
            stringBuilder.append(val);
            return this;
        }


        @Override
        public AString add(char[] val, int offset, int len) {
            stringBuilder.append(val, offset, len);
            return this;
        }

        @Override
        public AString add(String val) {
            stringBuilder.append(val);
            return this;
        }

        @Override
        public AString add(char[] val) {
            stringBuilder.append(val);
            return this;
        }

        @Override
        public int length() {
            return stringBuilder.length();
        }

        @Override
        public char charAt(int index) {
            return stringBuilder.charAt(index);
        }

        @Override
        public @NotNull CharSequence subSequence(int start, int end) {
            return stringBuilder.subSequence(start, end);
        }
    }
}
