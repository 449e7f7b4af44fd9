#version 330 core
in vec2 vUv;

uniform sampler2D uSource;
uniform float uExposure;
uniform float uThreshold;
uniform float uKnee;

out vec4 fragColor;

void main() {
    vec3 c = texture(uSource, vUv).rgb * uExposure;
    float luma = dot(c, vec3(0.2126, 0.7152, 0.0722));
    // Soft threshold: a quadratic knee below uThreshold, linear above it.
    float soft = clamp(luma - uThreshold + uKnee, 0.0, 2.0 * uKnee);
    soft = soft * soft / (4.0 * uKnee + 1e-4);
    float w = max(soft, luma - uThreshold) / max(luma, 1e-4);
    fragColor = vec4(c * w, 1.0);
}
