#version 330 core
// Fixed-function fragment stage: three texture units with GL_COMBINE texture environments,
// alpha test and linear fog.
in vec4 vColor;
in vec4 vTexCoord0;
in vec4 vTexCoord1;
in vec4 vTexCoord2;
in float vFogCoord;

uniform int uUseTexture[3];
uniform int uCubeMap[3];
uniform int uIs3D[3];
uniform sampler2D uTexture0;
uniform sampler2D uTexture1;
uniform sampler2D uTexture2;
uniform sampler3D uTexture3D0;
uniform sampler3D uTexture3D1;
uniform sampler3D uTexture3D2;
uniform samplerCube uTextureCube1;
uniform samplerCube uTextureCube2;

uniform int uCombineRgb[3];
uniform int uCombineAlpha[3];
uniform ivec3 uSrcRgb[3];
uniform ivec3 uOpRgb[3];
uniform ivec3 uSrcAlpha[3];
uniform ivec3 uOpAlpha[3];
uniform vec4 uTexEnvColor[3];
uniform vec2 uEnvScale[3];

uniform int uAlphaTestEnabled;
uniform int uAlphaFunc;
uniform float uAlphaRef;
uniform int uFogEnabled;
uniform vec4 uFogColor;
uniform float uFogStart;
uniform float uFogEnd;
uniform float uLogicalScale;

out vec4 fragColor;

vec4 sampleUnit(int u, vec4 tc) {
    vec3 p = tc.xyz / (tc.w == 0.0 ? 1.0 : tc.w);
    if (u == 0) return uIs3D[0] != 0 ? texture(uTexture3D0, p) : texture(uTexture0, p.xy);
    if (u == 1) {
        if (uCubeMap[1] != 0) return texture(uTextureCube1, tc.xyz);
        return uIs3D[1] != 0 ? texture(uTexture3D1, p) : texture(uTexture1, p.xy);
    }
    if (uCubeMap[2] != 0) return texture(uTextureCube2, tc.xyz);
    return uIs3D[2] != 0 ? texture(uTexture3D2, p) : texture(uTexture2, p.xy);
}

// GL_TEXTURE 5890, GL_CONSTANT 34166, GL_PRIMARY_COLOR 34167, GL_PREVIOUS 34168, GL_TEXTUREn 33984+n
vec4 source(int s, vec4 tex, vec4 previous, vec4 constant, vec4 t0, vec4 t1, vec4 t2) {
    if (s == 5890) return tex;
    if (s == 34166) return constant;
    if (s == 34167) return vColor;
    if (s == 33984) return t0;
    if (s == 33985) return t1;
    if (s == 33986) return t2;
    return previous;
}

// GL_SRC_COLOR 768, GL_ONE_MINUS_SRC_COLOR 769, GL_SRC_ALPHA 770, GL_ONE_MINUS_SRC_ALPHA 771
vec3 operandRgb(int op, vec4 v) {
    if (op == 769) return 1.0 - v.rgb;
    if (op == 770) return vec3(v.a);
    if (op == 771) return vec3(1.0 - v.a);
    return v.rgb;
}

float operandAlpha(int op, vec4 v) {
    return (op == 771 || op == 769) ? 1.0 - v.a : v.a;
}

// GL_REPLACE 7681, GL_MODULATE 8448, GL_ADD 260, GL_ADD_SIGNED 34164, GL_INTERPOLATE 34165,
// GL_SUBTRACT 34023, GL_DOT3_RGB 34478, GL_DOT3_RGBA 34479, GL_DECAL 8449, GL_BLEND 3042
vec3 combineRgb(int mode, vec3 a0, vec3 a1, vec3 a2) {
    if (mode == 7681) return a0;
    if (mode == 260) return a0 + a1;
    if (mode == 34164) return a0 + a1 - 0.5;
    if (mode == 34165) return mix(a1, a0, a2);
    if (mode == 34023) return a0 - a1;
    if (mode == 34478 || mode == 34479) return vec3(4.0 * dot(a0 - 0.5, a1 - 0.5));
    return a0 * a1;
}

float combineAlpha(int mode, float a0, float a1, float a2) {
    if (mode == 7681) return a0;
    if (mode == 260) return a0 + a1;
    if (mode == 34164) return a0 + a1 - 0.5;
    if (mode == 34165) return mix(a1, a0, a2);
    if (mode == 34023) return a0 - a1;
    return a0 * a1;
}

bool alphaPasses(float a) {
    // GL_NEVER 512 .. GL_ALWAYS 519
    if (uAlphaFunc == 512) return false;
    if (uAlphaFunc == 513) return a < uAlphaRef;
    if (uAlphaFunc == 514) return a == uAlphaRef;
    if (uAlphaFunc == 515) return a <= uAlphaRef;
    if (uAlphaFunc == 516) return a > uAlphaRef;
    if (uAlphaFunc == 517) return a != uAlphaRef;
    if (uAlphaFunc == 518) return a >= uAlphaRef;
    return true;
}

void main() {
    vec4 t[3];
    t[0] = uUseTexture[0] != 0 ? sampleUnit(0, vTexCoord0) : vec4(1.0);
    t[1] = uUseTexture[1] != 0 ? sampleUnit(1, vTexCoord1) : vec4(1.0);
    t[2] = uUseTexture[2] != 0 ? sampleUnit(2, vTexCoord2) : vec4(1.0);

    vec4 previous = vColor;
    for (int u = 0; u < 3; u++) {
        if (uUseTexture[u] == 0) continue;
        vec4 constant = uTexEnvColor[u];
        vec4 s0 = source(uSrcRgb[u].x, t[u], previous, constant, t[0], t[1], t[2]);
        vec4 s1 = source(uSrcRgb[u].y, t[u], previous, constant, t[0], t[1], t[2]);
        vec4 s2 = source(uSrcRgb[u].z, t[u], previous, constant, t[0], t[1], t[2]);
        vec3 rgb = combineRgb(uCombineRgb[u], operandRgb(uOpRgb[u].x, s0), operandRgb(uOpRgb[u].y, s1), operandRgb(uOpRgb[u].z, s2));
        vec4 a0 = source(uSrcAlpha[u].x, t[u], previous, constant, t[0], t[1], t[2]);
        vec4 a1 = source(uSrcAlpha[u].y, t[u], previous, constant, t[0], t[1], t[2]);
        vec4 a2 = source(uSrcAlpha[u].z, t[u], previous, constant, t[0], t[1], t[2]);
        float alpha = combineAlpha(uCombineAlpha[u], operandAlpha(uOpAlpha[u].x, a0), operandAlpha(uOpAlpha[u].y, a1), operandAlpha(uOpAlpha[u].z, a2));
        if (uCombineRgb[u] == 34479) alpha = rgb.r;
        previous = clamp(vec4(rgb * uEnvScale[u].x, alpha * uEnvScale[u].y), 0.0, 1.0);
    }

    if (uAlphaTestEnabled != 0 && !alphaPasses(previous.a)) discard;

    if (uFogEnabled != 0 && uFogEnd > uFogStart) {
        float f = clamp((uFogEnd - vFogCoord) / (uFogEnd - uFogStart), 0.0, 1.0);
        previous.rgb = mix(uFogColor.rgb, previous.rgb, f);
    }
    fragColor = previous;
}
