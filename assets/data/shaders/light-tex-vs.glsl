// Wall writing (TextObject): a textured quad lit by the party's torch.
// u_projView is camera.combined times the model matrix; u_model alone gives world space.
attribute vec4 a_position;
attribute vec2 a_texCoord0;

uniform mat4 u_projView;
uniform mat4 u_model;
uniform vec3 u_lightPos;

varying vec2 v_texCoord;
varying vec3 v_toLight;

void main() {
	v_toLight = u_lightPos - (u_model * a_position).xyz;
	v_texCoord = a_texCoord0;
	gl_Position = u_projView * a_position;
}
