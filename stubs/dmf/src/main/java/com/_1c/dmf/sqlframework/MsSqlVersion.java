// Stand-in for the runtime's data mapping framework (DMF): an MS SQL Server version.
package com._1c.dmf.sqlframework;

/**
 * MS SQL Server version, ordered by its major number.
 */
public record MsSqlVersion(int majorVersion) implements IDbmsVersion, Comparable<MsSqlVersion> {

    public static final MsSqlVersion MSSQL2012 = new MsSqlVersion(11);
    public static final MsSqlVersion MSSQL2014 = new MsSqlVersion(12);

    @Override
    public int compareTo(MsSqlVersion other) {
        return Integer.compare(majorVersion, other.majorVersion);
    }
}
