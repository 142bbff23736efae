package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.ConnectionConfig;
import com.ixravio.careaware.ibus.connection.ConnectionManager;
import com.ixravio.careaware.ibus.connection.IBusConnection;
import com.ixravio.careaware.ibus.connection.message.IBusMessageFactory;
import com.ixravio.careaware.ibus.connection.message.MessageSubscriptionManager;
import com.ixravio.careaware.ibus.connection.reply.IBusReplyFactory;
import com.ixravio.careaware.ibus.connection.request.IBusClientFactory;
import com.ixravio.careaware.ibus.connection.request.IBusRequestFactory;
import com.ixravio.careaware.ibus.connection.request.RequestSubscriptionManager;
import com.ixravio.careaware.ibus.core.annotation.DataGroup;
import com.ixravio.careaware.ibus.core.annotation.DataName;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.serialize.annotation.Encoding;
import com.ixravio.careaware.ibus.directory.IBusDirectory;

/**
 * Loads all the compatible iBus object into any object parameter that requires it with the matching annotations. iBus relies on
 * the {@code @Environment} parameter to determine which {@link ConnectionConfig} element will be utilized to determine, the
 * {@link IBusDirectory} and subsequently the {@link IBusConnection} object to utilize. {@link Encoding} can also be provided in
 * order to set the payload encoding or data serialization type that all the built factories will utilize. {@link DataName} and
 * {@link DataGroup} can be used to further classify the Consumer. See {@link Encoding} for a list of available encoding/data
 * serializers by default.
 */
public class IBusConnectionLoader extends CustomLoader {
  /**
   * Resolves an injectable iBus type by exact class match, so subclasses and other types are not
   * matched. Any type not listed here yields null.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected <C> C lookup(Class<C> klass, ObjectLoader loader, LoaderContext context) throws Exception {
    if (klass == IBusConnection.class) {
      return (C)ConnectionManager.connect(loader);
    } else if (klass == IBusDirectory.class) {
      String env = loader.getByAnnotation(Environment.class);
      return (C)ConnectionManager.getDirectory(env);
    } else if (klass == MessageSubscriptionManager.class) {
      String group = loader.lookupByAnnotation(DataGroup.class);
      String name = loader.lookupByAnnotation(DataName.class);
      // Each injection point gets its own manager. It is built on the connection for this loader
      // and passed to onInstantiate before being returned.
      return (C)onInstantiate(ConnectionManager.connect(loader).newMessageManager(group, name));
    } else if (klass == RequestSubscriptionManager.class) {
      String group = loader.lookupByAnnotation(DataGroup.class);
      String name = loader.lookupByAnnotation(DataName.class);
      return (C)onInstantiate(ConnectionManager.connect(loader).newRequestManager(group, name));
    } else if (klass == IBusMessageFactory.class) {
      return factory(context, IBusMessageFactory.newFactory());
    } else if (klass == IBusClientFactory.class && context.getOwnerClass() != null) {
      return factory(context, IBusClientFactory.newFactory(context.getOwnerClass()));
    } else if (klass == IBusRequestFactory.class) {
      // The request factory's channel is taken from the loader's "channel" value.
      String channel = loader.getByName("channel");
      return factory(context, IBusRequestFactory.newFactory(channel));
    } else if (klass == IBusReplyFactory.class) {
      return factory(context, IBusReplyFactory.newFactory());
    } else if (klass == ConnectionConfig.class) {
      String env = loader.getByAnnotation(Environment.class);
      return (C)ConnectionConfig.get(env);
    }

    return null;
  }

  private static <C> C factory(LoaderContext context, IBusPayloadFactory<?> factory) throws Exception {
    Encoding encoding = context.discoverAnnotation(Encoding.class);
    if (encoding != null) {
      factory.encoding(encoding.value());
    }
    return (C)factory;
  }
}
