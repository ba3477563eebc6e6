// Level walls, floors, ceilings and bars (DungeonLevelMesh) and wall doors (DoorObject),
// lit per pixel by the party's torch through a normal map. u_lightPos is in the same space
// as a_position: world space for the level, the door's own space for a door.
attribute vec3 a_position;
attribute vec3 a_normal;
attribute vec3 a_tangent;
attribute vec2 a_texCoord0;

uniform mat4 u_projView;
uniform vec3 u_lightPos;

varying vec2 v_texCoord;
varying vec3 v_toLight; // surface to light, in tangent space

void main() {
	vec3 n = normalize(a_normal);
	vec3 t = normalize(a_tangent);
	vec3 b = cross(n, t);
	vec3 toLight = u_lightPos - a_position;
	v_toLight = vec3(dot(toLight, t), dot(toLight, b), dot(toLight, n));
	v_texCoord = a_texCoord0;
	gl_Position = u_projView * vec4(a_position, 1.0);
}
