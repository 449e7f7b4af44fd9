#version 330 core
// Screen-space sun rays: the open sky (depth 1) is sampled along the line toward the sun's screen
// position, with decaying weights, and tinted by the sun colour.
in vec2 vUv;

uniform sampler2D uDepth;
uniform vec2 uDepthUvOffset;
uniform vec2 uDepthUvScale;
uniform vec2 uSunUv;
uniform float uSunVisibility;
uniform vec3 uSunColor;
uniform float uSunlit;

out vec4 fragColor;

const int SAMPLES = 48;

void main() {
    vec2 step = (uSunUv - vUv) / float(SAMPLES);
    vec2 uv = vUv;
    float weight = 1.0;
    float sum = 0.0;
    float total = 0.0;
    for (int i = 0; i < SAMPLES; i++) {
        uv += step;
        vec2 clamped = clamp(uv, 0.0, 1.0);
        float sky = texture(uDepth, clamped * uDepthUvScale + uDepthUvOffset).r >= 1.0 ? 1.0 : 0.0;
        sum += sky * weight;
        total += weight;
        weight *= 0.96;
    }
    float falloff = 1.0 - smoothstep(0.0, 1.2, length((vUv - uSunUv) * vec2(1.0, 0.75)));
    float rays = sum / max(total, 0.001) * falloff * uSunVisibility * uSunlit;
    fragColor = vec4(uSunColor * rays, 1.0);
}
