/**
 * Stand-in for the runtime's data mapping framework (DMF) for MS SQL: versions, data sources, and
 * SQL types and expressions as plain values.
 */
module com._1c.dmf.sqlframework.mssql {
    requires transitive java.sql;

    exports com._1c.dmf.common;
    exports com._1c.dmf.source;
    exports com._1c.dmf.source.expression;
    exports com._1c.dmf.sql;
    exports com._1c.dmf.sql.expressions;
    exports com._1c.dmf.sql.types;
    exports com._1c.dmf.sql.types.mssql;
    exports com._1c.dmf.sqlframework;
    exports com._1c.dmf.sqlframework.mssql;
}
