#version 330 core
in vec2 vBaseCoord;
in vec2 vMaskCoord;

uniform sampler2D uBase;
uniform sampler2D uMask;

out vec4 fragColor;

void main() {
    vec4 c = texture(uBase, vBaseCoord);
    c.a *= texture(uMask, vMaskCoord).a;
    if (c.a <= 0.0) discard;
    fragColor = c;
}
