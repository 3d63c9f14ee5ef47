#version 330 core

// ChaosLib's skinned entity core shader, which the legacy backend draws each mesh with: every vertex is moved by the
// matrix of its bone, read from a float texture buffer of four texels per matrix.

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in int BoneIndex;
layout(location = 4) in vec4 Normal;

uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform mat4 PoseMat;
uniform samplerBuffer Poses;
uniform int PoseBase;
uniform sampler2D Sampler2;
uniform ivec2 LightUv;
uniform vec4 ColorModulator;
uniform vec3 Light0Direction;
uniform vec3 Light1Direction;

out vec2 texCoord0;
out vec4 vertexColor;
out vec4 lightMapColor;
out float vertexDistance;

mat4 boneMatrix(int bone) {
    int texel = (PoseBase + bone) * 4;
    return mat4(texelFetch(Poses, texel), texelFetch(Poses, texel + 1), texelFetch(Poses, texel + 2), texelFetch(Poses, texel + 3));
}

void main() {
    mat4 model = PoseMat * boneMatrix(BoneIndex);
    vec4 viewPosition = ModelViewMat * model * vec4(Position, 1.0);
    gl_Position = ProjMat * viewPosition;
    vertexDistance = length(viewPosition.xyz);

    vec3 normal = normalize(mat3(model) * Normal.xyz);
    float light = max(0.0, dot(normalize(Light0Direction), normal)) + max(0.0, dot(normalize(Light1Direction), normal));
    vertexColor = vec4(Color.rgb * min(1.0, light * 0.6 + 0.4), Color.a) * ColorModulator;
    lightMapColor = texture(Sampler2, clamp((vec2(LightUv) + 8.0) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
    texCoord0 = UV0;
}
