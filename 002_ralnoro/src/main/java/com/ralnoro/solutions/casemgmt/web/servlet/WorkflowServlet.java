/*
 * Handles POST callbacks from the workflow side that change cases and reports. doPost marks the
 * current request as a workflow callback and rejects users who are missing or not trusted. It then
 * maps the command parameter to a Command and dispatches to a handler. The handlers parse key and
 * entityType and call the report service for RR or the case service otherwise; each handler
 * catches every Throwable and answers 500. Past the user check, every path ends with a zero
 * content length and an invalidated session. Request parameters outside a fixed exclusion list
 * become field values. GET always answers 404.
 */
package com.ralnoro.solutions.casemgmt.web.servlet;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.EventType;
import com.ralnoro.solutions.casemgmt.exception.InvalidFieldValueException;
import com.ralnoro.solutions.casemgmt.service.CaseService;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.casemgmt.service.ReportService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.service.WorkflowService;
import com.ralnoro.solutions.casemgmt.util.CaseManagementRequest;
import com.ralnoro.solutions.casemgmt.util.DomainUtil;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.workflow.framework.client.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WorkflowServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;
   /**
    * These parameters drive the command. getFilteredParamNames keeps key, entityType, command and
    * updateOperands, plus the literal "ticket", out of the field values.
    */
   private static final String PARAM_COMMAND = "command";
   private static final String PARAM_KEY = "key";
   private static final String PARAM_TYPE = "entityType";
   private static final String PARAM_STATUS_CODE = "statusCode";
   private static final String PARAM_CASE_CLOSED = "caseClosed";
   private static final String PARAM_WORKFLOW_COMPLETE = "workflowComplete";
   private static final String PARAM_UPDATE_OPERANDS = "updateOperands";

   private static Logger LOGGER = Logger.getLogger(WorkflowServlet.class.getName());


   /**
    * The callback flag is set before the user check, so it is set even on a request that ends up
    * forbidden.
    */
   public void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {

      CaseManagementRequest.getCurrentRequest().setIsWorkflowCallbackRequest(true);
      final String currentUserId = SecurityUtil.getCurrentUserId();
      // A null or untrusted user gets 403. This return comes before the session invalidation at
      // the end, so the session is left alone here.
      if (currentUserId == null || !UserDisplayUtil.isTrustedUser(currentUserId)) {
         LOGGER.warn("ECM workflow servlet was invoked by unauthorized user: " + currentUserId);
         resp.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }

      final String qs = req.getQueryString();
      LOGGER.debug("ECM Workflow Servlet received query string: " + qs);

      // fromString matches case-insensitively and returns null for a missing or unknown command.
      // That case gets 404, a zero length and an invalidated session, the same as the normal end.
      final Command command = Command.fromString(req.getParameter(PARAM_COMMAND));
      if (command == null) {
         LOGGER.error("Unknown or missing command in workflow servlet query string: " + req.getQueryString());
         resp.sendError(HttpServletResponse.SC_NOT_FOUND);
         resp.setContentLength(0);
         req.getSession().invalidate();
         return;
      }
      switch (command) {
         case SET_FIELDS: {
            setFields(req, resp, false);
            break;
         }
         case SET_OPENED: {
            setOpened(req, resp);
            break;
         }
         case SET_REOPENED: {
            setReopened(req, resp);
            break;
         }
         case SET_STATUS: {
            setStatus(req, resp);
            break;
         }
         case SET_FIELDS_AND_STATUS: {
            // Fields are set before the status; if setFields fails and sends 500, the status is
            // left as it is.
            setFields(req, resp, true);
            if (!resp.isCommitted()) {
               setStatus(req, resp);
            }
            break;
         }
         default: {
            final String msg = "Unknown or missing command in workflow servlet query string: " + req.getQueryString();
            LOGGER.error(msg);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
         }
      }
      // This runs after each handled command, including ones whose handler already sent 500. No
      // session outlives a callback.
      resp.setContentLength(0);
      req.getSession().invalidate();
   }

   public void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
   }


   /**
    * Every request parameter not on the exclusion list is converted by DomainUtil against the
    * given service and keyed by its raw parameter name. getParameter yields only the first value
    * of a repeated parameter. For example, command=setFields&key=42&entityType=X&foo=bar gives a
    * map holding only foo. An InvalidFieldValueException is logged and rethrown as
    * ServletException, which setFields turns into 500.
    */
   private Map<String, Object> getFieldMapFromRequest(final HttpServletRequest req, final EntityServiceInterface svc, final boolean fromSetFieldsAndStatus)
         throws ServletException {
      try {
         final List<String> filteredParamNames = getFilteredParamNames(fromSetFieldsAndStatus);

         final Map<String, Object> queryMap = new HashMap<>();
         final Enumeration<String> en = req.getParameterNames();
         if (en != null) {
            while (en.hasMoreElements()) {
               final String paramName = en.nextElement();
               if (! filteredParamNames.contains(paramName)) {
                  queryMap.put(paramName, DomainUtil.getFieldValueForFieldDefinition(paramName, req.getParameter(paramName), svc));
               }
            }
         }
         return queryMap;
      } catch (final InvalidFieldValueException e) {
         LOGGER.error("", e);
         throw new ServletException(e);
      }
   }

   /**
    * The combined command also excludes statusCode, caseClosed and workflowComplete, because
    * setStatus reads them and they must not be written as fields. A fresh list is built on each
    * call.
    */
   private List<String> getFilteredParamNames(final boolean fromSetFieldsAndStatus) {
      final List<String> params = new ArrayList<String>();
      params.add(PARAM_KEY);
      params.add(PARAM_TYPE);
      params.add(PARAM_COMMAND);
      params.add("ticket");
      params.add(PARAM_UPDATE_OPERANDS);
      if (fromSetFieldsAndStatus) {
         params.add(PARAM_STATUS_CODE);
         params.add(PARAM_CASE_CLOSED);
         params.add(PARAM_WORKFLOW_COMPLETE);
      }
      return params;
   }

   private void setFields(final HttpServletRequest req, final HttpServletResponse resp, final boolean fromSetFieldsAndStatus) throws ServletException, IOException {
      if (LOGGER.isInfoEnabled()) {
         LOGGER.info("setFields(" + req.getQueryString() + ")");
      }

      try {
         // A missing or non-numeric key throws NumberFormatException. An unknown or missing
         // entityType throws from valueOf. Both land in the catch below and become 500.
         final long key = Long.parseLong(req.getParameter(PARAM_KEY));
         final EntityType type = EntityType.valueOf(req.getParameter(PARAM_TYPE));
         // INCIDENT, EFILE, FINANCIAL_ITEM and PARTY are refused with an exception, so they get
         // 500. RR goes to the report service, and every other type goes to the case service.
         switch (type) {
            case INCIDENT:
            case EFILE:
            case FINANCIAL_ITEM:
            case PARTY:{
               throw new RuntimeException("The setField functionality is not supported for EntityType, " + type + ".");
            }
            case RR: {
               final ReportService reportService = ServiceLocator.getReportService();
               final Map<String, Object> reportValues = getFieldMapFromRequest(req, reportService, fromSetFieldsAndStatus);
               updateReportFields(key, reportValues, reportService);
               break;
            }
            default: {
               final CaseService caseService = ServiceLocator.getCaseService();
               final Map<String, Object> caseValues = getFieldMapFromRequest(req, caseService, fromSetFieldsAndStatus);
               // Boolean.valueOf is true only for "true" in any letter case, so a missing
               // updateOperands means false.
               final boolean updateOperands = Boolean.valueOf(req.getParameter(PARAM_UPDATE_OPERANDS));
               updateCaseFields(key, caseValues, caseService, updateOperands);
               break;
            }
         }
      }

      catch (final Throwable ex) {
         // Catching Throwable turns any failure, Errors included, into a 500 without rethrowing.
         // doPost therefore still runs its cleanup, and for the combined command it skips
         // setStatus because sendError commits the response.
         LOGGER.error(ex.getMessage(), ex);
         resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
   }


   // The investigator field is taken out of the values and set separately after the other fields.
   private void updateCaseFields(final long key, final Map<String, Object> values, final CaseService caseService, final boolean updateOperands)
                throws ServletException {
      // The map is keyed by raw parameter names, so the investigator is split out only when a
      // parameter name equals this qualified field name exactly. The map is modified in place; it
      // is the fresh one built for this request. The investigator is written only after setFields
      // succeeds, and a null value is still written when the key is present.
      final String investigatorField = DBField.CASE_INVESTIGATOR_USER_ID.getQualifiedFieldName();
      final boolean updateInvestigator = values.containsKey(investigatorField);
      String newInvestigator = null;
      if (updateInvestigator) {
         newInvestigator = (String)values.get(investigatorField);
         values.remove(investigatorField);
      }
      caseService.setFields(key, values, updateOperands);
      if (updateInvestigator){
         caseService.setInvestigatorUserId(key, newInvestigator);
      }
   }

   // The owner field is taken out of the values and set separately after the other fields.
   private void updateReportFields(final long key, final Map<String, Object> values, final ReportService reportService)
                throws ServletException {
      // The owner is handled the same way as the investigator for cases: it is taken out by its
      // qualified name and written after the other report fields.
      final String ownerField = DBField.RR_OWNER_USER_ID.getQualifiedFieldName();
      final boolean updateOwner = values.containsKey(ownerField);
      String newOwner = null;
      if (updateOwner) {
         newOwner = (String)values.get(ownerField);
         values.remove(ownerField);
      }
      reportService.setFields(key, values);
      if (updateOwner){
         reportService.setOwnerUserId(key, newOwner);
      }
   }

   /**
    * The status code is trimmed, and a blank or missing one is rejected with NullPointerException,
    * which gives 500. The same code is passed both as the new status and as the detail of the
    * NEW_STATUS event.
    */
   private void setStatus(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
      try {
         final long key = Long.parseLong(req.getParameter(PARAM_KEY));
         final String statusCode = StringUtils.trimToNull(req.getParameter(PARAM_STATUS_CODE));
         if (statusCode == null) {
            throw new NullPointerException("statusCode");
         }
         final EntityType type = EntityType.valueOf(req.getParameter(PARAM_TYPE));
         // This uses an exact, case-sensitive comparison with "true", unlike the Boolean.valueOf
         // used for updateOperands. "TRUE" therefore counts as false here, and caseClosed below is
         // read the same way.
         final boolean workflowComplete = Boolean.TRUE.toString().equals(req.getParameter(PARAM_WORKFLOW_COMPLETE));

         // rc is only logged; a false result from the service does not change the response.
         boolean rc = false;
         switch (type) {
            case RR: {
               rc = ServiceLocator.getReportService().setReportStatus(key, statusCode, EventType.NEW_STATUS, statusCode);
               break;
            }
            default: {
               final boolean caseClosed = Boolean.TRUE.toString().equals(req.getParameter(PARAM_CASE_CLOSED));
               rc = ServiceLocator.getCaseService().setCaseStatus(key, statusCode, caseClosed, EventType.NEW_STATUS, statusCode);
               break;
            }
         }

         if (LOGGER.isInfoEnabled()) {
            LOGGER.info("setStatus(" + req.getQueryString() + ") = " + rc);
         }

         // Workflows are deleted only after the status has been set. If a deletion throws partway,
         // the new status and any earlier deletions stay in place and 500 is sent. A null task
         // list deletes nothing and logs nothing.
         if (workflowComplete) {
            final EntityHandle handle = type.createHandleForKey(key);
            final WorkflowService wfs = ServiceLocator.getWorkflowService();
            final List<Task> rootTasks = wfs.getRootTasks(handle);
            if (rootTasks != null) {
               for (final Task t : rootTasks) {
                  wfs.deleteWorkflow(t);
               }
               if (LOGGER.isInfoEnabled()) {
                  LOGGER.info("deleted " + rootTasks.size() + " workflows for " + handle);
               }
            }
         }
      }

      catch (final Throwable ex) {
         LOGGER.error(ex.getMessage(), ex);
         // This guard avoids calling sendError on a response that has already been committed,
         // which would throw IllegalStateException out of the handler.
         if (!resp.isCommitted()) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
      }
   }

   /**
    * The case service is used whatever the entityType, and entityType is not read. The boolean
    * result only feeds the log line.
    */
   private void setOpened(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

      try {
         final long key = Long.parseLong(req.getParameter(PARAM_KEY));
         final boolean rc = ServiceLocator.getCaseService().setOpenTimestamp(key);

         if (LOGGER.isInfoEnabled()) {
            LOGGER.info("setOpened(" + req.getQueryString() + ") = " + rc);
         }
      }

      catch (final Throwable ex) {
         LOGGER.error(ex.getMessage(), ex);
         resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Like setOpened, this reads only key and goes to the case service. Any failure becomes 500.
    */
   private void setReopened(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

      try {
         final long key = Long.parseLong(req.getParameter(PARAM_KEY));
         ServiceLocator.getCaseService().setReopenTimestamp(key);

         if (LOGGER.isInfoEnabled()) {
            LOGGER.info("setReopened(" + req.getQueryString() + ")");
         }
      }
      catch (final Throwable ex) {
         LOGGER.error(ex.getMessage(), ex);
         resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * Each constant holds the name used in the command parameter.
    */
   public enum Command {
      SET_STATUS("setStatus"),
      SET_FIELDS("setFields"),
      SET_OPENED("setOpened"),
      SET_REOPENED("setReopened"),
      SET_FIELDS_AND_STATUS("setFieldsAndStatus");

      private String command;

      private Command(final String command) {
         this.command = command;
      }

      public String getCommand() {
         return command;
      }

      /**
       * The comparison ignores case, so "SETSTATUS" and "setstatus" both give SET_STATUS. A null
       * or unmatched string gives null, which doPost answers with 404.
       */
      public static Command fromString(final String cmdString) {
         if (cmdString != null) {
            for (final Command cmd : Command.values()) {
               if (cmdString.equalsIgnoreCase(cmd.command)) {
                  return cmd;
               }
            }
         }
         return null;
      }
   }
}
