#version 330 core
// One bloom up step: a 3x3 tent over the smaller level (uTexel is one of its texels, uRadius
// scales the tent), added onto the larger level by the blend state.
in vec2 vUv;

uniform sampler2D uSource;
uniform vec2 uTexel;
uniform float uRadius;

out vec4 fragColor;

vec3 at(vec2 offset) {
    return texture(uSource, vUv + offset * uTexel * uRadius).rgb;
}

void main() {
    vec3 c = at(vec2(0.0)) * 4.0;
    c += (at(vec2(-1.0, 0.0)) + at(vec2(1.0, 0.0)) + at(vec2(0.0, -1.0)) + at(vec2(0.0, 1.0))) * 2.0;
    c += at(vec2(-1.0, -1.0)) + at(vec2(1.0, -1.0)) + at(vec2(-1.0, 1.0)) + at(vec2(1.0, 1.0));
    fragColor = vec4(c / 16.0, 1.0);
}
