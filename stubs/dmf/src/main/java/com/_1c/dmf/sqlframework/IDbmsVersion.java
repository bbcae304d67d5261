// Stand-in for the runtime's data mapping framework (DMF): the version of a database server.
package com._1c.dmf.sqlframework;

public interface IDbmsVersion {
}
