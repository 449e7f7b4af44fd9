#version 330 core
in vec4 vColor;
in vec2 vTexCoord;
in float vDepth;

uniform sampler2D uTexture;
uniform int uTextureEnabled;
uniform int uTexAlpha;
uniform int uCombineMode;
uniform float uAlphaThreshold;
uniform int uFogEnabled;
uniform float uFogStart;
uniform float uFogEnd;
uniform vec4 uFogColor;

out vec4 fragColor;

vec4 applyFog(vec4 c, float depth) {
    if (uFogEnabled == 0 || uFogEnd <= uFogStart) return c;
    float f = clamp((depth - uFogStart) / (uFogEnd - uFogStart), 0.0, 1.0);
    return vec4(mix(c.rgb, uFogColor.rgb, f), c.a);
}

void main() {
    vec4 c = vColor;
    if (uTextureEnabled != 0) {
        vec4 t = texture(uTexture, vTexCoord);
        // Combine mode 1 adds the texture, any other mode modulates.
        c = (uCombineMode == 1) ? vec4(c.rgb + t.rgb, c.a) : vec4(c.rgb * t.rgb, c.a);
        if (uTexAlpha != 0) c.a *= t.a;
    }
    if (c.a <= uAlphaThreshold) discard;
    fragColor = applyFog(c, vDepth);
}
