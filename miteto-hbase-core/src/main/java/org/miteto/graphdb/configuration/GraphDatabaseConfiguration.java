package org.miteto.graphdb.configuration;

import org.miteto.diskstorage.configuration.ConfigOption;
import org.miteto.diskstorage.configuration.Configuration;

/**
 * The graph database's configuration options and this process's configuration.
 */
public class GraphDatabaseConfiguration {

    /**
     * How many Gets or Scans are sent as one coprocessor batch; longer lists are split over threads
     */
    public static final ConfigOption<Integer> BATCH_COPROCESSOR_SIZE =
            new ConfigOption<>("storage.hbase.coprocessor.batch-size", 200);

    /**
     * How many times regions are looked up again for missing coprocessor results before failing
     */
    public static final ConfigOption<Integer> COPROCESSOR_MAX_RETRY =
            new ConfigOption<>("storage.hbase.coprocessor.max-retry", 3);

    /**
     * One configuration is shared by the whole process, so changes to it are seen by every caller
     * of getConf().
     */
    private static final Configuration CONF = new Configuration();

    public static Configuration getConf() {
        return CONF;
    }
}
