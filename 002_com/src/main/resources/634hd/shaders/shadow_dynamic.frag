#version 330 core
// The dynamic casters' depth: a textured caster (uTextured) casts none where its texture is clear.
in vec2 vTexCoord;

uniform int uTextured;
uniform sampler2D uTexture;

void main() {
    if (uTextured != 0 && texture(uTexture, vTexCoord).a < 0.5) discard;
}
