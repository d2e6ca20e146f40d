/*
 * Stand-in for the libxposed API's XposedModule, which no registry serves. It keeps the hookers
 * of each hooked method for the whole process, as the framework does, and invoke runs a call to a
 * hooked method through them: each hooker in the order it was added, then the real method by
 * reflection with the arguments the last hooker passed on. The exception mode is accepted and not
 * acted on.
 */
package io.github.libxposed.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule {
    public static final Map<Method, List<XposedInterface.Hooker>> hooks = new ConcurrentHashMap<>();

    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
    }

    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
    }

    public XposedInterface.HookBuilder hook(Method method) {
        return new XposedInterface.HookBuilder() {
            @Override
            public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode mode) {
                return this;
            }

            @Override
            public void intercept(XposedInterface.Hooker hooker) {
                hooks.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>()).add(hooker);
            }
        };
    }

    /** Calls method on thisObject (null for a static method) as a hooked process would. */
    public static Object invoke(Method method, Object thisObject, Object... args) throws Throwable {
        List<XposedInterface.Hooker> hookers = hooks.getOrDefault(method, Collections.emptyList());
        return new Call(method, thisObject, hookers, 0, args).run();
    }

    private static final class Call implements XposedInterface.Chain {
        private final Method method;
        private final Object thisObject;
        private final List<XposedInterface.Hooker> hookers;
        private final int index;
        private final Object[] args;

        Call(Method method, Object thisObject, List<XposedInterface.Hooker> hookers, int index, Object[] args) {
            this.method = method;
            this.thisObject = thisObject;
            this.hookers = hookers;
            this.index = index;
            this.args = args;
        }

        Object run() throws Throwable {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(this);
            }
            try {
                method.setAccessible(true);
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] newArgs) throws Throwable {
            return new Call(method, thisObject, hookers, index + 1, newArgs).run();
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }
    }
}
