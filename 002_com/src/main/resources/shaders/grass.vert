#version 330 core
// Instanced grass blades over a square ring of tiles: uBlades instances per tile, BLADE_VERTICES
// (7) strip vertices per blade. Tiles inside the ring's hole (uHoleHalf tiles each way of
// uCentreTile), off the field or without cover draw nothing.
// uHeights: corner heights (R32F, (width + 1) x (length + 1), rows by z). uTiles: RGBA8 per tile,
// rgb = tint, a = blade-height code in percent (0 = no cover). uMasks: RGBA32UI per tile, the low
// and high halves of the 8 x 8 cover mask and the density code (255 = full). Y grows downwards;
// a tile is 512 units.
uniform sampler2D uHeights;
uniform sampler2D uTiles;
uniform usampler2D uMasks;
uniform ivec2 uFieldSize;
uniform mat4 uViewProjection;
uniform vec3 uCamera;
uniform vec2 uPlayer;
uniform ivec2 uCentreTile;
uniform ivec2 uRingOrigin;
uniform int uRingSize;
uniform int uBlades;
uniform int uSparseBlades;
uniform int uHoleHalf;
uniform float uRange;
uniform float uNearRange;
uniform float uDensity;
uniform float uSeconds;
uniform float uWind;
uniform float uHeightScale;
uniform float uCameraClear;
uniform vec3 uSunDirection;
uniform vec3 uSunColour;
uniform float uAmbient;

out vec3 vColour;
out vec3 vWorld;

const float TILE = 512.0;
const float TUFT_HEIGHT = 120.0;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

float corner(int x, int z) {
    return texelFetch(uHeights, ivec2(clamp(x, 0, uFieldSize.x), clamp(z, 0, uFieldSize.y)), 0).r;
}

float groundHeight(vec2 xz) {
    vec2 t = xz / TILE;
    ivec2 i = ivec2(floor(t));
    vec2 f = t - vec2(i);
    float a = mix(corner(i.x, i.y), corner(i.x + 1, i.y), f.x);
    float b = mix(corner(i.x, i.y + 1), corner(i.x + 1, i.y + 1), f.x);
    return mix(a, b, f.y);
}

void hide() {
    vColour = vec3(0.0);
    vWorld = vec3(0.0);
    gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
}

void main() {
    int blades = max(uBlades, 1);
    int tileIndex = gl_InstanceID / blades;
    int blade = gl_InstanceID - tileIndex * blades;
    ivec2 tile = uRingOrigin + ivec2(tileIndex % max(uRingSize, 1), tileIndex / max(uRingSize, 1));
    ivec2 fromCentre = tile - uCentreTile;
    if (fromCentre.x >= -uHoleHalf && fromCentre.x < uHoleHalf && fromCentre.y >= -uHoleHalf && fromCentre.y < uHoleHalf) {
        hide();
        return;
    }
    if (tile.x < 0 || tile.y < 0 || tile.x >= uFieldSize.x || tile.y >= uFieldSize.y) {
        hide();
        return;
    }
    vec4 tileData = texelFetch(uTiles, tile, 0);
    uvec4 mask = texelFetch(uMasks, tile, 0);
    float code = tileData.a * 255.0;
    vec2 seed = vec2(tile) * 1.37 + vec2(float(blade) * 0.173, float(blade) * 0.311);
    vec2 cell = vec2(hash(seed), hash(seed + 7.1));
    int bit = int(cell.x * 8.0) + int(cell.y * 8.0) * 8;
    uint word = bit < 32 ? mask.x : mask.y;
    bool covered = ((word >> uint(bit & 31)) & 1u) != 0u;
    float keep = uDensity * float(mask.z) / 255.0;
    if (code <= 0.0 || !covered || hash(seed + 3.3) > keep) {
        hide();
        return;
    }
    vec2 base = (vec2(tile) + cell) * TILE;
    // The rings centre on the player, or on the camera when there is none (uPlayer far away).
    vec2 centre = uPlayer.x > 1e8 ? uCamera.xz : uPlayer;
    float distance = length(base - centre);
    // Past the near range only the first uSparseBlades of a tile stay; past the range none.
    if (distance > uRange || (distance > uNearRange && blade >= uSparseBlades)
        || (uCameraClear > 0.0 && distance < uCameraClear)) {
        hide();
        return;
    }

    // Blade shape: three pairs of edge vertices and a tip, tapering upwards.
    int vertex = gl_VertexID;
    float level = float(vertex / 2) / 3.0;
    float side = vertex == 6 ? 0.0 : (float(vertex & 1) * 2.0 - 1.0);
    float height = TUFT_HEIGHT * code / 100.0 * uHeightScale * (0.7 + 0.6 * hash(seed + 5.9));
    height *= 1.0 - smoothstep(uRange * 0.8, uRange, distance);
    float width = 9.0 * (1.0 - level * 0.85);
    float yaw = hash(seed + 11.3) * 6.2831853;
    vec2 across = vec2(cos(yaw), sin(yaw));

    // Wind sways the upper blade; the player pushes nearby blades away.
    float sway = (sin(uSeconds * 1.7 + base.x * 0.004 + base.y * 0.003) * 0.5 + 0.5) * uWind;
    vec2 bend = vec2(0.8, 0.35) * sway * 18.0 * level * level;
    vec2 away = base - uPlayer;
    float near = length(away);
    if (near < 260.0 && near > 0.001) bend += away / near * (260.0 - near) * 0.35 * level;

    vec2 xz = base + across * side * width + bend;
    float y = groundHeight(base) - height * level;
    vec3 world = vec3(xz.x, y, xz.y);
    vWorld = world;

    vec3 normal = normalize(vec3(across.x * side * 0.3, -1.0, across.y * side * 0.3));
    // uSunDirection points toward the sun (straight up, (0, -1, 0), by default).
    float sun = max(dot(normal, normalize(uSunDirection)), 0.0);
    vColour = tileData.rgb * (0.55 + 0.45 * level) * (uAmbient + sun * uSunColour);
    gl_Position = uViewProjection * vec4(world, 1.0);
}
