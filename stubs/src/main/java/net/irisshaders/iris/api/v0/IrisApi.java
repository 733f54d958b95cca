// Stand-in for Iris's net.irisshaders.iris.api.v0.IrisApi: what Iris tells other mods. A shader pack is in use while
// the system property iris.shaderPackInUse is true (none otherwise); the stand-in host draws no shadow pass.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Boolean.getBoolean("iris.shaderPackInUse");
    }

    public boolean isRenderingShadowPass() {
        return false;
    }
}
