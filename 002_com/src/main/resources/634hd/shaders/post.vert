#version 330 core
// One triangle over the whole target, from gl_VertexID 0..2, at the far plane (where the sky is
// drawn); vUv runs 0..1 over the screen.
out vec2 vUv;

void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    vUv = p;
    gl_Position = vec4(p * 2.0 - 1.0, 1.0, 1.0);
}
