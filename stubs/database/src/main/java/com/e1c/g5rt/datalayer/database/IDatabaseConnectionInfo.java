// Stand-in for the runtime's database module: what identifies a database to connect to.
package com.e1c.g5rt.datalayer.database;

import java.io.Serializable;

public interface IDatabaseConnectionInfo extends Serializable {
}
