#version 330 core
// Instanced, attributeless quads: one instance per particle slot, four strip vertices each.
// The slot's emitter is found from uStart; its position follows from the emitter box, its age
// (uNow against a per-slot phase), its motion, the wind and the rise. Y grows downwards.
const int MAX_EMITTERS = 32;

uniform mat4 uViewProjection;
uniform vec3 uCamera;
uniform float uNow;
uniform vec3 uWind;
uniform int uAsh;
uniform int uEmitterCount;
uniform int uEmitterBase;
uniform vec4 uBoxMin[MAX_EMITTERS];  // xyz = box minimum, w = size factor
uniform vec4 uBoxMax[MAX_EMITTERS];  // xyz = box maximum, w = life in seconds
uniform vec4 uMotion[MAX_EMITTERS];  // xyz = velocity, w = drag
uniform vec4 uWindow[MAX_EMITTERS];  // x = from, y = until, z = rise, w = 1 to follow the camera
uniform vec4 uPortal[MAX_EMITTERS];  // x = half width, y = half height, z = cos yaw, w = sin yaw
uniform vec4 uTint[MAX_EMITTERS];    // rgb = colour, w = intensity (0 = no tint)
uniform vec4 uBurst[MAX_EMITTERS];   // x = radial speed, y = cos half-angle, z = gravity, w = 1 for a burst
uniform int uStart[MAX_EMITTERS + 1];
uniform int uEffect[MAX_EMITTERS];

out vec2 vCorner;
out vec4 vColour;
flat out int vEffect;

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec3 hash3(vec2 p) {
    return vec3(hash(p), hash(p + vec2(17.31, 5.17)), hash(p + vec2(3.71, 41.9)));
}

void main() {
    int instance = gl_InstanceID;
    int e = 0;
    for (int i = 0; i < uEmitterCount; i++) {
        if (instance >= uStart[i] && instance < uStart[i + 1]) {
            e = i;
            break;
        }
    }
    float slot = float(instance - uStart[e]);
    float id = float(uEmitterBase + e);
    vec2 corner = vec2(float(gl_VertexID & 1), float((gl_VertexID >> 1) & 1)) * 2.0 - 1.0;
    vCorner = corner;

    float life = max(uBoxMax[e].w, 0.001);
    float born;
    float age;
    vec2 seed;
    if (uBurst[e].w > 0.5) {
        // A burst: every slot leaves the box centre at the window start.
        born = uWindow[e].x;
        age = uNow - born;
        seed = vec2(id, slot);
    } else {
        // A steady emitter: each slot runs its own cycle, offset by a per-slot phase, and takes a
        // fresh position every cycle.
        float t = uNow + hash(vec2(id, slot)) * life;
        float cycle = floor(t / life);
        age = t - cycle * life;
        born = uNow - age;
        seed = vec2(id * 31.0 + cycle, slot);
    }
    bool alive = age >= 0.0 && age <= life && born >= uWindow[e].x && born <= uWindow[e].y;

    vec3 r = hash3(seed);
    vec3 boxMin = uBoxMin[e].xyz;
    vec3 boxMax = uBoxMax[e].xyz;
    vec3 start;
    if (uBurst[e].w > 0.5) {
        start = (boxMin + boxMax) * 0.5;
    } else if (uPortal[e].x > 0.0) {
        // Effects with a portal quad spawn on the quad, standing at the box centre and facing yaw.
        vec3 right = vec3(uPortal[e].z, 0.0, uPortal[e].w);
        start = (boxMin + boxMax) * 0.5 + right * (r.x * 2.0 - 1.0) * uPortal[e].x
            + vec3(0.0, (r.y * 2.0 - 1.0) * max(uPortal[e].y, uPortal[e].x), 0.0);
    } else {
        start = mix(boxMin, boxMax, r);
    }

    vec3 velocity = uMotion[e].xyz;
    if (uBurst[e].w > 0.5) {
        // Random direction inside the cone about "up" (negative y), at the radial speed.
        float cosHalf = uBurst[e].y;
        float c = mix(1.0, cosHalf, r.x);
        float s = sqrt(max(0.0, 1.0 - c * c));
        float a = r.y * 6.2831853;
        velocity += vec3(cos(a) * s, -c, sin(a) * s) * uBurst[e].x;
    }
    float drag = uMotion[e].w;
    float travel = drag > 0.0 ? (1.0 - exp(-drag * age)) / drag : age;
    vec3 position = start + velocity * travel + uWind * age;
    position.y -= uWindow[e].z * age;
    position.y += 0.5 * uBurst[e].z * age * age;
    if (uWindow[e].w > 0.5) position += uCamera;

    float size = 10.0 * max(uBoxMin[e].w, 0.05);
    vec3 toCamera = normalize(uCamera - position + vec3(0.0, 0.0, 0.0001));
    vec3 right = normalize(cross(vec3(0.0, 1.0, 0.0), toCamera) + vec3(0.0001, 0.0, 0.0));
    vec3 up = cross(toCamera, right);
    vec3 world = position + (right * corner.x + up * corner.y) * size;
    vEffect = uEffect[e];

    float f = age / life;
    float fade = smoothstep(0.0, 0.1, f) * (1.0 - smoothstep(0.7, 1.0, f));
    vec3 colour;
    if (uTint[e].w > 0.0) {
        colour = uTint[e].rgb * uTint[e].w;
    } else if (uAsh == 1) {
        colour = vec3(0.55);
    } else {
        // Embers flicker from orange to yellow.
        colour = mix(vec3(1.0, 0.35, 0.08), vec3(1.0, 0.75, 0.3), hash(seed + vec2(uNow * 0.01, 0.0))) * 1.5;
    }
    vColour = vec4(colour, alive ? fade : 0.0);
    gl_Position = alive ? uViewProjection * vec4(world, 1.0) : vec4(2.0, 2.0, 2.0, 1.0);
}
