#version 330 core
// The scene with its atmosphere: ambient occlusion (uAoStrength), distance fog from uFogStart at
// uFogDensity per world unit, a fade into the fog colour within uEdgeFade of the map bounds, and
// the cinematic light glows. The open sky (depth 1) keeps its colour.
in vec2 vUv;

uniform sampler2D uScene;
uniform sampler2D uDepth;
uniform sampler2D uAo;
uniform vec2 uSceneUvOffset;
uniform vec2 uSceneUvScale;
uniform mat4 uInvViewProj;
uniform vec3 uCameraPos;
uniform float uAoStrength;
uniform float uFogStart;
uniform float uFogDensity;
uniform vec4 uMapBounds;
uniform float uEdgeFade;
uniform vec3 uFogColor;
uniform int uGlowCount;
uniform vec4 uGlowPos[24];
uniform vec4 uGlowColour[24];
uniform float uGlowCore;

out vec4 fragColor;

void main() {
    vec2 uv = vUv * uSceneUvScale + uSceneUvOffset;
    vec4 scene = texture(uScene, uv);
    float depth = texture(uDepth, uv).r;
    if (depth >= 1.0) {
        fragColor = scene;
        return;
    }
    vec3 colour = scene.rgb * mix(1.0, texture(uAo, vUv).r, clamp(uAoStrength, 0.0, 1.0));
    vec4 w = uInvViewProj * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 world = w.xyz / w.w;
    float distance = length(world - uCameraPos);

    for (int i = 0; i < uGlowCount && i < 24; i++) {
        float reach = max(uGlowPos[i].w, 1.0);
        float d = length(world - uGlowPos[i].xyz);
        float glow = 1.0 - smoothstep(min(uGlowCore, reach * 0.5), reach, d);
        colour += uGlowColour[i].rgb * uGlowColour[i].a * glow;
    }

    float fog = 1.0 - exp(-max(distance - uFogStart, 0.0) * uFogDensity);
    vec2 inside = min(world.xz - uMapBounds.xy, uMapBounds.zw - world.xz);
    float edge = 1.0 - smoothstep(0.0, max(uEdgeFade, 0.001), min(inside.x, inside.y));
    fog = max(fog, edge * step(0.0, uFogDensity) * step(0.002, uEdgeFade));
    fragColor = vec4(mix(colour, uFogColor, clamp(fog, 0.0, 1.0)), scene.a);
}
