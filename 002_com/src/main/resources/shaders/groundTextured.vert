#version 330 core
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec4 aColor;
layout(location = 2) in vec2 aTexCoord;
layout(location = 3) in vec3 aNormal;

uniform mat4 uViewProjection;
uniform vec4 uClipPlane;
uniform int uHasNormals;
uniform vec3 uSunDirection;
uniform vec3 uSunColor;
uniform float uSunBrightness;
uniform float uContrastPos;
uniform float uContrastNeg;
uniform vec2 uTextureScroll;
uniform float uTextureScale;

out vec4 vColor;
out vec2 vTexCoord;
out float vDepth;

void main() {
    gl_Position = uViewProjection * vec4(aPosition, 1.0);
    vDepth = gl_Position.w;
    vec4 c = aColor;
    if (uHasNormals != 0) {
        vec3 n = normalize(aNormal);
        float d = dot(n, normalize(-uSunDirection));
        float sun = d >= 0.0 ? d * uContrastPos : d * uContrastNeg;
        c.rgb *= max(vec3(uSunBrightness) + sun * uSunColor, vec3(0.0));
    }
    vColor = c;
    vTexCoord = aTexCoord * (uTextureScale > 0.0 ? uTextureScale : 1.0) + uTextureScroll;
    gl_ClipDistance[0] = dot(vec4(aPosition, 1.0), uClipPlane);
}
