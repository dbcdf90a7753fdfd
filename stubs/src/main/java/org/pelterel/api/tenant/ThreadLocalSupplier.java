package org.pelterel.api.tenant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Stand-in of the host API: one value a type, bound to the current thread by the host. */
public class ThreadLocalSupplier<T> extends ThreadLocal<T> implements Supplier<T> {

  private static final Map<Class<?>, ThreadLocalSupplier<?>> SUPPLIERS = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public static <T> ThreadLocalSupplier<T> supplyFor(Class<T> type) {
    return (ThreadLocalSupplier<T>) SUPPLIERS.computeIfAbsent(type, t -> new ThreadLocalSupplier<>());
  }
}
