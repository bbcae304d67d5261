// Stand-in for the runtime's data mapping framework (DMF): an SQL identifier, such as a collation name.
package com._1c.dmf.sql;

public record SqlIdentifier(String value) {

    public static SqlIdentifier name(String value) {
        return new SqlIdentifier(value);
    }
}
