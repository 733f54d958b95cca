// Stand-in for Iris's net.irisshaders.iris.api.v0.IrisApi: what Iris tells other mods. The stand-in host runs no shader
// pack, so none is in use and no shadow pass is drawn.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return false;
    }

    public boolean isRenderingShadowPass() {
        return false;
    }
}
