#version 330 core
in vec2 vUv;

uniform sampler2D uSource;
uniform vec2 uStep;

out vec4 fragColor;

void main() {
    vec4 c = texture(uSource, vUv) * 0.375;
    c += texture(uSource, vUv + uStep) * 0.25;
    c += texture(uSource, vUv - uStep) * 0.25;
    c += texture(uSource, vUv + 2.0 * uStep) * 0.0625;
    c += texture(uSource, vUv - 2.0 * uStep) * 0.0625;
    fragColor = c;
}
