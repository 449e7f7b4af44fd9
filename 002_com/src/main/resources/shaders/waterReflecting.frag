#version 330 core
in vec4 vColor;
in vec2 vTexCoord;
in float vDepth;

uniform sampler2D uTexture;
uniform int uTextureEnabled;
uniform float uAlphaThreshold;
uniform int uFogEnabled;
uniform float uFogStart;
uniform float uFogEnd;
uniform vec4 uFogColor;
uniform vec3 uSunColor;

out vec4 fragColor;

vec4 applyFog(vec4 c, float depth) {
    if (uFogEnabled == 0 || uFogEnd <= uFogStart) return c;
    float f = clamp((depth - uFogStart) / (uFogEnd - uFogStart), 0.0, 1.0);
    return vec4(mix(c.rgb, uFogColor.rgb, f), c.a);
}

void main() {
    vec4 c = vColor;
    if (uTextureEnabled != 0) c *= texture(uTexture, vTexCoord);
    if (c.a <= uAlphaThreshold) discard;
    fragColor = applyFog(c, vDepth);
}
