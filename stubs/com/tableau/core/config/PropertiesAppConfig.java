// Stand-in for the host program's configuration: an IAppConfig over java.util.Properties, which
// the tests and the example load from a .properties file.
package com.tableau.core.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;

public class PropertiesAppConfig implements IAppConfig {
    private final Properties m_properties;

    public PropertiesAppConfig(Properties properties) {
        m_properties = properties;
    }

    @Override
    public String getString(String name) {
        return m_properties.getProperty(name);
    }

    @Override
    public Boolean getBool(String name) {
        return Boolean.parseBoolean(trimmed(name));
    }

    @Override
    public int getInt(String name) {
        String value = trimmed(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    @Override
    public long getLong(String name) {
        String value = trimmed(name);
        return value == null || value.isEmpty() ? 0L : Long.parseLong(value);
    }

    @Override
    public <T> Optional<T> getProperty(String name, Class<T> type) {
        String value = m_properties.getProperty(name);
        return value == null ? Optional.empty() : Optional.of(convert(value, type));
    }

    @Override
    public <K, V> Map<K, V> getPropertyAsMap(String name, Class<K> keyType, Class<V> valueType,
                                             String entrySeparator, String keyValueSeparator) {
        Map<K, V> map = new LinkedHashMap<>();
        String value = m_properties.getProperty(name);
        if (value == null) {
            return map;
        }
        for (String entry : value.split(Pattern.quote(entrySeparator))) {
            String[] keyValue = entry.split(Pattern.quote(keyValueSeparator), 2);
            if (keyValue.length == 2) {
                map.put(convert(keyValue[0].trim(), keyType), convert(keyValue[1].trim(), valueType));
            }
        }
        return map;
    }

    private String trimmed(String name) {
        String value = m_properties.getProperty(name);
        return value == null ? null : value.trim();
    }

    private static <T> T convert(String value, Class<T> type) {
        if (type == Integer.class) {
            return type.cast(Integer.valueOf(value.trim()));
        } else if (type == Long.class) {
            return type.cast(Long.valueOf(value.trim()));
        } else if (type == Boolean.class) {
            return type.cast(Boolean.valueOf(value.trim()));
        }
        return type.cast(value);
    }
}
