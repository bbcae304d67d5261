// Stand-in for the runtime's localization module: builds message objects from @RuString texts.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;

/**
 * Creates implementations of {@link Localizable} interfaces.
 */
public final class LocalizableFactory {
    private LocalizableFactory() {
    }

    /**
     * @return an object whose methods return the text of their {@link RuString} annotation
     */
    public static <T> T create(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            RuString text = method.getAnnotation(RuString.class);
            if (text == null) {
                throw new UnsupportedOperationException(method.toString());
            }
            return text.value();
        }));
    }
}
