#ifdef GL_ES
precision mediump float;
#endif

uniform float u_time; // 0..1 over the swipe

varying vec4 v_color;
varying float v_along;

void main() {
	// The blade's head runs along the strip; the trail behind it fades out.
	float head = 0.25 + u_time;
	float trail = clamp(1.0 - (head - v_along) * 1.5, 0.0, 1.0) * step(v_along, head);
	gl_FragColor = vec4(v_color.rgb, v_color.a * trail);
}
