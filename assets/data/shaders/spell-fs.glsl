#ifdef GL_ES
precision mediump float;
#endif

uniform float particleShape; // softness of the round sprite

varying vec2 v_corner;
varying float v_life;

void main() {
	float glow = pow(max(1.0 - dot(v_corner, v_corner), 0.0), particleShape) * (1.0 - v_life);
	gl_FragColor = vec4(0.55, 0.75, 1.0, glow); // drawn with SRC_ALPHA, ONE
}
