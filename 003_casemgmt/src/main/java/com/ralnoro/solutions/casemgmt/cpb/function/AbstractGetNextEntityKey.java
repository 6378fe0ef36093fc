/*
 * Expression function that takes no arguments and returns the next surrogate key, as a Long, for
 * the entity type a subclass fixes in its constructor.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

/**
 * Hands out a new key for an entity of one type (so a screen can show it before the first save).
 */
public abstract class AbstractGetNextEntityKey extends Function {
	private static final Logger LOGGER = Logger.getLogger(AbstractGetNextEntityKey.class);

	private final EntityType entityType;

	protected AbstractGetNextEntityKey(EntityType entityType) {
		this.entityType = entityType;
	}

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array counts as a call with no arguments; only a non-empty one is
		// rejected.
		if (args != null && args.length != 0) {
			throw new EvaluationException(getClass().getSimpleName() + " takes no parameters");
		}
		// Each evaluation makes its own call to the surrogate key service; nothing is cached here.
		Long key = Long.valueOf(ServiceLocator.getSurrogateKeyService().getNextKey(entityType));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Next %s key: %s", entityType, key));
		}
		return key;
	}

	public int getArgumentCount() {
		return 0;
	}
}
