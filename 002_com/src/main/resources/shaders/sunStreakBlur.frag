#version 330 core
// Radial streak blur toward the sun's screen position (uSunUv, with uAspect keeping the steps
// round): uLength is the fraction of the way to the sun the samples cover, each sample weighs
// uDecay times the one before, the sum is scaled by uGain and faded over uReach (in aspect-
// corrected UV) from the sun. The result is held under uStreakCeiling when that is set, and
// uAdd is added at uAddWeight.
in vec2 vUv;

uniform sampler2D uSource;
uniform sampler2D uAdd;
uniform vec2 uSunUv;
uniform float uAspect;
uniform float uStreakCeiling;
uniform float uLength;
uniform float uDecay;
uniform float uGain;
uniform float uReach;
uniform float uAddWeight;

out vec4 fragColor;

const int SAMPLES = 32;

void main() {
    vec2 toSun = (uSunUv - vUv) * uLength / float(SAMPLES);
    vec2 uv = vUv;
    float weight = 1.0;
    float total = 0.0;
    vec3 sum = vec3(0.0);
    for (int i = 0; i < SAMPLES; i++) {
        sum += texture(uSource, clamp(uv, 0.0, 1.0)).rgb * weight;
        total += weight;
        weight *= uDecay;
        uv += toSun;
    }
    vec2 offset = (vUv - uSunUv) * vec2(max(uAspect, 0.001), 1.0);
    float fade = 1.0 - smoothstep(0.0, max(uReach, 0.001), length(offset));
    vec3 streak = sum / max(total, 0.001) * uGain * fade;
    if (uStreakCeiling > 0.0) streak = streak / (1.0 + streak / uStreakCeiling);
    fragColor = vec4(streak + texture(uAdd, vUv).rgb * uAddWeight, 1.0);
}
