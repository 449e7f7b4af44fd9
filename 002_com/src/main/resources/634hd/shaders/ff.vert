#version 330 core
// Fixed-function vertex stage: transforms, texture matrices, texgen and per-vertex lighting.
layout(location = 0) in vec4 aPosition;
layout(location = 1) in vec4 aColor;
layout(location = 2) in vec4 aTexCoord0;
layout(location = 3) in vec3 aNormal;
layout(location = 4) in vec4 aTexCoord1;

uniform mat4 uModelView;
uniform mat4 uModelViewProjection;
uniform mat4 uTextureMatrixU[3];
// Per unit and coordinate (S, T, R, Q): 0 off, GL_OBJECT_LINEAR (9217), GL_EYE_LINEAR (9216),
// GL_SPHERE_MAP (9218), GL_NORMAL_MAP (34065), GL_REFLECTION_MAP (34066).
uniform ivec4 uTexGenMode[3];
uniform vec4 uTexGenObjPlane[12];
uniform vec4 uTexGenEyePlane[12];

uniform int uLightingEnabled;
uniform vec4 uGlobalAmbient;
uniform int uLightEnabled[8];
uniform vec4 uLightAmbient[8];
uniform vec4 uLightDiffuse[8];
uniform vec4 uLightPosition[8];
uniform vec3 uLightAttenuation[8];

out vec4 vColor;
out vec4 vTexCoord0;
out vec4 vTexCoord1;
out vec4 vTexCoord2;
out float vFogCoord;
out vec4 vEyePosition;

float texGen(int mode, vec4 objPlane, vec4 eyePlane, vec4 obj, vec4 eye, vec3 n, vec3 r, vec2 sphere, int coord, float passthrough) {
    if (mode == 9217) return dot(objPlane, obj);
    if (mode == 9216) return dot(eyePlane, eye);
    if (mode == 9218) return coord < 2 ? sphere[coord] : passthrough;
    if (mode == 34065) return coord < 3 ? n[coord] : passthrough;
    if (mode == 34066) return coord < 3 ? r[coord] : passthrough;
    return passthrough;
}

vec4 unitCoord(int u, vec4 tc, vec4 obj, vec4 eye, vec3 n) {
    vec3 e = normalize(eye.xyz);
    vec3 r = reflect(e, n);
    float m = 2.0 * sqrt(r.x * r.x + r.y * r.y + (r.z + 1.0) * (r.z + 1.0));
    vec2 sphere = r.xy / max(m, 1e-6) + 0.5;
    ivec4 mode = uTexGenMode[u];
    vec4 c;
    for (int i = 0; i < 4; i++) {
        c[i] = texGen(mode[i], uTexGenObjPlane[u * 4 + i], uTexGenEyePlane[u * 4 + i], obj, eye, n, r, sphere, i, tc[i]);
    }
    return uTextureMatrixU[u] * c;
}

void main() {
    vec4 eye = uModelView * aPosition;
    vec3 n = normalize(mat3(uModelView) * aNormal);
    vEyePosition = eye;
    vFogCoord = abs(eye.z);

    if (uLightingEnabled != 0) {
        // Colour material: the vertex colour is the ambient and diffuse material.
        vec3 lit = uGlobalAmbient.rgb * aColor.rgb;
        for (int i = 0; i < 8; i++) {
            if (uLightEnabled[i] == 0) continue;
            vec4 p = uLightPosition[i];
            vec3 l;
            float atten = 1.0;
            if (p.w == 0.0) {
                l = normalize(p.xyz);
            } else {
                vec3 d = p.xyz - eye.xyz;
                float dist = length(d);
                l = d / max(dist, 1e-6);
                vec3 k = uLightAttenuation[i];
                atten = 1.0 / max(k.x + k.y * dist + k.z * dist * dist, 1e-6);
            }
            lit += atten * (uLightAmbient[i].rgb * aColor.rgb + max(dot(n, l), 0.0) * uLightDiffuse[i].rgb * aColor.rgb);
        }
        vColor = vec4(clamp(lit, 0.0, 1.0), aColor.a);
    } else {
        vColor = aColor;
    }

    vTexCoord0 = unitCoord(0, aTexCoord0, aPosition, eye, n);
    vTexCoord1 = unitCoord(1, aTexCoord1, aPosition, eye, n);
    vTexCoord2 = unitCoord(2, aTexCoord1, aPosition, eye, n);
    gl_Position = uModelViewProjection * aPosition;
}
