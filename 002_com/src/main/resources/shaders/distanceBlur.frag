#version 330 core
in vec2 vUv;

uniform sampler2D uSource;
uniform sampler2D uDepth;
uniform vec2 uStep;

out vec4 fragColor;

void main() {
    fragColor = texture(uSource, vUv);
}
