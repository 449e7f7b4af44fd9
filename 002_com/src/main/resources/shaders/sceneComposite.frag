#version 330 core
// The last scene pass. Stage 0 does everything, stage 1 only the spatial part (distance blur and
// rays), stage 2 only the grade. Spatial: the blurred copy is mixed in from uBlurStart to
// uBlurEnd, and the rays are added at uRayStrength, softly held under uRayCeiling. Grade: bloom,
// exposure, shoulder, contrast, saturation, warmth, split tone and vignette.
in vec2 vUv;

uniform sampler2D uAtmosphere;
uniform sampler2D uBlurred;
uniform sampler2D uRays;
uniform sampler2D uDepth;
uniform sampler2D uBloom;
uniform int uPostStage;
uniform vec2 uDepthUvOffset;
uniform vec2 uDepthUvScale;
uniform mat4 uInvViewProj;
uniform vec3 uCameraPos;
uniform float uBlurStart;
uniform float uBlurEnd;
uniform float uBlurStrength;
uniform float uRayStrength;
uniform float uRayCeiling;
uniform float uBloomStrength;
uniform float uExposure;
uniform float uShoulder;
uniform float uContrast;
uniform float uSaturation;
uniform float uWarmth;
uniform float uVignette;
uniform float uSplitTone;
uniform vec3 uShadowTint;
uniform vec3 uHighlightTint;

out vec4 fragColor;

void main() {
    vec3 colour = texture(uAtmosphere, vUv).rgb;
    if (uPostStage != 2) {
        float depth = texture(uDepth, vUv * uDepthUvScale + uDepthUvOffset).r;
        vec4 w = uInvViewProj * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
        float distance = depth >= 1.0 ? uBlurEnd : length(w.xyz / w.w - uCameraPos);
        float blur = smoothstep(uBlurStart, max(uBlurEnd, uBlurStart + 1.0), distance) * uBlurStrength;
        colour = mix(colour, texture(uBlurred, vUv).rgb, clamp(blur, 0.0, 1.0));
        vec3 rays = texture(uRays, vUv).rgb * uRayStrength;
        if (uRayCeiling > 0.0) rays = rays / (1.0 + rays / uRayCeiling);
        colour += rays;
    }
    if (uPostStage != 1) {
        colour += texture(uBloom, vUv).rgb * uBloomStrength;
        colour *= uExposure;
        float shoulder = clamp(uShoulder, 0.1, 0.99);
        vec3 over = max(colour - shoulder, 0.0);
        colour = min(colour, vec3(shoulder)) + over / (1.0 + over / (1.0 - shoulder));
        colour = (colour - 0.5) * uContrast + 0.5;
        float luminance = dot(colour, vec3(0.2126, 0.7152, 0.0722));
        colour = mix(vec3(luminance), colour, uSaturation);
        colour += vec3(uWarmth, 0.0, -uWarmth) * 0.1;
        colour *= mix(vec3(1.0), mix(uShadowTint, uHighlightTint, clamp(luminance, 0.0, 1.0)), clamp(uSplitTone, 0.0, 1.0));
        vec2 centre = vUv - 0.5;
        colour *= 1.0 - uVignette * dot(centre, centre) * 2.0;
    }
    fragColor = vec4(max(colour, 0.0), 1.0);
}
