package app.dalderen.androidruntime;

import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Map;

/** Supplies the module infos of the networking package. */
public final class GlimModuleInfoProvider implements ReactModuleInfoProvider {
    /**
     * Delegates to GlimNetworkingPackage; nothing here adds or removes entries.
     */
    @Override
    public final Map getReactModuleInfos() {
        return GlimNetworkingPackage.getModuleInfoMap();
    }
}
