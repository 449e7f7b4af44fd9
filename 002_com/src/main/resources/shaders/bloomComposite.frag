#version 330 core
in vec2 vUv;

uniform sampler2D uSceneTex;
uniform sampler2D uBloomTex;
uniform vec2 uParams;

out vec4 fragColor;

void main() {
    vec4 scene = texture(uSceneTex, vUv);
    vec4 bloom = texture(uBloomTex, vUv);
    // uParams.x scales the scene, uParams.y the bloom.
    fragColor = vec4(scene.rgb * max(uParams.x, 1.0) + bloom.rgb * uParams.y, scene.a);
}
