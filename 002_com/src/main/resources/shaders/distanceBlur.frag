#version 330 core
// One direction (uStep) of the separable distance blur: a nine-tap Gaussian whose width grows
// from 0 at uBlurStart to full at uBlurEnd, by the scene distance of the centre pixel.
in vec2 vUv;

uniform sampler2D uSource;
uniform sampler2D uDepth;
uniform vec2 uStep;
uniform vec2 uDepthUvOffset;
uniform vec2 uDepthUvScale;
uniform vec2 uSourceUvOffset;
uniform vec2 uSourceUvScale;
uniform mat4 uInvViewProj;
uniform vec3 uCameraPos;
uniform float uBlurStart;
uniform float uBlurEnd;

out vec4 fragColor;

void main() {
    float depth = texture(uDepth, vUv * uDepthUvScale + uDepthUvOffset).r;
    vec4 w = uInvViewProj * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    float distance = depth >= 1.0 ? uBlurEnd : length(w.xyz / w.w - uCameraPos);
    float width = smoothstep(uBlurStart, max(uBlurEnd, uBlurStart + 1.0), distance);
    vec2 uv = vUv * uSourceUvScale + uSourceUvOffset;
    vec2 step = uStep * width;
    vec4 c = texture(uSource, uv) * 0.2270270;
    c += (texture(uSource, uv + step) + texture(uSource, uv - step)) * 0.1945946;
    c += (texture(uSource, uv + 2.0 * step) + texture(uSource, uv - 2.0 * step)) * 0.1216216;
    c += (texture(uSource, uv + 3.0 * step) + texture(uSource, uv - 3.0 * step)) * 0.0540541;
    c += (texture(uSource, uv + 4.0 * step) + texture(uSource, uv - 4.0 * step)) * 0.0162162;
    fragColor = c;
}
