// Stand-in for the runtime's data mapping framework (DMF): the kinds of database servers.
package com._1c.dmf.common;

public enum DatabaseType {
    MS_SQL_SERVER
}
