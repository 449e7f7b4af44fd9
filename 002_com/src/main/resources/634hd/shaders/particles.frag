#version 330 core
// Soft round additive particles; uHdScene marks the linear HD scene target (values may exceed 1).
uniform int uHdScene;

in vec2 vCorner;
in vec3 vColour;
out vec4 fragColor;

void main() {
    float d = dot(vCorner, vCorner);
    if (d > 1.0) discard;
    float fall = (1.0 - d) * (1.0 - d);
    vec3 colour = vColour * fall * (uHdScene != 0 ? 1.5 : 1.0);
    fragColor = vec4(colour, fall);
}
