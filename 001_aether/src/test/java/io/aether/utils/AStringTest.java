package io.aether.utils;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AStringTest {
    record Point(int x, int y) {
    }

    @Test
    void buildWithRenderersAndColours() {
        AString.addRenderer(Point.class, (p, s) -> s.add("P(").add(p.x()).add(",").add(p.y()).add(")"));
        ToString modern = new ToString() {
            @Override
            public AString toAString(AString sb) {
                return sb.add("modern");
            }
        };
        // The older override form is reached through toAString and toString2 as well.
        ToString older = new ToString() {
            @Override
            public void toString(AString sb) {
                sb.add("older");
            }
        };
        AString s = AString.of()
                .add((Object) new Point(1, 2)).add(' ')
                .add(List.of(1, 2)).add(' ')
                .add(new int[]{3, 4}).add(' ')
                .add(modern).add(' ').add(older).add(' ')
                .add(new char[]{'a', 'b', 'c'}, 1, 2);
        assertEquals("P(1,2) 1,2 3,4 modern older bc", s.toString());
        assertEquals("older", older.toString2());
        // A class that declares no interface takes its superclass's renderer.
        assertEquals("IllegalArgumentException(bad)", AString.of().add((Object) new IllegalArgumentException("bad")).toString());
        assertEquals("\u001b[31mred\u001b[0m", AString.of().color(AString.Color.RED).add("red").styleClear().toString());
        assertEquals("abcd...", AString.of().limit(7).add("abcdefghij").toString());
    }

    @Test
    void hex() {
        byte[] b = {0x1F, (byte) 0xA0, 0};
        assertEquals("1FA000", HexUtils.toHexString(b));
        assertArrayEquals(b, HexUtils.hexToBytes("1FA000"));
        char[] c = new char[8];
        HexUtils.toHexString(0x12345678, c, 0);
        assertEquals("78563412", new String(c), "least significant byte first");
    }

    @Test
    void hexToBytesReadsLowercase() {
        assertArrayEquals(HexUtils.hexToBytes("1FA0"), HexUtils.hexToBytes("1fa0"));
    }
}
