package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;

/**
 * A field showing a link to an entity related to the screen's entity: its id, opening the entity
 * (ViewObject.do); nothing when there is none or the user may not see it.
 */
public abstract class AbstractEntityLinkComponent extends WebScreenComponent {

	protected AbstractEntityLinkComponent(String name) {
		super(name);
	}

	/** The linked entity, or null. */
	protected abstract BaseEntity getLinkedEntity(FieldRenderContext rc) throws EvaluationException;

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		// Nothing at all is written when there is no linked entity.
		BaseEntity entity = getLinkedEntity(rc);
		if (entity != null) {
			// The query separators are written as &amp; because the URL sits in an HTML attribute;
			// the browser reads them as &. The field name, context path and id are escaped.
			rc.getOut().print("<a id=\"" + escape(rc.getField().getName()) + "\" href=\"" + escape(rc.getRequest().getContextPath())
					+ "/ViewObject.do?objectType=" + entity.getEntityType().name() + "&amp;readOnly=false&amp;popup=false&amp;key="
					+ entity.getKey() + "\">" + escape(entity.getId()) + "</a>");
		}
	}
}
