// Stand-in for the runtime's database module: how one kind of database server stores the runtime's primitive values.
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror;

public interface IDBMSSpecificConversionsProvider {

    SqlExpression getConstantExpression(PrimitiveTypeMirror type, Object value);

    SourceExpression getConstantSourceExpression(PrimitiveTypeMirror type, Object value);

    Class<?> getColumnClass(PrimitiveTypeMirror type);

    SqlType getDbColumnType(PrimitiveTypeMirror type, boolean fixedLength, Integer maxStringLength,
            Integer integerPartLength, Integer fractionalPartLength, Integer binaryLength, Boolean caseSensitive);

    /**
     * @return the collation of a column, or null for the database's default
     */
    SqlIdentifier getCollationName(IDbmsVersion dbVersion, boolean caseSensitive);

    /**
     * @return the provider that keeps the mapping of an earlier version
     */
    IDBMSSpecificConversionsProvider getLegacyConversionsProvider(Version legacyVersion);

    /**
     * Earlier mappings that existing databases may still use.
     */
    enum Version {
        USE_DB_INT_TYPE_FOR_NUMERIC_VALUES
    }
}
