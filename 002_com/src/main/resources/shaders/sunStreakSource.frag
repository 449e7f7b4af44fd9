#version 330 core
// The bright sources the streak blur smears: open sky and bright scene pixels, weighted toward
// the sun's direction (uSunDir points toward the sun).
in vec2 vUv;

uniform sampler2D uDepth;
uniform sampler2D uScene;
uniform vec2 uDepthUvOffset;
uniform vec2 uDepthUvScale;
uniform mat4 uInvViewProj;
uniform vec3 uCameraPos;
uniform vec3 uSunDir;
uniform vec3 uSunColor;
uniform float uSunlit;

out vec4 fragColor;

void main() {
    vec2 uv = vUv * uDepthUvScale + uDepthUvOffset;
    float depth = texture(uDepth, uv).r;
    vec3 colour = texture(uScene, uv).rgb;
    vec4 w = uInvViewProj * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 direction = normalize(w.xyz / w.w - uCameraPos);
    float toSun = max(dot(direction, normalize(uSunDir)), 0.0);
    float sky = depth >= 1.0 ? 1.0 : 0.0;
    float luminance = dot(colour, vec3(0.2126, 0.7152, 0.0722));
    float bright = smoothstep(0.75, 1.0, luminance);
    float source = max(sky * pow(toSun, 24.0), bright * pow(toSun, 4.0)) * uSunlit;
    fragColor = vec4(colour * uSunColor * source, 1.0);
}
