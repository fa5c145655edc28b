// Stand-in for the game's entity shader: places entity vertices and lights them from their packed light.
#version 450

layout(std140, binding = 1) uniform Projection {
    mat4 ProjMat;
};
layout(std140, binding = 3) uniform DynamicTransforms {
    mat4 ModelViewMat;
};

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in ivec2 UV2;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out float vertexDistance;

void main() {
    vec4 viewPos = ModelViewMat * vec4(Position, 1.0);
    gl_Position = ProjMat * viewPos;
    vertexDistance = length(viewPos.xyz);
    vertexColor = Color * (0.2 + 0.8 * max(UV2.x, UV2.y) / 240.0);
    texCoord0 = UV0;
}
