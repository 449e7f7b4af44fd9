#version 330 core
in vec4 vColor;
in vec2 vTexCoord;
in float vDepth;

uniform sampler2D uTexture;
uniform int uTextureEnabled;
uniform float uAlphaThreshold;

out vec4 fragColor;

void main() {
    vec4 c = vColor;
    if (uTextureEnabled != 0) c *= texture(uTexture, vTexCoord);
    if (c.a <= uAlphaThreshold) discard;
    fragColor = c;
}
