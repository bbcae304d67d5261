// Stand-in for the runtime's data mapping framework (DMF): an expression over source values.
package com._1c.dmf.source;

public interface SourceExpression {
}
