/**
 * Stand-in for the runtime's type mirrors module: the natures of primitive types.
 */
module datalayer.typemirrors.dbms {
    requires transitive org.threeten.bp;

    exports com.e1c.g5.datalayer.typemirrors;
}
