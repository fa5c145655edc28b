#version 450
// Terrain shadow caster: writes depth only; cutout texels below ALPHA_CUTOUT cast no shadow.

layout(binding = 0) uniform sampler2D Sampler0;

layout(location = 0) in vec2 texCoord0;

void main() {
#ifdef ALPHA_CUTOUT
    if (texture(Sampler0, texCoord0).a < ALPHA_CUTOUT) {
        discard;
    }
#endif
}
