#version 330 core
// Resolves the half-resolution sky up to the viewport: a tent filter over the four neighbouring
// half-resolution texels (uCloudTexel is one texel).
in vec2 vUv;

uniform sampler2D uCloudSky;
uniform vec2 uCloudTexel;

out vec4 fragColor;

void main() {
    vec2 h = uCloudTexel * 0.5;
    vec4 c = texture(uCloudSky, vUv + vec2(-h.x, -h.y));
    c += texture(uCloudSky, vUv + vec2(h.x, -h.y));
    c += texture(uCloudSky, vUv + vec2(-h.x, h.y));
    c += texture(uCloudSky, vUv + vec2(h.x, h.y));
    fragColor = c * 0.25;
}
