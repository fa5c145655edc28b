#version 450
// Volumetric clouds composite: lays the traced clouds over the sky (pixels at the far plane) of the scene.

layout(binding = 0) uniform sampler2D SceneColorSampler;
layout(binding = 1) uniform sampler2D SceneDepthSampler;
layout(binding = 2) uniform sampler2D CloudTraceSampler;

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 scene = texture(SceneColorSampler, texCoord);
    vec4 clouds = texture(CloudTraceSampler, texCoord) * (texture(SceneDepthSampler, texCoord).r >= 1.0 ? 1.0 : 0.0);
    fragColor = vec4(scene.rgb * (1.0 - clouds.a) + clouds.rgb, scene.a);
}
