// Stand-in for the runtime's data mapping framework (DMF): the MS SQL time type.
package com._1c.dmf.sql.types.mssql;

import com._1c.dmf.sql.SqlType;

public record TimeMsSqlType(int precision) implements SqlType {
}
