// Low-quality model shader, used by the ModelBatch through DefaultShaderProvider when the
// shader quality is 0. DefaultShader puts #defines in front (normalFlag, lightingFlag,
// numPointLights, diffuseTextureFlag, boneWeight0Flag, numBones, ...) and sets the uniforms.
// Lighting is per vertex and from the point lights only (the game's ambient light is black).
attribute vec3 a_position;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;
varying vec3 v_light;

#ifdef diffuseTextureFlag
attribute vec2 a_texCoord0;
uniform vec4 u_diffuseUVTransform;
varying vec2 v_diffuseUV;
#endif

#if defined(boneWeight0Flag) && defined(numBones)
#if numBones > 0
#define skinningFlag
uniform mat4 u_bones[numBones];
attribute vec2 a_boneWeight0;
#ifdef boneWeight1Flag
attribute vec2 a_boneWeight1;
#endif
#ifdef boneWeight2Flag
attribute vec2 a_boneWeight2;
#endif
#ifdef boneWeight3Flag
attribute vec2 a_boneWeight3;
#endif
#endif
#endif

#if defined(lightingFlag) && defined(normalFlag) && defined(numPointLights)
#if numPointLights > 0
#define pointLightsFlag
attribute vec3 a_normal;
uniform mat3 u_normalMatrix;
struct PointLight {
	vec3 color;
	vec3 position;
};
uniform PointLight u_pointLights[numPointLights];
#endif
#endif

void main() {
#ifdef diffuseTextureFlag
	v_diffuseUV = u_diffuseUVTransform.xy + a_texCoord0 * u_diffuseUVTransform.zw;
#endif
	mat4 world = u_worldTrans;
#ifdef skinningFlag
	mat4 skin = a_boneWeight0.y * u_bones[int(a_boneWeight0.x)];
#ifdef boneWeight1Flag
	skin += a_boneWeight1.y * u_bones[int(a_boneWeight1.x)];
#endif
#ifdef boneWeight2Flag
	skin += a_boneWeight2.y * u_bones[int(a_boneWeight2.x)];
#endif
#ifdef boneWeight3Flag
	skin += a_boneWeight3.y * u_bones[int(a_boneWeight3.x)];
#endif
	world = world * skin;
#endif
	vec4 pos = world * vec4(a_position, 1.0);
	gl_Position = u_projViewTrans * pos;

#ifdef pointLightsFlag
#ifdef skinningFlag
	vec3 normal = normalize((world * vec4(a_normal, 0.0)).xyz);
#else
	vec3 normal = normalize(u_normalMatrix * a_normal);
#endif
	v_light = vec3(0.0);
	for (int i = 0; i < numPointLights; i++) {
		vec3 toLight = u_pointLights[i].position - pos.xyz;
		float dist2 = dot(toLight, toLight);
		float lambert = max(dot(normal, toLight * inversesqrt(dist2)), 0.0);
		v_light += u_pointLights[i].color * lambert / (1.0 + dist2);
	}
#else
	v_light = vec3(1.0);
#endif
}
