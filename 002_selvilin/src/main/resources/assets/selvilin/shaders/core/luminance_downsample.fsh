#version 450
// Luminance downsample: average luminance of the 2x2 scene texels under each target texel.

layout(binding = 0) uniform sampler2D SceneColorSampler;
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
    float luma = 0.0;
    for (int i = 0; i < 4; i++) {
        vec2 offset = vec2(i & 1, i >> 1) * 2.0 - 1.0;
        luma += dot(texture(SceneColorSampler, texCoord + offset * texel).rgb, vec3(0.2126, 0.7152, 0.0722));
    }
    fragColor = vec4(vec3(luma * 0.25), 1.0);
}
