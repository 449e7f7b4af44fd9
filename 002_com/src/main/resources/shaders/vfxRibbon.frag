#version 330 core
in vec4 vColor;

// The scene depth copy, read at this fragment's place in the viewport, hides ribbon parts behind
// the scene.
uniform sampler2D uDepth;
uniform vec2 uViewportOrigin;
uniform vec2 uViewportSize;
uniform vec2 uDepthUvOffset;
uniform vec2 uDepthUvScale;

out vec4 fragColor;

void main() {
    vec2 uv = (gl_FragCoord.xy - uViewportOrigin) / uViewportSize * uDepthUvScale + uDepthUvOffset;
    if (gl_FragCoord.z > texture(uDepth, uv).r) discard;
    if (vColor.a <= 0.0) discard;
    fragColor = vColor;
}
