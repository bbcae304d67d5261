// Stand-in for the runtime's data mapping framework (DMF): the MS SQL column types.
package com._1c.dmf.sql.types.mssql;

import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.types.CommonTypes.Named;

public final class MsSqlTypes {
    private MsSqlTypes() {
    }

    public static NumericMsSqlType numeric(int precision, int scale) {
        return new NumericMsSqlType(precision, scale);
    }

    public static Datetime2MsSqlType datetime2(int precision) {
        return new Datetime2MsSqlType(precision);
    }

    public static TimeMsSqlType time(int precision) {
        return new TimeMsSqlType(precision);
    }

    public static SqlType date() {
        return new Named("date");
    }

    public static SqlType smallInteger() {
        return new Named("smallint");
    }

    public static SqlType integer() {
        return new Named("int");
    }

    public static SqlType bigInteger() {
        return new Named("bigint");
    }

    public static SqlType nvarchar(int length) {
        return new Named("nvarchar(" + length + ")");
    }

    public static SqlType nvarcharMax() {
        return new Named("nvarchar(max)");
    }

    public static SqlType binary(int length) {
        return new Named("binary(" + length + ")");
    }

    public static SqlType varbinary(int length) {
        return new Named("varbinary(" + length + ")");
    }

    public static SqlType varbinaryMax() {
        return new Named("varbinary(max)");
    }
}
