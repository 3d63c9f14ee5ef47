#version 430 core

// Retained entity instances: bone-skinned from the baked pose buckets, then yawed, pitched and
// placed relative to the camera, interpolated between the previous and the current tick.

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 2) in vec2 UV0;
layout(location = 3) in int BoneIndex;
layout(location = 4) in vec4 Normal;
layout(location = 5) in vec2 MidTexCoord;
layout(location = 6) in vec4 Tangent;
layout(location = 7) in uint InstanceId;

uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform ivec3 CameraBlock;
uniform vec3 CameraFrac;
uniform float EngineTime;
uniform float PartialTick;
uniform sampler2D Sampler2;
uniform vec3 Light0Direction;
uniform vec3 Light1Direction;

// Entity record, 112 bytes = 28 words: previous ivec3 block @0, int drawSlot @12,
// previous vec3 offset @16, previous yaw @28, current ivec3 block @32, int flags @44,
// current vec3 offset @48, current yaw @60, int poseBase @64, int bucketCount @68,
// int boneCount @72, int tint (ARGB, A in the top byte) @76, int packedLight @80, float phase @84,
// float speed @88, float radius @92, previous pitch @96, current pitch @100. Angles in radians.
const int RECORD_WORDS = 28;
const float TAU = 6.28318530718;

layout(std430, binding = 0) readonly buffer Instances {
    int instanceWords[];
};

layout(std430, binding = 4) readonly buffer Poses {
    mat4 poses[];
};

out vec2 texCoord0;
out vec4 vertexColor;
out vec4 lightMapColor;
out float vertexDistance;

float wordFloat(int index) {
    return intBitsToFloat(instanceWords[index]);
}

vec3 wordVec3(int index) {
    return vec3(wordFloat(index), wordFloat(index + 1), wordFloat(index + 2));
}

ivec3 wordIvec3(int index) {
    return ivec3(instanceWords[index], instanceWords[index + 1], instanceWords[index + 2]);
}

// Normal transform of a pose: its cofactor matrix, the inverse transpose up to scale, which stays
// defined for a bone scaled to zero along an axis.
vec3 transformNormal(mat4 pose, vec3 normal) {
    vec3 a = pose[0].xyz;
    vec3 b = pose[1].xyz;
    vec3 c = pose[2].xyz;
    mat3 cofactor = mat3(cross(b, c), cross(c, a), cross(a, b));
    return dot(a, cross(b, c)) < 0.0 ? -(cofactor * normal) : cofactor * normal;
}

vec3 safeNormalize(vec3 v) {
    float len = length(v);
    return len > 1.0e-6 ? v / len : vec3(0.0, 1.0, 0.0);
}

vec4 sampleLightmap(vec2 uv) {
    return texture(Sampler2, clamp(uv / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
}

vec4 mixLight(vec3 normal, vec4 color) {
    float light0 = max(0.0, dot(normalize(Light0Direction), normal));
    float light1 = max(0.0, dot(normalize(Light1Direction), normal));
    float lightAccum = min(1.0, (light0 + light1) * 0.6 + 0.4);
    return vec4(color.rgb * lightAccum, color.a);
}

void main() {
    int base = int(InstanceId) * RECORD_WORDS;
    vec3 previous = vec3(wordIvec3(base) - CameraBlock) + wordVec3(base + 4) - CameraFrac;
    vec3 current = vec3(wordIvec3(base + 8) - CameraBlock) + wordVec3(base + 12) - CameraFrac;
    vec3 origin = mix(previous, current, PartialTick);

    float previousYaw = wordFloat(base + 7);
    float yawDelta = wordFloat(base + 15) - previousYaw;
    yawDelta -= TAU * floor(yawDelta / TAU + 0.5);
    float yawAngle = previousYaw + yawDelta * PartialTick;
    float pitchAngle = mix(wordFloat(base + 24), wordFloat(base + 25), PartialTick);

    int poseBase = instanceWords[base + 16];
    int bucketCount = max(instanceWords[base + 17], 1);
    int boneCount = instanceWords[base + 18];
    int tint = instanceWords[base + 19];
    int packedLight = instanceWords[base + 20];
    float phase = wordFloat(base + 21);
    float speed = wordFloat(base + 22);

    float cycle = fract(EngineTime * speed + phase);
    int bucket = clamp(int(cycle * float(bucketCount)), 0, bucketCount - 1);
    mat4 pose = poses[poseBase + bucket * boneCount + BoneIndex];

    // Matrix4f.rotateY(yaw).rotateX(pitch).
    float cy = cos(yawAngle);
    float sy = sin(yawAngle);
    float cp = cos(pitchAngle);
    float sp = sin(pitchAngle);
    mat3 yaw = mat3(cy, 0.0, -sy, 0.0, 1.0, 0.0, sy, 0.0, cy);
    mat3 pitch = mat3(1.0, 0.0, 0.0, 0.0, cp, sp, 0.0, -sp, cp);
    mat3 orientation = yaw * pitch;

    vec3 relative = origin + orientation * (pose * vec4(Position, 1.0)).xyz;
    vec3 normal = safeNormalize(orientation * transformNormal(pose, Normal.xyz));
    gl_Position = ProjMat * ModelViewMat * vec4(relative, 1.0);

    vec2 lightUv = vec2(packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF);
    lightMapColor = sampleLightmap(lightUv + 8.0);

    vec4 tintColor = vec4((tint >> 16) & 255, (tint >> 8) & 255, tint & 255, (tint >> 24) & 255) / 255.0;
    vertexColor = mixLight(normal, Color * tintColor);
    texCoord0 = UV0;
    vertexDistance = length(relative);
}
