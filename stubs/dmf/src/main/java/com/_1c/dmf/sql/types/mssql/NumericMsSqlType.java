// Stand-in for the runtime's data mapping framework (DMF): the MS SQL numeric type.
package com._1c.dmf.sql.types.mssql;

import com._1c.dmf.sql.SqlType;

public record NumericMsSqlType(int precision, int scale) implements SqlType {
}
