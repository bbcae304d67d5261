/**
 * Stand-in for the runtime's common utilities module: only the members the MS SQL data layer calls.
 */
module com.e1c.g5rt.utils.common {
    requires transitive com.google.common;

    exports com.e1c.annotations;
    exports com.e1c.g5rt.bytes;
    exports com.e1c.g5rt.utils.common;
}
