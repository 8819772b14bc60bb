package com.elbenia.speedeeentity.ofem;

import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Which entities can ever be the thing a mover immediately collides with. */
public final class Collidability {
	private static final Logger LOGGER = LoggerFactory.getLogger("speedeeentity");

	private static final String NAME;
	private static final String DESCRIPTOR;
	private static final String PAIR_NAME;
	private static final String PAIR_DESCRIPTOR;

	static {
		String name = null;
		String descriptor = null;
		try {
			// A serializable method reference records which method it calls. Reading that record
			// gives the name and descriptor of canBeCollidedWith as the running classes spell
			// them, so nothing has to be hardcoded.
			Ref ref = Entity::canBeCollidedWith;
			// The JVM gives serializable lambdas a private writeReplace that returns a
			// SerializedLambda; it is reached reflectively.
			Method writeReplace = ref.getClass().getDeclaredMethod("writeReplace");
			writeReplace.setAccessible(true);
			SerializedLambda lambda = (SerializedLambda) writeReplace.invoke(ref);
			String owner = Entity.class.getName().replace('.', '/');
			// If the reference resolved against another class, its name cannot be matched below
			// Entity. NAME then stays null, which makes every class count as overriding.
			if (owner.equals(lambda.getImplClass())) {
				name = lambda.getImplMethodName();
				descriptor = lambda.getImplMethodSignature();
			} else {
				LOGGER.warn("Method reference resolved against {} rather than {}", lambda.getImplClass(), owner);
			}
		} catch (Throwable t) {
			LOGGER.warn("Could not read the runtime name of Entity#canBeCollidedWith", t);
		}
		NAME = name;
		DESCRIPTOR = descriptor;
		// With no name, mayCollide is always true and every entity becomes a candidate.
		if (NAME == null) {
			LOGGER.warn("Treating every entity as a possible collider; the entity index will not speed anything up on this installation.");
		}
		String pairName = null;
		String pairDescriptor = null;
		try {
			PairRef ref = Entity::canCollideWith;
			Method writeReplace = ref.getClass().getDeclaredMethod("writeReplace");
			writeReplace.setAccessible(true);
			SerializedLambda lambda = (SerializedLambda) writeReplace.invoke(ref);
			if (Entity.class.getName().replace('.', '/').equals(lambda.getImplClass())) {
				pairName = lambda.getImplMethodName();
				pairDescriptor = lambda.getImplMethodSignature();
			}
		} catch (Throwable t) {
			LOGGER.warn("Could not read the runtime name of Entity#canCollideWith", t);
		}
		PAIR_NAME = pairName;
		PAIR_DESCRIPTOR = pairDescriptor;
		// With no name, picksOwnColliders is always true and shapes and none always defer to
		// vanilla.
		if (PAIR_NAME == null) {
			LOGGER.warn("Leaving every mover's entity collisions to vanilla; the entity index will not speed anything up on this installation.");
		}
	}

	/** Per class: whether it or a superclass below Entity declares the method with this name and descriptor. Unknown names count as overridden. */
	private static ClassValue<Boolean> overrides(String name, String descriptor) {
		return new ClassValue<>() {
			@Override
			protected Boolean computeValue(Class<?> type) {
				// An unknown name is answered conservatively: treat the method as overridden.
				if (name == null) {
					return Boolean.TRUE;
				}
				try {
					// The walk stops before Entity, so only a subclass's own declaration counts.
					for (Class<?> c = type; c != null && c != Entity.class; c = c.getSuperclass()) {
						for (Method method : c.getDeclaredMethods()) {
							// Matching the descriptor too keeps an overload with the same name
							// from counting.
							if (method.getName().equals(name) && descriptor.equals(descriptorOf(method))) {
								return Boolean.TRUE;
							}
						}
					}
					return Boolean.FALSE;
				} catch (Throwable t) {
					return Boolean.TRUE;
				}
			}
		};
	}

	/**
	 * ClassValue computes each class's answer once and reuses it.
	 */
	private static final ClassValue<Boolean> OVERRIDES = overrides(NAME, DESCRIPTOR);
	private static final ClassValue<Boolean> PICKS = overrides(PAIR_NAME, PAIR_DESCRIPTOR);

	private Collidability() {
	}

	/**
	 * Whether this entity could ever be the thing something else immediately collides with. When in doubt, this is true.
	 */
	public static boolean mayCollide(Entity entity) {
		// Only classes that keep the base implementation reach the call below. For them, the null
		// argument stands in for any other entity.
		if (OVERRIDES.get(entity.getClass())) {
			return true;
		}
		try {
			return entity.canBeCollidedWith(null);
		} catch (Throwable t) {
			// An implementation that cannot handle a null argument is treated as a possible collider.
			return true;
		}
	}

	/**
	 * Whether `mover`'s class overrides `Entity#canCollideWith`, so its entity collisions are left to vanilla.
	 */
	public static boolean picksOwnColliders(Entity mover) {
		return PICKS.get(mover.getClass());
	}

	/** The JVM method descriptor of `method`. */
	private static String descriptorOf(Method method) {
		return MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString();
	}

	private interface Ref extends BiPredicate<Entity, Entity>, Serializable {
	}

	private interface PairRef extends BiPredicate<Entity, Entity>, Serializable {
	}
}
