// Fire particles (Flames, FlamesFront). Six vertices per particle: rm_Vertex.xy is the quad
// corner (+-1), rm_Vertex.z its index scaled to 0..1.
// Particles rise along the system's local y axis, spreading out; the quads face the camera.
attribute vec3 rm_Vertex;

uniform mat4 view_proj_matrix;    // projection * view * placement of the system
uniform mat4 view_inverse_matrix; // its columns 0 and 1: the camera's right and up axes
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
	float life = fract(hash(seed) + particleSpeed * time_0_X); // 0 = born at the base
	float angle = 6.2832 * hash(seed + 1.0);
	float radius = particleStartSpread + particleSpread * hash(seed + 2.0) * pow(life, particleSystemShape);
	vec3 pos = vec3(radius * cos(angle), particleSystemHeight * life, radius * sin(angle));
	pos += particleSize * (rm_Vertex.x * view_inverse_matrix[0].xyz + rm_Vertex.y * view_inverse_matrix[1].xyz);
	v_corner = rm_Vertex.xy;
	// dims as it rises; the whole fire dies out over its last half second
	v_fade = (1.0 - life) * clamp((duration - time_0_X) * 2.0, 0.0, 1.0);
	gl_Position = view_proj_matrix * vec4(pos, 1.0);
}
