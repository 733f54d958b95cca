#version 150

// Ocean surface: the water texture tinted by the vertex colour, scaled by the daylight, at the configured opacity.

uniform sampler2D Sampler0;

uniform vec4 ColorModulator;
uniform float WwOpacity;
uniform float WwDaylight;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    fragColor = vec4(color.rgb * WwDaylight, color.a * WwOpacity);
}
