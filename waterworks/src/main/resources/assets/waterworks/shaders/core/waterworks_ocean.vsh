#version 150

// Ocean surface: the chunk mesh (BLOCK format, chunk-local x/z) raised by the tide, lit by the light map.

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform float WwTide;

out vec4 vertexColor;
out vec2 texCoord0;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position.x, Position.y + WwTide, Position.z, 1.0);
    vertexColor = vec4(Color.rgb, 1.0) * texelFetch(Sampler2, UV2 / 16, 0);
    texCoord0 = UV0;
}
