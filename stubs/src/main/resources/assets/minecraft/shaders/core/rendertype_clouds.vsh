// Stand-in for the game's cloud shader: builds one flat cell per six vertices on a 64-cell-wide grid around the camera.
#version 450

layout(std140, binding = 0) uniform Projection {
    mat4 ProjMat;
};
layout(std140, binding = 2) uniform CloudInfo {
    vec4 CloudColor;
    vec3 CloudOffset;
    float CellSize;
};

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out float vertexDistance;

const ivec2 CORNERS[6] = ivec2[](ivec2(0, 0), ivec2(1, 0), ivec2(1, 1), ivec2(1, 1), ivec2(0, 1), ivec2(0, 0));

void main() {
    int cell = gl_VertexIndex / 6;
    vec2 cellPos = vec2(cell % 64 - 32, cell / 64 - 32) + vec2(CORNERS[gl_VertexIndex % 6]);
    vec3 pos = vec3(cellPos.x * CellSize, 0.0, cellPos.y * CellSize) + vec3(mod(CloudOffset.x, CellSize), CloudOffset.y, mod(CloudOffset.z, CellSize));
    gl_Position = ProjMat * vec4(pos, 1.0);
    vertexDistance = length(pos);
    vertexColor = CloudColor;
}
