package com.ralnoro.solutions.casemgmt.web.entitygrid.generic;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.datagrid.GridDataFilterStrategy;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implements a data store for a generic entity grid. The data is loaded lazily by evaluating
 * a data expression built from the grid component model, and cached until cleared.
 */
public class GenericEntityGridDataStore extends AbstractGenericEntityWidget implements
      DataStore {

   private static final Logger LOGGER = Logger.getLogger(GenericEntityGridDataStore.class);
   /**
    * Always true, so isLazyLoad() never needs the UI context it is given.
    */
   private static final boolean LAZY_LOAD = true;
   
   /**
    * Used to enforce thread safety regarding caching of the data.
    */
   private final Object DATA_CACHE_LOCK = new Object();
   private GenericEntityGridComponentModel componentModel;
   private String dataExpression;
   
   /**
    * The cached data.
    */
   private List<Map<String, Object>> data;
   
   /**
    * The time the data was last updated.
    */
   private Date lastDataUpdate;
   
   /**
    * Constructor for implicit datastore.
    * @param grid the data grid containing the implicit datastore
    */
   public GenericEntityGridDataStore(DataGrid grid) {
      // This store has no component model and no expression, so getData returns null until
      // initialize() is called.
      super(grid, WebGridComponent.getImplicitDataStoreID(grid), "", null, null, true);
   }
   
   /**
    * Constructor for a datastore bound to a grid component model.
    */
   public GenericEntityGridDataStore(DataGrid grid, GenericEntityGridComponentModel componentModel, 
         HttpServletRequest request, UIContext uiContext, boolean parentReadOnly) {
      super(grid, WebGridComponent.getImplicitDataStoreID(grid), "", request, uiContext, parentReadOnly);
      initialize(componentModel, request, uiContext, parentReadOnly);
   }

   /**
    * Initialize this widget's internal data structures and initialize this widget.
    */
   void initialize(GenericEntityGridComponentModel componentModel, HttpServletRequest request, 
         UIContext uiContext, boolean parentReadOnly) {
      super.initialize(request, uiContext, parentReadOnly);
      // The model must be assigned before buildDataExpression(), which reads it.
      this.componentModel = componentModel;
      this.dataExpression = buildDataExpression();
      // Drops any data cached for a previous model so the new expression is evaluated on the next
      // read.
      clearData();
   }

   /**
    * Get the data expression string.
    * @return the expression string
    * @throws EvaluationException 
    */
   public String getDataExpression() throws EvaluationException {
      // Rebuilds from the current component model only when no expression is cached.
      if (StringUtils.isBlank(dataExpression)) {
         // if it is blank then build it and cache it
         dataExpression = buildDataExpression();
      }
      return dataExpression;
   }

   /**
    * Not used and ignored.  The datastore builds the data expression from the component model
    * when accessing the data via this store.
    * @param expression the expression to set
    */
   public void setDataExpression(String expression) {
      // ignored
   }

   /**
    * Gets the data for the grid.
    * @param uiContext The current UI state.
    * @return The result of executing the grid data expression.
    * @throws EvaluationException
    */
   @Override
   @SuppressWarnings("unchecked")
   public List<Map<String, Object>> getData(UIContext uiContext) throws EvaluationException {
      synchronized (DATA_CACHE_LOCK) {
         if (data == null) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Loading store data:: " + this);
            }
            // With no expression, as after the implicit-datastore constructor, nothing is loaded,
            // data stays null and lastDataUpdate is left unchanged.
            if (dataExpression != null) {
               Expression expression = new Expression(getDataExpression());
               // Cast unchecked; the expression is expected to yield a list of row maps keyed by
               // column name.
               data = (List<Map<String, Object>>) expression.evaluate(uiContext);
               // A null result is replaced by an empty list so that a non-null field always means
               // "loaded" and the expression is not evaluated again on every call.
               if (data == null) {
                  data = Collections.emptyList();
               }
               lastDataUpdate = new Date();
            }
         }
         // Returns the same cached list to every caller until clearData() runs, and may return
         // null when there is no expression.
         return data;
      }
   }

   /**
    * Gets the data for the grid applying the given filters.
    *
    * @param context The current UI state.
    * @param filters The filters to apply to the grid data or {@code null} or empty to not apply any.
    * @return The filtered result of executing the grid data expression.
    * @throws EvaluationException
    */
   public List<Map<String, Object>> getData(UIContext context, List<Expression> filters) throws EvaluationException {
      synchronized (DATA_CACHE_LOCK) {
         // The lock is reentrant, so the nested getData call takes it again. Filtering runs under
         // the lock on the cached rows.
         List<Map<String, Object>> data = getData(context);
         if (!CollectionUtils.isEmpty(filters)) {
            GridDataFilterStrategy filterer = new GridDataFilterStrategy();
            data = filterer.filter(data, context, filters);
         }
         return data;
      }
   }

   /**
    * Tells if data stored in cache changed since a given time/date.
    *
    * @param since The time/date to compare to, {@code null} for yes.
    * @return {@code true} if data has changed or {@code since} is {@code null}, {@code false} otherwise.
    */
   public boolean hasCacheChanged(Date since) {
      synchronized (DATA_CACHE_LOCK) {
         // The comparison is strict, so a since equal to the last update time reports no change. A
         // store that has never been stamped reports a change.
         return (since == null || lastDataUpdate == null || lastDataUpdate.compareTo(since) > 0);
      }
   }

   /**
    * Removes the data from cache of this grid.
    */
   @Override
   public void clearData() {
      synchronized (DATA_CACHE_LOCK) {
         data = null;
         // Clearing counts as a change: stamping the time makes hasCacheChanged() report true for
         // any earlier timestamp, so clients reload.
         lastDataUpdate = new Date();
      }
   }

   /**
    * Indicates whether this widget caches it's data in the UI context
    * @return {@code true} if caching.
    */
   public boolean getCachesDataInUIContext() {
      return true;
   }

   /**
    * Indicates whether this widget supports lazy loading.
    * @return {@code true} if lazy loading.
    */
   public boolean isLazyLoad(UIContext uiContext) throws EvaluationException {
      return LAZY_LOAD;
   }

   /**
    * Generates the expression for data binding the data grid. The expression calls an internal function 
    * with the object name and table name, plus the filter list and grid column list when a filter list is set.
    * 
    * @return an object expression defining how to get the data for the grid.
    */
   private String buildDataExpression() {
      // For object "X" and table "T" this builds GetGenericEntityGridDataFromContext('X', 'T').
      // With filter list "F" and column list "C" it builds
      // GetGenericEntityGridDataFromContext('X', 'T', 'F', 'C').
      StringBuilder expr = new StringBuilder("GetGenericEntityGridDataFromContext('");
      expr.append(componentModel.getObjectName());
      expr.append("', '");
      expr.append(componentModel.getTableName() + "'");
      
      // The filter and column arguments are added only as a pair, and only when a filter list is
      // set.
      if (componentModel.getFilterList() != null) {
         expr.append(", '").append(componentModel.getFilterList()).append("', '");
         expr.append(componentModel.getGridColumnList()).append("'");
      }
      
      expr.append(")");
      
      return expr.toString().trim();
   }
   
   /**
    * @return a string representation of this object.
    * @see {@link Object#toString()}
    */
   @Override
   public String toString() {
      return new StringBuilder()
            .append("[").append(this.getClass().getSimpleName())
            .append(": ")
            .append("id=").append(getID())
            .append(", caching=").append(getCachesDataInUIContext())
            .append("]")
            .toString();
   }

}
