#version 330 core
// One instance per leaf: uSlots leaves per crown. uCrowns is MAX_CROWNS x 3 RGBA32F texels:
// row 0 = crown centre xyz and radius, row 1 = colour rgb and seed (1..2), row 2 = crown depth.
// uHeights holds the ground corner heights, one texel per tile corner, rows by z. A leaf leaves
// a random point of its crown, sways and drifts with the wind, and settles on the ground, then
// starts again. Y grows downwards; a tile is 512 units.
uniform sampler2D uCrowns;
uniform sampler2D uHeights;
uniform ivec2 uFieldSize;
uniform mat4 uViewProjection;
uniform int uSlots;
uniform float uSeconds;
uniform float uWind;
uniform vec3 uCamera;
uniform vec3 uSunDirection;
uniform vec3 uSunColour;
uniform float uAmbient;

out vec2 vCorner;
out vec3 vColour;
out vec3 vWorld;

float hash(float n) {
    return fract(sin(n) * 43758.5453);
}

float corner(int x, int z) {
    return texelFetch(uHeights, ivec2(clamp(x, 0, uFieldSize.x), clamp(z, 0, uFieldSize.y)), 0).r;
}

float groundHeight(vec2 xz) {
    vec2 t = xz / 512.0;
    ivec2 i = ivec2(floor(t));
    vec2 f = t - vec2(i);
    float a = mix(corner(i.x, i.y), corner(i.x + 1, i.y), f.x);
    float b = mix(corner(i.x, i.y + 1), corner(i.x + 1, i.y + 1), f.x);
    return mix(a, b, f.y);
}

void main() {
    int crown = gl_InstanceID / max(uSlots, 1);
    int slot = gl_InstanceID - crown * max(uSlots, 1);
    vec4 centre = texelFetch(uCrowns, ivec2(crown, 0), 0);
    vec4 colourSeed = texelFetch(uCrowns, ivec2(crown, 1), 0);
    float depth = texelFetch(uCrowns, ivec2(crown, 2), 0).r;
    float seed = colourSeed.a * 97.0 + float(slot) * 13.7;

    // Each leaf takes 5 to 9 seconds from crown to ground, with its own phase.
    float period = 5.0 + 4.0 * hash(seed);
    float t = uSeconds / period + hash(seed + 1.0);
    float cycle = floor(t);
    float phase = t - cycle;
    float s = seed + cycle * 7.31;

    float angle = hash(s + 2.0) * 6.2831853;
    float reach = sqrt(hash(s + 3.0)) * centre.w;
    vec3 start = centre.xyz + vec3(cos(angle) * reach, (hash(s + 4.0) - 0.5) * depth, sin(angle) * reach);
    float wind = clamp(uWind, 0.0, 4.0);
    vec2 drift = vec2(0.8, 0.35) * wind * 160.0 * phase;
    float swayAmount = 40.0 + 30.0 * wind;
    vec2 xz = start.xz + drift + vec2(sin(phase * 9.0 + s), cos(phase * 7.0 + s * 1.3)) * swayAmount * phase;
    float ground = groundHeight(xz);
    float y = mix(start.y, ground - 2.0, phase);

    // A small card spinning about its own axis, turned to face the camera.
    vec2 c = vec2(float(gl_VertexID & 1), float((gl_VertexID >> 1) & 1)) * 2.0 - 1.0;
    vCorner = c;
    float spin = uSeconds * (1.5 + hash(s + 5.0) * 2.0) + s;
    vec2 r = vec2(c.x * cos(spin) - c.y * sin(spin), c.x * sin(spin) + c.y * cos(spin)) * 9.0;
    vec3 position = vec3(xz.x, y, xz.y);
    vec3 toCamera = normalize(uCamera - position + vec3(0.0, 0.0, 0.0001));
    vec3 right = normalize(cross(vec3(0.0, 1.0, 0.0), toCamera) + vec3(0.0001, 0.0, 0.0));
    vec3 up = cross(toCamera, right);
    vec3 world = position + right * r.x + up * r.y;
    vWorld = world;

    float sun = abs(dot(toCamera, normalize(uSunDirection)));
    vColour = colourSeed.rgb * (uAmbient + sun * uSunColour);
    // Leaves of empty crown columns (radius 0) and unused slots draw nothing.
    bool live = centre.w > 0.0 && crown < textureSize(uCrowns, 0).x;
    gl_Position = live ? uViewProjection * vec4(world, 1.0) : vec4(2.0, 2.0, 2.0, 1.0);
}
