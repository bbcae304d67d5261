/*
 * Installs T-SQL scalar functions in SQL Server, through a JDBC Statement, that turn decimals,
 * strings, binary data, non-negative ints, dates, times and datetimes into NVARCHAR text and parse
 * that text back. create builds a private instance and does nothing when CS2_GET_VALUE_DELIMITER
 * already exists. Otherwise it runs the groups in a fixed order, so CS2_ERROR_NVARCHAR exists
 * before CS2_DECIMAL_INVERT_DIGITS calls it and the length helpers exist before the decimal
 * converters call them. The decimal group emits one encoder and one decoder for each scale from 0
 * to 38. Failures inside the functions surface as T-SQL conversion errors.
 */
package com.e1c.g5rt.datalayer.mssql.internal

import java.sql.Statement

/**
 * These constants' SQL text is spliced verbatim into generated T-SQL, so quoting must stay valid.
 */
private const val ZERO_CHAR_REPLACEMENT = "NCHAR(0) + 'Z'"
/**
 * Used wherever NCHAR(0) is searched or replaced, so matching is by code point rather than by
 * linguistic rules.
 */
private const val BINARY_COLLATION = "Latin1_General_BIN"
/**
 * Leads every negative decimal encoding. '.' (0x2E) is below the digits and 'p', so compared by
 * code point negatives come before positives. CS2_DECIMAL_INVERT_DIGITS leaves it unchanged
 * because it is not a digit.
 */
private const val MINUS_SIGN = "N'.'"
/**
 * Leads positive and zero encodings and also repeats to mark the length-of-length run. 'p' is
 * above every digit, so in a positive encoding a longer sign run outranks a digit at the same
 * place.
 */
private const val PLUS_SIGN = "N'p'"
/**
 * Appended only to negative encodings, after any fractional part. Because 'z' is above '.', -12
 * ('.787z') compares after -12.5 ('.787.4z'), which has '.' at that position. The decoder also
 * finds the end of the fraction by it.
 */
private const val NEGATIVE_NUMBER_POSTFIX = "N'z'"

/**
 * The constructor is private, so instances exist only inside create. The statement is handed to
 * FunctionCreator and used by every create method below.
 */
class ComparableStringFunctionsCreator private constructor(statement: Statement) : FunctionCreator(statement) {

    companion object {
        @JvmStatic
        fun create(statement: Statement) {
            val creator = ComparableStringFunctionsCreator(statement)

            // Only the first function created is probed, so its presence is taken to mean the
            // whole set exists.
            if (creator.areFunctionsAlreadyCreated()) {
                return
            }

            // The base group comes first because CS2_DECIMAL_INVERT_DIGITS calls
            // CS2_ERROR_NVARCHAR. The later groups call nothing outside their own group.
            creator.createBaseFunctions()
            creator.createDecimalFunctions()
            creator.createStringFunctions()
            creator.createBinaryFunctions()
            creator.createIntFunctions()
            creator.createDateFunctions()
            creator.createTimeFunctions()
            creator.createDateTimeFunctions()
        }
    }

    private fun areFunctionsAlreadyCreated(): Boolean {
        return isFunctionExists("CS2_GET_VALUE_DELIMITER")
    }

    /**
     * The delimiter is two NCHAR(0) characters. STRING_TO_CS2 makes every NCHAR(0) in a string be
     * followed by 'Z', so an escaped string never contains the delimiter.
     */
    private fun createBaseFunctions() {
        // Errors are raised by assigning a message text to the INT variable @ERROR, which fails with a conversion error
        statement.execute("""CREATE FUNCTION dbo.CS2_GET_VALUE_DELIMITER()
    RETURNS NCHAR(2)
    WITH RETURNS NULL ON NULL INPUT
BEGIN
    RETURN NCHAR(0) + NCHAR(0)
END  """)

        // Walks @STRING component by component with a zero-based @INDEX. PATINDEX finds the next
        // delimiter, the text before it is the component, and SUBSTRING from @END + 2 skips both
        // delimiter characters. Every component up to and including the requested one must be
        // followed by a delimiter, or the conversion error fires. For 'a'+d+'bc'+d, index 1 gives
        // 'bc' and index 2 fails.
        statement.execute("""CREATE FUNCTION dbo.CS2_GET_TUPLE_COMPONENT(@STRING NVARCHAR(MAX), @INDEX INT)
    RETURNS NVARCHAR(MAX)
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    DECLARE @ERROR INT

    DECLARE @DELIMITER NVARCHAR(MAX) = N'%' + dbo.CS2_GET_VALUE_DELIMITER() + N'%'
    DECLARE @REMAINING NVARCHAR(MAX) = @STRING

    DECLARE @RESULT NVARCHAR(MAX)

    DECLARE @CURRENT_COMPONENT INT = 0

    WHILE 1 = 1
        BEGIN
            DECLARE @END INT = PATINDEX(@DELIMITER COLLATE $BINARY_COLLATION, @REMAINING COLLATE $BINARY_COLLATION)
            IF @END = 0
                SET @ERROR = N'Component ' + CONVERT(NVARCHAR(MAX), @INDEX) + N' not found'

            IF @CURRENT_COMPONENT = @INDEX
                BEGIN
                    DECLARE @LENGTH INT = @END - 1
                    IF @LENGTH = 0
                        SET @RESULT = N''
                    ELSE
                        SET @RESULT = SUBSTRING(@REMAINING, 1, @LENGTH)

                    BREAK
                END

            SET @REMAINING = SUBSTRING(@REMAINING, @END + 2, LEN(@REMAINING))
            SET @CURRENT_COMPONENT += 1
        END

    RETURN @RESULT
END        """)

        // Returns NCHAR(1) so it can stand in a CASE branch, where no statement is allowed. The
        // DECLARE converts the message to INT and fails, so the RETURN is never reached and the
        // message appears in the conversion error.
        statement.execute("""CREATE FUNCTION dbo.CS2_ERROR_NVARCHAR(@MESSAGE NVARCHAR(MAX))
    RETURNS NCHAR(1)
BEGIN

    DECLARE @ERROR INT = N'ERROR: ' + @MESSAGE
    
    RETURN N''
END        """)
    }

    private fun createDecimalFunctions() {
        // Maps each digit d to 9 - d and copies every other character, so applying it twice
        // restores the input. Encoders use it to reverse the order of negative numbers, and
        // CS2_TO_DECIMAL_38_* uses it to undo that. For '.212.5z' it gives '.787.4z'.
        statement.execute("""CREATE FUNCTION dbo.CS2_DECIMAL_INVERT_DIGITS(@VALUE NVARCHAR(MAX))
    RETURNS NVARCHAR(MAX)
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    DECLARE @RESULT NVARCHAR(MAX) = N''

    DECLARE @LENGTH INT = LEN(@VALUE)

    IF @LENGTH = 0
        RETURN N''

    DECLARE @CHAR_POSITION INT = 1
    WHILE @CHAR_POSITION <= @LENGTH
        BEGIN
            DECLARE @CURRENT NCHAR(1) = SUBSTRING(@VALUE, @CHAR_POSITION, 1)

            IF CHARINDEX(@CURRENT, N'0123456789') = 0
                SET @RESULT += @CURRENT
            ELSE
                SET @RESULT += CASE @CURRENT
                                   WHEN N'0' THEN N'9'
                                   WHEN N'1' THEN N'8'
                                   WHEN N'2' THEN N'7'
                                   WHEN N'3' THEN N'6'
                                   WHEN N'4' THEN N'5'
                                   WHEN N'5' THEN N'4'
                                   WHEN N'6' THEN N'3'
                                   WHEN N'7' THEN N'2'
                                   WHEN N'8' THEN N'1'
                                   WHEN N'9' THEN N'0'
                                   ELSE dbo.CS2_ERROR_NVARCHAR(N'Unexpected digit char "' + @CURRENT + N'"')
                    END

            SET @CHAR_POSITION = @CHAR_POSITION + 1
        END

    RETURN @RESULT
END """)

        // Builds the length of the digit string, then the length of that length, and so on until
        // one digit remains, then puts one @SIGN in front per prefix digit. For 123 the length is
        // 3, giving 'p3'. For an 11-digit value it builds '11', then '2' + '11' = '211', and
        // returns 'ppp211'. Empty input raises an error.
        statement.execute("""CREATE FUNCTION dbo.CS2_DECIMAL_ENCODE_LENGTH(@VALUE NVARCHAR(MAX), @SIGN NCHAR(1))
    RETURNS NVARCHAR(MAX)
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    DECLARE @ERROR INT

    DECLARE @LENGTH INT = LEN(@VALUE)

    IF @LENGTH = 0
        SET @ERROR = N'Empty string length encoding not supported'

    DECLARE @RESULT NVARCHAR(MAX) = N''

    WHILE 1 = 1
        BEGIN
            DECLARE @CURRENT_LENGTH NVARCHAR(MAX) = CONVERT(NVARCHAR(MAX), @LENGTH)

            SET @RESULT = @CURRENT_LENGTH + @RESULT

            SET @LENGTH = LEN(@CURRENT_LENGTH)

            IF @LENGTH = 1
                BREAK
        END

    RETURN REPLICATE(@SIGN, LEN(@RESULT)) + @RESULT
END""")

        // Counts the leading @SIGN characters and doubles the count, because the encoder wrote
        // exactly one length digit per sign. The result is the width of the whole length prefix,
        // for example 6 for 'ppp211...'. A string with no leading sign raises an error.
        statement.execute("""CREATE FUNCTION dbo.CS2_DECIMAL_GET_ENCODED_LENGTH_LENGTH(@VALUE NVARCHAR(MAX), @SIGN NCHAR(1))
    RETURNS INT
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    DECLARE @ERROR INT

    IF @VALUE = N''
        SET @ERROR = 'Decoding length from empty string not supported'

    DECLARE @RESULT INT = 0

    DECLARE @CURRENT_POSITION INT = 1

    DECLARE @LENGTH INT = LEN(@VALUE)

    WHILE @CURRENT_POSITION <= @LENGTH
        BEGIN

            IF SUBSTRING(@VALUE, @CURRENT_POSITION, 1) <> @SIGN
                BREAK

            SET @RESULT = @CURRENT_POSITION

            SET @CURRENT_POSITION += 1

        END

    IF @RESULT = 0
        SET @ERROR = 'Expected length to be > 0'

    RETURN @RESULT * 2

END        """)

        // Reads the length digits after the sign run and unfolds them: each step takes as many
        // digits as the previous value said, starting with one. For '211' it reads 2, then the
        // next 2 digits '11', leaving nothing, and returns 11. For 'p3' it returns 3.
        statement.execute("""CREATE FUNCTION dbo.CS2_DECIMAL_DECODE_LENGTH(@VALUE NVARCHAR(MAX), @SIGN NCHAR(1))
    RETURNS INT
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    DECLARE @LENGTH_LENGTH INT = dbo.CS2_DECIMAL_GET_ENCODED_LENGTH_LENGTH(@VALUE, @SIGN)

    DECLARE @ENCODED_LENGTH NVARCHAR(MAX) = SUBSTRING(@VALUE, 1 + @LENGTH_LENGTH / 2, @LENGTH_LENGTH / 2)

    DECLARE @LENGTH INT = 1

    WHILE 1 = 1
        BEGIN
            DECLARE @CURRENT_LENGTH INT = CONVERT(INT, SUBSTRING(@ENCODED_LENGTH, 1, @LENGTH))

            IF @LENGTH > LEN(@ENCODED_LENGTH)
                SET @ENCODED_LENGTH = N''
            ELSE
                SET @ENCODED_LENGTH = SUBSTRING(@ENCODED_LENGTH, @LENGTH + 1, LEN(@ENCODED_LENGTH))                            

            SET @LENGTH = @CURRENT_LENGTH

            IF @ENCODED_LENGTH = N''
                BREAK

        END

    RETURN @LENGTH

END            """)

        // Нули в конце дробной части удаляются

        for (i in 0..38) {
            // Builds the sign-and-length prefix and the integer digits, then the sign plus trimmed
            // fractional digits if any, then 'z' for negatives, and inverts every digit of a
            // negative result. 12.5 gives 'p212p5'. -12.5 gives '.212.5z', which is inverted to
            // '.787.4z'. Zero gives 'p10'. ABS keeps '-' out of the digits, and the trimming makes
            // 1.50 at scale 2 encode the same as 1.5 at scale 1.
            statement.execute("""
                CREATE FUNCTION dbo.DECIMAL_38_${i}_TO_CS2(@VALUE NUMERIC(38, $i))
                    RETURNS NVARCHAR(MAX)
                    WITH RETURNS NULL ON NULL INPUT
                BEGIN
                
                    DECLARE @STRING_VALUE NVARCHAR(MAX) = CONVERT(NVARCHAR(MAX), ABS(@VALUE))
                
                    DECLARE @PLAIN_INTEGER_PART NVARCHAR(MAX)
                    DECLARE @PLAIN_FRACTIONAL_PART NVARCHAR(MAX)
                
                    DECLARE @POINT_POSITION INT = CHARINDEX(N'.', @STRING_VALUE)
                
                    IF @POINT_POSITION = 0
                        BEGIN
                            SET @PLAIN_INTEGER_PART = @STRING_VALUE
                            SET @PLAIN_FRACTIONAL_PART = N''
                        END
                    ELSE
                        BEGIN
                            SET @PLAIN_INTEGER_PART = SUBSTRING(@STRING_VALUE, 1, @POINT_POSITION - 1)
                            DECLARE @RAW_FRACTIONAL_PART NVARCHAR(MAX) = SUBSTRING(@STRING_VALUE, @POINT_POSITION + 1, LEN(@STRING_VALUE) - @POINT_POSITION)
                            DECLARE @CURRENT_POSITION INT = LEN(@RAW_FRACTIONAL_PART)
                            WHILE @CURRENT_POSITION > 0
                                BEGIN
                                    DECLARE @CURRENT_CHAR NCHAR(1) = SUBSTRING(@RAW_FRACTIONAL_PART, @CURRENT_POSITION, 1)
                                    IF @CURRENT_CHAR <> N'0'
                                        BREAK
                                    SET @CURRENT_POSITION -= 1
                                END
                
                            IF @CURRENT_POSITION <> 0
                                SET @PLAIN_FRACTIONAL_PART = SUBSTRING(@RAW_FRACTIONAL_PART, 1, @CURRENT_POSITION)
                            ELSE
                                SET @PLAIN_FRACTIONAL_PART = N''
                        END
                
                    DECLARE @SIGN NCHAR(1)
                
                    IF @VALUE < 0
                        SET @SIGN = $MINUS_SIGN
                    ELSE
                        SET @SIGN = $PLUS_SIGN
                
                    DECLARE @INTEGER_PART NVARCHAR(MAX) = dbo.CS2_DECIMAL_ENCODE_LENGTH(@PLAIN_INTEGER_PART, @SIGN) + @PLAIN_INTEGER_PART
                
                    DECLARE @FRACTIONAL_PART NVARCHAR(MAX)
                
                    IF @PLAIN_FRACTIONAL_PART = N''
                        SET @FRACTIONAL_PART = N''
                    ELSE
                        SET @FRACTIONAL_PART = @SIGN + @PLAIN_FRACTIONAL_PART
                
                    DECLARE @POSTFIX NVARCHAR(1)
                    IF @VALUE < 0
                        SET @POSTFIX = $NEGATIVE_NUMBER_POSTFIX
                    ELSE
                        SET @POSTFIX = N''
                
                    DECLARE @STRAIGHT_RESULT NVARCHAR(MAX) = @INTEGER_PART + @FRACTIONAL_PART + @POSTFIX
                
                    IF @VALUE < 0
                        RETURN dbo.CS2_DECIMAL_INVERT_DIGITS(@STRAIGHT_RESULT)
                
                    RETURN @STRAIGHT_RESULT
                END
            """.trimIndent())

            // Reverses DECIMAL_38_{i}_TO_CS2. The first character decides the sign, and a negative
            // string is inverted back first. The prefix width and the integer length then locate
            // the integer digits. Tracing '.787.4z': the straight string is '.212.5z', the prefix
            // width is 2 and the length is 2, giving integer '12'. The fraction starts at 5, the
            // sign before it, and ends at 6, just before 'z', giving '-12.5'. When the string ends
            // at or before that start there is no fraction; for -12 that position holds only 'z'.
            statement.execute("""
                CREATE FUNCTION dbo.CS2_TO_DECIMAL_38_$i(@SOURCE_STRING NVARCHAR(MAX))
                    RETURNS NUMERIC(38, $i)
                    WITH RETURNS NULL ON NULL INPUT
                BEGIN
                
                    DECLARE @ERROR INT
                
                    DECLARE @SIGN NCHAR(1) = SUBSTRING(@SOURCE_STRING, 1, 1)
                
                    DECLARE @IS_NEGATIVE INT
                    IF @SIGN = $MINUS_SIGN
                        SET @IS_NEGATIVE = 1
                    ELSE
                        SET @IS_NEGATIVE = 0
                
                    DECLARE @STRAIGHT_STRING NVARCHAR(MAX)
                    IF @IS_NEGATIVE = 1
                        SET @STRAIGHT_STRING = dbo.CS2_DECIMAL_INVERT_DIGITS(@SOURCE_STRING)
                    ELSE
                        SET @STRAIGHT_STRING = @SOURCE_STRING
                
                    DECLARE @INTEGER_PART_ENCODED_LENGTH_LENGTH INT = dbo.CS2_DECIMAL_GET_ENCODED_LENGTH_LENGTH(@STRAIGHT_STRING, @SIGN)
                
                    DECLARE @INTEGER_PART_LENGTH INT = dbo.CS2_DECIMAL_DECODE_LENGTH(@STRAIGHT_STRING, @SIGN)
                
                    DECLARE @INTEGER_PART NVARCHAR(MAX) = SUBSTRING(@STRAIGHT_STRING, @INTEGER_PART_ENCODED_LENGTH_LENGTH + 1, @INTEGER_PART_LENGTH)
                
                    DECLARE @FRACTIONAL_PART_START INT = @INTEGER_PART_ENCODED_LENGTH_LENGTH + @INTEGER_PART_LENGTH + 1
                
                    DECLARE @FRACTIONAL_PART NVARCHAR(MAX)
                
                    IF LEN(@STRAIGHT_STRING) > @FRACTIONAL_PART_START
                        BEGIN
                            DECLARE @FRACTIONAL_PART_END  INT
                            IF @IS_NEGATIVE = 1
                                BEGIN
                                    SET @FRACTIONAL_PART_END = CHARINDEX($NEGATIVE_NUMBER_POSTFIX, @STRAIGHT_STRING) - 1
                                    IF @FRACTIONAL_PART_END = 0
                                        SET @ERROR = N'Negative fractional part postfix not found'
                                END
                            ELSE
                                SET @FRACTIONAL_PART_END = LEN(@STRAIGHT_STRING)
                
                            SET @FRACTIONAL_PART = N'.' + SUBSTRING(@STRAIGHT_STRING, @FRACTIONAL_PART_START + 1, @FRACTIONAL_PART_END - @FRACTIONAL_PART_START)
                        END
                    ELSE
                        SET @FRACTIONAL_PART = N''
                
                    DECLARE @PREFIX NVARCHAR(1)
                    IF @IS_NEGATIVE = 1
                        SET @PREFIX = N'-'
                    ELSE
                        SET @PREFIX = N''
                
                    RETURN CONVERT(NUMERIC(38, $i), @PREFIX + @INTEGER_PART + @FRACTIONAL_PART)
                END            
            """.trimIndent())
        }
    }

    private fun createStringFunctions() {
        // Replaces each NCHAR(0) with NCHAR(0) + 'Z', so the two-character delimiter cannot occur
        // inside an encoded string. All other characters are unchanged.
        statement.execute("""CREATE FUNCTION dbo.STRING_TO_CS2(@VALUE NVARCHAR(MAX))
    RETURNS NVARCHAR(MAX)
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    RETURN REPLACE(@VALUE COLLATE $BINARY_COLLATION, NCHAR(0) COLLATE $BINARY_COLLATION, $ZERO_CHAR_REPLACEMENT)
END            """)

        // Undoes STRING_TO_CS2 by scanning left to right. An input of NCHAR(0) + 'Z' is encoded as
        // NCHAR(0) 'Z' 'Z' and decodes back, because the first pair becomes NCHAR(0) and the
        // remaining 'Z' stays.
        statement.execute("""CREATE FUNCTION dbo.CS2_TO_STRING(@SOURCE_STRING NVARCHAR(MAX))
    RETURNS NVARCHAR(MAX)
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    RETURN REPLACE(@SOURCE_STRING COLLATE $BINARY_COLLATION, $ZERO_CHAR_REPLACEMENT COLLATE $BINARY_COLLATION, NCHAR(0))
END            """)
    }

    private fun createBinaryFunctions() {
        // Style 2 writes the bytes as hex digits without a '0x' prefix, two characters per byte.
        // CS2_TO_BINARY reads the same style back.
        statement.execute("""CREATE FUNCTION dbo.BINARY_TO_CS2(@VALUE VARBINARY(MAX))
RETURNS NVARCHAR(MAX)
	WITH RETURNS NULL ON NULL INPUT
	BEGIN
		RETURN CONVERT(NVARCHAR(MAX), @VALUE, 2)            		
	END            """)
        
        statement.execute("""CREATE FUNCTION dbo.CS2_TO_BINARY(@SOURCE_STRING NVARCHAR(MAX))
RETURNS VARBINARY(MAX)
    WITH RETURNS NULL ON NULL INPUT
    BEGIN
        RETURN CONVERT(VARBINARY(MAX), @SOURCE_STRING, 2)
    END""");
    }

    private fun createIntFunctions() {
        // Prefixes the digits with their count minus one, so 7 becomes '07' and 42 becomes '142'.
        // Zero is the lone '0', and negatives raise an error. An INT has at most 10 digits, so the
        // prefix is always one character.
        statement.execute("""CREATE FUNCTION dbo.INT_TO_CS2(@VALUE INT)
    RETURNS NVARCHAR(MAX)
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    DECLARE @ERROR INT

    IF @VALUE < 0
        SET @ERROR = N'Negative integers (' + CONVERT(NVARCHAR(MAX), @VALUE) +  N') encoding not supported'

    IF @VALUE = 0
        RETURN N'0'

    DECLARE @STRING_VALUE NVARCHAR(MAX) = CONVERT(NVARCHAR(MAX), @VALUE)

    DECLARE @DECREASED_LENGTH INT = LEN(@STRING_VALUE) - 1

    IF @DECREASED_LENGTH < 0 OR @DECREASED_LENGTH > 9
        SET @ERROR = N'Expected decreased length to be in range 0..9, but got ' + CONVERT(NVARCHAR(MAX), @DECREASED_LENGTH)

    RETURN CONVERT(NVARCHAR(MAX), @DECREASED_LENGTH) + @STRING_VALUE
END            """)

        // Drops the one-character prefix ('142' gives '42') and lets the RETURNS INT conversion
        // turn the rest into the number. Inputs shorter than two characters, other than '0', raise
        // an error.
        statement.execute("""CREATE FUNCTION dbo.CS2_TO_INT(@SOURCE_STRING NVARCHAR(MAX))
    RETURNS INT
    WITH RETURNS NULL ON NULL INPUT
BEGIN

    DECLARE @ERROR INT

    IF @SOURCE_STRING = N'0'
        RETURN 0

    DECLARE @CONVERTED_LENGTH INT = LEN(@SOURCE_STRING)

    IF @CONVERTED_LENGTH < 2
        SET @ERROR = N'Expected operand ("' + @SOURCE_STRING  +  N'") length to be at least 2 chars, but got ' + CONVERT(NVARCHAR(MAX), @CONVERTED_LENGTH)

    RETURN CONVERT(NVARCHAR(MAX), SUBSTRING(@SOURCE_STRING, 2, @CONVERTED_LENGTH - 1))
END            """)
    }

    private fun createDateFunctions() {
        // Style 112 is yyyymmdd with no separators, and both directions use it.
        val style = 112
        statement.execute("""
            CREATE FUNCTION dbo.DATE_TO_CS2(@VALUE DATE)
                RETURNS NVARCHAR(MAX)
                WITH RETURNS NULL ON NULL INPUT
                BEGIN
                    RETURN CONVERT(NVARCHAR(MAX), @VALUE, $style)
                END
        """.trimIndent())

        statement.execute("""
            CREATE FUNCTION dbo.CS2_TO_DATE(@SOURCE_STRING NVARCHAR(MAX))
                RETURNS DATE
                WITH RETURNS NULL ON NULL INPUT
                BEGIN
                    RETURN CONVERT(DATE, @SOURCE_STRING, $style)
                END
        """.trimIndent())
    }
    
    private fun createTimeFunctions() {
        // Style 114 is hh:mi:ss:mmm on a 24-hour clock. TIME(3) keeps exactly the milliseconds
        // this style writes.
        val style = 114
        statement.execute("""
            CREATE FUNCTION dbo.TIME_TO_CS2(@VALUE TIME(3))
                RETURNS NVARCHAR(MAX)
                WITH RETURNS NULL ON NULL INPUT
                BEGIN
                    RETURN CONVERT(NVARCHAR(MAX), @VALUE, $style)
                END
        """.trimIndent())
        
        statement.execute("""
            CREATE FUNCTION dbo.CS2_TO_TIME(@SOURCE_STRING NVARCHAR(MAX))
                RETURNS TIME(3)
                WITH RETURNS NULL ON NULL INPUT
                BEGIN
                    RETURN CONVERT(TIME(3), @SOURCE_STRING, $style)
                END
        """.trimIndent());
    }
    
    private fun createDateTimeFunctions() {
        // Style 121 is yyyy-mm-dd hh:mi:ss followed by fractional seconds, which DATETIME2(3)
        // limits to three digits. Both directions use the same style.
        val style = 121
        statement.execute("""
            CREATE FUNCTION dbo.DATETIME2_TO_CS2(@VALUE DATETIME2(3))
                RETURNS NVARCHAR(MAX)
                WITH RETURNS NULL ON NULL INPUT
                BEGIN
                    RETURN CONVERT(NVARCHAR(MAX), @VALUE, $style)
                END
        """.trimIndent());
        
        statement.execute("""
            CREATE FUNCTION dbo.CS2_TO_DATETIME2(@SOURCE_STRING NVARCHAR(MAX))
                RETURNS DATETIME2(3)
                WITH RETURNS NULL ON NULL INPUT
                BEGIN
                    RETURN CONVERT(DATETIME2(3), @SOURCE_STRING, $style)
                END
        """.trimIndent());
    }
}
