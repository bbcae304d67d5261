/*
 * Base for helpers that manage SQL Server functions through one shared Statement, giving them a
 * lookup of objects by name.
 */
package com.e1c.g5rt.datalayer.mssql.internal

import com.e1c.g5.datalayer.misc.use
import java.sql.Statement

abstract class FunctionCreator(protected val statement: Statement) {
    /**
     * The join keeps only objects with a module definition, and the name matches in any schema.
     * next() reports whether a row came back.
     */
    protected fun isFunctionExists(name: String): Boolean {
        return statement.executeQuery(
            """
            SELECT TOP 1 
                1 
            FROM sys.sql_modules AS Modules
                INNER JOIN sys.objects AS Objects
                ON Modules.object_id = Objects.object_id
            WHERE
                Objects.name = '$name' 
        """.trimIndent()
        ).use {
            it.next()
        }
    }
}
