#version 330 core
// The procedural HD sky at the far plane: the view ray (uInverseProjection, eye space) is turned
// into the world by hdViewToWorld (up is -y); it blends from the horizon colour to the top colour
// with height, adds the sun's glow and disc (hdSunDirection, eye space, toward the sun) while the
// sun is present, and the moon at night. uSrgbOut encodes the result for an sRGB target.
#include "hd/frame.glsl"

in vec2 vUv;

uniform mat4 uInverseProjection;
uniform int uHdScene;
uniform int uSrgbOut;

out vec4 fragColor;

void main() {
    vec4 eye = uInverseProjection * vec4(vUv * 2.0 - 1.0, 1.0, 1.0);
    vec3 view = normalize(eye.xyz / eye.w);
    vec3 world = normalize(mat3(hdViewToWorld) * view);
    float height = -world.y;

    vec3 colour = mix(hdSkyHorizon.rgb, hdSkyTop.rgb, smoothstep(0.0, 0.5, max(height, 0.0)));
    // Below the horizon the sky fades into the fog colour.
    colour = mix(colour, hdFogColour.rgb, smoothstep(0.0, -0.2, height));

    vec3 sun = normalize(hdSunDirection.xyz);
    float facing = max(dot(view, sun), 0.0);
    if (hdSunDirection.w > 0.5) {
        colour += hdSunColour.rgb * (pow(facing, 12.0) * 0.3 + smoothstep(0.9994, 0.9998, facing) * 2.0);
    }
    float night = hdMoon.w;
    if (hdDayNight.w > 0.5 && night > 0.0) {
        vec3 moon = normalize(mat3(transpose(hdViewToWorld)) * hdMoon.xyz);
        float moonFacing = max(dot(view, moon), 0.0);
        colour += vec3(0.8, 0.85, 1.0) * smoothstep(0.9996, 0.9999, moonFacing) * night;
    }
    if (uHdScene == 0) colour = clamp(colour, 0.0, 1.0);
    if (uSrgbOut != 0) colour = pow(max(colour, 0.0), vec3(1.0 / 2.2));
    fragColor = vec4(colour, 1.0);
}
