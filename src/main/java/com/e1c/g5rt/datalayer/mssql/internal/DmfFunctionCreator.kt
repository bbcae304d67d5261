/*
 * Installs SQL Server helper objects through a caller's JDBC Statement: a scalar function that
 * maps IANA time-zone names to Windows names, a function that returns the ISO day of week, and a
 * version table. The time-zone function's CASE body is generated from the bundled windowsZones.xml
 * resource, which is parsed with DOM and XPath. Each function is created only after a lookup finds
 * it absent, so calling create again leaves existing functions as they are.
 */
package com.e1c.g5rt.datalayer.mssql.internal

import org.w3c.dom.NodeList
import java.sql.Statement
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

class DmfFunctionCreator private constructor(statement: Statement) : FunctionCreator(statement) {
    private fun isIanaTimezoneToWindowsFunctionCreated(): Boolean {
        return isFunctionExists("IANA_TIMEZONE_TO_WINDOWS")
    }

    private fun createIanaTimezoneToWindows() {
        val query = StringBuilder()
        query.append("CREATE FUNCTION dbo.IANA_TIMEZONE_TO_WINDOWS(@timeZone NVARCHAR(MAX))\r\n")
        query.append("RETURNS NVARCHAR(MAX)\r\n")
        query.append("WITH RETURNS NULL ON NULL INPUT\r\n")
        query.append("BEGIN\r\n")
        // Each map entry becomes one WHEN branch. A name not in the map falls through to ELSE and
        // is returned unchanged, and a NULL argument yields NULL without the body running.
        query.append("RETURN CASE (@timeZone)\r\n")
        val ianaToWindowsMap = getIanaToWindowsMap()
        for ((iana, windows) in ianaToWindowsMap) {
            query.append("WHEN '").append(iana).append("' THEN '").append(windows).append("'\r\n")
        }
        query.append("ELSE @timeZone END\r\n")
        query.append("END")
        statement.execute(query.toString())
    }

    /**
     * Reads windowsZones.xml from next to this class and returns its pairs plus Z→UTC. The check
     * throws IllegalStateException when put returns an earlier value for Z.
     */
    private fun getIanaToWindowsMap(): HashMap<String, String> {
        val map = javaClass.getResourceAsStream("windowsZones.xml").use {
            val factory = DocumentBuilderFactory.newInstance()
            val builder = factory.newDocumentBuilder()
            val windowsZones = builder.parse(it)
            val xPath = XPathFactory.newInstance().newXPath()
            val mapTimezones = xPath.compile(
                "supplementalData/windowsZones/mapTimezones/mapZone"
            ).evaluate(windowsZones, XPathConstants.NODESET) as NodeList

            val result = HashMap<String, String>()
            for (i in 0 until mapTimezones.length) {
                val mapZone = mapTimezones.item(i).attributes

                val windowsName = mapZone.getNamedItem("other").nodeValue
                val ianaNames = mapZone.getNamedItem("type").nodeValue
                // The type attribute can hold several IANA names separated by spaces, so two names
                // give two keys with the same Windows name. A name seen again later overwrites the
                // earlier value.
                for (ianaName in ianaNames.split(" ")) {
                    result[ianaName] = windowsName
                }
            }
            result
        }
        // "Z" must not already be present in the mapping
        check(map.put("Z", "UTC") == null)
        return map
    }

    private fun isGetIsoDayOfWeekFunctionCreated(): Boolean {
        return isFunctionExists("GET_ISO_DAY_OF_WEEK")
    }

    private fun createGetIsoDayOfWeek() {
        statement.execute(
            """CREATE FUNCTION dbo.GET_ISO_DAY_OF_WEEK(@date DATE)
RETURNS INT
WITH RETURNS NULL ON NULL INPUT
AS
BEGIN
    DECLARE @result INT = DATEPART(WEEKDAY, @date)
    IF (@@DATEFIRST > 1)
    BEGIN
        SET @result = @result + (@@DATEFIRST - 8)
        IF (@result < 1)
            SET @result = @result + 7
    END            
    RETURN @result
END"""
        )
    }

    /**
     * OBJECT_ID with type U is NULL only when no user table of that name exists, so the table is
     * created once and later calls do nothing.
     */
    private fun createInitializationVersionTable() {
        statement.execute(
            """IF OBJECT_ID(N'dbo._G5_INITIALIZATION_VERSION', N'U') IS NULL 
BEGIN   
	CREATE TABLE dbo._G5_INITIALIZATION_VERSION (
    version INT)
END;"""
        )
    }

    companion object {
        /**
         * The two functions are checked and created independently, so one already present does not
         * stop the other from being created.
         */
        @JvmStatic
        fun create(statement: Statement) {
            val creator = DmfFunctionCreator(statement)
            if (!creator.isIanaTimezoneToWindowsFunctionCreated())
                creator.createIanaTimezoneToWindows()
            if (!creator.isGetIsoDayOfWeekFunctionCreated())
                creator.createGetIsoDayOfWeek()
        }

        @JvmStatic
        fun createInitializationVersionTable(statement: Statement) {
            DmfFunctionCreator(statement).createInitializationVersionTable()
        }
    }
}
