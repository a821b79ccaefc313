package io.aether.net.fastMeta;

/**
 * Common metadata contract for serializable object hierarchies.
 */
public interface FastMetaHierarchyType {

    /**
     * Numeric id of the concrete type within its serialized hierarchy.
     */
    int getAetherTypeId();

}
