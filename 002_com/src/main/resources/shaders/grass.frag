#version 330 core
// Opaque blades, fogged by distance from the camera.
uniform vec3 uCamera;
uniform int uFogEnabled;
uniform float uFogStart;
uniform float uFogEnd;
uniform vec3 uFogColour;

in vec3 vColour;
in vec3 vWorld;
out vec4 fragColor;

void main() {
    vec3 colour = vColour;
    if (uFogEnabled != 0) {
        float distance = length(vWorld.xz - uCamera.xz);
        float fog = clamp((distance - uFogStart) / max(uFogEnd - uFogStart, 1.0), 0.0, 1.0);
        colour = mix(colour, uFogColour, fog);
    }
    fragColor = vec4(colour, 1.0);
}
