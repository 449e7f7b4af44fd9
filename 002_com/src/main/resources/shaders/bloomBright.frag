#version 330 core
in vec2 vUv;

uniform sampler2D uSceneTex;
uniform float uWhitePoint;

out vec4 fragColor;

void main() {
    vec4 c = texture(uSceneTex, vUv);
    float luma = dot(c.rgb, vec3(0.2126, 0.7152, 0.0722));
    fragColor = vec4(c.rgb * max(luma - uWhitePoint, 0.0) / max(luma, 1e-4), 1.0);
}
