/*
 * Checks the current and legacy SQL Server conversion providers side by side. It covers how a
 * primitive type's nature and sizes map to a column type, an SQL constant, a source constant and a
 * Java column class. It also covers which case-sensitive collation each server version gets, and
 * how each provider hands over to the other. Most tests loop over both providers to show where
 * they agree; mapsIntegerOnlyDecimalsByDigitCount is where they differ. Types are built as lambdas
 * that supply only a nature.
 */
package com.e1c.g5rt.datalayer.mssql.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com._1c.dmf.sqlframework.MsSqlVersion;
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror;
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror.Nature;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider.Version;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.threeten.bp.LocalTime;

class ConversionsProvidersTest {

    private static final IDBMSSpecificConversionsProvider CURRENT = MsSqlSpecificConversionsProvider.INSTANCE;
    private static final IDBMSSpecificConversionsProvider LEGACY = LegacyMsSqlSpecificConversionsProvider.INSTANCE;
    private static final List<IDBMSSpecificConversionsProvider> BOTH = List.of(CURRENT, LEGACY);

    private static PrimitiveTypeMirror type(Nature nature) {
        // A lambda is enough because PrimitiveTypeMirror has a single abstract method, which
        // returns the nature.
        return () -> nature;
    }

    private static SqlType column(IDBMSSpecificConversionsProvider provider, Nature nature, boolean fixed, Integer length,
            Integer integerDigits, Integer fractionDigits) {
        // The same length fills both length arguments of getDbColumnType, and the final flag is
        // false in every case here.
        return provider.getDbColumnType(type(nature), fixed, length, integerDigits, fractionDigits, length, false);
    }

    private static SqlType decimal(IDBMSSpecificConversionsProvider provider, int integerDigits, int fractionDigits) {
        return column(provider, Nature.Decimal, false, null, integerDigits, fractionDigits);
    }

    @Test
    void mapsColumnTypesOfEachNature() {
        for (IDBMSSpecificConversionsProvider provider : BOTH) {
            // 10 integer digits plus 2 fraction digits give numeric(12, 2). Fraction digits
            // without integer digits are refused.
            assertEquals(MsSqlTypes.numeric(12, 2), decimal(provider, 10, 2));
            assertThrows(IllegalArgumentException.class, () -> column(provider, Nature.Decimal, false, null, null, 2));
            assertEquals(MsSqlTypes.date(), column(provider, Nature.LocalDate, false, null, null, null));
            assertEquals(MsSqlTypes.time(3), column(provider, Nature.LocalTime, false, null, null, null));
            assertEquals(MsSqlTypes.datetime2(3), column(provider, Nature.LocalDateTime, false, null, null, null));
            assertEquals(MsSqlTypes.nvarchar(10), column(provider, Nature.String, false, 10, null, null));
            // A length of 0 or null gives nvarchar(max).
            assertEquals(MsSqlTypes.nvarcharMax(), column(provider, Nature.String, false, 0, null, null));
            assertEquals(MsSqlTypes.nvarcharMax(), column(provider, Nature.String, false, null, null, null));
            // A fixed binary with a length becomes binary(n) and a non-fixed one varbinary(n);
            // with no length it becomes varbinary(max) even when fixed.
            assertEquals(MsSqlTypes.binary(16), column(provider, Nature.Binary, true, 16, null, null));
            assertEquals(MsSqlTypes.varbinary(16), column(provider, Nature.Binary, false, 16, null, null));
            assertEquals(MsSqlTypes.varbinaryMax(), column(provider, Nature.Binary, true, null, null, null));
            assertEquals(MsSqlTypes.integer(), column(provider, Nature.Integer, false, null, null, null));
            // Boolean has no column type in either provider.
            assertThrows(IllegalArgumentException.class, () -> column(provider, Nature.Boolean, false, null, null, null));
        }
    }

    @Test
    void mapsIntegerOnlyDecimalsByDigitCount() {
        // The current provider keeps integer-only decimals as numeric(n, 0). The legacy one picks
        // smallint for up to 4 digits, int for 5 to 9, bigint for 10 to 18, and numeric from 19;
        // for example, 9 digits give int and 10 give bigint.
        assertEquals(MsSqlTypes.numeric(10, 0), decimal(CURRENT, 10, 0));
        assertEquals(MsSqlTypes.smallInteger(), decimal(LEGACY, 4, 0));
        assertEquals(MsSqlTypes.integer(), decimal(LEGACY, 5, 0));
        assertEquals(MsSqlTypes.integer(), decimal(LEGACY, 9, 0));
        assertEquals(MsSqlTypes.bigInteger(), decimal(LEGACY, 10, 0));
        assertEquals(MsSqlTypes.bigInteger(), decimal(LEGACY, 18, 0));
        assertEquals(MsSqlTypes.numeric(19, 0), decimal(LEGACY, 19, 0));
    }

    @Test
    void makesConstantsAndColumnClasses() {
        ByteString bytes = new ByteString(new byte[] {1, 2});
        for (IDBMSSpecificConversionsProvider provider : BOTH) {
            assertEquals(SqlExpressions.nullConstant(), provider.getConstantExpression(type(Nature.Null), null));
            // The decimal constant is typed numeric(18, 5) for the value one.
            assertEquals(SqlExpressions.constant(MsSqlTypes.numeric(18, 5), BigDecimal.ONE),
                    provider.getConstantExpression(type(Nature.Decimal), BigDecimal.ONE));
            assertEquals(SqlExpressions.constant(MsSqlTypes.time(3), LocalTime.NOON),
                    provider.getConstantExpression(type(Nature.LocalTime), LocalTime.NOON));
            SqlExpressions.Constant binary = (SqlExpressions.Constant) provider.getConstantExpression(type(Nature.Binary), bytes);
            // assertSame shows that the constant holds the very array that asUnsafeByteArray
            // returns.
            assertSame(bytes.asUnsafeByteArray(), binary.value());
            // Boolean is refused as an SQL constant but accepted as a source constant below. Long
            // is refused as a source constant.
            assertThrows(IllegalArgumentException.class, () -> provider.getConstantExpression(type(Nature.Boolean), true));

            assertEquals(SourceExpressions.null_(), provider.getConstantSourceExpression(type(Nature.Null), null));
            assertEquals(SourceExpressions.constant(true), provider.getConstantSourceExpression(type(Nature.Boolean), true));
            SourceExpressions.Constant source = (SourceExpressions.Constant) provider.getConstantSourceExpression(type(Nature.Binary), bytes);
            assertSame(bytes.asUnsafeByteArray(), source.value());
            assertThrows(IllegalArgumentException.class, () -> provider.getConstantSourceExpression(type(Nature.Long), 1L));

            // Binary columns map to byte[] rather than ByteString, and Null has no column class.
            assertEquals(BigDecimal.class, provider.getColumnClass(type(Nature.Decimal)));
            assertEquals(byte[].class, provider.getColumnClass(type(Nature.Binary)));
            assertEquals(Long.class, provider.getColumnClass(type(Nature.Long)));
            assertThrows(IllegalArgumentException.class, () -> provider.getColumnClass(type(Nature.Null)));
        }
    }

    @Test
    void choosesCaseSensitiveCollationByVersion() {
        for (IDBMSSpecificConversionsProvider provider : BOTH) {
            // A case-insensitive request gives null. Version 10 gets CS_AS without _SC, 2012 and
            // 2014 add _SC, and a version of unknown kind gets the version-10 name.
            assertNull(provider.getCollationName(MsSqlVersion.MSSQL2014, false));
            assertEquals(SqlIdentifier.name("Cyrillic_General_100_CS_AS"), provider.getCollationName(new MsSqlVersion(10), true));
            assertEquals(SqlIdentifier.name("Cyrillic_General_100_CS_AS_SC"), provider.getCollationName(MsSqlVersion.MSSQL2012, true));
            assertEquals(SqlIdentifier.name("Cyrillic_General_100_CS_AS_SC"), provider.getCollationName(MsSqlVersion.MSSQL2014, true));
            assertEquals(SqlIdentifier.name("Cyrillic_General_100_CS_AS"), provider.getCollationName(new IDbmsVersion() {
            }, true));
        }
    }

    @Test
    void switchesToLegacyProviderOnlyForIntegerTypes() {
        for (IDBMSSpecificConversionsProvider provider : BOTH) {
            // Both providers return the legacy one for USE_DB_INT_TYPE_FOR_NUMERIC_VALUES and the
            // current one for null, so the answer does not depend on which provider is asked.
            assertSame(LEGACY, provider.getLegacyConversionsProvider(Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES));
            assertSame(CURRENT, provider.getLegacyConversionsProvider(null));
        }
    }
}
