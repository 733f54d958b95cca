// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: a core shader program read from
// shaders/core/<name>.json (its vertex and fragment programs must exist; its uniforms are declared there). The
// stand-in compiles nothing: it holds the declared uniforms, whose values callers set and read.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation location, VertexFormat vertexFormat) throws IOException {
        this.name = location.toString();
        this.vertexFormat = vertexFormat;
        JsonObject json;
        try (InputStream in = resources.open(location.withPath("shaders/core/" + location.getPath() + ".json"))) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        readProgram(resources, json.get("vertex").getAsString(), ".vsh");
        readProgram(resources, json.get("fragment").getAsString(), ".fsh");
        JsonArray declared = json.has("uniforms") ? json.getAsJsonArray("uniforms") : new JsonArray();
        for (JsonElement element : declared) {
            JsonObject uniform = element.getAsJsonObject();
            String uniformName = uniform.get("name").getAsString();
            String type = uniform.get("type").getAsString();
            int count = uniform.get("count").getAsInt();
            JsonArray values = uniform.getAsJsonArray("values");
            if (values.size() != count && values.size() != 1) {
                throw new IOException("Uniform " + uniformName + " of " + name + " declares " + count + " values but lists " + values.size());
            }
            Uniform created = new Uniform(uniformName, type, count);
            // The listed values are the starting values; a single one fills every slot.
            if (type.equals("int")) {
                int first = values.get(0).getAsInt();
                switch (count) {
                    case 1 -> created.set(first);
                    case 2 -> created.set(first, values.get(values.size() - 1).getAsInt());
                    default -> throw new IOException("Int uniform " + uniformName + " of " + name + " holds " + count + " values");
                }
            } else {
                float[] start = new float[count];
                for (int i = 0; i < count; i++) {
                    start[i] = values.get(values.size() == 1 ? 0 : i).getAsFloat();
                }
                created.set(start);
            }
            uniforms.put(uniformName, created);
        }
    }

    private static void readProgram(ResourceProvider resources, String program, String extension) throws IOException {
        ResourceLocation location = ResourceLocation.parse(program);
        try (InputStream in = resources.open(location.withPath("shaders/core/" + location.getPath() + extension))) {
            in.readAllBytes();
        }
    }

    public String getName() {
        return name;
    }

    /** The declared uniform of that name, or null when the shader declares none. */
    public Uniform getUniform(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** Every declared uniform's current values, ints given as floats. */
    public Map<String, float[]> uniformValues() {
        Map<String, float[]> values = new LinkedHashMap<>();
        uniforms.forEach((uniformName, uniform) -> {
            float[] floats = uniform.getFloats();
            if (floats == null) {
                int[] ints = uniform.getInts();
                floats = new float[ints.length];
                for (int i = 0; i < ints.length; i++) {
                    floats[i] = ints[i];
                }
            }
            values.put(uniformName, floats);
        });
        return values;
    }

    /** Sets the transforms (and screen size) the program reads, where it declares them. */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        if (uniforms.get("ModelViewMat") != null) {
            uniforms.get("ModelViewMat").set(modelView);
        }
        if (uniforms.get("ProjMat") != null) {
            uniforms.get("ProjMat").set(projection);
        }
    }

    /** Binds the program with its uniforms for the next draws. */
    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
