package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.web.util.Breadcrumb;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

public class GetBreadcrumbURLForReturnButton extends AbstractBreadcrumbMapper {

  @Override
  public Object evaluate(Object[] args) throws EvaluationException {

    // Throws NullPointerException when no breadcrumb was found, because the cached map then has no
    // CRUMB entry.
    return "javascript:" + ((Breadcrumb) this.getBreadcrumbAsMap().get(AbstractBreadcrumbMapper.CRUMB_KEY)).getReturnActionJavaScript(null,
      null);
  }
}
