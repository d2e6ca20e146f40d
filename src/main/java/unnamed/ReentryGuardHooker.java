/*
 * Hook wrapper that counts nesting depth per thread in IconDarkHooks.reentryDepth around the
 * hooked call. HookDispatcher kind 0 passes calls through untouched while that count is above
 * zero.
 */
package unnamed;

import io.github.libxposed.api.XposedInterface;

public final class ReentryGuardHooker implements XposedInterface.Hooker {
    @Override
    public final Object intercept(XposedInterface.Chain chain) throws Throwable {
        ThreadLocal<Integer> threadLocal = IconDarkHooks.reentryDepth;
        Integer num = threadLocal.get();
        int intValue = num != null ? num.intValue() : 0;
        // Example: an outer call moves 0 to 1 and a nested call moves 1 to 2; the nested return
        // resets it to 1, and the outer return removes the entry.
        threadLocal.set(intValue + 1);
        Object obj;
        try {
            obj = chain.proceed();
            if (intValue == 0) {
                threadLocal.remove();
            } else {
                threadLocal.set(intValue);
            }
            return obj;
        } catch (Throwable th) {
            // The same restore runs on throw, so an exception cannot leave the counter raised and
            // disable icon rewriting on this thread.
            if (intValue == 0) {
                threadLocal.remove();
            } else {
                threadLocal.set(intValue);
            }
            throw th;
        }
    }
}
