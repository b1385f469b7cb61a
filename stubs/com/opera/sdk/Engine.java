// Stand-in for the browser engine's native side (see README). It keeps the objects the engine
// hands out pointers for, and calls the SDK's @CalledByNative entry points as the engine does.
// The Shadow* classes beside it implement the SDK's native methods on top of it.
package com.opera.sdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {
    public static final String TAG = "engine";

    // Media decoders read samples on their own threads.
    private static final Map<Long, Object> sObjects = new ConcurrentHashMap<>();
    private static final AtomicLong sNextPointer = new AtomicLong(0x1000);

    private Engine() {}

    /** A new pointer for the object. */
    public static long add(Object object) {
        long pointer = sNextPointer.getAndIncrement();
        sObjects.put(pointer, object);
        return pointer;
    }

    static void put(long pointer, Object object) {
        sObjects.put(pointer, object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long pointer) {
        return (T) sObjects.get(pointer);
    }

    public static void remove(long pointer) {
        sObjects.remove(pointer);
    }

    /**
     * A new tab made through the manager, shown in front of the others and made primary, as the
     * engine makes it.
     */
    static OperaContentView newTab(OperaContentViewManager manager) {
        for (long tab : (long[]) call(manager, "getAvailableViews")) {
            Engine.<OperaContentView>get(tab).hide();
        }
        long tab = (Long) call(manager, "addEmptyView", -1);
        call(manager, "setPrimaryView", tab);
        OperaContentView view = get(tab);
        view.show();
        view.setFocus();
        return view;
    }

    /** The manager's primary view, or null. */
    static OperaContentView currentTab(OperaContentViewManager manager) {
        return get((Long) call(manager, "getPrimaryView"));
    }

    /** Calls a method of the target by name, private ones too, as JNI can. */
    public static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    public static Object callStatic(Class<?> c, String name, Object... args) {
        return invoke(c, null, name, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // A method is chosen by name and argument count alone, the first found from the
                // class upward; JNI looks methods up by full signature, so overloads with the same
                // count are not told apart here.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof RuntimeException) {
                            throw (RuntimeException) e.getCause();
                        }
                        throw new RuntimeException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " in " + type);
    }
}
