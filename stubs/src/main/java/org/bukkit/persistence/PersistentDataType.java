// Stand-in for the server API, not the server itself: only the members DranoNex calls.
package org.bukkit.persistence;

/** The type a value is stored as in a {@link PersistentDataContainer}. */
public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Long, Long> LONG = () -> Long.class;

    Class<C> getComplexType();
}
