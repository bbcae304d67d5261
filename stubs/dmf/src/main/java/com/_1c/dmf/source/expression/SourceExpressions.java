// Stand-in for the runtime's data mapping framework (DMF): builds expressions over source values.
package com._1c.dmf.source.expression;

import com._1c.dmf.source.SourceExpression;

public final class SourceExpressions {
    private SourceExpressions() {
    }

    public static SourceExpression null_() {
        return new Constant(null);
    }

    public static SourceExpression constant(Object value) {
        return new Constant(value);
    }

    /**
     * A constant source value; null for NULL.
     */
    public record Constant(Object value) implements SourceExpression {
    }
}
