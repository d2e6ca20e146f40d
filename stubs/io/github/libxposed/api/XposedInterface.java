/*
 * Stand-in for the libxposed API's XposedInterface, which no registry serves: only the members
 * this module calls. XposedModule holds the hooks and runs them.
 */
package io.github.libxposed.api;

import java.util.List;

public interface XposedInterface {
    enum ExceptionMode {
        PROTECTIVE
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One hooked call as a hooker sees it; proceed passes it on to the next hooker or the method. */
    interface Chain {
        Object proceed() throws Throwable;

        Object proceed(Object[] args) throws Throwable;

        Object getThisObject();

        List<Object> getArgs();
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        void intercept(Hooker hooker);
    }
}
