#version 330 core
in vec2 vUv;

uniform sampler2D uDepth;

out vec4 fragColor;

void main() {
    // Plain form: no rays.
    fragColor = vec4(0.0);
}
