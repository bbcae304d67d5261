// Stand-in for the runtime's data mapping framework (DMF): the MS SQL datetime2 type.
package com._1c.dmf.sql.types.mssql;

import com._1c.dmf.sql.SqlType;

public record Datetime2MsSqlType(int precision) implements SqlType {
}
