#version 330 core
// The depth passes (the sun's map, the ambient-occlusion heights and bake): depth only.
void main() {
}
