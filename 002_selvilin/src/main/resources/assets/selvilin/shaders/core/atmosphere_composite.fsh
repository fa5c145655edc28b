#version 450
// Atmosphere: distance haze in the sky colour, thicker in rain, and a sun glow toward the sun.

layout(binding = 0) uniform sampler2D SceneColorSampler;
layout(binding = 1) uniform sampler2D SceneDepthSampler;
layout(std140, binding = 2) uniform AtmosphereParams {
    mat4 ProjMat;
    mat4 InverseProjMat;
    vec4 SunDirectionVisibility; // view-space sun direction, sun visibility
    vec4 UpDirectionRain;        // view-space up, rain factor
    vec4 SkyColorFog;            // sky colour, fog intensity
    vec4 SunColorShafts;         // sun colour, shaft intensity
    vec4 ScreenSamples;          // screen width, height, sample count, render distance end
    vec4 FogDistances;           // render distance start, end, sky fog end, environmental fog end
};

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 scene = texture(SceneColorSampler, texCoord);
    vec4 pos = InverseProjMat * vec4(texCoord * 2.0 - 1.0, texture(SceneDepthSampler, texCoord).r * 2.0 - 1.0, 1.0);
    vec3 viewPos = pos.xyz / pos.w;
    float haze = clamp((length(viewPos) - FogDistances.x) / (FogDistances.w - FogDistances.x), 0.0, 1.0);
    haze *= SkyColorFog.w * (1.0 + UpDirectionRain.w);
    float glow = pow(max(dot(normalize(viewPos), SunDirectionVisibility.xyz), 0.0), 8.0) * SunDirectionVisibility.w;
    vec3 color = mix(scene.rgb, SkyColorFog.rgb, clamp(haze, 0.0, 1.0)) + SunColorShafts.rgb * SunColorShafts.w * glow;
    fragColor = vec4(color, scene.a);
}
