#version 330 core
// The HD scene's retained objects in the static depth passes (the ambient-occlusion bake, the
// sun's static map): each vertex placed by its object's model matrix (uModels, four texels an
// object, by the vertex's object id) and taken to clip space by uWorldToClip.
layout(location = 0) in vec3 aPosition;
layout(location = 5) in uint aObject;

uniform samplerBuffer uModels;
uniform mat4 uWorldToClip;

void main() {
    int at = int(aObject) * 4;
    mat4 model = mat4(texelFetch(uModels, at), texelFetch(uModels, at + 1), texelFetch(uModels, at + 2), texelFetch(uModels, at + 3));
    gl_Position = uWorldToClip * model * vec4(aPosition, 1.0);
}
