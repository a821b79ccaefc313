/*
 * Round-trips a module descriptor through its META serializer and checks that it comes back equal.
 * The descriptor holds one type of each kind, a struct with one field, and an API definition with
 * one method. The test also checks that the polymorphic type registry restores the concrete
 * subclass and doc id, and that an unknown type tag drops the connection.
 */
package io.aether.api.aether_reflection;

import io.aether.net.fastMeta.SecurityConnectionDropException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AetherReflectionTest {

    @Test
    void moduleDescriptorRoundTrip() {
        AetherModuleDescriptor module = new AetherModuleDescriptor(
                new String[]{"int", "Chat", "send", "text", "Msg"},
                new AetherTypeDescriptor[]{
                        new AetherBaseType(1, null, 0),
                        new AetherArrayType(2, 7L, 1),
                        new AetherStreamType(3, null, 10, true),
                        new AetherNullableType(4, null, 1)},
                new AetherStructDescriptor[]{
                        new AetherStructDescriptor(5, null, new AetherFieldDescriptor[]{new AetherFieldDescriptor(3, 1, null)}, 8L)},
                new AetherApiDefinition[]{
                        new AetherApiDefinition(10, 1, new AetherMethodDescriptor[]{
                                new AetherMethodDescriptor(2, new AetherArgumentDescriptor[]{new AetherArgumentDescriptor(3, 2, 9L)}, 0, null)}, null)});
        AetherModuleDescriptor back = AetherModuleDescriptor.META.deserialize(AetherModuleDescriptor.META.serialize(module));
        assertEquals(module, back);
        // The registry is typed as AetherTypeDescriptor, so the concrete class of the third entry,
        // the stream type, is checked directly.
        assertEquals(AetherStreamType.class, back.getTypeRegistry()[2].getClass());
        assertEquals(7L, back.getTypeRegistry()[1].getDocId());
    }

    @Test
    void unknownTypeIdDropsConnection() {
        // A single byte 9 is read as a type tag that no descriptor kind uses.
        assertThrows(SecurityConnectionDropException.class, () -> AetherTypeDescriptor.META.deserialize(new byte[]{9}));
    }
}
