#version 450
// Bloom downsample: box average of the 2x2 source texels under each target texel.

layout(binding = 0) uniform sampler2D BloomSourceSampler;
layout(std140, binding = 1) uniform BloomParams {
    vec4 Sizes;        // source width, height, target width, height
    vec4 BlurTimeLuma; // blur direction x, y (texels), frame time (s), target luminance (current exposure in prefilter and composite)
    vec4 BloomShape;   // threshold, knee, intensity, dark adapt speed
    vec4 AdaptRange;   // bright adapt speed, min exposure, max exposure, 0
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
    vec2 texel = 0.5 / Sizes.xy;
    vec3 sum = vec3(0.0);
    for (int i = 0; i < 4; i++) {
        sum += texture(BloomSourceSampler, texCoord + (vec2(i & 1, i >> 1) * 2.0 - 1.0) * texel).rgb;
    }
    fragColor = vec4(sum * 0.25, 1.0);
}
