package org.miteto.diskstorage.configuration;

/**
 * A configuration option: its name and its default value.
 */
public class ConfigOption<O> {

    private final String name;

    private final O defaultValue;

    /**
     * The default is what Configuration.get returns for this option.
     */
    public ConfigOption(String name, O defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public O getDefaultValue() {
        return defaultValue;
    }
}
