/**
 * Stand-in for the runtime's data layer helpers module: closing resources from Kotlin and Java.
 */
module datalayer.misc {
    requires transitive kotlin.stdlib;

    exports com.e1c.g5.datalayer.misc;
}
