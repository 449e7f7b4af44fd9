#version 330 core
in vec2 vUv;

uniform sampler2D uSource;

out vec4 fragColor;

void main() {
    // Plain form: no shafts.
    fragColor = vec4(0.0);
}
