/*
 * Connects the case-management module to the CPB runtime by filling shared static registries; this
 * class keeps no state of its own. registerComponentsAndUIDefinitionTypes records seven UI
 * definition types under string keys. It then registers screen components, filtered by the product
 * license, and finally registers component definitions. registerFunctions adds the expression
 * functions, with no license check. unregisterComponentsAndUIDefinitionTypes removes the UI
 * definition types, screen components and component definitions again but leaves the functions
 * registered. The license filter asks three of the UI definition type objects built in the same
 * method which component names they allow, so those objects serve both registration and filtering.
 */
package com.ralnoro.solutions.casemgmt.cpb.runtime;

import com.ralnoro.solutions.casemgmt.cpb.component.CaseIncidentsGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.CasePartiesGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.EFileReportsGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.EnhancedPartyRelationshipGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.EnhancedPartyRelationshipGridComponentDefinition;
import com.ralnoro.solutions.casemgmt.cpb.component.FileEditorComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.FinancialItemsGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.IdenticalPartiesGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.IncidentCaseLinkComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.IncidentPartiesGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.LinkedCasesGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.LinkedPartiesGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.LinkedPartyDropdownComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.PartyEntitiesGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.PartyRelationshipSelectorComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.RelatedPartiesGridComponentDefinition;
import com.ralnoro.solutions.casemgmt.cpb.component.ReportEFileLinkComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.ReportParentLinkComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.ReportsGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.SelectableDataGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.SelectableDataGridComponentDefinition;
import com.ralnoro.solutions.casemgmt.cpb.component.ToDoListGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.comments.CommentsComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.efile.GenerateEFileComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.sarsuspect.SARSuspectComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.workflow.WorkflowGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.component.workflow.WorkflowGridComponentDefinition;
import com.ralnoro.solutions.casemgmt.cpb.function.ClearCachedData;
import com.ralnoro.solutions.casemgmt.cpb.function.ClearGridData;
import com.ralnoro.solutions.casemgmt.cpb.function.ComputeFinancialSummary;
import com.ralnoro.solutions.casemgmt.cpb.function.ConvertTimestampToSimpleDate;
import com.ralnoro.solutions.casemgmt.cpb.function.CreateQueryFilter;
import com.ralnoro.solutions.casemgmt.cpb.function.FilterEntityList;
import com.ralnoro.solutions.casemgmt.cpb.function.FlushGridDataStore;
import com.ralnoro.solutions.casemgmt.cpb.function.GetAttachments;
import com.ralnoro.solutions.casemgmt.cpb.function.GetBreadcrumbLabelForReturnButton;
import com.ralnoro.solutions.casemgmt.cpb.function.GetBreadcrumbURLForReturnButton;
import com.ralnoro.solutions.casemgmt.cpb.function.GetCaseField;
import com.ralnoro.solutions.casemgmt.cpb.function.GetCaseParties;
import com.ralnoro.solutions.casemgmt.cpb.function.GetCasePartiesMultiple;
import com.ralnoro.solutions.casemgmt.cpb.function.GetCaseSubjectRelationships;
import com.ralnoro.solutions.casemgmt.cpb.function.GetContextValue;
import com.ralnoro.solutions.casemgmt.cpb.function.GetCurrentUserGroups;
import com.ralnoro.solutions.casemgmt.cpb.function.GetDirectiveUrl;
import com.ralnoro.solutions.casemgmt.cpb.function.GetDropdownListFromFieldValues;
import com.ralnoro.solutions.casemgmt.cpb.function.GetEFileField;
import com.ralnoro.solutions.casemgmt.cpb.function.GetEFileReports;
import com.ralnoro.solutions.casemgmt.cpb.function.GetEntities;
import com.ralnoro.solutions.casemgmt.cpb.function.GetEntityListAsMapList;
import com.ralnoro.solutions.casemgmt.cpb.function.GetEntityTypeLabelValues;
import com.ralnoro.solutions.casemgmt.cpb.function.GetFilteredGenericDataEntryValue;
import com.ralnoro.solutions.casemgmt.cpb.function.GetFilteredGenericDataLabelValues;
import com.ralnoro.solutions.casemgmt.cpb.function.GetFilteredGenericDataTypeAheadItems;
import com.ralnoro.solutions.casemgmt.cpb.function.GetFilteredLabelValues;
import com.ralnoro.solutions.casemgmt.cpb.function.GetFilteredParentGenericEntityTableKeys;
import com.ralnoro.solutions.casemgmt.cpb.function.GetFinancialItemField;
import com.ralnoro.solutions.casemgmt.cpb.function.GetGenericDataAsMapList;
import com.ralnoro.solutions.casemgmt.cpb.function.GetGenericDataEntryValue;
import com.ralnoro.solutions.casemgmt.cpb.function.GetGenericEntityGridDataFromContext;
import com.ralnoro.solutions.casemgmt.cpb.function.GetGridDataFromContext;
import com.ralnoro.solutions.casemgmt.cpb.function.GetIncidentField;
import com.ralnoro.solutions.casemgmt.cpb.function.GetIncidentIdsForCase;
import com.ralnoro.solutions.casemgmt.cpb.function.GetIncidentKeysForCase;
import com.ralnoro.solutions.casemgmt.cpb.function.GetInstitutionField;
import com.ralnoro.solutions.casemgmt.cpb.function.GetInstitutionValues;
import com.ralnoro.solutions.casemgmt.cpb.function.GetLabel;
import com.ralnoro.solutions.casemgmt.cpb.function.GetLabelValues;
import com.ralnoro.solutions.casemgmt.cpb.function.GetMetadataProperty;
import com.ralnoro.solutions.casemgmt.cpb.function.GetNextCaseKey;
import com.ralnoro.solutions.casemgmt.cpb.function.GetNextIncidentKey;
import com.ralnoro.solutions.casemgmt.cpb.function.GetNextPartyKey;
import com.ralnoro.solutions.casemgmt.cpb.function.GetNumberOfCheckboxSelections;
import com.ralnoro.solutions.casemgmt.cpb.function.GetObjectTypeId;
import com.ralnoro.solutions.casemgmt.cpb.function.GetPagedGridDataFromHTTP;
import com.ralnoro.solutions.casemgmt.cpb.function.GetPagedGridDataFromSAS;
import com.ralnoro.solutions.casemgmt.cpb.function.GetParentGenericEntityTableKeys;
import com.ralnoro.solutions.casemgmt.cpb.function.GetPartyField;
import com.ralnoro.solutions.casemgmt.cpb.function.GetProperty;
import com.ralnoro.solutions.casemgmt.cpb.function.GetRelationshipsToParty;
import com.ralnoro.solutions.casemgmt.cpb.function.GetReportField;
import com.ralnoro.solutions.casemgmt.cpb.function.GetReportParentSubjects;
import com.ralnoro.solutions.casemgmt.cpb.function.GetRequestAttr;
import com.ralnoro.solutions.casemgmt.cpb.function.GetRequestParam;
import com.ralnoro.solutions.casemgmt.cpb.function.GetRowCount;
import com.ralnoro.solutions.casemgmt.cpb.function.GetSASDataAsMapList;
import com.ralnoro.solutions.casemgmt.cpb.function.GetSNADirectiveURL;
import com.ralnoro.solutions.casemgmt.cpb.function.GetSecurityFilteredCategories;
import com.ralnoro.solutions.casemgmt.cpb.function.GetSecurityFilteredSubcategories;
import com.ralnoro.solutions.casemgmt.cpb.function.GetSecurityFilteredTypes;
import com.ralnoro.solutions.casemgmt.cpb.function.GetStoredProcessProgramPath;
import com.ralnoro.solutions.casemgmt.cpb.function.GetStringFromDateOrTimestamp;
import com.ralnoro.solutions.casemgmt.cpb.function.GetStringFromTimestamp;
import com.ralnoro.solutions.casemgmt.cpb.function.GetTimestampFromString;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUnassignedIncidents;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUserDisplayName;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUserId;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUserIds;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUsers;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUsersByGroupOrRole;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUsersForConfiguration;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUsersForTypeCatSubcat;
import com.ralnoro.solutions.casemgmt.cpb.function.GetUsersWithAccessToEntities;
import com.ralnoro.solutions.casemgmt.cpb.function.GetValueList;
import com.ralnoro.solutions.casemgmt.cpb.function.GetWorkflowAdminParams;
import com.ralnoro.solutions.casemgmt.cpb.function.GetWorkflowOperandDateValue;
import com.ralnoro.solutions.casemgmt.cpb.function.GetWorkflowOperandNumberValue;
import com.ralnoro.solutions.casemgmt.cpb.function.GetWorkflowOperandValue;
import com.ralnoro.solutions.casemgmt.cpb.function.HasCapabilities;
import com.ralnoro.solutions.casemgmt.cpb.function.HasRequestParam;
import com.ralnoro.solutions.casemgmt.cpb.function.IsCapable;
import com.ralnoro.solutions.casemgmt.cpb.function.IsCurrentStatus;
import com.ralnoro.solutions.casemgmt.cpb.function.IsEntitySaved;
import com.ralnoro.solutions.casemgmt.cpb.function.IsIDSourceSystemUnique;
import com.ralnoro.solutions.casemgmt.cpb.function.IsInstitutionUsedAlready;
import com.ralnoro.solutions.casemgmt.cpb.function.IsMobile;
import com.ralnoro.solutions.casemgmt.cpb.function.IsProductLicensed;
import com.ralnoro.solutions.casemgmt.cpb.function.IsReportTypeOpenAlready;
import com.ralnoro.solutions.casemgmt.cpb.function.IsRequiredGenericEntityTableNotEmpty;
import com.ralnoro.solutions.casemgmt.cpb.function.IsSearchEnabled;
import com.ralnoro.solutions.casemgmt.cpb.function.IsUserInGroup;
import com.ralnoro.solutions.casemgmt.cpb.function.IsUserInRole;
import com.ralnoro.solutions.casemgmt.cpb.function.IsWorkableActivity;
import com.ralnoro.solutions.casemgmt.cpb.function.IsWorkflowActive;
import com.ralnoro.solutions.casemgmt.cpb.function.IsWorkflowActivityStarted;
import com.ralnoro.solutions.casemgmt.cpb.function.RemoveLabelValues;
import com.ralnoro.solutions.casemgmt.cpb.function.RunHttpGetDataLoader;
import com.ralnoro.solutions.casemgmt.cpb.function.RunHttpRequest;
import com.ralnoro.solutions.casemgmt.cpb.function.RunSASDataLoader;
import com.ralnoro.solutions.casemgmt.cpb.function.RunScreenValidation;
import com.ralnoro.solutions.casemgmt.cpb.function.SetRelationshipsToParty;
import com.ralnoro.solutions.casemgmt.cpb.function.SetRequestAttr;
import com.ralnoro.solutions.casemgmt.cpb.function.ValidSARBirthDate;
import com.ralnoro.solutions.casemgmt.cpb.function.WillGenericEntityGridRowBeUnique;
import com.ralnoro.solutions.casemgmt.cpb.function.custom.IsDocumentAttached;
import com.ralnoro.solutions.casemgmt.cpb.function.search.GetSearchKeys;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryAnd;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryEquals;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryIn;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryLike;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryNotEquals;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryNull;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryOr;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryRange;
import com.ralnoro.solutions.casemgmt.domain.License;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.efiling.EFilingComponent;
import com.ralnoro.solutions.casemgmt.web.efiling.EFilingHistoryComponent;
import com.ralnoro.solutions.casemgmt.web.entitygrid.generic.GenericEntityGridComponent;
import com.ralnoro.solutions.casemgmt.web.history.EntityEventGridComponent;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.CPBRuntimeService;
import com.ralnoro.solutions.cpb.runtime.component.ComponentDefinition;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponent;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponentRegistry;
import com.ralnoro.solutions.cpb.services.CPBServiceLocator;
import com.ralnoro.solutions.cpb.web.runtime.component.ButtonComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.LabelComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.LinkToDirectiveComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.TypeAheadComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.WorkflowAdminComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.url.IFrameComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.url.ImageComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.url.URLComponentDefinition;

/**
 * Holds only static methods, so every effect of calling them lands in CPBRuntimeService,
 * ScreenComponentRegistry, ComponentDefinition or Function rather than in an instance of this
 * class.
 */
public class ECMRegistry {

    /**
     * Works in three stages. First it registers the UI definition types, then the license-filtered
     * screen components, then the component definitions. The component definitions at the end are
     * registered unconditionally, so a definition such as the one for IFrameComponent is present
     * even if the license filter dropped the matching screen component.
     */
    public static void registerComponentsAndUIDefinitionTypes() {
        // The runtime service is fetched once and the same reference receives all seven
        // registerUIDefinitionType calls below.
        CPBRuntimeService cpbRuntimeService = CPBServiceLocator.getCPBRuntimeService();

        // Each type object is created once here and the same instance is registered below. The
        // financial item, e-file and report instances are also used later as allow-lists for the
        // screen component filter. The case, incident, party and viewer instances play no part in
        // that filter.
        CaseUIDefinitionType caseUidefType = new CaseUIDefinitionType();
        IncidentUIDefinitionType incidentUidefType = new IncidentUIDefinitionType();
        PartyUIDefinitionType partyUidefType = new PartyUIDefinitionType();
        FinancialItemUIDefinitionType financialItemUidefType = new FinancialItemUIDefinitionType();
        EFileUIDefinitionType efileUidefType = new EFileUIDefinitionType();
        ReportUIDefinitionType reportUidefType = new ReportUIDefinitionType();
        GenericViewerUIDefinitionType viewerType = new GenericViewerUIDefinitionType();

        // Each type is stored under the literal key passed here. Seven keys are registered in
        // total: case, incident, party, financialItem, report, efile and viewer. Report is
        // registered before efile, although the objects were built in the opposite order.
        cpbRuntimeService.registerUIDefinitionType("case", caseUidefType);
        cpbRuntimeService.registerUIDefinitionType("incident", incidentUidefType);
        cpbRuntimeService.registerUIDefinitionType("party", partyUidefType);
        cpbRuntimeService.registerUIDefinitionType("financialItem", financialItemUidefType);
        cpbRuntimeService.registerUIDefinitionType("report", reportUidefType);
        cpbRuntimeService.registerUIDefinitionType("efile", efileUidefType);
        cpbRuntimeService.registerUIDefinitionType("viewer", viewerType);
        
        // The license comes from the case-management ServiceLocator, not from CPBServiceLocator
        // used above. It is read once per call, so the filter reflects the license as it stands
        // when this method runs.
        License license = ServiceLocator.getLicense();
        
        // If this is true, every component in the array below is registered. If it is false, a
        // component is registered only when the financial item, e-file or report type allows its
        // name.
        boolean ecmLicensed = license.includesCaseManagement();
        
        // register screen components
        ScreenComponent[] components = {
                new EntityEventGridComponent(),
                new CaseIncidentsGridComponent(), 
                new CasePartiesGridComponent(), 
                new EFileReportsGridComponent(),
                new EFilingComponent(),
                new EFilingHistoryComponent(),
                new FileEditorComponent(),
                new FinancialItemsGridComponent(),
                new GenerateEFileComponent(),
                new GenericEntityGridComponent(),
                new IdenticalPartiesGridComponent(),
                new IFrameComponent(),
                new ImageComponent(),
                new IncidentCaseLinkComponent(),
                new IncidentPartiesGridComponent(),
                new LabelComponent(),
                new LinkedCasesGridComponent(),
                new LinkedPartiesGridComponent(),
                new LinkedPartyDropdownComponent(),
                new LinkToDirectiveComponent(),
                new PartyEntitiesGridComponent(),
                new PartyRelationshipSelectorComponent(),
                new ReportEFileLinkComponent(),
                new ReportParentLinkComponent(),
                new ReportsGridComponent(),
                new SARSuspectComponent(),
                new SelectableDataGridComponent(),
                new ToDoListGridComponent(),
                new TypeAheadComponent(),                
                new WorkflowAdminComponent(),
                new WorkflowGridComponent(),
                new CommentsComponent(),
                new EnhancedPartyRelationshipGridComponent(),
                new ButtonComponent(),
            };
        // Every component in the array is constructed before any check runs. A rejected instance
        // is simply discarded. The index loop walks the array in its listed order, so registration
        // order follows the order written above.
        for (int i = 0; i < components.length; i++) {
            // The name from getName is the only thing the allow-list checks look at; the component
            // object itself is not passed to isScreenComponentAllowed.
            String name = components[i].getName();
            // The condition short-circuits. With a case-management license, none of the three
            // isScreenComponentAllowed calls is made. Without one, a single type allowing the name
            // is enough. For example, a name allowed only by the report type is still registered,
            // while a name allowed by none of the financial item, e-file or report types is
            // skipped.
            if (ecmLicensed || 
                financialItemUidefType.isScreenComponentAllowed(name) ||
                efileUidefType.isScreenComponentAllowed(name) ||
                reportUidefType.isScreenComponentAllowed(name)
                ) {
                // Registering a component is the loop's only effect; nothing records which
                // components were skipped, so the skipped set can only be inferred by repeating
                // the same checks.
                ScreenComponentRegistry.register(components[i]);
            }
        }
        
        // register component definitions
        
        ComponentDefinition.register(new URLComponentDefinition("IFrameComponent", IFrameComponent.REQUIRED_PARAMS));

        // One definition class serves three grids, told apart only by the name string passed in. A
        // fourth related-parties grid would need its own line with its own name here, since
        // nothing derives these names automatically.
        ComponentDefinition.register(new RelatedPartiesGridComponentDefinition("CasePartiesGrid"));
        ComponentDefinition.register(new RelatedPartiesGridComponentDefinition("IncidentPartiesGrid"));
        ComponentDefinition.register(new RelatedPartiesGridComponentDefinition("LinkedPartiesGrid"));
        
        // Unlike the related-parties definitions, this one is constructed without a name argument.
        ComponentDefinition.register(new EnhancedPartyRelationshipGridComponentDefinition());

        // These two definitions, like every one in this stage, are registered without regard to
        // the license result computed earlier in the method.
        ComponentDefinition.register(new SelectableDataGridComponentDefinition());
        ComponentDefinition.register(new WorkflowGridComponentDefinition());
    }

    /**
     * Registers each expression function by passing a fresh instance to Function.register. No
     * license check applies here, so the full list is registered whether or not case management is
     * licensed. The unregister method in this class does not remove any of these functions.
     */
    public static void registerFunctions() {
        // Each call creates its own object, so no function instance is shared between
        // registrations or with the screen components registered elsewhere in this class.
        Function.register(new ClearCachedData());
        Function.register(new ComputeFinancialSummary());
        Function.register(new ConvertTimestampToSimpleDate());
        Function.register(new CreateQueryFilter());
        Function.register(new FilterEntityList());
        Function.register(new GetAttachments());
        Function.register(new GetBreadcrumbLabelForReturnButton());
        Function.register(new GetBreadcrumbURLForReturnButton());
        Function.register(new GetCaseField());
        Function.register(new GetCaseParties());
        Function.register(new GetCasePartiesMultiple());
        Function.register(new GetCaseSubjectRelationships());
        Function.register(new GetContextValue());
        Function.register(new GetCurrentUserGroups());
        Function.register(new GetDirectiveUrl());
        Function.register(new GetDropdownListFromFieldValues());
        Function.register(new GetEFileField());
        Function.register(new GetEFileReports());
        Function.register(new GetEntities());
        Function.register(new GetEntityListAsMapList());
        Function.register(new GetEntityTypeLabelValues());
        Function.register(new GetFilteredGenericDataEntryValue());
        Function.register(new GetFilteredGenericDataLabelValues());
        Function.register(new GetFilteredGenericDataTypeAheadItems());
        Function.register(new GetFilteredLabelValues());
        Function.register(new GetFilteredParentGenericEntityTableKeys());
        Function.register(new GetFinancialItemField());
        Function.register(new GetGenericDataEntryValue());
        Function.register(new GetGenericEntityGridDataFromContext());
        Function.register(new GetGridDataFromContext());
        Function.register(new GetIncidentField());
        Function.register(new GetIncidentIdsForCase());
        Function.register(new GetIncidentKeysForCase());
        Function.register(new GetInstitutionField());
        Function.register(new GetInstitutionValues());
        Function.register(new GetLabel());
        Function.register(new GetLabelValues());
        Function.register(new GetGenericDataAsMapList());
        Function.register(new GetMetadataProperty());
        Function.register(new GetNextCaseKey());
        Function.register(new GetNextIncidentKey());
        Function.register(new GetNextPartyKey());
        Function.register(new GetNumberOfCheckboxSelections());
        Function.register(new GetObjectTypeId());
        // GetPagedGridDataFromSAS and GetPagedGridDataFromHTTP are two separate functions,
        // registered one after the other as independent entries.
        Function.register(new GetPagedGridDataFromSAS());
        Function.register(new GetPagedGridDataFromHTTP());
        Function.register(new GetParentGenericEntityTableKeys());
        Function.register(new GetPartyField());
        Function.register(new GetProperty());
        Function.register(new GetRelationshipsToParty());
        Function.register(new GetReportField());
        Function.register(new GetReportParentSubjects());
        Function.register(new GetRequestAttr());
        Function.register(new GetRequestParam());
        Function.register(new GetRowCount());
        Function.register(new GetSASDataAsMapList());
        // GetSearchKeys comes from the search package, as do the eight Query functions registered
        // further down; it is listed here among the other Get functions rather than with them.
        Function.register(new GetSearchKeys());
        Function.register(new GetSecurityFilteredTypes());
        Function.register(new GetSecurityFilteredCategories());
        Function.register(new GetSecurityFilteredSubcategories());
        Function.register(new GetSNADirectiveURL());
        Function.register(new GetStoredProcessProgramPath());
        Function.register(new GetStringFromDateOrTimestamp());
        Function.register(new GetStringFromTimestamp());
        Function.register(new GetTimestampFromString());
        Function.register(new GetUnassignedIncidents());
        Function.register(new GetUserDisplayName());
        Function.register(new GetUserId());
        Function.register(new GetUserIds());
        Function.register(new GetUsers());
        Function.register(new GetUsersByGroupOrRole());
        Function.register(new GetUsersForConfiguration());
        Function.register(new GetUsersForTypeCatSubcat());
        Function.register(new GetUsersWithAccessToEntities());
        Function.register(new GetValueList());
        Function.register(new GetWorkflowAdminParams());
        Function.register(new GetWorkflowOperandDateValue());
        Function.register(new GetWorkflowOperandNumberValue());
        Function.register(new GetWorkflowOperandValue());
        Function.register(new HasCapabilities());
        Function.register(new HasRequestParam());
        Function.register(new IsCapable());
        Function.register(new IsCurrentStatus());
        // IsDocumentAttached is the only function taken from the custom package, and it is
        // registered in exactly the same way as the functions from the main function package.
        Function.register(new IsDocumentAttached());
        Function.register(new IsEntitySaved());
        Function.register(new IsIDSourceSystemUnique());
        Function.register(new IsInstitutionUsedAlready());
        Function.register(new IsMobile());
        Function.register(new IsProductLicensed());
        Function.register(new IsReportTypeOpenAlready());
        Function.register(new IsRequiredGenericEntityTableNotEmpty());
        Function.register(new IsSearchEnabled());
        Function.register(new IsUserInGroup());
        Function.register(new IsUserInRole());
        Function.register(new IsWorkableActivity());
        Function.register(new IsWorkflowActive());
        Function.register(new IsWorkflowActivityStarted());
        // These eight registrations, QueryAnd, QueryEquals, QueryIn, QueryLike, QueryNotEquals,
        // QueryNull, QueryOr and QueryRange, all come from the search package and sit together in
        // the listing.
        Function.register(new QueryAnd());
        Function.register(new QueryEquals());
        Function.register(new QueryIn());
        Function.register(new QueryLike());
        Function.register(new QueryNotEquals());
        Function.register(new QueryNull());
        Function.register(new QueryOr());
        Function.register(new QueryRange());
        Function.register(new RemoveLabelValues());
        // RunHttpGetDataLoader, RunHttpRequest and RunSASDataLoader are registered as three
        // independent functions, each with its own new instance.
        Function.register(new RunHttpGetDataLoader());
        Function.register(new RunHttpRequest());
        Function.register(new RunSASDataLoader());
        Function.register(new SetRelationshipsToParty());
        Function.register(new SetRequestAttr());
        Function.register(new WillGenericEntityGridRowBeUnique());
        Function.register(new ValidSARBirthDate());

        // These last three registrations are set apart from the alphabetically listed block above,
        // but they go through the same Function.register call within the same method run.
        Function.register(new ClearGridData());
        Function.register(new RunScreenValidation());
        Function.register(new FlushGridDataStore());
    }
    
    /**
     * Undoes the component side of registerComponentsAndUIDefinitionTypes with three calls, each
     * covering a whole category rather than named entries. It follows the same order as
     * registration: UI definition types, then screen components, then component definitions.
     * Functions added by registerFunctions are left in place.
     */
    public static void unregisterComponentsAndUIDefinitionTypes() {
        // The runtime service is fetched again here because this class keeps no reference from
        // registration. unregisterUIDefinitionTypes takes no keys, so the seven types are not
        // removed one at a time as they were added.
        CPBServiceLocator.getCPBRuntimeService().unregisterUIDefinitionTypes();

        // Takes no arguments, unlike register, which took one component at a time in the
        // license-filtered loop.
        ScreenComponentRegistry.unregister();

        // Component definitions are the last category cleared, matching their place as the last
        // stage of registration.
        ComponentDefinition.unregister();
    }
}
