#version 330 core
in vec2 vUv;

uniform sampler2D uScene;
uniform sampler2D uBloom;
uniform float uBloomStrength;

out vec4 fragColor;

void main() {
    vec4 c = texture(uScene, vUv);
    c.rgb += texture(uBloom, vUv).rgb * uBloomStrength;
    fragColor = vec4(c.rgb, 1.0);
}
