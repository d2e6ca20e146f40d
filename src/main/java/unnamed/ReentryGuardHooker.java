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
        Integer stored = threadLocal.get();
        int depth = stored != null ? stored.intValue() : 0;
        // Example: an outer call moves 0 to 1 and a nested call moves 1 to 2; the nested return
        // resets it to 1, and the outer return removes the entry.
        threadLocal.set(depth + 1);
        Object result;
        try {
            result = chain.proceed();
            if (depth == 0) {
                threadLocal.remove();
            } else {
                threadLocal.set(depth);
            }
            return result;
        } catch (Throwable th) {
            // The same restore runs on throw, so an exception cannot leave the counter raised and
            // disable icon rewriting on this thread.
            if (depth == 0) {
                threadLocal.remove();
            } else {
                threadLocal.set(depth);
            }
            throw th;
        }
    }
}
