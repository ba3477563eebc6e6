// Glowing trail along the spell gesture being drawn (SpellGesture). Each point of the path
// carries ten particles (quads) in screen pixels; a_position.z numbers the particle and
// a_texcoord is the quad corner (+-1). Particles sparkle round their point and shoot outwards.
attribute vec3 a_position;
attribute vec2 a_texcoord;

uniform mat4 view_proj_matrix;
uniform float time;
uniform float particleSpeed;
uniform float particleSpread;      // pixels
uniform float particleSystemShape; // higher: particles stay near the path longer

varying vec2 v_corner;
varying float v_life;

float hash(float n) {
	return fract(sin(n) * 43758.5453);
}

void main() {
	float seed = a_position.z;
	float life = fract(hash(seed) + particleSpeed * time);
	float angle = 6.2832 * hash(seed + 1.0);
	vec2 drift = particleSpread * pow(life, particleSystemShape) * vec2(cos(angle), sin(angle));
	v_corner = a_texcoord;
	v_life = life;
	gl_Position = view_proj_matrix * vec4(a_position.xy + drift, 0.0, 1.0);
}
