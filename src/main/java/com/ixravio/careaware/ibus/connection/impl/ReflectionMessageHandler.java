package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.message.IBusMessage;
import com.ixravio.careaware.ibus.connection.message.MessageHandler;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.NewRelicTrace;
import com.ixravio.careaware.ibus.core.concurrent.TransactionContext;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This {@link MessageHandler} delegates to the underlying listener via reflection. The listener's
 * class must expose exactly one public method taking exactly one argument.
 * 
 * If an {@link AbstractQualifier} is supplied, the handler determines the type parameter of the
 * qualifier. When the listener's argument type is assignable to that type, the qualifier is applied
 * to the whole de-serialized payload. Otherwise the argument type's declared fields are searched for
 * ones of the qualifier's type, either directly or as the element type of a collection field, and
 * the qualifier is applied to those fields of the de-serialized payload. If no such fields exist,
 * construction fails.
 */
public class ReflectionMessageHandler implements MessageHandler {

  /**
   * Public setters are invoked reflectively, so this must be the one method picked out of the
   * listener's class.
   */
  private final Object listener;
  private final Class<?> klass;
  private final Method method;
  @SuppressWarnings("rawtypes")
  private final AbstractQualifier qualifier;

  private List<Field> singleFields;
  private List<Field> collectionFields;

  /**
   * Constructor.
   * 
   * @param listener the listener to invoke. Must not be null.
   * @param klass the class of the listener. Must not be null.
   * @param qualifier the qualifier. May be null.
   */
  public <L> ReflectionMessageHandler(final L listener, final Class<L> klass,
      final AbstractQualifier<?> qualifier) {
    // Only the listener is checked here; a null klass fails at getMethods with a
    // NullPointerException.
    IBusUtils.requireNotEmpty(listener, "listener");

    this.listener = listener;
    this.klass = klass;

    final Method[] methods = klass.getMethods();
    // getMethods includes inherited public methods, and for a class that means Object's too. In
    // practice only an interface with exactly one method, declared or inherited, passes this
    // check.
    if (methods.length == 1 && methods[0].getParameterTypes().length == 1) {
      method = methods[0];
      this.qualifier = qualifier;
      // initFields reads both method and qualifier, so both must be assigned before this call.
      initFields();
    } else {
      // NoSuchMethodError is an Error, so callers catching only Exception will not see it.
      throw new NoSuchMethodError(MessageFormat.format(
          "Expecting exactly one method with exactly one argument for class={0}, but received: {1}.",
          klass.getSimpleName(), Arrays.asList(methods)));
    }
  }

  /**
   * Handles the specified message by invoking the method with the de-serialized message. If the
   * handler was created with an {@link AbstractQualifier}, the method is only invoked when the
   * qualifier matches the payload or its located fields.
   * 
   * {@inheritDoc}
   */
  @Override
  @NewRelicTrace(metricName = "Java/ReflectionMessageHandler/onMessage")
  public void onMessage(final IBusMessage message) throws Exception {

    // Properly name the transaction
    TransactionContext.Advanced.setTransactionName("IBusMessage",
        "PUBLISH/ReflectionMessageHandler/" + klass.getSimpleName());

    // Deserialize the payload and apply the filter if necessary
    final Object payload = deserializePayload(message);

    // With no qualifier every payload passes and the listener is always invoked.
    if (apply(payload)) {
      try {
        method.invoke(listener, payload);
      } catch (final InvocationTargetException e) {
        // Rethrows the listener's own exception instead of the reflective wrapper. A cause that is
        // an Error stays wrapped in the InvocationTargetException.
        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
    }
  }

  /**
   * Deserializes the message and returns a deserialized version.
   * 
   * @param message the message to deserialize
   * 
   * @return the deserialized payload
   */
  protected Object deserializePayload(final IBusMessage message) {
    // Subclasses may override this to change how the payload is produced before filtering.
    return message.deserializePayload();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (getClass() != obj.getClass()) {
      return false;
    } else {
      final ReflectionMessageHandler o = (ReflectionMessageHandler) obj;
      // The qualifier is left out, so two handlers that differ only in qualifier are equal and
      // share a hash code.
      return IBusUtils.equal(listener, o.listener) && IBusUtils.equal(method, o.method);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return IBusUtils.hashCode(listener, method);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "ReflectionMessageHandler[listener=" + listener + ", method="
        + method.getDeclaringClass().getSimpleName() + "." + method.getName() + ", qualifier="
        + qualifier + "]";
  }

  /**
   * Constructs the fields for this handler.
   */
  private void initFields() {
    // If we don't have a qualifier, we can get out quickly
    if (qualifier == null) {
      return;
    }

    // Determine the parameterized type of the qualifier from the class directly extending
    // AbstractQualifier
    Class<?> qualifierClass = qualifier.getClass();
    // This always terminates because the qualifier's class descends from AbstractQualifier.
    while (qualifierClass.getSuperclass() != AbstractQualifier.class) {
      qualifierClass = qualifierClass.getSuperclass();
    }

    final Type superType = qualifierClass.getGenericSuperclass();
    if (!(superType instanceof ParameterizedType)) {
      // A raw subclass gives no type argument, so no fields are located and apply tests the whole
      // payload.
      return;
    }

    // Find the parameter type
    Type qualifierParam = ((ParameterizedType) superType).getActualTypeArguments()[0];
    // A parameterized argument is reduced to its raw class so the checks below can use it. For
    // example, List<String> becomes List.
    if (qualifierParam instanceof ParameterizedType) {
      qualifierParam = ((ParameterizedType) qualifierParam).getRawType();
    }

    // If the message is of the expected type (or greater), then no need to find fields
    final Class<?> methodParam = method.getParameterTypes()[0];
    // The argument is the qualifier's type or a subtype of it, so the qualifier applies to the
    // whole payload and both field lists stay null.
    if (((Class<?>) qualifierParam).isAssignableFrom(methodParam)) {
      return;
    }

    // Go through the class fields and locate the ones we expect
    for (final Field field : methodParam.getDeclaredFields()) {

      // This is a single field of the expected type
      if (((Class<?>) qualifierParam).isAssignableFrom(field.getType())) {
        // Only fields declared on the argument type itself are searched, not inherited ones. The
        // lists are created lazily, so null means no match of that kind.
        if (singleFields == null) {
          singleFields = new ArrayList<>(2);
        }
        // Allows apply to read private fields with Field.get.
        field.setAccessible(true);
        singleFields.add(field);
      } else if (Collection.class.isAssignableFrom(field.getType())) {
        // A raw collection field has no element type and is skipped.
        if (field.getGenericType() instanceof ParameterizedType) {
          Type collectionParam = ((ParameterizedType) field.getGenericType())
              .getActualTypeArguments()[0];
          // For example, a field of type List<Set<Foo>> yields Set.
          if (collectionParam instanceof ParameterizedType) {
            collectionParam = ((ParameterizedType) collectionParam).getRawType();
          }

          if (collectionParam instanceof Class
              && ((Class<?>) qualifierParam).isAssignableFrom((Class<?>) collectionParam)) {
            if (collectionFields == null) {
              collectionFields = new ArrayList<>(2);
            }
            field.setAccessible(true);
            collectionFields.add(field);
          }
        }
      }
    }

    // We weren't able to identify the location of the type to apply, so the qualifier cannot be
    // used with this listener.
    if (IBusUtils.isEmpty(singleFields) && IBusUtils.isEmpty(collectionFields)) {
      // Thrown from the constructor, so a qualifier that fits neither the argument type nor any of
      // its fields is rejected at registration rather than per message.
      throw new IllegalArgumentException(
          MessageFormat.format("{0} expects {1}, but no available fields for {2}.",
              qualifier.getClass().getSimpleName(), qualifierParam, methodParam));
    }
  }

  /**
   * Determines whether the specified payload matches the {@link AbstractQualifier} being applied to
   * this handler. If {@link ReflectionMessageHandler#qualifier} is not set then this will return
   * true. If neither {@link ReflectionMessageHandler#singleFields} nor
   * {@link ReflectionMessageHandler#collectionFields} is set, the qualifier is applied to the whole
   * payload. Otherwise the {@link ReflectionMessageHandler#qualifier} is applied to each located
   * field and matches if any of them matches.
   * 
   * @param payload message to match applying the filter on.
   * 
   * @return true if the message matches the filter else false.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  boolean apply(final Object payload) throws IllegalAccessException {
    if (qualifier == null) {
      return true;
    } else if (singleFields == null && collectionFields == null) {
      // Either the payload type matched directly, or the qualifier's type argument could not be
      // resolved.
      return qualifier.apply(payload);
    }

    // Compare each of the fields with the qualifier
    if (singleFields != null) {
      // Single fields are tested before collections, and the first match stops the search. A null
      // field value is passed to the qualifier unchanged.
      for (final Field field : singleFields) {
        final Object single = field.get(payload);
        if (qualifier.apply(single)) {
          return true;
        }
      }
    }

    if (collectionFields != null) {
      for (final Field field : collectionFields) {
        final Collection objects = (Collection<?>) field.get(payload);
        if (qualifier.anyApply(objects)) {
          return true;
        }
      }
    }

    // Fields were located, but none of their values matched.
    return false;
  }
}
