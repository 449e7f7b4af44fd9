#version 330 core
layout(location = 0) in vec2 aPosition;
layout(location = 1) in vec2 aBaseCoord;
layout(location = 2) in vec2 aMaskCoord;

uniform mat4 uProjection;

out vec2 vBaseCoord;
out vec2 vMaskCoord;

void main() {
    vBaseCoord = aBaseCoord;
    vMaskCoord = aMaskCoord;
    gl_Position = uProjection * vec4(aPosition, 0.0, 1.0);
}
