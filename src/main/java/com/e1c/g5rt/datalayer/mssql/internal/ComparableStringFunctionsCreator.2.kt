package com.e1c.g5rt.datalayer.mssql.internal

/**
 * Only the constants are shown here; their SQL text is spliced verbatim into generated T-SQL, so
 * quoting must stay valid.
 */
private const val ZERO_CHAR_REPLACEMENT = "NCHAR(0) + 'Z'"
private const val BINARY_COLLATION = "Latin1_General_BIN"
private const val MINUS_SIGN = "N'.'"
private const val PLUS_SIGN = "N'p'"
private const val NEGATIVE_NUMBER_POSTFIX = "N'z'"
