/*
 * Stand-in for the libxposed API's XposedModuleInterface, which no registry serves: the two
 * callback parameters, with only the members this module calls. The host implements them.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        ClassLoader getClassLoader();

        String getPackageName();
    }
}
