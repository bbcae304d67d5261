// Stand-in for the runtime's data mapping framework (DMF): SQL types common to all servers.
package com._1c.dmf.sql.types;

import com._1c.dmf.sql.SqlType;

public final class CommonTypes {
    private CommonTypes() {
    }

    public static SqlType string() {
        return new Named("string");
    }

    public static SqlType binaryData() {
        return new Named("binary data");
    }

    /**
     * An SQL type known by its name alone, e.g. "int" or "nvarchar(10)".
     */
    public record Named(String name) implements SqlType {
    }
}
