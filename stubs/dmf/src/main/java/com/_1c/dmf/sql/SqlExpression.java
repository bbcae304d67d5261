// Stand-in for the runtime's data mapping framework (DMF): an SQL expression.
package com._1c.dmf.sql;

public interface SqlExpression {
}
