#version 330 core
// The final HD composite: scene plus bloom (uBloomStrength), exposure, tone mapping (uTonemap:
// 0 off, 1 ACES, 2 AgX-style), the colour grade from the LUT strips (uLutSize^3 as a
// uLutSize^2 x uLutSize strip: x = blue slice * size + red, y = green; uLutMix blends from the
// previous grade), and a frame-varying dither against banding.
in vec2 vUv;

uniform sampler2D uScene;
uniform sampler2D uBloom;
uniform sampler2D uLut;
uniform sampler2D uLutPrevious;
uniform float uLutMix;
uniform int uTonemap;
uniform int uBloomOn;
uniform float uBloomStrength;
uniform int uLutOn;
uniform float uLutSize;
uniform int uDither;
uniform float uExposure;
uniform int uFrame;

out vec4 fragColor;

vec3 aces(vec3 x) {
    return clamp((x * (2.51 * x + 0.03)) / (x * (2.43 * x + 0.59) + 0.14), 0.0, 1.0);
}

vec3 agx(vec3 x) {
    // A log-encoded sigmoid per channel, then a slight desaturation of the brightest values.
    vec3 l = clamp((log2(max(x, 1e-6)) + 12.47393) / 16.5, 0.0, 1.0);
    vec3 s = l * l * (3.0 - 2.0 * l);
    float luminance = dot(s, vec3(0.2126, 0.7152, 0.0722));
    return mix(s, vec3(luminance), smoothstep(0.8, 1.0, luminance) * 0.3);
}

vec3 grade(sampler2D lut, vec3 c) {
    float size = max(uLutSize, 2.0);
    vec3 s = clamp(c, 0.0, 1.0) * (size - 1.0);
    float slice = floor(s.b);
    float f = s.b - slice;
    float width = size * size;
    vec2 a = vec2((slice * size + s.r + 0.5) / width, (s.g + 0.5) / size);
    vec2 b = vec2((min(slice + 1.0, size - 1.0) * size + s.r + 0.5) / width, a.y);
    return mix(texture(lut, a).rgb, texture(lut, b).rgb, f);
}

void main() {
    vec3 c = texture(uScene, vUv).rgb;
    if (uBloomOn != 0) c += texture(uBloom, vUv).rgb * uBloomStrength;
    if (uTonemap == 1) {
        c = pow(aces(c * uExposure), vec3(1.0 / 2.2));
    } else if (uTonemap == 2) {
        c = agx(c * uExposure);
    } else {
        c = clamp(c, 0.0, 1.0);
    }
    if (uLutOn != 0) c = mix(grade(uLutPrevious, c), grade(uLut, c), clamp(uLutMix, 0.0, 1.0));
    if (uDither != 0) {
        float n = fract(sin(dot(gl_FragCoord.xy + float(uFrame % 64) * 17.0, vec2(12.9898, 78.233))) * 43758.5453);
        c += (n - 0.5) / 255.0;
    }
    fragColor = vec4(c, 1.0);
}
