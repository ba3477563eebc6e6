// Decals (items on the floor, monster condition icons), drawn by the DecalBatch.
// a_position is already in world space; u_model is applied all the same.
attribute vec4 a_position;
attribute vec4 a_color;
attribute vec2 a_texCoord0;

uniform mat4 u_projView;
uniform mat4 u_model;
uniform vec3 u_lightPos;

varying vec4 v_color;
varying vec2 v_texCoord;
varying vec3 v_fromLight;

void main() {
	vec4 pos = u_model * a_position;
	v_fromLight = pos.xyz - u_lightPos;
	v_color = a_color;
	v_texCoord = a_texCoord0;
	gl_Position = u_projView * pos;
}
