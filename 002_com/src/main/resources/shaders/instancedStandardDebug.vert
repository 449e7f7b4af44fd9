#version 330 core
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec3 aNormal;
layout(location = 2) in vec2 aTexCoord;
layout(location = 3) in vec4 aColor;
// Per-instance model matrix (rows 0..2 as vec4 columns 5..7), then material data at 8 and 9.
layout(location = 5) in vec4 iRow0;
layout(location = 6) in vec4 iRow1;
layout(location = 7) in vec4 iRow2;
layout(location = 8) in vec4 iData0;
layout(location = 9) in vec4 iData1;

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
    mat4 model = transpose(mat4(iRow0, iRow1, iRow2, vec4(0.0, 0.0, 0.0, 1.0)));
    vec4 world = model * vec4(aPosition, 1.0);
    vec3 normal = mat3(model) * aNormal;
    vColor = vec4(vec3(1.0) * lightAt(world.xyz, normal), 1.0);
    vTexCoord = aTexCoord + uTextureSpeed * uTextureTime;
    vDepth = -(uViewMatrix * world).z;
    gl_ClipDistance[0] = dot(world, uClipPlane);
    gl_Position = uViewProjection * world;
}
