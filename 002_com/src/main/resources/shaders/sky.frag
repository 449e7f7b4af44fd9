#version 330 core
// The sky behind the scene, per view direction (from uInvViewProj; up is -y): the horizon takes
// the fog colour and the zenith a blue (uSkyBlue), haze (uHaze) lifts the horizon, the sun (uSunDir
// points at it) adds a disc and a glow while uSunlit, and drifting value-noise clouds cover
// uCloudCover of the sky. A cinematic look (uLook) supplies its own zenith, horizon and glow.
in vec2 vUv;

uniform mat4 uInvViewProj;
uniform vec3 uUp;
uniform vec3 uSunDir;
uniform vec3 uSunColor;
uniform vec3 uFogColor;
uniform float uTime;
uniform float uCloudCover;
uniform float uHaze;
uniform float uSkyBlue;
uniform float uSunlit;
uniform float uLook;
uniform vec3 uLookZenith;
uniform vec3 uLookHorizon;
uniform vec3 uLookGlow;

out vec4 fragColor;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
}

float noise(vec2 p) {
    vec2 i = floor(p);
    vec2 f = fract(p);
    vec2 u = f * f * (3.0 - 2.0 * f);
    return mix(mix(hash(i), hash(i + vec2(1.0, 0.0)), u.x), mix(hash(i + vec2(0.0, 1.0)), hash(i + vec2(1.0, 1.0)), u.x), u.y);
}

void main() {
    vec4 nearPoint = uInvViewProj * vec4(vUv * 2.0 - 1.0, -1.0, 1.0);
    vec4 farPoint = uInvViewProj * vec4(vUv * 2.0 - 1.0, 1.0, 1.0);
    vec3 direction = normalize(farPoint.xyz / farPoint.w - nearPoint.xyz / nearPoint.w);
    vec3 up = length(uUp) > 0.0 ? normalize(uUp) : vec3(0.0, -1.0, 0.0);
    float height = dot(direction, up);

    vec3 zenith = mix(uFogColor, vec3(0.32, 0.52, 0.86), clamp(uSkyBlue, 0.0, 1.0));
    vec3 horizon = mix(uFogColor, vec3(1.0), clamp(uHaze, 0.0, 1.0) * 0.35);
    if (uLook > 0.5) {
        zenith = uLookZenith;
        horizon = uLookHorizon;
    }
    vec3 colour = mix(horizon, zenith, smoothstep(0.0, 0.6, max(height, 0.0)));

    vec3 sun = normalize(uSunDir);
    float facing = max(dot(direction, sun), 0.0);
    colour += uSunColor * (pow(facing, 8.0) * 0.25 + smoothstep(0.9995, 0.9999, facing)) * uSunlit;
    if (uLook > 0.5) colour += uLookGlow * pow(facing, 4.0);

    if (height > 0.0 && uCloudCover > 0.0) {
        vec2 plane = direction.xz / max(height, 0.05) * 2.0 + vec2(uTime * 0.01, uTime * 0.004);
        float n = noise(plane) * 0.5 + noise(plane * 2.1) * 0.3 + noise(plane * 4.3) * 0.2;
        float cloud = smoothstep(1.0 - uCloudCover, 1.0 - uCloudCover + 0.25, n) * smoothstep(0.0, 0.15, height);
        vec3 cloudColour = mix(uFogColor, vec3(1.0), 0.6) * (0.8 + 0.2 * uSunlit);
        colour = mix(colour, cloudColour, cloud);
    }
    fragColor = vec4(colour, 1.0);
}
