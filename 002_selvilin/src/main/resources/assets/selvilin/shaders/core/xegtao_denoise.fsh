#version 450
// AO denoise: 3x3 blur of the raw AO, each tap weighted down by its depth difference from the centre.

layout(binding = 0) uniform sampler2D AORawSampler;
layout(binding = 1) uniform sampler2D DepthBufferSampler;
layout(std140, binding = 2) uniform AOParams {
    mat4 InverseProjectionMatrix;
    mat4 ProjectionMatrix;
    vec4 RadiusFalloffIntensityBias; // effect radius, falloff range, intensity, normal bias
    vec4 SlicesStepsBeta;            // slice count, steps per slice, denoise blur beta, 0
    vec4 ScreenAndAOSize;            // screen width, height, AO width, height
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
    vec2 texel = 1.0 / ScreenAndAOSize.zw;
    float centerDepth = texture(DepthBufferSampler, texCoord).r;
    float sum = 0.0;
    float weights = 0.0;
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            vec2 uv = texCoord + vec2(x, y) * texel;
            float weight = exp(-abs(texture(DepthBufferSampler, uv).r - centerDepth) / SlicesStepsBeta.z * 100.0);
            sum += texture(AORawSampler, uv).r * weight;
            weights += weight;
        }
    }
    fragColor = vec4(vec3(sum / weights), 1.0);
}
