package io.openim.android.ouicore.base.vm.injection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Process-wide view models, one instance per class, found by class. */
public final class Easy {
    private static final Map<Class<?>, Object> INSTALLED = new ConcurrentHashMap<>();

    /** Creates a new instance (no-argument constructor) and registers it, replacing any older one. */
    public static <T> T installVM(Class<T> cls) {
        T instance;
        try {
            instance = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
        INSTALLED.put(cls, instance);
        return instance;
    }

    /** The installed instance; throws when none is installed. */
    public static <T> T find(Class<T> cls) {
        Object instance = INSTALLED.get(cls);
        if (instance == null) throw new IllegalStateException(cls.getName() + " is not installed");
        return cls.cast(instance);
    }

    public static void delete(Class<?> cls) {
        INSTALLED.remove(cls);
    }

    private Easy() {}
}
