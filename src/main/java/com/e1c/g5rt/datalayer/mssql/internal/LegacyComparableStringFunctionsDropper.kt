/*
 * Removes legacy SQL Server functions that convert values to and from comparable strings, in three
 * groups: base, int and date/time. Each group is gated by one marker function, and finding that
 * marker is taken to mean every function in its group exists. A DROP of a function that is missing
 * raises an error from execute, which stops the drops that follow. Once a group is gone its marker
 * lookup fails, so a repeated call skips that group.
 */
package com.e1c.g5rt.datalayer.mssql.internal

import java.sql.Statement

class LegacyComparableStringFunctionsDropper private constructor(statement: Statement) : FunctionCreator(statement) {
    private fun areBaseFunctionsAlreadyCreated(): Boolean {
        return isFunctionExists("PADDED_LENGTH")
    }

    private fun dropNumericFunctions() {
        // One pair of functions exists for every scale of NUMERIC(38)
        for (scale in 0..38) {
            statement.execute("DROP FUNCTION dbo.NUMERIC_38_${scale}_TO_COMPARABLE_STRING")
            statement.execute("DROP FUNCTION dbo.COMPARABLE_STRING_TO_NUMERIC_38_$scale")
        }
    }

    private fun dropPaddedLengthFunction() {
        statement.execute("DROP FUNCTION dbo.PADDED_LENGTH")
    }

    private fun dropStringFunctions() {
        statement.execute("DROP FUNCTION dbo.STRING_TO_COMPARABLE_STRING")
        statement.execute("DROP FUNCTION dbo.COMPARABLE_STRING_TO_STRING")
    }

    private fun dropBinaryFunctions() {
        statement.execute("DROP FUNCTION dbo.BINARY_TO_COMPARABLE_STRING")
        statement.execute("DROP FUNCTION dbo.COMPARABLE_STRING_TO_BINARY")
    }

    private fun areIntFunctionsAlreadyCreated(): Boolean {
        return isFunctionExists("INT_TO_COMPARABLE_STRING")
    }
    
    private fun dropIntFunctions() {
        statement.execute("DROP FUNCTION dbo.INT_TO_COMPARABLE_STRING")
        statement.execute("DROP FUNCTION dbo.COMPARABLE_STRING_TO_INT")
    }
            
    private fun areDateTimeFunctionsAlreadyCreated(): Boolean {
        return isFunctionExists("DATE_TO_COMPARABLE_STRING")
    }

    private fun dropDateFunctions() {
        statement.execute("DROP FUNCTION dbo.DATE_TO_COMPARABLE_STRING")
        statement.execute("DROP FUNCTION dbo.COMPARABLE_STRING_TO_DATE")
    }

    private fun dropTimeFunctions() {
        statement.execute("DROP FUNCTION dbo.TIME_TO_COMPARABLE_STRING")
        statement.execute("DROP FUNCTION dbo.COMPARABLE_STRING_TO_TIME")
    }

    private fun dropDateTimeFunctions() {
        statement.execute("DROP FUNCTION dbo.DATETIME2_TO_COMPARABLE_STRING")
        statement.execute("DROP FUNCTION dbo.COMPARABLE_STRING_TO_DATETIME2")
    }
    
    companion object {
        @JvmStatic
        fun drop(statement: Statement) {
            val creator = LegacyComparableStringFunctionsDropper(statement)
            // PADDED_LENGTH gates the numeric, padded-length, string and binary drops together,
            // and the numeric functions go first in this sequence.
            if (creator.areBaseFunctionsAlreadyCreated()) {
                creator.dropNumericFunctions()
                creator.dropPaddedLengthFunction()
                creator.dropStringFunctions()
                creator.dropBinaryFunctions()
            }
            // The int group has its own marker, so it is dropped whether or not the base group was
            // present.
            if (creator.areIntFunctionsAlreadyCreated()) {
                creator.dropIntFunctions()
            }
            // The date, time and datetime2 pairs all hang on DATE_TO_COMPARABLE_STRING alone.
            if (creator.areDateTimeFunctionsAlreadyCreated()) {
                creator.dropDateFunctions()
                creator.dropTimeFunctions()
                creator.dropDateTimeFunctions()
            }
        }
    }
}
