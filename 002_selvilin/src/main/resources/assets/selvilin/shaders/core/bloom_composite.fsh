#version 450
// Bloom composite: exposed scene colour plus the two blurred bloom levels, scaled by the intensity.

layout(binding = 0) uniform sampler2D SceneColorSampler;
layout(binding = 1) uniform sampler2D BloomBlurSampler0;
layout(binding = 2) uniform sampler2D BloomBlurSampler1;
layout(std140, binding = 3) uniform BloomParams {
    vec4 Sizes;        // source width, height, target width, height
    vec4 BlurTimeLuma; // blur direction x, y (texels), frame time (s), target luminance (current exposure in prefilter and composite)
    vec4 BloomShape;   // threshold, knee, intensity, dark adapt speed
    vec4 AdaptRange;   // bright adapt speed, min exposure, max exposure, 0
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 scene = texture(SceneColorSampler, texCoord);
    vec3 bloom = texture(BloomBlurSampler0, texCoord).rgb + texture(BloomBlurSampler1, texCoord).rgb;
    fragColor = vec4(scene.rgb * BlurTimeLuma.w + bloom * BloomShape.z, scene.a);
}
