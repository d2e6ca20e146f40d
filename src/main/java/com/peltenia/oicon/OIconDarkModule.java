/*
 * Xposed entry point for the module. Loading only logs the process name. When a package becomes
 * ready, it installs the icon hooks for that package through IconHookInstaller, using the
 * package's class loader and name. Any Throwable from installing is caught, wrapped as a Failure
 * result and logged with the package name, so it does not escape the callback.
 */
package com.peltenia.oicon;

import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import unnamed.CompatUtils;
import unnamed.IconHookInstaller;
import unnamed.ResultUtils;
import unnamed.Unit;

public final class OIconDarkModule extends XposedModule {

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        Log.i("OIconDark", "模块已加载：" + param.getProcessName());
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        Object result;
        try {
            IconHookInstaller.installHooksFor(this, param.getClassLoader(), param.getPackageName());
            result = Unit.INSTANCE;
        } catch (Throwable e) {
            result = CompatUtils.toFailure(e);
        }
        Throwable e = ResultUtils.exceptionOrNull(result);
        if (e != null) {
            Log.e("OIconDark", "安装图标 Hook 失败：" + param.getPackageName(), e);
        }
    }
}
