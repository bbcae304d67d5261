/*
 * Maps primitive type natures to MS SQL column types, typed SQL constants, source constants, Java
 * column classes and case-sensitive collations, storing whole decimals in integer columns when
 * they fit. getConstantSourceExpression passes values in the Java form that getColumnClass names,
 * so those two switches must stay in step. getLegacyConversionsProvider links this class with
 * MsSqlSpecificConversionsProvider: this class answers only for USE_DB_INT_TYPE_FOR_NUMERIC_VALUES
 * and hands every other version to the other provider's INSTANCE. Each switch throws
 * IllegalArgumentException for natures it does not list.
 */
package com.e1c.g5rt.datalayer.mssql.internal;

import com._1c.dmf.source.SourceExpression;
import com._1c.dmf.source.expression.SourceExpressions;
import com._1c.dmf.sql.SqlExpression;
import com._1c.dmf.sql.SqlIdentifier;
import com._1c.dmf.sql.SqlType;
import com._1c.dmf.sql.expressions.SqlExpressions;
import com._1c.dmf.sql.types.CommonTypes;
import com._1c.dmf.sql.types.mssql.Datetime2MsSqlType;
import com._1c.dmf.sql.types.mssql.MsSqlTypes;
import com._1c.dmf.sql.types.mssql.NumericMsSqlType;
import com._1c.dmf.sql.types.mssql.TimeMsSqlType;
import com._1c.dmf.sqlframework.IDbmsVersion;
import com._1c.dmf.sqlframework.MsSqlVersion;
import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.typemirrors.PrimitiveTypeMirror;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.math.BigDecimal;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

/**
 * Реализация {@link IDBMSSpecificConversionsProvider} для MS SQL
 */
public final class LegacyMsSqlSpecificConversionsProvider implements IDBMSSpecificConversionsProvider {

    /**
     * Single shared instance behind a private constructor; both providers return it for
     * USE_DB_INT_TYPE_FOR_NUMERIC_VALUES.
     */
    public static final LegacyMsSqlSpecificConversionsProvider INSTANCE = new LegacyMsSqlSpecificConversionsProvider();

    private static final int DEFAULT_PRECISION = 18;
    private static final int DEFAULT_SCALE = 5;
    /**
     * Type given to every Decimal literal in getConstantExpression, numeric(18,5), whatever the
     * scale of the value itself.
     */
    private static final NumericMsSqlType DEFAULT_NUMBER_TYPE = MsSqlTypes.numeric(DEFAULT_PRECISION, DEFAULT_SCALE);
    /**
     * Precision 3 (milliseconds) is used both for LocalDateTime literals and for LocalDateTime
     * columns, so the two stay alike; TIME_PRECISION3_TYPE does the same for LocalTime.
     */
    private static final Datetime2MsSqlType DATETIME_PRECISION3_TYPE = MsSqlTypes.datetime2(3);
    private static final TimeMsSqlType TIME_PRECISION3_TYPE = MsSqlTypes.time(3);

    /**
     * Chosen for case-sensitive requests on servers older than SQL Server 2012, or when the
     * version is not an MsSqlVersion.
     */
    private static final SqlIdentifier LEGACY_CS_COLLATION = SqlIdentifier.name("Cyrillic_General_100_CS_AS");
    /**
     * The _SC variant, which adds supplementary-character support, is chosen for SQL Server 2012
     * and later.
     */
    private static final SqlIdentifier CS_COLLATION = SqlIdentifier.name("Cyrillic_General_100_CS_AS_SC");

    private LegacyMsSqlSpecificConversionsProvider() {
    }

    @Override
    public SqlExpression getConstantExpression(PrimitiveTypeMirror type, Object value) {
        // Builds a typed SQL literal; Boolean, Long and any other unlisted nature fall to the
        // default and throw.
        switch (type.getNature()) {
            case Null:
                return SqlExpressions.nullConstant();
            case Decimal:
                return SqlExpressions.constant(DEFAULT_NUMBER_TYPE, value);
            case LocalDate:
                return SqlExpressions.constant(MsSqlTypes.date(), value);
            case LocalTime:
                return SqlExpressions.constant(TIME_PRECISION3_TYPE, value);
            case LocalDateTime:
                return SqlExpressions.constant(DATETIME_PRECISION3_TYPE, value);
            case String:
                return SqlExpressions.constant(CommonTypes.string(), value);
            case Binary:
                // The value must be a ByteString or the cast throws ClassCastException; the array
                // from asUnsafeByteArray becomes the constant.
                return SqlExpressions.constant(CommonTypes.binaryData(), ((ByteString) value).asUnsafeByteArray());
            case Integer:
                return SqlExpressions.constant(MsSqlTypes.integer(), value);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public SourceExpression getConstantSourceExpression(PrimitiveTypeMirror type, Object value) {
        // Unlike getConstantExpression, this accepts Boolean, and its constants carry no SQL type;
        // Long is not listed and throws.
        switch (type.getNature()) {
            case Null:
                return SourceExpressions.null_();
            case Decimal:
                // Corresponds to #getColumnClass()
                return SourceExpressions.constant(value);
            case LocalDate:
                // Corresponds to #getColumnClass()
                return SourceExpressions.constant(value);
            case LocalTime:
                // Corresponds to #getColumnClass()
                return SourceExpressions.constant(value);
            case LocalDateTime:
                // Corresponds to #getColumnClass()
                return SourceExpressions.constant(value);
            case String:
                // Corresponds to #getColumnClass()
                return SourceExpressions.constant(value);
            // Unwrapped to byte[] because getColumnClass reports byte[].class for Binary, not
            // ByteString.
            case Binary:
                // Corresponds to #getColumnClass()
                return SourceExpressions.constant(((ByteString) value).asUnsafeByteArray());
            case Integer:
                // Corresponds to #getColumnClass()
                return SourceExpressions.constant(value);
            case Boolean:
                // Corresponds to #getColumnClass()
                return SourceExpressions.constant(value);
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public Class<?> getColumnClass(PrimitiveTypeMirror type) {
        // Java class used for column values; Long is handled only in this switch, while Null has
        // no class and throws.
        switch (type.getNature()) {
            case Decimal:
                return BigDecimal.class;
            case LocalDate:
                return LocalDate.class;
            case LocalTime:
                return LocalTime.class;
            case LocalDateTime:
                return LocalDateTime.class;
            case String:
                return String.class;
            case Binary:
                return byte[].class;
            case Integer:
                return Integer.class;
            case Boolean:
                return Boolean.class;
            case Long:
                return Long.class;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public SqlType getDbColumnType(PrimitiveTypeMirror type, boolean fixedLength, Integer maxStringLength,
            Integer integerPartLength, Integer fractionalPartLength, Integer binaryLength,
            Boolean caseSensitive) {
        // fixedLength affects only Binary; the String branch produces nvarchar either way.
        switch (type.getNature()) {
            case Decimal:
                // Both lengths are needed for Decimal; without these checks the unboxing in the
                // comparison and the sum below would throw NullPointerException.
                G5Preconditions.checkArgumentNotNull(fractionalPartLength);
                G5Preconditions.checkArgumentNotNull(integerPartLength);
                // Any fractional digits keep numeric(p,s) with p = integer + fractional digits,
                // e.g. 10 and 2 give numeric(12,2); only whole numbers go on to integer types.
                if (fractionalPartLength != 0) {
                    int precision = integerPartLength + fractionalPartLength;
                    return MsSqlTypes.numeric(precision, fractionalPartLength);
                } else {
                    // Whole numbers take the smallest integer type that can hold every value with
                    // that many digits: 3 digits give smallint, 7 give int, 15 give bigint.
                    switch (getNumberKind(integerPartLength)) {
                        case SMALL:
                            return MsSqlTypes.smallInteger();
                        case INT:
                            return MsSqlTypes.integer();
                        case LONG:
                            return MsSqlTypes.bigInteger();
                        default:
                            // Reached for NUMERIC, 19 or more digits, which bigint cannot hold;
                            // e.g. 25 gives numeric(25,0).
                            return MsSqlTypes.numeric(integerPartLength, 0);
                    }
                }
            case LocalDate:
                return MsSqlTypes.date();
            case LocalTime:
                return TIME_PRECISION3_TYPE;
            case LocalDateTime:
                return DATETIME_PRECISION3_TYPE;
            case String:
                // A null or 0 length means no limit and maps to nvarchar(max); otherwise
                // nvarchar(n) uses the given length.
                if (maxStringLength != null && maxStringLength != 0) {
                    return MsSqlTypes.nvarchar(maxStringLength);
                } else {
                    return MsSqlTypes.nvarcharMax();
                }
            case Binary:
                if (binaryLength != null && binaryLength != 0) {
                    // fixedLength picks binary(n) over varbinary(n); with a null or 0 length
                    // fixedLength is ignored and varbinary(max) is used.
                    return fixedLength ? MsSqlTypes.binary(binaryLength) : MsSqlTypes.varbinary(binaryLength);
                } else {
                    return MsSqlTypes.varbinaryMax();
                }
            case Integer:
                return MsSqlTypes.integer();
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public @Nullable SqlIdentifier getCollationName(IDbmsVersion dbVersion,
            boolean caseSensitive) {
        // Case-insensitive requests return null, so no collation name is given; case-sensitive
        // requests always get one of the two Cyrillic collations.
        if (caseSensitive) {
            // A version of another type cannot be compared with MSSQL2012, so it falls through to
            // the legacy collation.
            if (dbVersion instanceof MsSqlVersion) {
                MsSqlVersion version = (MsSqlVersion) dbVersion;
                // the _SC collation is used starting from SQL Server 2012
                if (version.compareTo(MsSqlVersion.MSSQL2012) >= 0) {
                    return CS_COLLATION;
                }
            }
            return LEGACY_CS_COLLATION;
        }
        return null;
    }

    @Override
    public IDBMSSpecificConversionsProvider getLegacyConversionsProvider(Version legacyVersion) {
        // Only this version is served here; the delegate returns its own INSTANCE for every other
        // version, so the two providers never bounce the call back and forth.
        if (Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES.equals(legacyVersion)) {
            return this;
        } else {
            return MsSqlSpecificConversionsProvider.INSTANCE.getLegacyConversionsProvider(legacyVersion);
        }
    }

    /**
     * Digit-count buckets for whole Decimal columns; the ranges in the constant comments match the
     * thresholds in getNumberKind.
     */
    enum NumberKind {
        SMALL, // { 1 .. 4}
        INT, // { 5 .. 9}
        LONG, // {10 .. 18}
        NUMERIC, // { 19 .. }
    }

    /**
     * Each threshold is the largest digit count whose every value fits: smallint tops out at
     * 32767, so not all 5-digit values fit and the limit is 4; int at 2147483647 gives 9; bigint
     * at 9223372036854775807 gives 18. Zero or negative lengths also give SMALL.
     */
    NumberKind getNumberKind(int intPartLength) {
        if (intPartLength <= 4) {
            return NumberKind.SMALL;
        }
        if (intPartLength <= 9) {
            return NumberKind.INT;
        }
        if (intPartLength <= 18) {
            return NumberKind.LONG;
        }
        return NumberKind.NUMERIC;
    }

}
