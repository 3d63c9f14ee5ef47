#version 430 core

// Shared fragment stage of the retained block and entity draws: texture, vertex colour and
// lightmap, alpha cutout, then vanilla's linear fog.

uniform sampler2D Sampler0;
uniform float AlphaCutoff;
uniform vec4 FogColor;
uniform float FogStart;
uniform float FogEnd;

in vec2 texCoord0;
in vec4 vertexColor;
in vec4 lightMapColor;
in float vertexDistance;

layout(location = 0) out vec4 fragColor;

vec4 linearFog(vec4 color, float distance) {
    if (distance <= FogStart) {
        return color;
    }
    float fogValue = distance < FogEnd ? smoothstep(FogStart, FogEnd, distance) : 1.0;
    return vec4(mix(color.rgb, FogColor.rgb, fogValue * FogColor.a), color.a);
}

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * lightMapColor;
    if (color.a < AlphaCutoff) {
        discard;
    }
    fragColor = linearFog(color, vertexDistance);
}
