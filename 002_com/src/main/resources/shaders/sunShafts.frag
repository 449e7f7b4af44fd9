#version 330 core
// Volumetric sun shafts: the view ray to the scene point (at most uMaxDistance, and uShaftReach
// when set) is marched through the sun shadow map; lit steps add in-scattered light, weighted by
// a Henyey-Greenstein phase (uAnisotropy, capped by uPhaseCap) and uDensity.
in vec2 vUv;

uniform sampler2D uDepth;
uniform sampler2DShadow uShadowMap;
uniform vec2 uDepthUvOffset;
uniform vec2 uDepthUvScale;
uniform mat4 uInvViewProj;
uniform mat4 uShadowMatrix;
uniform float uShadowBias;
uniform vec3 uCameraPos;
uniform float uMaxDistance;
uniform float uDensity;
uniform float uAnisotropy;
uniform float uPhaseCap;
uniform float uShaftReach;
uniform float uVisibility;
uniform vec3 uSunDir;
uniform vec3 uSunColor;
uniform float uSunlit;

out vec4 fragColor;

const int STEPS = 32;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    float depth = texture(uDepth, vUv * uDepthUvScale + uDepthUvOffset).r;
    vec4 w = uInvViewProj * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 target = w.xyz / w.w;
    vec3 ray = target - uCameraPos;
    float length0 = length(ray);
    vec3 direction = ray / max(length0, 0.001);
    float reach = min(length0, uMaxDistance);
    if (uShaftReach > 0.0) reach = min(reach, uShaftReach);

    // uSunDir points toward the sun.
    float cosTheta = dot(direction, normalize(uSunDir));
    float g = uAnisotropy;
    float phase = (1.0 - g * g) / (12.5663706 * pow(max(1.0 + g * g - 2.0 * g * cosTheta, 0.0001), 1.5));
    phase = min(phase, uPhaseCap);

    float stepLength = reach / float(STEPS);
    float t = stepLength * hash(gl_FragCoord.xy);
    float lit = 0.0;
    for (int i = 0; i < STEPS; i++) {
        vec3 p = uCameraPos + direction * t;
        vec4 s = uShadowMatrix * vec4(p, 1.0);
        vec3 c = s.xyz / s.w * 0.5 + 0.5;
        if (all(greaterThanEqual(c, vec3(0.0))) && all(lessThanEqual(c, vec3(1.0)))) {
            lit += texture(uShadowMap, vec3(c.xy, c.z - uShadowBias));
        }
        t += stepLength;
    }
    float scattered = lit * stepLength * uDensity * phase * uVisibility * uSunlit * 0.001;
    fragColor = vec4(uSunColor * scattered, 1.0);
}
