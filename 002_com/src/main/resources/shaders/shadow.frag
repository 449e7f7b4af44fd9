#version 330 core
in vec2 vTexCoord;

uniform sampler2D uTexture;
uniform int uAlphaTestEnabled;
uniform float uAlphaThreshold;

void main() {
    if (uAlphaTestEnabled != 0 && texture(uTexture, vTexCoord).a < uAlphaThreshold) discard;
}
