package org.inventivetalent.mosaikin.display;

import java.util.EnumMap;
import java.util.Map;

import org.inventivetalent.mosaikin.model.Face;
import org.joml.Quaternionf;

/**
 * Per face, the rotation that turns that face of the head towards the wall's viewer, upright, as
 * Euler degrees applied X, then Y, then Z. The defaults assume the head model described on
 * {@link WallGeometry}: FRONT towards +Z, RIGHT towards -X, LEFT towards +X, BACK towards -Z,
 * TOP up and BOTTOM down. The debug face command tunes them live.
 */
public final class FaceRotations {

	/**
	 * Immutable, so CURRENT and DEFAULTS may hold the same instance after a reset.
	 */
	public static final class Euler {
		public final float xDeg;
		public final float yDeg;
		public final float zDeg;

		public Euler(float xDeg, float yDeg, float zDeg) {
			this.xDeg = xDeg;
			this.yDeg = yDeg;
			this.zDeg = zDeg;
		}
	}

	/**
	 * Map.of has no fixed iteration order; copying into an EnumMap orders the faces by
	 * declaration. DEFAULTS is never written after this, so it stays the baseline that reset and
	 * resetAll restore.
	 */
	private static final Map<Face, Euler> DEFAULTS = new EnumMap<>(Map.of(
			Face.FRONT, new Euler(0, 0, 0),
			Face.BACK, new Euler(0, 180, 0),
			Face.RIGHT, new Euler(0, 90, 0),
			Face.LEFT, new Euler(0, -90, 0),
			Face.TOP, new Euler(90, 0, 0),
			Face.BOTTOM, new Euler(-90, 0, 0)));
	/**
	 * The live, tunable rotations. They start as a copy of DEFAULTS and are only read or written
	 * under the class lock.
	 */
	private static final Map<Face, Euler> CURRENT = new EnumMap<>(DEFAULTS);

	private FaceRotations() {
	}

	/** A fresh quaternion for the face; the identity for a chunk without a face. */
	public static Quaternionf of(Face face) {
		// A new quaternion on every call, so callers may mutate the result without touching shared
		// state.
		Quaternionf q = new Quaternionf();
		if (face == null) return q;
		Euler e = eulerOf(face);
		// Z·Y·X: a vector is turned about X first, then Y, then Z.
		return q.rotateZ((float) Math.toRadians(e.zDeg))
				.rotateY((float) Math.toRadians(e.yDeg))
				.rotateX((float) Math.toRadians(e.xDeg));
	}

	public static synchronized Euler eulerOf(Face face) { return CURRENT.get(face); }

	/**
	 * Not synchronized because DEFAULTS is never written after class initialisation.
	 */
	public static Euler defaultEulerOf(Face face) { return DEFAULTS.get(face); }

	public static synchronized void set(Face face, float xDeg, float yDeg, float zDeg) {
		CURRENT.put(face, new Euler(xDeg, yDeg, zDeg));
	}

	public static synchronized void reset(Face face) { CURRENT.put(face, DEFAULTS.get(face)); }

	/**
	 * Restores every face; entries are the DEFAULTS instances themselves, which cannot change.
	 */
	public static synchronized void resetAll() { CURRENT.putAll(DEFAULTS); }
}
