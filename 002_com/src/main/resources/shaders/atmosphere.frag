#version 330 core
in vec2 vUv;

uniform sampler2D uScene;
uniform sampler2D uDepth;
uniform sampler2D uAo;

out vec4 fragColor;

void main() {
    vec4 c = texture(uScene, vUv);
    c.rgb *= texture(uAo, vUv).r;
    fragColor = c;
}
