#version 450
// Entity shadow caster: transforms view-space entity vertices by the entity light matrix.

layout(std140, binding = 3) uniform DynamicTransforms {
    mat4 ModelViewMat;
};
layout(std140, binding = 4) uniform EntityShadowMatrices {
    mat4 LightEntityMat; // view-space position to light clip space
    mat4 ViewRotInv;     // view space back to camera-relative world space
};

layout(location = 0) in vec3 Position;
layout(location = 2) in vec2 UV0;

layout(location = 0) out vec2 texCoord0;

void main() {
    gl_Position = LightEntityMat * ModelViewMat * vec4(Position, 1.0);
    texCoord0 = UV0;
}
