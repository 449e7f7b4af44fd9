#version 330 core
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aTexCoord;
layout(location = 3) in vec4 aColor;

uniform mat4 uModelViewProjection;
uniform mat4 uModelView;
uniform mat3 uNormalMatrix;
uniform vec3 uSunDirection;
uniform vec3 uSunColor;
uniform float uAmbient;
uniform float uContrast;
uniform int uPreLitColors;

out vec4 vColor;
out vec2 vTexCoord;
out float vDepth;

void main() {
    vec4 eye = uModelView * vec4(aPosition, 1.0);
    vDepth = -eye.z;
    vTexCoord = aTexCoord;
    if (uPreLitColors != 0) {
        vColor = aColor;
    } else {
        vec3 n = normalize(uNormalMatrix * aNormal);
        float diffuse = max(dot(n, normalize(-uSunDirection)), 0.0) * uContrast;
        vColor = vec4(aColor.rgb * (uAmbient + diffuse * uSunColor), aColor.a);
    }
    gl_Position = uModelViewProjection * vec4(aPosition, 1.0);
}
