// Stand-in of Paper 1.21.1's org.bukkit.persistence.PersistentDataType (only the types TelbeZa uses); not the real API.
package org.bukkit.persistence;

/**
 * Unlike Bukkit's, this stub declares no toPrimitive or fromPrimitive conversion methods.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<byte[], byte[]> BYTE_ARRAY = new PrimitivePersistentDataType<>(byte[].class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        protected PrimitivePersistentDataType(Class<P> type) { this.type = type; }

        @Override public Class<P> getPrimitiveType() { return type; }
        @Override public Class<P> getComplexType() { return type; }
    }
}
