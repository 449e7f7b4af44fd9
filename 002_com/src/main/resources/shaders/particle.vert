#version 330 core
layout(location = 0) in vec3 aPosition;
layout(location = 2) in vec2 aTexCoord;
layout(location = 3) in vec4 aColor;

uniform mat4 uViewProjection;
uniform vec2 uTextureScroll;
uniform vec3 uAmbient;

out vec4 vColor;
out vec2 vTexCoord;
out float vDepth;

void main() {
    vColor = aColor;
    vTexCoord = aTexCoord + uTextureScroll;
    gl_Position = uViewProjection * vec4(aPosition, 1.0);
    vDepth = gl_Position.w;
}
