/*
 * Implements an ordered byte stream built from offset-numbered chunks. Remote commands arrive
 * through InStreamApi, which places each chunk by its offset, holds chunks that arrive out of
 * order in a sorted set, and passes bytes to the up gate's inner side only in sequence. Bytes
 * written into the up gate go to UpGate, which queues them until the remote confirms an offset,
 * and refuses writes that would go past half the offset circle. Offsets on both sides wrap modulo
 * circleSize, and each 16-bit command widens its unsigned shorts before calling its int twin. Two
 * tasks on one AutoRun.Multi drive flushing and status, and they share the needSendStatus flag.
 */
package io.aether.utils.streams.safe;

import io.aether.net.fastMeta.Command;
import io.aether.net.fastMeta.FastApiContext;
import io.aether.utils.AString;
import io.aether.utils.AutoRun;
import io.aether.utils.futures.AFuture;
import io.aether.utils.streams.FGate;
import io.aether.utils.streams.Value;

import java.util.Arrays;
import java.util.Deque;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.jetbrains.annotations.NotNull;

public class SafeNodeImpl implements SafeNode<Object> {

    /**
     * Receives the remote's commands. Its begin is the next offset to deliver upward and its end
     * is the furthest offset any received chunk has covered.
     */
    public final InStreamApi inStreamApi = new InStreamApi();
    /**
     * Modulus for every stream offset on both sides.
     */
    private final int circleSize;
    /**
     * Limit on unconfirmed outgoing bytes, taken by integer division, so the default circle of
     * 65535 gives 32767.
     */
    private final int windowSize;
    private final UpGate upWorker = new UpGate();
    private final FastApiContext con;
    private final FGate<byte[], byte[]> down;
    private final AutoRun.Multi autoWork;
    private final AutoRun.Multi.Task autoFlush;
    private final AutoRun.Multi.Task autoStatus;
    /**
     * Set on receive progress, on incoming status, on a refused write and by the status timer.
     * downFlush calls sendStatus only while this is set, and sendStatus clears it.
     */
    private boolean needSendStatus;
    /**
     * Data written into this gate from outside goes to upWorker.send. Delivered input and the
     * signal that window space is free both go out through its inSide.
     */
    final FGate<byte[], byte[]> up = FGate.of(new FGate.Pair<byte[], byte[], byte[]>(this) {

        @Override
        public FGate<?, byte[]>.@NotNull InsideGate pair() {
            return down.inSide;
        }

        @Override
        public void send(FGate<byte[], byte[]> fGate, Value<byte[]> value) {
            upWorker.send(value);
        }


    });

    /**
     * Taken and incremented by each repeat request that UpGate accepts. Only its low 16 bits are
     * kept as the id.
     */
    private int repeatCounter = 0;

    public SafeNodeImpl() {
        this(65535);
    }


    public SafeNodeImpl(int circleSize) {
        this.circleSize = circleSize;
        windowSize = circleSize / 2;
        // Any flush through this context throws UnsupportedOperationException.
        con = new FastApiContext() {
            @Override
            public void flush(AFuture sendFuture) {
                throw new UnsupportedOperationException();
            }
        };
        down = null;
        autoWork = new AutoRun.Multi(Runnable::run);
        // Each run flushes the outgoing side and then sends status if the flag is set.
        this.autoFlush = new AutoRun.Multi.Task(autoWork) {
            @Override
            public void work() {
                downFlush();
            }
        };
        // After its timeout of 10, marks status as due and asks autoFlush to run, so status always
        // goes out through downFlush.
        this.autoStatus = new AutoRun.Multi.Task(autoWork) {
            {
                this.setTimeout(10);
            }

            @Override
            public void work() {
                needSendStatus = true;
                autoFlush.needWork();
            }
        };
    }

    @Override
    public void toString(AString sb) {
        sb.add("SafeStream");
    }

    /**
     * Clears the flag before refreshing autoStatus, so the timer's next run sets it again.
     */
    private void sendStatus() {
        needSendStatus = false;
        autoStatus.refreshNeedWork();
    }

    /**
     * Command numbers identify the messages. Each short form has an int form (send 10/14, repeat
     * 9/12, requestRepeat 8/15, requestRepeatAfter 11/13, confirms 6/17 and 7/18, status 25/26)
     * that takes offsets wider than 16 bits.
     */
    private interface SafeStreamApi {
        @Command(3)
        void close();

        @Command(6)
        void confirmReceive(short offset);

        @Command(7)
        void confirmSend(short offset);

        @Command(8)
        void requestRepeat(short offset, short length);

        @Command(10)
        void send(short offset, byte[] data);

        @Command(9)
        void repeat(short repeat, short offset, byte[] data);

        @Command(11)
        void requestRepeatAfter(short offset);

        @Command(12)
        void repeatInt(int repeat, int offset, byte[] data);

        @Command(13)
        void requestRepeatAfterInt(int offset);

        @Command(14)
        void sendInt(int offset, byte[] data);

        @Command(15)
        void requestRepeatInt(int offset, int length);

        @Command(17)
        void confirmReceiveInt(int offset);

        @Command(18)
        void confirmSendInt(int offset);

        @Command(25)
        void status(short send, short receive);

        @Command(26)
        void statusInt(int send, int receive);
    }

    /**
     * Called by confirmSendInt when the remote's position differs from the local receive end. In
     * every case it ends by asking autoFlush to run.
     */
    public void confirmToRemote(int remoteEnd) {
        InStreamApi l = getLocalApi();
        if (l.begin != l.end) {
            // walks the buffered chunks; gaps are not reported
            int off = l.begin;
            for (RecIn e : l.bufferIn) {
                if (e.offset > off) {
                    int gapStart = off;
                }
                off = e.end();
            }
            if (l.end != remoteEnd) {
            }
            autoFlush.needWork();
        }
        autoFlush.needWork();
    }

    @Override
    public FGate<byte[], byte[]> gUp() {
        return up;
    }

    @Override
    public FGate<byte[], byte[]> gDown() {
        return down;
    }

    /**
     * Folds an offset onto the circle, e.g. 70000 becomes 4465 with the default size of 65535.
     * Java's % keeps a negative value negative.
     */
    private int convert(int value) {
        return value % circleSize;
    }

    /**
     * Values above 32767 become negative shorts, and Short.toUnsignedInt on the other side
     * restores them, e.g. 40000 becomes -25536 and then 40000 again.
     */
    private short convertShort(int value) {
        return (short) SafeNodeImpl.this.convert(value);
    }

    private InStreamApi getLocalApi() {
        return inStreamApi;
    }

    /**
     * Flushes outgoing data before status, so the status reflects what has just been counted as
     * sent.
     */
    private void downFlush() {
        upWorker.flush();
        if (needSendStatus) {
            sendStatus();
        }
    }

    public class InStreamApi implements SafeStreamApi {
        /**
         * Ordered only by offset, so a second chunk at an offset that is already buffered compares
         * equal and is not added.
         */
        final SortedSet<RecIn> bufferIn = new TreeSet<>();
        int begin;
        int end;

        @Override
        public void requestRepeatInt(int offset, int length) {
            upWorker.repeat(offset, length);
        }

        @Override
        public void status(short send, short receive) {
            statusInt(Short.toUnsignedInt(send), Short.toUnsignedInt(receive));
        }

        /**
         * receive is the remote's receive position. upWorker uses it to release confirmed bytes,
         * and a status reply is then scheduled.
         */
        @Override
        public void statusInt(int send, int receive) {
            send = convertOffsetToLocal(send);
            if (send != end) {
                // walks the buffered chunks; gaps are not reported
                int off = begin;
                for (RecIn e : bufferIn) {
                    if (e.offset > off) {
                        int gapStart = off;
                    }
                    off = e.end();
                }
            }

            upWorker.confirmRemoteReceive(receive);
            needSendStatus = true;
            autoFlush.needWork();
        }

        @Override
        public void close() {

        }

        @Override
        public void requestRepeat(short offset, short length) {
            requestRepeatInt(Short.toUnsignedInt(offset), Short.toUnsignedInt(length));
        }

        @Override
        public void send(short offset, byte[] data) {
            sendInt(Short.toUnsignedInt(offset), data);
        }

        @Override
        public void requestRepeatAfter(short offset) {
            requestRepeatAfterInt(Short.toUnsignedInt(offset));
        }

        @Override

        public void requestRepeatAfterInt(int offset) {
            upWorker.repeatAfter(offset);
        }

        /**
         * If the local range wraps (end's position on the circle is below begin's), an offset
         * below begin is lifted into end's lap. For example, with circle 100, begin 90 and end
         * 110, offset 5 becomes 105. Otherwise the range is folded if begin has passed the circle,
         * and the offset is returned unchanged.
         */
        private int convertOffsetToLocal(int offset) {
            if (end % circleSize < begin % circleSize) {
                if (offset < begin) {// begin->end
                    offset += circleSize * (end / circleSize);
                }
            } else {
                if (begin >= circleSize) {
                    begin %= circleSize;
                    end %= circleSize;
                    for (RecIn e : bufferIn) {
                        e.offset %= circleSize;
                    }
                }
            }
            return offset;
        }

        /**
         * Subtracts the same whole circles from begin, end and every buffered offset, so chunks
         * keep their positions relative to begin. For example, with circle 100, begin 100 and end
         * 130 become 0 and 30.
         */
        private void correctRanges() {
            if (begin >= circleSize) {
                begin %= circleSize;
                end %= circleSize;
                for (RecIn e : bufferIn) {
                    e.offset %= circleSize;
                }
            }
        }

        /**
         * end grows to cover the chunk. A chunk exactly at begin is delivered at once, and any
         * other chunk is buffered. removeReadArrays then drains buffered chunks that are now
         * contiguous, and trims or drops chunks that lie at or before begin.
         */
        private void receiveDataFromRemote(int offset, byte[] data) {
            end = Math.max(end, offset + data.length);
            Value<byte[]> val = Value.of(data);
            if (offset == begin) {
                addBegin(data.length);
                up.inSide.send(val);
            } else {
                bufferIn.add(new RecIn(offset, val));
            }
            removeReadArrays();
        }

        @Override
        public void confirmReceive(short offset) {
            confirmReceiveInt(Short.toUnsignedInt(offset));
        }

        @Override
        public void confirmSend(short offset) {
            confirmSendInt(Short.toUnsignedInt(offset));
        }

        /**
         * offset is compared with end without conversion to the local lap.
         */
        @Override
        public void confirmSendInt(int offset) {
            if (offset != end) {
                SafeNodeImpl.this.confirmToRemote(offset);
            }
        }

        @Override
        public void confirmReceiveInt(int offset) {
            upWorker.confirmRemoteReceive(offset);
        }

        /**
         * Advancing begin can cross the circle, so ranges are folded right away, and status is
         * marked due.
         */
        private void addBegin(int val) {
            begin += val;
            correctRanges();
            needSendStatus = true;
            autoFlush.needWork();
        }

        /**
         * Drains chunks from the lowest offset and stops at the first one beyond begin, which is a
         * gap. A chunk that starts before begin delivers only its tail: with begin 10 and a chunk
         * at 6 of length 8, s is 4, bytes 4..8 go up and begin becomes 14. A chunk that ends at or
         * before begin is dropped. Status is marked due even when nothing moved.
         */
        private void removeReadArrays() {
            while (!bufferIn.isEmpty()) {
                RecIn d = bufferIn.first();
                if (d.offset == begin) {
                    bufferIn.remove(d);
                    up.inSide.send(d.data);
                    addBegin(d.data.data().length);
                } else if (d.offset < begin) {
                    bufferIn.remove(d);
                    if (d.offset + d.len() > begin) {
                        int s = begin - d.offset;
                        int l = d.len() - s;
                        up.inSide.send(Value.of(Arrays.copyOfRange(d.data.data(), s, d.len())));
                        addBegin(l);
                    }
                } else break;
            }
            needSendStatus = true;
            autoFlush.needWork();
        }

        private short convertShort(int value) {
            return (short) SafeNodeImpl.this.convert(value);
        }

        /**
         * Moves the remote offset into the local lap before placing the chunk.
         */
        @Override
        public void sendInt(int offset, byte[] data) {
            offset = convertOffsetToLocal(offset);
            receiveDataFromRemote(offset, data);
        }

        @Override
        public void repeat(short repeat, short offset, byte[] data) {
            repeatInt(Short.toUnsignedInt(repeat), Short.toUnsignedInt(offset), data);
        }

        /**
         * The repeat number is not used, so a resent chunk is handled like a fresh one, and any
         * part already delivered is trimmed or dropped by removeReadArrays.
         */
        @Override
        public void repeatInt(int repeat, int offset, byte[] data) {
            offset = convertOffsetToLocal(offset);
            receiveDataFromRemote(offset, data);
        }
    }


    /**
     * Buffered incoming chunk. offset is mutable so that correctRanges can fold it. Ordering uses
     * offset alone, while equals also compares the bytes.
     */
    private static final class RecIn implements Comparable<RecIn> {
        private final Value<byte[]> data;
        private int offset;

        private RecIn(int offset, Value<byte[]> data) {
            this.offset = offset;
            this.data = data;
        }

        public int len() {
            return data.data().length;
        }

        @Override
        public int compareTo(@NotNull RecIn o) {
            return offset - o.offset;
        }

        public int end() {
            return offset + data.data().length;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null || obj.getClass() != this.getClass()) return false;
            var that = (RecIn) obj;
            return this.offset == that.offset &&
                    Arrays.equals(this.data.data(), that.data.data());
        }

        @Override
        public int hashCode() {
            return Objects.hash(offset, data);
        }

        @Override
        public String toString() {
            return "RecIn[" +
                    "offset=" + offset + ", " +
                    "data=" + Arrays.toString(data.data()) + ']';
        }
    }

    /**
     * Outgoing window. begin is the oldest unconfirmed offset and end follows the last written
     * byte. buffer holds unconfirmed values in order, while buffer2 holds values that flushToDown
     * has not yet counted into beginSend.
     */
    protected class UpGate {
        final Deque<Value<byte[]>> buffer = new ConcurrentLinkedDeque<>();
        final Deque<Value<byte[]>> buffer2 = new ConcurrentLinkedDeque<>();
        int begin;
        int beginSend;
        int end;

        public boolean isWritable() {
            return ((end - begin) < windowSize);
        }

        /**
         * Refuses a write that would push end - begin past windowSize. For example, with
         * windowSize 32767, begin 0, end 32000 and a 1000-byte value, 33000 > 32767, so status is
         * flagged, a flush runs, nothing is queued and false is returned.
         */
        public boolean send(Value<byte[]> value) {
            // A single value larger than the window could never be accepted.
            assert value.data().length <= windowSize : value.data().length;
            if (end - begin + value.data().length > windowSize) {
                needSendStatus = true;
                downFlush();
                return false;
            }
            buffer.add(value);
            buffer2.add(value);
            end += value.data().length;
            flushToDown();
            autoFlush.refreshNeedWork();
            return true;
        }

        public void flush() {
            flushToDown();
            correctRanges();
            autoFlush.needWork();
        }

        /**
         * Drains buffer2 and advances beginSend by each value's length modulo the circle. If the
         * window is not exactly full, another flush is requested.
         */
        private void flushToDown() {
            correctRanges();
            while (true) {
                var v = buffer2.poll();
                if (v == null) break;
                beginSend = (beginSend + v.data().length) % circleSize;
            }
            if (end - begin == windowSize) {
                correctRanges();
            } else autoFlush.needWork();
        }

        private void correctRanges() {
            if (begin >= circleSize) {
                begin %= circleSize;
                end %= circleSize;
            }
        }

        /**
         * Same lap logic as the receive side, but folding here only touches begin and end, because
         * the queued values carry no offsets.
         */
        private int convertOffsetToLocal(int offset) {
            if (end % circleSize < begin % circleSize) {
                if (offset < begin) {// begin->end
                    offset += circleSize * (end / circleSize);
                }
            } else {
                correctRanges();
            }
            return offset;
        }

        /**
         * Ignores positions outside (begin, end]. Covered values are removed and a partly covered
         * one keeps only its tail. For example, with begin 0, values of 5 and 5 bytes and offset
         * 7, the first value goes, and bytes 2..5 of the second become the new head. begin becomes
         * 7, and then the freed space is signalled upward.
         */
        public void confirmRemoteReceive(int offset) {
            offset = convertOffsetToLocal(offset);
            if (offset <= begin || offset > end) {
                return;
            }
            int skipOffset = offset - begin;
            while (skipOffset > 0) {
                Value<byte[]> ar = buffer.removeFirst();
                if (ar.data().length < skipOffset) {
                    skipOffset -= ar.data().length;
                } else {
                    if (skipOffset != ar.data().length) {
                        byte[] ar2 = Arrays.copyOfRange(ar.data(), skipOffset, ar.data().length);
                        buffer.addFirst(ar.map2(ar2));
                    }
                    break;
                }
            }
            begin = offset;
            correctRanges();
            up.inSide.send(Value.ofRequest());
        }

        /**
         * Accepts only offsets in [begin, end). Each accepted call takes one repeatCounter value,
         * then walks the queued values, summing their lengths to find the one that holds offset.
         */
        public void repeatAfter(int offset) {
            offset = convertOffsetToLocal(offset);

            if (offset < begin || offset >= end) {
                return;
            }
            int offset2 = begin;
            short repId = (short) repeatCounter++;
            for (Value<byte[]> ar : buffer) {
                int step = offset2 + ar.data().length;
                if (step > offset) {
                    int arBegin = offset - offset2;
                    int finalOffset = offset;
                    offset = step;
                }
                offset2 = step;
            }
        }

        /**
         * Unlike repeatAfter, this also accepts offset equal to end. The walk finds the value
         * where the range starts and subtracts the part it covers from length. For example, with
         * values of 4 and 6 bytes and a request at offset 2 for 6 bytes, the first value leaves
         * length 4 at offset 4, and the second value (6 ≥ 4) ends the walk.
         */
        public void repeat(int offset, int length) {
            autoFlush.refreshNeedWork();
            offset = convertOffsetToLocal(offset);

            if (offset < begin || offset > end) {
                return;
            }
            int offset2 = begin;
            short repId = (short) repeatCounter++;
            for (Value<byte[]> ar : buffer) {
                int step = offset2 + ar.data().length;
                if (step > offset) {
                    int finalOffset = offset;
                    if (ar.data().length == length) {
                        return;
                    } else if (ar.data().length >= length) {
                        int arBegin = offset - offset2;
                        int finalLength = length;
                        return;
                    } else {
                        int arBegin = offset - offset2;
                        offset = step;
                        length = length - (ar.data().length - arBegin);
                    }
                }
                offset2 = step;
            }
        }

        /**
         * Room left in the window, e.g. 32767 - 767 = 32000 when 767 bytes are unconfirmed.
         */
        public int getSizeForWrite() {
            return windowSize - ((end) - begin);
        }

    }
}
