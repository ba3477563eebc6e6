/*
 * Base for 3D objects driven by a libGDX AnimationController. A named action maps either to a
 * whole animation in the model or to a keyframe range of a main animation given by ModelInfo split
 * data. startAnimation sets looping base animations, while actionAnimation and queueAnimation play
 * one run with this object as listener. The keyframe setters seek within the current animation.
 * Requests to startAnimation made while the controller is advancing are stored and replayed
 * afterwards. update also watches draw and sheath progress to set holdWeapon, which render uses to
 * pick the drawn or sheathed weapon nodes.
 */
package com.cs.dungeon.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.util.ModelInfo;

public abstract class DungeonAnimatedObject extends DungeonObject implements AnimationController.AnimationListener {
	
	/**
	 * Seconds of blending between animations.
	 */
	private final float TRANSITION_TIME = 0.25f;
	/**
	 * Static and reused: render resets it to identity on every call before building this object's
	 * matrix.
	 */
	static final Matrix4 transform = new Matrix4();
	protected ModelInstance modelInstance;
	protected float z;
	protected boolean animating;
	protected boolean holdWeapon;
	protected ModelInfo modelInfo;
	protected BoundingBox bbox;
	private AnimationController animationController;
	private String previousAnimId, currentAnimId, startAnim;
	/**
	 * True only while animationController.update runs. Listener callbacks that call startAnimation
	 * then park the name in startAnim instead of switching the controller mid-update.
	 */
	private boolean updating;
	
	public DungeonAnimatedObject(ModelInfo modelInfo, int x, int y, int dir) {
		super(x, y, dir);
		init(modelInfo);
	}
	
	public DungeonAnimatedObject(ModelInfo modelInfo, JsonValue obj) {
		super(obj);
		init(modelInfo);
	}

	private void init(ModelInfo modelInfo) {
		this.modelInfo = modelInfo;
		modelInstance = new ModelInstance(modelInfo.model);
		animationController = new AnimationController(modelInstance);
		animationController.allowSameAnimation = true;
		animating = false;
		holdWeapon = false;
		updating = false;
		bbox = modelInfo.getBBox();
		// Centres the model on x and z and puts its lowest point at y 0.
		modelOffset = new Vector3(-bbox.getCenter().x, -bbox.getMin().y, -bbox.getCenter().z);
		// For models at scale 0.1, the offset drops a further 0.21/0.1 = 2.1 model units, which
		// the scale turns into 0.21 world units.
		if (modelInfo.modelScale==0.1f)
			this.modelOffset.y -= 0.21f / modelInfo.modelScale;
	}
	
	@Override
	public void onEnd(AnimationController.AnimationDesc animation) {
		animationFinished(animation);
	}

	@Override
	public void onLoop(AnimationController.AnimationDesc animation) {
		animationFinished(animation);
	}
	
	protected void animationFinished(AnimationController.AnimationDesc animation) {
	}
	
	protected AnimationController.AnimationDesc getQueuedAnimation() {
		return animationController.queued;
	}
	
	protected void setAnimationFirstKeyframe(String action) {
		ModelInfo.AnimationSplitData animationSplitData = null;
		// A name that is not a model animation falls back to split data. A name found in neither
		// is logged and ignored.
		if (modelInfo.model.getAnimation(action)==null) {
			animationSplitData = modelInfo.getAnimationSplitData(action);
			if (animationSplitData==null) {
				System.out.println("Missing animation " + action);
				return;
			}				
		}
		if (animationSplitData!=null) {
			// Keyframes convert at 33.33333 ms each, so keyframe 60 gives 60*33.33333/1000 ≈ 2.0
			// seconds.
			float time = 33.33333f * animationSplitData.getStartKeyframe() / 1000f;
			animationController.current.time = time;
			animationController.current.loopCount = 1;
		}
	}
	
	protected void setAnimationLastKeyframe(String action) {
		ModelInfo.AnimationSplitData animationSplitData = null;
		if (modelInfo.model.getAnimation(action)==null) {
			animationSplitData = modelInfo.getAnimationSplitData(action);
			if (animationSplitData==null) {
				System.out.println("Missing animation " + action);
				return;
			}				
		}
		if (animationSplitData==null) {
			// A whole animation starts at an offset equal to its duration and plays once, so it
			// sits on its last frame.
			animationController.setAnimation(action, modelInfo.model.getAnimation(action).duration, -1, 1, 1, null);
		} else {
			// Outside an update, the instance's first animation is made current before seeking.
			if (!updating) animationController.setAnimation(modelInstance.animations.get(0).id);
			float time = (33.33333f * animationSplitData.getEndKeyframe() / 1000f) - animationController.current.offset;
			// Time is relative to the current offset, and 0.1 s is taken off to land just before
			// the end keyframe.
			animationController.current.time = time-0.1f;
			animationController.current.loopCount = 1;
		}
	}
	
	protected void actionAnimation(String action) {
		System.out.println("Action anim "+action);
		ModelInfo.AnimationSplitData animationSplitData = null;
		if (modelInfo.model.getAnimation(action)==null) {
			animationSplitData = modelInfo.getAnimationSplitData(action);
			if (animationSplitData==null) {
				System.out.println("Missing animation " + action);
				return;
			}				
		}
		if (animationSplitData==null) {
			// Plays once at speed 1, blending over TRANSITION_TIME, and calls animationFinished
			// when it ends.
			animationController.action(action, 1, 1f, this, TRANSITION_TIME); 
		} else {
			float startTime = 33.33333f * animationSplitData.getStartKeyframe() / 1000f;
			float endTime = 33.33333f * animationSplitData.getEndKeyframe() / 1000f;
			// Only the keyframe range of the main animation plays. Start 30 and end 60 give an
			// offset of 1.0 s and a duration of 1.0 s.
			animationController.action(animationSplitData.getMainAnim(), startTime, endTime - startTime, 1, 1, this, TRANSITION_TIME);
		}
	}
	
	protected void queueAnimation(String action) {
		System.out.println("Queue anim "+action);
		ModelInfo.AnimationSplitData animationSplitData = null;
		if (modelInfo.model.getAnimation(action)==null) {
			animationSplitData = modelInfo.getAnimationSplitData(action);
			if (animationSplitData==null) {
				System.out.println("Missing animation " + action);
				return;
			}				
		}
		if (animationSplitData==null) {
			// Queued to follow the current animation instead of interrupting it.
			animationController.queue(action, 1, 1f, this, TRANSITION_TIME); 
		} else {
			float startTime = 33.33333f * animationSplitData.getStartKeyframe() / 1000f;
			float endTime = 33.33333f * animationSplitData.getEndKeyframe() / 1000f;
			animationController.queue(animationSplitData.getMainAnim(), startTime, endTime - startTime, 1, 1, this, TRANSITION_TIME);
		}
		
	}
	
	protected void startAnimation(String startAnim) {
		// Animations requested during an update are deferred until the update finishes
		if (updating) this.startAnim = startAnim;
		else {
			previousAnimId = this.currentAnimId;
			this.currentAnimId = startAnim;
			float transitionTime = TRANSITION_TIME;
			// Coming out of appear or draw_weapon, the switch happens with no blend.
			if (previousAnimId!=null && (previousAnimId.equals("appear") || previousAnimId.equals("draw_weapon")))
				transitionTime = 0f;
			int animNum = 0;
			if (startAnim.equals("attack")) {
				// Picks a variant in 0..numAttackAnim-1. 0 keeps the plain name and n>0 appends
				// _n, so numAttackAnim 3 can give attack, attack_1 or attack_2.
				animNum = (int) (Math.random() * modelInfo.numAttackAnim);
			}
			if (startAnim.equals("die")) {
				if (animationController.inAction) {
					// Clears any running action so that animate switches to the death animation
					// instead of queueing it behind the action.
					animationController.inAction = false;
				}
				animNum = (int) (Math.random() * modelInfo.numDeadAnim);
			}
			if (animNum>0) startAnim += "_" + animNum;
			ModelInfo.AnimationSplitData animationSplitData = null;
			if (modelInfo.model.getAnimation(startAnim)==null) {
				animationSplitData = modelInfo.getAnimationSplitData(startAnim);
				if (animationSplitData==null) {
					System.out.println("Missing animation " + startAnim);
					return;
				}				
			}
			// A restart is skipped only when the current animation already has this exact id.
			if (animationController.current==null || !animationController.current.animation.id.equals(startAnim)) {
				if (animationSplitData==null) {
					animationController.animate(startAnim, this, transitionTime); 
				} else {
					float startTime = animationSplitData.getStartKeyframe()* 33.33333f / 1000f;
					float endTime = animationSplitData.getEndKeyframe() * 33.33333f / 1000f;
					// Loop count -1 repeats the range until another animation replaces it.
					animationController.animate(animationSplitData.getMainAnim(), startTime, endTime - startTime, -1, 1, this, transitionTime);
				}
			}
			animating = true;
		}
	}
	
	protected void stopAnimation() {
		// This only stops update from advancing the controller; the current pose stays where it
		// is.
		animating = false;
	}
	
	@Override
	public boolean update(boolean do_tick) {
		if (animating) {
			updating = true;
			animationController.update(Gdx.graphics.getDeltaTime());
			updating = false;
			// Replays a request that was deferred during the controller update, now that updating
			// is false.
			if (startAnim!=null) {
				startAnimation(startAnim);
				startAnim = null;
			}
			if (animationController.current!=null) {
				// Progress is offset plus time. holdWeapon turns on after about 0.5 s of
				// draw_weapon and off after about 0.8 s of sheath_weapon.
				if (animationController.current.animation.id.equals("draw_weapon") && (animationController.current.offset+animationController.current.time)>0.49999994f)
					holdWeapon = true;
				if (animationController.current.animation.id.equals("sheath_weapon") && (animationController.current.offset+animationController.current.time)>0.7999999f)
					holdWeapon = false;
			}
		}		
		return true;
	}	
	
	@Override
	public void render(PerspectiveCamera camera, ShaderProgram shader, ModelBatch model_batch, Environment environment) {
		transform.idt();
		transform.translate(this.x,0, this.y);
		transform.scale(modelInfo.modelScale, modelInfo.modelScale, modelInfo.modelScale);
		// Rotates 180 - dir*90 degrees about y, so dir 0 gives 180 and dir 1 gives 90.
		transform.rotate(0f, 1f, 0f, 180 - dir * 90);
		// Applied after scale and rotation, so the offset is in model units.
		transform.translate(this.modelOffset);
		
		shader.setUniformMatrix("u_model", transform);
		if (modelInfo.hasDrawWeapon) {
			// Show the drawn weapon nodes or the sheathed ones, never both
			Node maceNode = modelInstance.getNode("mace");
			Node shieldNode = modelInstance.getNode("shield");
			boolean hideWeapons;
			if (holdWeapon) hideWeapons = false;
			else
				hideWeapons = true;
			setHidden(shieldNode, hideWeapons);
			setHidden(maceNode, hideWeapons);
			setHidden(modelInstance.getNode("mace01"), holdWeapon);
			setHidden(modelInstance.getNode("shield01"), holdWeapon);
		}
		modelInstance.transform = transform;
		model_batch.render(modelInstance, environment);
	}
	
	/**
	 * Recursively sets enabled on every part of the node and of all its descendants.
	 */
	private static void setHidden(Node node, boolean hidden) {
		for (NodePart part : node.parts) part.enabled = !hidden;
		for (Node child : node.children) setHidden(child, hidden);
	}

	/**
	 * The name last passed to startAnimation outside an update, before any variant suffix; it is
	 * recorded even when that animation turns out to be missing.
	 */
	public String getCurrentAnimId() {
		return this.currentAnimId;
	}
}
