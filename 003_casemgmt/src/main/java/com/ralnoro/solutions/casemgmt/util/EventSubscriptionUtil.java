package com.ralnoro.solutions.casemgmt.util;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.cpb.menu.MenuItem;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The user's subscriptions to the events of entities.
 */
public final class EventSubscriptionUtil {
	private EventSubscriptionUtil() {
	}

	/** Adds the item that opens the subscription dialog of the entity to a popup menu. */
	public static void addManageSubscriptionPopupLink(BaseEntity entity, EntityType type, List<MenuItem> model,
			HttpServletRequest request) {
		MenuItem item = new MenuItem("manageSubscription", AppProperties.getProperty("subscription.manage.txt"), null);
		// Example: type CASE and key 12 give "javascript:Subscription.manage('CASE', 12);". The
		// type is quoted; the key goes in as a bare number.
		item.setOnClick("javascript:Subscription.manage('" + type.name() + "', " + entity.getKey() + ");");
		model.add(item);
	}
}
