/**
 * Stand-in for the runtime's localization module: interfaces whose methods return their Russian
 * texts.
 */
module com.e1c.g5i18n {
    exports com.e1c.g5.i18n;
}
