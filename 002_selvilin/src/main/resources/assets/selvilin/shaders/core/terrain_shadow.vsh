#version 450
// Terrain shadow receiver: terrain (wind sway included) passing its camera-relative position on for the shadow lookups.

layout(std140, binding = 1) uniform Projection {
    mat4 ProjMat;
};
layout(std140, binding = 3) uniform ChunkSection {
    mat4 ModelViewMat;
    float ChunkVisibility;
    ivec2 TextureSize;
    ivec3 ChunkPosition;
};
layout(std140, binding = 11) uniform WaveUniforms {
    vec4 WaveParams;     // time (s), wave strength, SSR max distance, SSR quality
    vec4 CelestialParams; // 0, night blend, sun visibility, moon visibility
    vec4 SunDirection;
    vec4 MoonDirection;
};

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in ivec2 UV2;

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out float vertexDistance;
layout(location = 3) out vec3 worldPos;

void main() {
    vec3 pos = Position + vec3(ChunkPosition);
    // Tags in the low light bits: 2 wind, 4 anchored (plants), 8 top vertex.
    int tags = UV2.x & 15;
    if ((tags & 2) != 0 && ((tags & 4) == 0 || (tags & 8) != 0)) {
        pos.xz += 0.06 * sin(WaveParams.x * 2.0 + pos.x + pos.z) * vec2(1.0, 0.6);
    }
    worldPos = pos;
    vec4 viewPos = ModelViewMat * vec4(pos, 1.0);
    gl_Position = ProjMat * viewPos;
    vertexDistance = length(viewPos.xyz);
    vertexColor = Color * (0.2 + 0.8 * max(UV2.x & 240, UV2.y) / 240.0);
    texCoord0 = UV0;
}
