#version 330 core
// One bloom down step: a 13-tap filter over the previous level (uTexel is one of its texels).
in vec2 vUv;

uniform sampler2D uSource;
uniform vec2 uTexel;

out vec4 fragColor;

vec3 at(vec2 offset) {
    return texture(uSource, vUv + offset * uTexel).rgb;
}

void main() {
    vec3 c = at(vec2(0.0)) * 0.125;
    c += (at(vec2(-1.0, -1.0)) + at(vec2(1.0, -1.0)) + at(vec2(-1.0, 1.0)) + at(vec2(1.0, 1.0))) * 0.125;
    c += (at(vec2(-2.0, 0.0)) + at(vec2(2.0, 0.0)) + at(vec2(0.0, -2.0)) + at(vec2(0.0, 2.0))) * 0.0625;
    c += (at(vec2(-2.0, -2.0)) + at(vec2(2.0, -2.0)) + at(vec2(-2.0, 2.0)) + at(vec2(2.0, 2.0))) * 0.03125;
    fragColor = vec4(c, 1.0);
}
