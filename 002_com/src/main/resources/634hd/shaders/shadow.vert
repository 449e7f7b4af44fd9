#version 330 core
// The dynamic casters of the depth passes: each recorded mesh by its model-to-clip matrix
// (uMatrix), with its texture coordinates (attribute 2) for shadow_dynamic.frag's cut-out.
layout(location = 0) in vec4 aPosition;
layout(location = 2) in vec2 aTexCoord;

uniform mat4 uMatrix;

out vec2 vTexCoord;

void main() {
    vTexCoord = aTexCoord;
    gl_Position = uMatrix * aPosition;
}
