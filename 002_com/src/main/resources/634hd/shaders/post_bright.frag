#version 330 core
// Bloom source: the parts of the scene above uThreshold, with a soft knee, downsampled by a
// four-tap box at half a source texel (uTexel). The scene is linear when uLinear is set, else the
// threshold is taken on display values.
in vec2 vUv;

uniform sampler2D uSource;
uniform vec2 uTexel;
uniform float uThreshold;
uniform int uLinear;

out vec4 fragColor;

void main() {
    vec3 c = texture(uSource, vUv + vec2(-0.5, -0.5) * uTexel).rgb;
    c += texture(uSource, vUv + vec2(0.5, -0.5) * uTexel).rgb;
    c += texture(uSource, vUv + vec2(-0.5, 0.5) * uTexel).rgb;
    c += texture(uSource, vUv + vec2(0.5, 0.5) * uTexel).rgb;
    c *= 0.25;
    if (uLinear == 0) c = pow(max(c, 0.0), vec3(2.2));
    float bright = max(c.r, max(c.g, c.b));
    float knee = uThreshold * 0.5;
    float soft = clamp(bright - uThreshold + knee, 0.0, 2.0 * knee);
    soft = soft * soft / (4.0 * knee + 1e-4);
    float weight = max(soft, bright - uThreshold) / max(bright, 1e-4);
    fragColor = vec4(c * weight, 1.0);
}
