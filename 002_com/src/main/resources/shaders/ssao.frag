#version 330 core
// Screen-space ambient occlusion from the scene depth: view positions are rebuilt with uInvProj,
// the normal comes from neighbouring depths, and a ring of samples within uRadius world units
// (uProjScale turns it into pixels at each depth) counts the geometry rising above the surface.
// The result is the visibility in r (1 = open, lower = occluded by uIntensity).
in vec2 vUv;

uniform sampler2D uDepth;
uniform mat4 uInvProj;
uniform vec2 uDepthUvOffset;
uniform vec2 uDepthUvScale;
uniform vec2 uViewportSize;
uniform float uProjScale;
uniform float uRadius;
uniform float uIntensity;

out vec4 fragColor;

const int SAMPLES = 12;

vec3 viewPosition(vec2 uv) {
    float depth = texture(uDepth, uv * uDepthUvScale + uDepthUvOffset).r;
    vec4 v = uInvProj * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    return v.xyz / v.w;
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    float depth = texture(uDepth, vUv * uDepthUvScale + uDepthUvOffset).r;
    if (depth >= 1.0) {
        fragColor = vec4(1.0);
        return;
    }
    vec3 p = viewPosition(vUv);
    vec2 texel = 1.0 / uViewportSize;
    vec3 n = normalize(cross(viewPosition(vUv + vec2(texel.x, 0.0)) - p, viewPosition(vUv + vec2(0.0, texel.y)) - p));
    if (dot(n, p) > 0.0) n = -n;
    float pixels = uRadius * uProjScale / max(-p.z, 1.0);
    float rotation = hash(gl_FragCoord.xy) * 6.2831853;
    float occlusion = 0.0;
    for (int i = 0; i < SAMPLES; i++) {
        float a = rotation + float(i) * 2.3999632;
        float r = (float(i) + 0.5) / float(SAMPLES);
        vec2 offset = vec2(cos(a), sin(a)) * r * pixels * texel;
        vec3 q = viewPosition(vUv + offset) - p;
        float distance = length(q);
        float rise = dot(q, n) / max(distance, 0.001);
        float range = 1.0 - smoothstep(uRadius * 0.5, uRadius, distance);
        occlusion += max(rise - 0.1, 0.0) * range;
    }
    float visibility = clamp(1.0 - uIntensity * occlusion / float(SAMPLES), 0.0, 1.0);
    fragColor = vec4(visibility, visibility, visibility, 1.0);
}
