#version 450
// Bloom blur: 9-tap Gaussian along the pass's blur direction.

layout(binding = 0) uniform sampler2D BloomSourceSampler;
layout(std140, binding = 1) uniform BloomParams {
    vec4 Sizes;        // source width, height, target width, height
    vec4 BlurTimeLuma; // blur direction x, y (texels), frame time (s), target luminance (current exposure in prefilter and composite)
    vec4 BloomShape;   // threshold, knee, intensity, dark adapt speed
    vec4 AdaptRange;   // bright adapt speed, min exposure, max exposure, 0
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

const float WEIGHTS[5] = float[](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);

void main() {
    vec2 texelStep = BlurTimeLuma.xy / Sizes.xy;
    vec3 sum = texture(BloomSourceSampler, texCoord).rgb * WEIGHTS[0];
    for (int i = 1; i < 5; i++) {
        sum += (texture(BloomSourceSampler, texCoord + texelStep * float(i)).rgb
            + texture(BloomSourceSampler, texCoord - texelStep * float(i)).rgb) * WEIGHTS[i];
    }
    fragColor = vec4(sum, 1.0);
}
