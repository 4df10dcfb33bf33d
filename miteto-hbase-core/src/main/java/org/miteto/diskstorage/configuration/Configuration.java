package org.miteto.diskstorage.configuration;

/**
 * The values of configuration options; an option that is not set has its default value.
 */
public class Configuration {

    /**
     * Always the default: nothing here holds a set value.
     */
    public <O> O get(ConfigOption<O> option) {
        return option.getDefaultValue();
    }
}
