package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.web.util.Breadcrumb;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

public class GetBreadcrumbURLForReturnButton extends AbstractBreadcrumbMapper {

  @Override
  public Object evaluate(Object[] args) throws EvaluationException {

    // Without a breadcrumb the cached map has no CRUMB entry, and there is no URL to return to.
    Breadcrumb crumb = (Breadcrumb) this.getBreadcrumbAsMap().get(AbstractBreadcrumbMapper.CRUMB_KEY);
    return crumb == null ? null : "javascript:" + crumb.getReturnActionJavaScript(null,
      null);
  }
}
