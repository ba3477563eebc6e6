/*
 * Wraps a loaded Model with the animation counts, flags and bounding box the game reads. Counts
 * and flags come from the model's own animation ids when no file name is given, or otherwise from
 * a JSON split file that cuts the model's first animation into named keyframe ranges. The
 * constructor also gives hair materials alpha blending and measures the model through a temporary
 * ModelInstance. getAnimationSplitData returns null both when no split file was loaded and when
 * the id is not in it.
 */
package com.cs.dungeon.util;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.cs.dungeon.DungeonGame;

import java.util.HashMap;
import java.util.Map;

public class ModelInfo {

	public Model model;
	public float modelScale;
	public int numDeadAnim;
	public int numAttackAnim;
	public boolean hasAppear;
	public boolean hasDrawWeapon;
	public boolean hasCombatIdle;
	public boolean hasTurning;
	private BoundingBox bbox;
	public Map<String, AnimationSplitData> animationSplitData;
	
	/**
	 * One named slice of mainAnim, running from startKeyframe to endKeyframe.
	 */
	public static class AnimationSplitData {
		private String id;
		private String mainAnim;
		private int startKeyframe;
		private int endKeyframe;
		
		public AnimationSplitData(String id, String mainAnim, int startKeyframe, int endKeyframe) {
			super();
			this.id = id;
			this.mainAnim = mainAnim;
			this.startKeyframe = startKeyframe;
			this.endKeyframe = endKeyframe;
		}
		public String getId() {
			return id;
		}
		public int getStartKeyframe() {
			return startKeyframe;
		}
		public int getEndKeyframe() {
			return endKeyframe;
		}
		public String getMainAnim() {
			return mainAnim;
		}
		
	}
	
	public ModelInfo(Model model, String fileName, float modelScale) {
		super();
		this.model = model;
		this.modelScale = modelScale;
		
		// Both branches below only increment or set true, so the starting values must be reset
		// here.
		numDeadAnim = 0;
		numAttackAnim = 0;
		hasAppear = false;
		hasDrawWeapon = false;
		hasCombatIdle = false;
		hasTurning = false;
		if(fileName!=null) {
			loadAnimationSplitData(fileName);
		} else {
			for(Animation animation:model.animations) {
				// Prefix tests let several variants count, e.g. attack1 and attack2 give
				// numAttackAnim 2; an id matching an earlier test is not checked against later
				// ones.
				if(animation.id.startsWith("attack")) numAttackAnim++;
				else if(animation.id.startsWith("die")) numDeadAnim++;
				else if(animation.id.equals("draw_weapon")) hasDrawWeapon = true;
				else if(animation.id.equals("combat_idle")) hasCombatIdle = true;
				else if(animation.id.equals("appear")) hasAppear = true;
			}
		}
		for(Material material:model.materials) {
			if(material.id.startsWith("hair_material")) {
				// Source-alpha blending lets transparent parts of the hair texture show what is
				// behind.
				material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
			}
		}
		
		ModelInstance modelInstance = new ModelInstance(model);
		bbox = new BoundingBox();
		// The box is in model units; modelScale is not applied, and getBBox returns this same
		// instance.
		modelInstance.calculateBoundingBox(bbox);
	}
	
	public BoundingBox getBBox() {
		return bbox;
	}
	
	public AnimationSplitData getAnimationSplitData(String id) {
		return animationSplitData == null ? null : animationSplitData.get(id);
	}
	
	
	/**
	 * Counts add onto the current values, which the constructor has already reset.
	 */
	public void loadAnimationSplitData(String fileName) {
		animationSplitData = new HashMap<String, AnimationSplitData>();
		JsonReader reader = new JsonReader();
		// The file must hold an array of objects, each with a name and optional animId, startFrame
		// and endFrame.
		JsonValue anims = reader.parse(DungeonGame.inst.getObbFileHandle(fileName));
		for(JsonValue anim : anims) {
			String name = anim.getString("name");
			// When present, animId replaces name as both the map key and the name that is counted.
			if(anim.has("animId")) {
				name = anim.getString("animId");
			}
			// without a start or end frame the animation runs from the main animation's start or to its end
			Integer startFrame = 0; 
			if(anim.has("startFrame"))
				startFrame = anim.getInt("startFrame");
			
			// Default end frame is the first animation's duration in seconds times 30, e.g. 2.5 s
			// gives 75.
			Integer endFrame = Math.round(model.animations.get(0).duration * 30);
			if(anim.has("endFrame"))
				endFrame = anim.getInt("endFrame");
			if(name.startsWith("attack")) numAttackAnim++;
			else if(name.startsWith("die")) numDeadAnim++;
			else if(name.equals("draw_weapon")) hasDrawWeapon = true;
			else if(name.equals("combat_idle")) hasCombatIdle = true;
			else if(name.equals("appear")) hasAppear = true;
			// Every slice points at animation 0; a repeated name replaces the earlier entry but is
			// counted again.
			animationSplitData.put(name, new AnimationSplitData(name, model.animations.get(0).id, startFrame, endFrame));			
		}
	}

}
