/**
 * Stand-in for the runtime's database module: what a datasource provider implements and hands out.
 */
module com.e1c.g5rt.datalayer.database {
    requires transitive java.sql;
    requires transitive com._1c.dmf.sqlframework.mssql;
    requires transitive datalayer.typemirrors.dbms;

    exports com.e1c.g5rt.datalayer.database;
}
