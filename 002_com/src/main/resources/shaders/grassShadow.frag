#version 330 core
// Depth only: the blades' colour is not used in the shadow map.
out vec4 fragColor;

void main() {
    fragColor = vec4(1.0);
}
