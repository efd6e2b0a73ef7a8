// Stand-in for the host program's configuration interface, which is outside code: only the members
// that the library calls. PropertiesAppConfig beside it is the implementation the tests and the
// example use.
package com.tableau.core.config;

import java.util.Map;
import java.util.Optional;

public interface IAppConfig {
    /** The value, or null when the key is missing. */
    String getString(String name);

    /** The value, or false when the key is missing. */
    Boolean getBool(String name);

    /** The value, or 0 when the key is missing. */
    int getInt(String name);

    /** The value, or 0 when the key is missing. */
    long getLong(String name);

    /** The value converted to the type, or empty when the key is missing. */
    <T> Optional<T> getProperty(String name, Class<T> type);

    /** "k1:v1,k2:v2" read with the given separators; empty when the key is missing. */
    <K, V> Map<K, V> getPropertyAsMap(String name, Class<K> keyType, Class<V> valueType,
                                      String entrySeparator, String keyValueSeparator);
}
