#version 330 core
uniform mat4 uViewProjection;
uniform float uSeconds;
uniform vec3 uAmbient;

// Plain form: every vertex is placed outside the clip volume, so these draws cover no pixels.
void main() {
    gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
}
