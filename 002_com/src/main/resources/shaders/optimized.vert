#version 330 core
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aTexCoord;
layout(location = 3) in vec4 aColor;
layout(location = 4) in float aMaterial;

uniform mat4 uViewProjection;
uniform mat4 uViewMatrix;
uniform float uTextureTime;
uniform vec2 uTextureSpeed;
uniform vec3 uSunDirection;
uniform vec3 uSunColor;
uniform float uSunBrightness;
uniform float uContrastPos;
uniform float uContrastNeg;
uniform int uPointLightCount;
uniform vec3 uPointLightPos[@@MAX_POINT_LIGHTS@@];
uniform vec3 uPointLightColor[@@MAX_POINT_LIGHTS@@];
uniform vec4 uClipPlane;

out vec4 vColor;
out vec2 vTexCoord;
out float vDepth;

vec3 lightAt(vec3 world, vec3 normal) {
    vec3 n = length(normal) > 0.0 ? normalize(normal) : vec3(0.0, 1.0, 0.0);
    float d = dot(n, normalize(-uSunDirection));
    float sun = d >= 0.0 ? d * uContrastPos : d * uContrastNeg;
    vec3 light = vec3(uSunBrightness) + sun * uSunColor;
    for (int i = 0; i < uPointLightCount && i < @@MAX_POINT_LIGHTS@@; i++) {
        vec3 toLight = uPointLightPos[i] - world;
        float fall = 1.0 / (1.0 + dot(toLight, toLight) * 0.00001);
        light += uPointLightColor[i] * fall * max(dot(n, normalize(toLight)), 0.0);
    }
    return max(light, vec3(0.0));
}

void main() {
    vec4 world = vec4(aPosition, 1.0);
    vec3 normal = aNormal;
    vColor = vec4(aColor.rgb * lightAt(world.xyz, normal), aColor.a);
    vTexCoord = aTexCoord + uTextureSpeed * uTextureTime;
    vDepth = -(uViewMatrix * world).z;
    gl_ClipDistance[0] = dot(world, uClipPlane);
    gl_Position = uViewProjection * world;
}
