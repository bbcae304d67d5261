// Stand-in for the runtime's data mapping framework (DMF): builds SQL expressions.
package com._1c.dmf.sql.expressions;

import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlType;

public final class SqlExpressions {
    private SqlExpressions() {
    }

    public static SqlExpression nullConstant() {
        return new Constant(null, null);
    }

    public static SqlExpression constant(SqlType type, Object value) {
        return new Constant(type, value);
    }

    /**
     * A constant of an SQL type; NULL has neither.
     */
    public record Constant(SqlType type, Object value) implements SqlExpression {
    }
}
