#version 330 core
// The scene's geometry in the sun's depth pass, from view space to the light's clip space
// (uViewToLight).
layout(location = 0) in vec4 aPosition;

uniform mat4 uViewToLight;

void main() {
    gl_Position = uViewToLight * aPosition;
}
