#version 450
// AO apply: scene colour darkened by the denoised AO factor.

layout(binding = 0) uniform sampler2D AOBlurredSampler;
layout(binding = 1) uniform sampler2D SceneColorSampler;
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
    vec4 scene = texture(SceneColorSampler, texCoord);
    fragColor = vec4(scene.rgb * texture(AOBlurredSampler, texCoord).r, scene.a);
}
