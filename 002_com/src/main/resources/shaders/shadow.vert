#version 330 core
layout(location = 0) in vec3 aPosition;
layout(location = 2) in vec2 aTexCoord;

uniform mat4 uLightViewProjection;
uniform mat4 uModelMatrix;

out vec2 vTexCoord;

void main() {
    vTexCoord = aTexCoord;
    gl_Position = uLightViewProjection * uModelMatrix * vec4(aPosition, 1.0);
}
