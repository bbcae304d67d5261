/*
 * Localized message accessors: the Messages constant is built by LocalizableFactory, and each
 * method is bound to the Russian text in its @RuString annotation.
 */
package com.e1c.g5rt.datalayer.mssql.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessageList {

    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Сервер уже был указан.")
    String server_already_specified();

    @RuString("Порт уже был указан.")
    String port_already_specified();

    @RuString("Экземпляр уже был указан.")
    String instance_already_specified();
}
