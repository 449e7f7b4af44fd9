#version 330 core
// Flame and glow particles of the light emitters: uPerEmitter instances share one emitter record
// (location 0: world x, y, z and mode, 1 = flame, 2 = pulse; location 1: strength, width, height).
// Each particle rises from a random point of the emitter's width over its own short life, shrinking
// and cooling from yellow to red; camera-facing quads in view space. Time is hdTime.x. Y grows
// downwards.
#include "hd/frame.glsl"

layout(location = 0) in vec4 aEmitter;
layout(location = 1) in vec3 aShape;

uniform int uPerEmitter;
uniform mat4 uView;
uniform mat4 uProjection;

out vec2 vCorner;
out vec3 vColour;

float hash(float n) {
    return fract(sin(n) * 43758.5453);
}

void main() {
    int perEmitter = max(uPerEmitter, 1);
    float slot = float(gl_InstanceID % perEmitter);
    float emitter = float(gl_InstanceID / perEmitter);
    float seed = slot * 7.13 + emitter * 131.7 + aEmitter.x * 0.013 + aEmitter.z * 0.007;
    float life = 0.6 + 0.5 * hash(seed);
    float t = hdTime.x / life + hash(seed + 1.0);
    float cycle = floor(t);
    float age = t - cycle;
    float s = seed + cycle * 3.1;

    float width = max(aShape.y, 8.0);
    float height = max(aShape.z, 16.0);
    vec3 position = aEmitter.xyz + vec3((hash(s + 2.0) - 0.5) * width, -age * height * 1.6, (hash(s + 3.0) - 0.5) * width);
    position.x += sin(hdTime.x * 6.0 + s) * 4.0 * age;
    float strength = clamp(aShape.x, 0.0, 1.0);
    if (aEmitter.w > 1.5) strength *= 0.6 + 0.4 * sin(hdTime.x * 3.0 + seed);
    float size = (6.0 + width * 0.15) * (1.0 - age * 0.7);

    vec2 corner = vec2(float(gl_VertexID & 1), float((gl_VertexID >> 1) & 1)) * 2.0 - 1.0;
    vCorner = corner;
    vec4 eye = uView * vec4(position, 1.0);
    eye.xy += corner * size;
    vColour = mix(vec3(1.0, 0.85, 0.4), vec3(0.9, 0.25, 0.05), age) * strength * (1.0 - age);
    gl_Position = uProjection * eye;
}
