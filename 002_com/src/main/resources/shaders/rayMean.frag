#version 330 core
in vec2 vUv;

uniform sampler2D uSource;

out vec4 fragColor;

void main() {
    fragColor = vec4(vec3(dot(texture(uSource, vUv).rgb, vec3(0.3333))), 1.0);
}
