package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

/**
 * Reads a field of a stored entity of one type, as far as the signed-in user may see it:
 * (key, field name) gives the value, or null when there is no such entity or field. The field
 * name may leave out the entity's table.
 */
public abstract class AbstractGetEntityField extends Function {
	private static final Logger LOGGER = Logger.getLogger(AbstractGetEntityField.class);

	private final EntityType entityType;

	protected AbstractGetEntityField(EntityType entityType) {
		this.entityType = entityType;
	}

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException(getClass().getSimpleName() + " requires 2 parameters, the key and the field name");
		}
		// Numeric text is accepted as a key. Text that is not a number throws
		// NumberFormatException from Long.valueOf.
		Long key = FunctionSupport.toLong(args[0]);
		BaseEntity entity = key == null ? null : getEntity(key.longValue());
		// A field name without a dot is prefixed with the type's default table name. One with a
		// dot is used as given.
		Object value = entity == null ? null : entity.getField(FunctionSupport.qualify(entityType.getDefaultTableName(), args[1]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s %s: %s = %s", entityType, key, args[1], value));
		}
		return value;
	}

	/** @return the entity with that key, or null */
	protected BaseEntity getEntity(long key) {
		// Subclasses may read the entity another way. Returning null makes evaluate return null.
		return entityType.getService().getEntity(key, true);
	}

	public int getArgumentCount() {
		return 2;
	}
}
