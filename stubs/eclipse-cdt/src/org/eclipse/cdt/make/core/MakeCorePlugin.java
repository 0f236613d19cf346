// Stand-in for Eclipse CDT (org.eclipse.cdt.make.core): gives the make target manager.
package org.eclipse.cdt.make.core;

public final class MakeCorePlugin {

    private static final MakeCorePlugin PLUGIN = new MakeCorePlugin();

    private final IMakeTargetManager targetManager = new MakeTargetManager();

    private MakeCorePlugin() {
    }

    public static MakeCorePlugin getDefault() {
        return PLUGIN;
    }

    public IMakeTargetManager getTargetManager() {
        return targetManager;
    }
}
