/*
 * Bundles the database name, version and table schemas that SchemaOpenHelper reads to open, create
 * and upgrade the database.
 */
package app.collect.history;

import java.util.HashSet;
import java.util.Set;

public class CacheConfig {
    private String name = "database";
    private int version = 0;
    private Set<TableSchema> schemas = new HashSet<>();

    public CacheConfig(int version, String name, Set<TableSchema> schemas) {
        this.version = version;
        this.name = name;
        // The elements are copied into this config's own set, and a null set leaves it empty.
        if (schemas != null ){
            this.schemas.addAll(schemas);
        }
    }

    public Set<TableSchema> getSchemas() {
        return schemas;
    }
    public String getName() {
        return name;
    }
    public int getVersion() {
        return version;
    }
}
