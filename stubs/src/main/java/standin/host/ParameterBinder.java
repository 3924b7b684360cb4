/*
 * Stand-in for the host runtime: sets an extension's parameters from name/value pairs, as far as
 * this module needs.
 */
package standin.host;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.RefName;
import org.mule.runtime.extension.api.annotation.param.reference.ObjectStoreReference;

/**
 * Keys are parameter names (the alias where there is one), nested with dots, list items by index;
 * sets are comma-separated, enums by name, a polymorphic parameter by its subtype's simple class
 * name and an object store reference by the store's name. An absent parameter gets its default; an
 * absent null-safe one an empty collection or a new instance, whose own defaults apply too.
 */
final class ParameterBinder {

  private final Map<String, String> values;
  private final Map<Class<?>, Class<?>[]> subTypes;
  private final Map<Class<?>, Object> services;
  private final String refName;

  ParameterBinder(final Map<String, String> values, final Map<Class<?>, Class<?>[]> subTypes,
                  final Map<Class<?>, Object> services, final String refName) {
    this.values = values;
    this.subTypes = subTypes;
    this.services = services;
    this.refName = refName;
  }

  /**
   * A new instance of the type, its fields set from the keys under the prefix ("" for none).
   */
  <T> T create(final Class<T> type, final String prefix) throws ReflectiveOperationException {
    T instance = type.getDeclaredConstructor().newInstance();
    for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        Object value = null;
        if (field.isAnnotationPresent(Inject.class)) {
          value = services.get(field.getType());
        } else if (field.isAnnotationPresent(RefName.class)) {
          value = refName;
        } else if (field.isAnnotationPresent(Parameter.class) && !Modifier.isStatic(field.getModifiers())) {
          value = value(field, field.getGenericType(), prefix + name(field, field.getName()));
        }
        if (value != null) {
          field.setAccessible(true);
          field.set(instance, value);
        }
      }
    }
    return instance;
  }

  static String name(final AnnotatedElement element, final String name) {
    Alias alias = element.getAnnotation(Alias.class);
    return alias == null ? name : alias.value();
  }

  /**
   * @throws IllegalArgumentException when a parameter that is neither optional nor null-safe is absent
   */
  Object value(final AnnotatedElement element, final Type type, final String key) throws ReflectiveOperationException {
    Optional optional = element.getAnnotation(Optional.class);
    NullSafe nullSafe = element.getAnnotation(NullSafe.class);
    String raw = values.get(key);
    // A default of the form #[...] is an expression, which the caller evaluates.
    if (raw == null && optional != null && !optional.defaultValue().isEmpty() && !optional.defaultValue().startsWith("#[")) {
      raw = optional.defaultValue();
    }
    Class<?> rawType = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
    Object value;
    if (List.class.isAssignableFrom(rawType)) {
      List<Object> items = new ArrayList<>();
      // List items are read at consecutive indices from 0, stopping at the first index with no
      // keys under it. Each item is built as an object from its own nested keys, so a list of
      // plain values such as strings cannot be given.
      for (int i = 0; hasKeysUnder(key + "." + i); i++) {
        items.add(create(elementType(type), key + "." + i + "."));
      }
      value = items.isEmpty() && nullSafe == null ? null : items;
    } else if (Set.class.isAssignableFrom(rawType)) {
      value = raw == null ? (nullSafe == null ? null : new HashSet<>())
          : Arrays.stream(raw.split(",")).map(String::trim).filter(s -> !s.isEmpty())
              .map(s -> convert(s, elementType(type))).collect(Collectors.toSet());
    } else if (element.isAnnotationPresent(ObjectStoreReference.class)) {
      value = raw == null ? null : ((ObjectStoreManager) services.get(ObjectStoreManager.class))
          .getOrCreateObjectStore(raw, ObjectStoreSettings.builder().build());
    } else if (isSimple(rawType)) {
      value = raw == null ? null : convert(raw, rawType);
    } else {
      Class<?> implementation = null;
      if (raw != null) {
        implementation = subType(rawType, raw);
      } else if (nullSafe != null || hasKeysUnder(key)) {
        implementation = nullSafe != null && nullSafe.defaultImplementingType() != Object.class
            ? nullSafe.defaultImplementingType() : rawType;
      }
      value = implementation == null ? null : create(implementation, key + ".");
    }
    if (value == null && optional == null && nullSafe == null) {
      throw new IllegalArgumentException("Missing parameter: " + key);
    }
    return value;
  }

  private boolean hasKeysUnder(final String key) {
    return values.keySet().stream().anyMatch(k -> k.startsWith(key + "."));
  }

  private Class<?> subType(final Class<?> baseType, final String simpleName) {
    Collection<Class<?>> candidates = new ArrayList<>(Arrays.asList(subTypes.getOrDefault(baseType, new Class<?>[0])));
    candidates.add(baseType);
    return candidates.stream().filter(c -> c.getSimpleName().equals(simpleName)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unknown type " + simpleName + " for " + baseType.getSimpleName()));
  }

  private static Class<?> elementType(final Type type) {
    return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
  }

  private static boolean isSimple(final Class<?> type) {
    return type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type)
        || type == Boolean.class;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(final String raw, final Class<?> type) {
    String value = raw.trim();
    // Only enums, int, long and boolean (and their wrappers) are converted. Any other simple type
    // gets the untrimmed text, whereas the Mule runtime converts the other number types as well.
    if (type.isEnum()) {
      return Enum.valueOf((Class<? extends Enum>) type, value);
    } else if (type == int.class || type == Integer.class) {
      return Integer.valueOf(value);
    } else if (type == long.class || type == Long.class) {
      return Long.valueOf(value);
    } else if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(value);
    }
    return raw;
  }
}
