/**
 * Database layer for MS SQL databases
 *
 */
module com.e1c.g5rt.datalayer.mssql {
	requires java.sql;
	requires java.naming;
	requires com.microsoft.sqlserver.jdbc;
	requires com.zaxxer.hikari;
	requires org.slf4j;
	requires streamsupport;
	requires com._1c.dmf.sqlframework.mssql;
	requires com.e1c.g5i18n;
	requires com.e1c.g5rt.utils.common;
	// Transitive, so modules reading this one also read the database layer whose interfaces these
	// classes implement.
	requires transitive com.e1c.g5rt.datalayer.database;
	requires datalayer.misc;
	requires datalayer.typemirrors.dbms;
	requires kotlin.stdlib;

	// Only this package is exported; the internal package stays inaccessible to other modules.
	exports com.e1c.g5rt.datalayer.mssql;
}
