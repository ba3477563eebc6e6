// Weapon swipe (SlashEffect): a strip along x = 0..1, already in clip space after u_projView.
attribute vec4 a_position;
attribute vec4 a_color;

uniform mat4 u_projView;

varying vec4 v_color;
varying float v_along;

void main() {
	v_color = a_color;
	v_along = a_position.x;
	gl_Position = u_projView * a_position;
}
