#version 450
// Exposure adapt: moves last frame's exposure toward the one that brings the average luminance to the target.

layout(binding = 0) uniform sampler2D AverageLuminanceSampler;
layout(binding = 1) uniform sampler2D PreviousExposureSampler;
layout(std140, binding = 2) uniform BloomParams {
    vec4 Sizes;        // source width, height, target width, height
    vec4 BlurTimeLuma; // blur direction x, y (texels), frame time (s), target luminance (current exposure in prefilter and composite)
    vec4 BloomShape;   // threshold, knee, intensity, dark adapt speed
    vec4 AdaptRange;   // bright adapt speed, min exposure, max exposure, 0
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
    float average = max(texture(AverageLuminanceSampler, vec2(0.5)).r, 1e-4);
    float previous = texture(PreviousExposureSampler, vec2(0.5)).r;
    float target = clamp(BlurTimeLuma.w / average, AdaptRange.y, AdaptRange.z);
    float speed = target > previous ? AdaptRange.x : BloomShape.w;
    fragColor = vec4(vec3(mix(previous, target, 1.0 - exp(-BlurTimeLuma.z * speed))), 1.0);
}
