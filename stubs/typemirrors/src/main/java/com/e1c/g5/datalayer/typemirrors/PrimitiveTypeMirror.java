// Stand-in for the runtime's type mirrors module: only the members the MS SQL data layer calls.
package com.e1c.g5.datalayer.typemirrors;

/**
 * A primitive type of the runtime.
 */
public interface PrimitiveTypeMirror {

    Nature getNature();

    /**
     * The kinds of primitive values.
     */
    enum Nature {
        Null, Decimal, LocalDate, LocalTime, LocalDateTime, String, Binary, Integer, Boolean, Long
    }
}
