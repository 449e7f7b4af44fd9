#version 330 core
in vec2 vTexCoord;
in vec4 vColor;
flat in int vTexIndex;
in vec2 vPosition;
flat in vec4 vClip;

uniform sampler2D uTextures[8];

out vec4 fragColor;

vec4 sampleSlot(int slot, vec2 uv) {
    if (slot == 0) return texture(uTextures[0], uv);
    if (slot == 1) return texture(uTextures[1], uv);
    if (slot == 2) return texture(uTextures[2], uv);
    if (slot == 3) return texture(uTextures[3], uv);
    if (slot == 4) return texture(uTextures[4], uv);
    if (slot == 5) return texture(uTextures[5], uv);
    if (slot == 6) return texture(uTextures[6], uv);
    if (slot == 7) return texture(uTextures[7], uv);
    return vec4(1.0);
}

void main() {
    // The clip rect is (x0, y0, x1, y1) in the same space as the vertex positions.
    if (vClip.z > vClip.x && (vPosition.x < vClip.x || vPosition.x >= vClip.z || vPosition.y < vClip.y || vPosition.y >= vClip.w)) discard;
    vec4 c = (vTexIndex < 0) ? vColor : sampleSlot(vTexIndex, vTexCoord) * vColor;
    if (c.a <= 0.0) discard;
    fragColor = c;
}
