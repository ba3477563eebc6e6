// Teleport sparkles (TeleportEffect): the particle scheme of flame-vs.glsl, but the sparkles
// swirl round the column as they rise, and the whole effect swells and fades over its duration.
attribute vec3 rm_Vertex;

uniform mat4 view_proj_matrix;
uniform mat4 view_inverse_matrix;
uniform float time_0_X;
uniform float duration;
uniform float particleSystemHeight;
uniform float particleSpeed;
uniform float particleStartSpread;
uniform float particleSpread;
uniform float particleSystemShape;
uniform float particleSize;

varying vec2 v_corner;
varying float v_fade;

float hash(float n) {
	return fract(sin(n) * 43758.5453);
}

void main() {
	float seed = rm_Vertex.z;
	float life = fract(hash(seed) + particleSpeed * time_0_X);
	float angle = 6.2832 * (hash(seed + 1.0) + 2.0 * life);
	float radius = particleStartSpread + particleSpread * hash(seed + 2.0) * pow(life, particleSystemShape);
	// the column is centred on the effect's position
	vec3 pos = vec3(radius * cos(angle), particleSystemHeight * (life - 0.5), radius * sin(angle));
	pos += particleSize * (rm_Vertex.x * view_inverse_matrix[0].xyz + rm_Vertex.y * view_inverse_matrix[1].xyz);
	v_corner = rm_Vertex.xy;
	v_fade = sin(3.1416 * clamp(time_0_X / duration, 0.0, 1.0)) * sin(3.1416 * life);
	gl_Position = view_proj_matrix * vec4(pos, 1.0);
}
