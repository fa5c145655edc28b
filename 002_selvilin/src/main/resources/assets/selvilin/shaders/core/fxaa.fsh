#version 450
// FXAA: where the luma contrast around a pixel is high, blends it with its neighbours along the edge.

layout(binding = 0) uniform sampler2D SceneColorSampler;

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

float luma(vec2 uv) {
    return dot(texture(SceneColorSampler, uv).rgb, vec3(0.299, 0.587, 0.114));
}

void main() {
    vec2 texel = 1.0 / vec2(textureSize(SceneColorSampler, 0));
    vec4 center = texture(SceneColorSampler, texCoord);
    float north = luma(texCoord - vec2(0.0, texel.y));
    float south = luma(texCoord + vec2(0.0, texel.y));
    float west = luma(texCoord - vec2(texel.x, 0.0));
    float east = luma(texCoord + vec2(texel.x, 0.0));
    float lumaCenter = dot(center.rgb, vec3(0.299, 0.587, 0.114));
    float range = max(max(max(north, south), max(west, east)), lumaCenter) - min(min(min(north, south), min(west, east)), lumaCenter);
    if (range < max(0.0312, lumaCenter * 0.125)) {
        fragColor = center;
        return;
    }
    // A horizontal edge (luma changes north to south) is blended along x, a vertical one along y.
    vec2 along = abs(north + south - 2.0 * lumaCenter) >= abs(west + east - 2.0 * lumaCenter) ? vec2(texel.x, 0.0) : vec2(0.0, texel.y);
    vec3 blend = (texture(SceneColorSampler, texCoord - along).rgb + texture(SceneColorSampler, texCoord + along).rgb) * 0.5;
    fragColor = vec4(mix(center.rgb, blend, 0.5), center.a);
}
