/*
 * Holds the plugin's user-facing and log text as public static String fields that Eclipse's NLS
 * mechanism fills when the class loads. The static initializer passes BASE_NAME and this class to
 * NLS.initializeMessages. That call reads the matching properties bundle for the current locale
 * and assigns each value to the field whose name equals its key. The first read of any field
 * triggers class initialization, so every field is populated before any code sees it. The comment
 * headings only group fields under a class name and have no effect at runtime.
 */
package com.torbetix.morpheus.messages;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS so the loader can reflect over this class's fields; nothing here creates an
 * instance, and fields are read statically, as Messages.SomeKey.
 */
public class Messages extends NLS {
	/**
	 * This base name is resolved through the class loader, so the text sits at
	 * com/torbetix/morpheus/messages/messages.properties, with locale variants such as
	 * messages_de.properties beside it. Changing this string or moving the package breaks every
	 * lookup at once. The trailing marker tells Eclipse's string-externalization check that this
	 * literal is deliberately not translated.
	 */
	private static final String BASE_NAME = "com.torbetix.morpheus.messages.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundles
		NLS.initializeMessages(BASE_NAME, Messages.class);
	}

	/**
	 * Each field must stay public, static and non-final so NLS can assign it by reflection. Its
	 * name is the lookup key, matched exactly and case-sensitively. If the bundle has no entry for
	 * a field, the field gets a placeholder text naming the key rather than null, so the gap shows
	 * up as odd text instead of a NullPointerException.
	 */
	public static String ErrorExecutingCommand;

	// AboutDialog
	public static String AboutDialog_cannotCreaetAboutDialog;
	/**
	 * Renaming a field is a change in two places. The key in the base properties file and in every
	 * locale variant must be renamed too, or the old key goes unread and the new field falls back
	 * to placeholder text.
	 */
	public static String AboutDialog_message_text;
	public static String AboutDialog_title_text;

	// AbstractQuickScanHandler
	public static String AbstractQuickScanHandler_errorWhileGettingResourceMembers;
	/**
	 * Field names double as keys, so every key has to be a legal Java identifier. A bundle key
	 * containing dots or hyphens could never be bound to a field here.
	 */
	public static String AbstractQuickScanHandler_failedToAddPackageResource;
	public static String AbstractQuickScanHandler_gotSelectedClass;
	public static String AbstractQuickScanHandler_selectItemToBeScanned;
	public static String AbstractQuickScanHandler_selectJavaSourceFileOrPackage;

	// AbstractScanJob
	public static String AbstractScanJob_cancellingScanJob;
	/**
	 * A value holding {0}-style slots stays unfilled until it goes through a formatter such as
	 * NLS.bind. The slot count must agree across all locale variants, since the same arguments
	 * reach each one.
	 */
	public static String AbstractScanJob_errorPleaseInitializeAPIKey;
	public static String AbstractScanJob_errorPleaseInitializeAPISecretKey;

	// Activator
	public static String Activator_activePageNull;
	/**
	 * NLS compares only names, so the order and grouping of declarations do not matter. Fields can
	 * be moved between headings or reordered without touching the bundle.
	 */
	public static String Activator_activePartNull;
	public static String Activator_activeWorkbenchNull;
	public static String Activator_cannotAccessTemporySorage;
	public static String Activator_deleteAccessAllowed;
	public static String Activator_errorSavingProject;
	public static String Activator_failedClearFileMarkers;
	public static String Activator_failedClearMarkers;
	public static String Activator_readAccessAllowed;
	public static String Activator_securityPermissionDisallow;
	public static String Activator_tryingAccessTemporyStorage;
	public static String Activator_unableToAccessTemporaryStorage;
	public static String Activator_unableToDelete;
	public static String Activator_unableToRead;
	public static String Activator_unableToWrite;
	public static String Activator_writeAccessAllowed;

	// Annotations
	public static String Annotations_annotaionValues;
	/**
	 * Assignment happens once, during class initialization, so editing the properties file has no
	 * effect on a running session. New text appears only after the class is loaded again.
	 */
	public static String Annotations_cannotFindAnnotation;
	public static String Annotations_cannotFindIssueFromMarkers;
	public static String Annotations_cannotGetTextForFile;
	public static String Annotations_cannotReadAnnotaionsFromCompilationUnit;
	public static String Annotations_cannotReadAnnotation;
	public static String Annotations_cannotReadExistingAnnotations;
	public static String Annotations_cannotRemoveAnnotaionInFile;
	public static String Annotations_canntotGetCWEIdToAddAnnotaion;
	public static String Annotations_comments;
	public static String Annotations_cweId;
	public static String Annotations_emptyStringFound;
	public static String Annotations_emptyValueFound;
	public static String Annotations_flawHash;
	public static String Annotations_flawHashIsEmpty;
	public static String Annotations_InsertingSuppressFlaw;
	public static String Annotations_invalidValueFound;
	public static String Annotations_issue;
	public static String Annotations_issueFound;
	public static String Annotations_javaNature;
	public static String Annotations_noAnnotationInfoFoundToRemoveAnnotaion;
	public static String Annotations_noCompilationUnitFound;
	public static String Annotations_noCompilationUnitFoundToRemoveAnnotaion;
	public static String Annotations_noCompilationUnitToProcessAnnotations;
	public static String Annotations_noMarkersFound;
	public static String Annotations_noProjectFound;
	public static String Annotations_noResourceFound;
	public static String Annotations_noResourceFoundToRemoveAnnotaion;
	public static String Annotations_noSourceFileFoundToRemoveAnnotaion;
	public static String Annotations_parentOfMethod;
	public static String Annotations_problemRemoveAnnotaionInFile;
	public static String Annotations_suppressFlaw;
	public static String Annotations_suppressFlawImport;
	/**
	 * Keys that differ only in a trailing s, such as Annotations_suppressFlaw and
	 * Annotations_suppressFlaws, are distinct entries, and each needs its own line in every
	 * bundle.
	 */
	public static String Annotations_suppressFlaws;
	public static String Annotations_suppressFlawsImport; 

	// AutoScanListener
	public static String AutoScanListener_invalidOrNonScannableResourceInAutoScanQueue;
	/**
	 * The fields are public and mutable, so any code that assigns one replaces that text
	 * everywhere until the class is reloaded. The loader itself writes each field once.
	 */
	public static String AutoScanListener_warningJspFileNotFoundOrRequested;

	// ClearResultsHandler
	public static String ClearResultsHandler_clearResults;
	public static String ClearResultsHandler_errorDeletingOldMarkers;

	// DecoratorManager
	public static String DecoratorManager_updatedResources;

	// FileDecorator
	public static String FileDecorator_cannotDecorateIcons;
	/**
	 * Lookup follows the locale. For de_CH, NLS tries messages_de_CH.properties, then
	 * messages_de.properties, then messages.properties. A key found in a more specific file wins,
	 * and a key present only in the base file still gets its base text.
	 */
	public static String FileDecorator_cannotDisposeIcons;
	public static String FileDecorator_fileDecaratorPath;

	// Fonts
	public static String Fonts_fallbackNotFound;

	// Greenlight
	public static String Greenlight_endpointUrl;


	// EclipseCredentials
	public static String EclipseError_title_text;
	/**
	 * Entries under one heading need not share a prefix: these start with EclipseError and
	 * EclipseCredential. NLS neither knows nor checks the heading.
	 */
	public static String EclipseCredentialError_title_text;
	public static String EclipseCredentialOk_title_text;
	public static String EclipseCredentialOk_message;
	public static String EclipseCredentialError_message;
	public static String EclipseCredential_cannotCreateCredentialSuccessDialog;
	public static String EclipseCredential_cannotCreateCredentialErrorDialog;

	// EclipseErrorHandler
	public static String EclipseErrorHandler_default;

	// EclipseIssue
	public static String EclipseIssue_errorGettingMarkerForIssueInFile;
	/**
	 * The four internalProblem keys are separate fields, and each needs its own bundle line. A
	 * bundle line whose key matches no field here is not bound to anything.
	 */
	public static String EclipseIssue_internalProblemCauseHashEmpty;
	public static String EclipseIssue_internalProblemFlawHashEmpty;
	public static String EclipseIssue_internalProblemProcedureHashEmpty;
	public static String EclipseIssue_internalProblemPrototypeHashEmpty;	

	// EclipsePluginInfo
	public static String EclipsePluginInfo_default;
	/**
	 * The JVM runs static initialization once per class loader, under its class-initialization
	 * lock. Threads that read these fields concurrently after first access all see the loaded
	 * values.
	 */
	public static String EclipsePluginInfo_exception;
	public static String EclipsePluginInfo_gotException;
	public static String EclipsePluginInfo_ideName;

	// EclipseSerializationBase
	public static String EclipseSerializationBase_dataPersistedSuccessfully;
	/**
	 * Each NLS subclass binds only its own fields, so these keys cannot clash with a same-named
	 * key in a bundle loaded for a different class.
	 */
	public static String EclipseSerializationBase_dataRetrievedSuccessfully;
	public static String EclipseSerializationBase_serializedFileCorrupted;
	public static String EclipseSerializationBase_errorDirectoryNotFound;
	public static String EclipseSerializationBase_errorFailedToReadFromFile;
	public static String EclipseSerializationBase_errorWritingFile;

	// EnableAutoScanHandler
	public static String EnableAutoScanHandler_authenticationOrPermissionError;
	/**
	 * The compiler rejects a duplicate field name here. The bundle file has no such check, and a
	 * key repeated there leaves only one of its values in effect.
	 */
	public static String EnableAutoScanHandler_autoScanDisabled;
	public static String EnableAutoScanHandler_autoScanEnabled;
	public static String EnableAutoScanHandler_checkingAutoScanEnabled;
	public static String EnableAutoScanHandler_disablingAutoScan;

	// ParseJob
	public static String ParseJob_errorCompletingAutoScan;
	/**
	 * Nothing here validates the loaded text. An entry with an empty value yields an empty string
	 * field, which would show as blank wherever it is used.
	 */
	public static String ParseJob_errorCompletingScan;
	public static String ParseJob_errorCreatingMarker;
	public static String ParseJob_errorGettingFrameText;
	public static String ParseJob_errorShowingResults;
	public static String ParseJob_errorWhileParsing;
	public static String ParseJob_internalProblem;
	public static String ParseJob_nullProjectInfo;
	public static String ParseJob_parsing;
	public static String ParseJob_parsingIssues;
	public static String ParseJob_resourceNotExists;
	public static String ParseJob_showView;

	// PersistDataManager
	public static String PersistDataManager_createOrShowView;
	/**
	 * Class initialization is triggered by the first access to any field, not at plugin start. The
	 * bundle read and its cost therefore land on whichever thread first touches Messages.
	 */
	public static String PersistDataManager_dataLoadedSuccessfully;
	public static String PersistDataManager_dataNotFound;
	public static String PersistDataManager_failedToLoadPersistedResults;

	// Prefs
public static String Prefs_lblAccountType;
/**
 * The declarations from here through Prefs_lblLanguageWaringMessage sit at column zero while the
 * rest are indented. Indentation has no effect on compilation or on the keys.
 */
public static String Prefs_lblLicensed;
public static String Prefs_lblApiCredentials;
public static String Prefs_lblApiID;
public static String Prefs_lblApiSecretKey;
public static String Prefs_lblTorbetixSupport;
public static String Prefs_lblSupportInfo;

/**
 * The blank lines in this group only split it into clusters for reading. NLS reads every field in
 * the class regardless of spacing or placement.
 */
public static String Prefs_lblInternalCreds;
public static String Prefs_lblExternalCreds;
public static String Prefs_lblExternalCredHelpCenter;

public static String Prefs_lblIntroText;
public static String Prefs_lblTestCredentials;
public static String Prefs_lblTestCredentialsInfo;

/**
 * Values are returned verbatim, so punctuation and trailing spaces belong to the bundle entry.
 * Properties escapes such as \n in a value become real characters when loaded.
 */
public static String Prefs_AuthCodeConversionError;
public static String Prefs_AuthCodeConversionSuccess;		 
public static String Prefs_InvalidActivationCode;
public static String Prefs_InvalidID;
public static String Prefs_InvalidKey;
public static String Prefs_SubmittingAuthCode;

public static String Prefs_HaveAQuestion;
public static String Prefs_TorbetixCommunity;
public static String Prefs_TorbetixCommunityUrl;
public static String Prefs_TorbetixHelpCenter;

/**
 * Keys ending in Url are still just text from the bundle. Nothing in this class checks that the
 * loaded value forms a valid address.
 */
public static String Prefs_TorbetixHelpCenterLicensedUrl;

public static String Prefs_UrlExceptionApi;
public static String Prefs_UrlExceptionSupport;
public static String Prefs_UrlExceptionCommunity;
public static String Prefs_UrlExceptionHelpCenter;


/**
 * These language-labelled keys have nothing to do with the locale used to pick the bundle. Each
 * locale variant supplies its own text for them under the same key.
 */
public static String Prefs_lblLanguageSelect;
public static String Prefs_lblLanguageJava;
public static String Prefs_lblLanguageJavaScript;
public static String Prefs_lblLanguageWaringMessage;

	// ProjectInfo
	public static String ProjectInfo_emptyCauseHash;
	public static String ProjectInfo_emptyCauseHashErrorGettingIssue;
	public static String ProjectInfo_emptyFlawHashErrorGettingIssue;
	public static String ProjectInfo_emptyProcedureHash;
	public static String ProjectInfo_emptyProcedureHashErrorGettingIssue;
	public static String ProjectInfo_emptyPrototypeHash;
	public static String ProjectInfo_emptyPrototypeHashErrorGettingIssue;
	public static String ProjectInfo_errorGettingIssueForTheMarker;
	public static String ProjectInfo_errorMappingIssueForTheMarker;
	public static String ProjectInfo_inLine;
	public static String ProjectInfo_invalidCauseHash;
	public static String ProjectInfo_invalidCauseHashErrorGettingIssue;
	public static String ProjectInfo_invalidFlawHash;
	public static String ProjectInfo_invalidFlawHashErrorGettingIssue;
	public static String ProjectInfo_invalidProcedureHash;
	public static String ProjectInfo_invalidProcedureHashErrorGettingIssue;
	public static String ProjectInfo_invalidPrototypeHash;
	public static String ProjectInfo_invalidPrototypeHashErrorGettingIssue;
	public static String ProjectInfo_problemFindingIssueToSuppress;
	public static String ProjectInfo_problemWhileConvertingString;

	// QSResultsView
	public static String QSResultsView_action_clear_text;
	/**
	 * Paired _text and _tooltip keys are separate fields, so giving one a value does not supply
	 * the other.
	 */
	public static String QSResultsView_action_clear_tooltip;
	public static String QSResultsView_action_severity_text;
	public static String QSResultsView_action_severity_tooltip;
	public static String QSResultsView_action_issueType_text;
	public static String QSResultsView_action_issueType_tooltip;
	public static String QSResultsView_action_resource_text;
	public static String QSResultsView_action_resource_tooltip;
	/**
	 * Key case matters: QSResultsView_action_path_text and QSResultsView_action_Path_tooltip
	 * differ in the capital P. The bundle must use each form exactly as declared.
	 */
	public static String QSResultsView_action_path_text;
	public static String QSResultsView_action_Path_tooltip;
	public static String QSResultsView_action_description_text;
	public static String QSResultsView_action_description_tooltip;
	public static String QSResultsView_action_fix_text;
	public static String QSResultsView_action_fix_tooltip;
	public static String QSResultsView_action_lineNumber_text;
	public static String QSResultsView_action_lineNumber_tooltip;
	public static String QSResultsView_action_CWE_ID_text;
	public static String QSResultsView_action_CWE_ID_tooltip;
	public static String QSResultsView_column_issueType_text;
	public static String QSResultsView_column_CWE_ID_text;
	public static String QSResultsView_column_resource_text;
	public static String QSResultsView_column_path_text;
	public static String QSResultsView_column_location_text;
	public static String QSResultsView_column_description_text;
	public static String QSResultsView_column_Fix_text;
	public static String QSResultsView_lblClabel_text;
	public static String QSResultsView_lblClabelScan_text;
	public static String QSResultsView_lblClabelFlaws_text;
	public static String QSResultsView_language_java;
	public static String QSResultsView_language_javaScript;


	// QSResultsViewPart
	public static String QSResultsViewPart_addingNewToolbarItem;
	/**
	 * Singular and plural forms, such as minute/minutes and day/days in this group, are held as
	 * fixed separate keys. A locale whose plural rules need more than two forms has only these two
	 * slots to fill.
	 */
	public static String QSResultsViewPart_ago;
	public static String QSResultsViewPart_bestPractices;
	public static String QSResultsViewPart_browseTorbetixCommunity;
	public static String QSResultsViewPart_browseTorbetixHelpCenter;
	public static String QSResultsViewPart_clearAllResults;
	public static String QSResultsViewPart_comments;
	public static String QSResultsViewPart_couldntClearFolderResults;
	public static String QSResultsViewPart_couldntClearOldMarkers;
	public static String QSResultsViewPart_couldntClearPackageResults;
	public static String QSResultsViewPart_couldntRemoveMarkers;
	public static String QSResultsViewPart_couldntShowFlawDetails;
	public static String QSResultsViewPart_cweId;
	public static String QSResultsViewPart_cwesProtectedAgainst;
	public static String QSResultsViewPart_day;
	public static String QSResultsViewPart_days;
	public static String QSResultsViewPart_details;
	public static String QSResultsViewPart_fileNotExist;
	public static String QSResultsViewPart_filterByCWE;
	public static String QSResultsViewPart_filterBySeverity;
	public static String QSResultsViewPart_filterSeverity;
	public static String QSResultsViewPart_findings;	
	public static String QSResultsViewPart_hour;
	public static String QSResultsViewPart_hours;
	public static String QSResultsViewPart_action;
	public static String QSResultsViewPart_actionButton;
	public static String QSResultsViewPart_scan;
	public static String QSResultsViewPart_ignore;	
	public static String QSResultsViewPart_ignored;
	public static String QSResultsViewPart_informational;
	public static String QSResultsViewPart_invalidEditorType;
	public static String QSResultsViewPart_invalidURL;
	public static String QSResultsViewPart_issue;
	public static String QSResultsViewPart_justNow;
	public static String QSResultsViewPart_language;
	public static String QSResultsViewPart_ScanLevel;
	public static String QSResultsViewPart_lastScanned;
	public static String QSResultsViewPart_lblBestPractices;
	public static String QSResultsViewPart_line;
	public static String QSResultsViewPart_minute;
	public static String QSResultsViewPart_minutes;
	public static String QSResultsViewPart_noFlawsFound;
	public static String QSResultsViewPart_noIssuesFound;
	public static String QSResultsViewPart_openFlaw;
	public static String QSResultsViewPart_openGreenlightQueue;
	public static String QSResultsViewPart_popUpMenu;
	public static String QSResultsViewPart_problemShowingMarkerInEditor;
	public static String QSResultsViewPart_refreshResultView;
	public static String QSResultsViewPart_second;
	public static String QSResultsViewPart_seconds;
	public static String QSResultsViewPart_securityFlawsFound;	
    public static String QSResultsViewPart_setFilters;
    public static String QSResultsViewPart_severity;
    public static String QSResultsViewPart_show;
	public static String QSResultsViewPart_showFlawDetails;
	public static String QSResultsViewPart_txtFilePath;
	public static String QSResultsViewPart_unableGoToLineInFile;
	public static String QSResultsViewPart_unableToIgnoreFlaw;
	public static String QSResultsViewPart_unableToMarkerForSelectedFlaw;
	public static String QSResultsViewPart_unableToOpenFlawResource;
	public static String QSResultsViewPart_unknown;


	//QTutorialDialog
    public static String QTutorialDialog_title;
	/**
	 * The tutorial keys number pages 01 to 06 with zero padding, and the header and content sets
	 * each hold six fields. A seventh page needs two new fields and two new keys in every bundle
	 * variant.
	 */
	public static String QTutorialDialog_page_title;
	public static String QTutorialDialog_page01_header; 
	public static String QTutorialDialog_page02_header; 
	public static String QTutorialDialog_page03_header; 
	public static String QTutorialDialog_page04_header; 
	public static String QTutorialDialog_page05_header; 
	public static String QTutorialDialog_page06_header; 

	/**
	 * Content keys pair with the header keys above only by page number. NLS knows nothing of that
	 * pairing, so each key must be present on its own.
	 */
	public static String QTutorialDialog_page01_content; 
	public static String QTutorialDialog_page02_content; 
	public static String QTutorialDialog_page03_content; 
	public static String QTutorialDialog_page04_content; 
	public static String QTutorialDialog_page05_content; 
	public static String QTutorialDialog_page06_content; 

	// QuickScanHandler
	public static String QuickScanHandler_disablingActiveScanning;
	public static String QuickScanHandler_enablingActiveScanning;
	public static String QuickScanHandler_errorFindingJavaScriptResources;
	public static String QuickScanHandler_errorWhileFindingJspFiles;
	public static String QuickScanHandler_scannedPackages;

	// QuickScanProjectHandler
	public static String QuickScanProjectHandler_errorDoingQuickScan;
	public static String QuickScanProjectHandler_javaNature;

	// QuickTutorialDialog
	public static String QuickTutorialDialog_btnClose;
	public static String QuickTutorialDialog_btnNext;
	public static String QuickTutorialDialog_btnPrevious;
	public static String QuickTutorialDialog_cannotCreateQuickTutorialDialog;
	
	// Error Messages
	public static String error_message_noScanLanguageSelected;
	/**
	 * Names in this group start in lower case, unlike most others. NLS accepts any valid
	 * identifier as a key.
	 */
	public static String error_message_overSizePackageScan;

	// IgnoreIssueDialog
	public static String IgnoreIssueDialog_buttonIgnore;
	public static String IgnoreIssueDialog_ignoreFlaw;

	// IssueDetailsViewPart
	public static String IssueDetailsViewPart_errorGettingAuthenticatedURLFrom;
	public static String IssueDetailsViewPart_FailedToOpenExternalBrowser;

	// IssueFilterDialog
	public static String IssueFilterDialog_buttonHide;
	public static String IssueFilterDialog_buttonShow;
	public static String IssueFilterDialog_hideFlawsWithCWE;
	public static String IssueFilterDialog_setFiltersTitle;
	public static String IssueFilterDialog_showFlawsWithCWE;
	public static String IssueFilterDialog_showFlawsWithSeverity;

	// JavaScanJob
	public static String JavaScanJob_analysisFinished;
	/**
	 * Some keys here, such as JavaScanJob_tempFileExtention, hold text that is not prose. Any
	 * locale variant may still override them, and such an override changes the value only for that
	 * locale.
	 */
	public static String JavaScanJob_cause;
	public static String JavaScanJob_cleanAndRebuildProject;
	public static String JavaScanJob_class;
	public static String JavaScanJob_compilationFailedRebuildProject;
	public static String JavaScanJob_dataParsed;
	public static String JavaScanJob_errorCreatingTemporaryFile;
	public static String JavaScanJob_errorGettingResource;
	public static String JavaScanJob_errorIOException;
	public static String JavaScanJob_errorMakingJarFile;
	public static String JavaScanJob_generatedResourcesNotFound;
	public static String JavaScanJob_runningAnalysisRemotely;
	public static String JavaScanJob_scanIsNotPossible;
	public static String JavaScanJob_selectAFileOrPackageToScan;
	public static String JavaScanJob_startingJarRunnableAt;
	public static String JavaScanJob_tempFileExtention;
	public static String JavaScanJob_tempFileName;
	public static String JavaScanJob_unableToFind;
	public static String JavaScanJob_unsupportedEncoding;

	// JobBase
	public static String JobBase_showError;

	// JobListener
	public static String JobListener_done;
	public static String JobListener_running;
	public static String JobListener_scheduled;

	// JSPScanJob
	public static String JSPScanJob_errorClassFilesNotFoundForAllJspFiles;
	/**
	 * The lookup key is the full field name, so the JSPScan_log_ keys below form a separate prefix
	 * from JSPScanJob_ even though they sit under the same heading.
	 */
	public static String JSPScanJob_errorDeployProjectInDebugMode;
	public static String JSPScanJob_errorJarFileDoesNotContainsClassFiles;
	public static String JSPScanJob_errorJspFilesNotFoundOnServerPath;
	public static String JSPScanJob_errorUnableToLocateServerPath;
	public static String JSPScanJob_errorWhileFindingJsps;
	public static String JSPScanJob_errorWhilewaitingForJobExecution;
	public static String JSPScanJob_serverClassFileExtension;
	public static String JSPScanJob_jspFileExtension;
	/**
	 * If this value is used as a regular expression, properties escaping applies first. A
	 * backslash the pattern needs must therefore be written doubled in the bundle.
	 */
	public static String JSPScanJob_WEBINFfolderRegex;
	public static String JSPScanJob_WEBINFfolderName;
	public static String JSPScan_log_failedToFindClassFiles;
	public static String JSPScan_log_failedToFindJSPModulePath;
	public static String JSPScan_log_failedToFindModuleRelativePath;
	public static String JSPScan_log_failedToGetRootFolderName;
	public static String JSPScan_log_unSupportedServerType;
	public static String JSPScan_log_failedToFindServerPath;
	public static String JSPScan_log_FailedToReadXmlFile;
	public static String JSPScanJob_javaScanSubJobProgressTitle;
	public static String JSPScanJob_jsScanSubJobProgressTitle;
	
	// JsScanJob
	public static String JsScanJob_analysisFinished;
	/**
	 * JsScanJob_ uses a lower-case s, while the keys above use JSP. Keys are case-sensitive, so
	 * each prefix must be spelled in the bundle exactly as here.
	 */
	public static String JsScanJob_cancellingScanJob;
	public static String JsScanJob_errorBuildingJavaScript;
	public static String JsScanJob_errorGeneratingZipFile;
	public static String JsScanJob_errorScanningJavaScriptCode;
	public static String JsScanJob_jsExtention;
	public static String JsScanJob_runningAnalysisRemotely;
	public static String JsScanJob_scanning;
	public static String JsScanJob_tempFileExtention;
	public static String JsScanJob_tempFileName;
	public static String JsScanJob_unableToCreateTemporaryFile;
	public static String JsScanJob_unableToFind;
	

	// MarkerRulerAction
	public static String MarkerRulerAction_couldntEnumerateMarkers;
	public static String MarkerRulerAction_couldntRemoveAnnotaionInFile;
	public static String MarkerRulerAction_errorGettingAllMarkers;
	public static String MarkerRulerAction_errorGettingInitialAttributes;
	public static String MarkerRulerAction_errorGettingMarkerLine;
	public static String MarkerRulerAction_errorObtainingMarkers;
	public static String MarkerRulerAction_errorRemovingAnnotaion;
	public static String MarkerRulerAction_errorUnSuppressingFlaw;
	public static String MarkerRulerAction_invalidLineDetected;
	public static String MarkerRulerAction_unSuppressFlaw;
	public static String MarkerRulerAction_update;

	// MorpheusPreferencePage
	public static String MorpheusPreferencePage_checkingEnteredLicenseCredentials;
	/**
	 * These twenty MorpheusPreferencePage keys load like every other. This class reads only the
	 * message bundle and never the preference store.
	 */
	public static String MorpheusPreferencePage_cleanFreeTrialActivationCode;
	public static String MorpheusPreferencePage_completedResettingActivationCodeSubmission;
	public static String MorpheusPreferencePage_completedStoringLicensedCredentials;
	public static String MorpheusPreferencePage_creatingActivationCodeConverter;
	public static String MorpheusPreferencePage_diasablingReSubmittingActivationCode;
	public static String MorpheusPreferencePage_disablingFreeTrialMode;
	public static String MorpheusPreferencePage_disablingScanning;
	public static String MorpheusPreferencePage_emptyCredentialsDisablingScanning;
	public static String MorpheusPreferencePage_enablingReSubmittingActivationCode;
	public static String MorpheusPreferencePage_enablingScanning;
	public static String MorpheusPreferencePage_hidingFreeTrialInfoFromResultView;
	public static String MorpheusPreferencePage_resettingFreshActivaionCodeSubmission;
	public static String MorpheusPreferencePage_settingLicensedEndpoint;
	public static String MorpheusPreferencePage_stoppingFreeTrialJobs;
	public static String MorpheusPreferencePage_storingActivationCode;
	public static String MorpheusPreferencePage_storingApiId;
	public static String MorpheusPreferencePage_storingApiIdFromConvertion;
	public static String MorpheusPreferencePage_storingApiSecret;
	public static String MorpheusPreferencePage_storingApiSecretFromConvertion;

	// SettingsPreferencePage
	public static String SettingsPreferencePage_homePageNote;
	public static String SettingsPreferencePage_checkboxAutoScanSave;
	public static String SettingsPreferencePage_checkboxAutoScanOpen;

	// MorpheusStartup
	public static String MorpheusStartup_debugFlagEnabled;

	// ResourceManager
	public static String ResourceManager_errorWrongDecorateCorner;

	// ScanEvent
	public static String ScanEvent_errorSingnalingScanComplete;

	// ScanJobChangeListener
	public static String ScanJobChangeListener_textFolder;
	public static String ScanJobChangeListener_errorGettingMembersOfFolder;
	public static String ScanJobChangeListener_scanJobCancelStatus;
	public static String ScanJobChangeListener_scanJobOkStatus;
	public static String ScanJobChangeListener_scanJobUnknownStatus;

	// ScanQueueView
	public static String ScanQueueView_filePath;
	public static String ScanQueueView_filesInQueueForScanning;
	public static String ScanQueueView_lastScanDuration;
	public static String ScanQueueView_lastScanned;
	public static String ScanQueueView_never;
	public static String ScanQueueView_notApplicable;
	public static String ScanQueueView_refreshScanQueue;

	// SecureIPreferenceStore
	public static String SecureIPreferenceStore_decryptionFailed;
	/**
	 * The fields under this heading are plain loaded text like all the others. Nothing in this
	 * class encrypts, decrypts or reads stored preferences.
	 */
	public static String SecureIPreferenceStore_encryptionFailed;
	public static String SecureIPreferenceStore_errorIncorrectPasswordOrCorruptData;
	public static String SecureIPreferenceStore_errorUsingInappropriateKeys;
	public static String SecureIPreferenceStore_errorWhileCheckingToSee;
	public static String SecureIPreferenceStore_internalError;
	public static String SecureIPreferenceStore_noAppropriatePasswordProvider;
	/**
	 * The six text-prefixed fields from here through textString go through the bundle like any
	 * other key. NLS gives them no type handling, so each is a String whatever word it names.
	 */
	public static String SecureIPreferenceStore_textBoolean;
	public static String SecureIPreferenceStore_textDouble;
	public static String SecureIPreferenceStore_textFloat;
	public static String SecureIPreferenceStore_textInt;
	public static String SecureIPreferenceStore_textLong;
	public static String SecureIPreferenceStore_textString;
	public static String SecureIPreferenceStore_unableToRetriewPassword;

	// SourceFile
	public static String SourceFile_errorNoMethodName;

	// SWTResourceManager
	public static String SWTResourceManager_wrongDecorateCorner;

	// TableViewerColumnSorter
	public static String TableViewerColumnSorter_errorColumnIsFromADifferentViewer;

	// TestMorpheusE4View
	public static String TestMorpheusE4View_sampleE4View;
	public static String TestMorpheusE4View_singleSelection;

	// UserMetadataCheckJob
	public static String UserMetadataCheckJob_credentialsNotSet;
	public static String UserMetadataCheckJob_reTryingToFetchUserMetaData;
	public static String UserMetadataCheckJob_successfullyFetchedUserMetaData;
	public static String UserMetadataCheckJob_title;
	public static String UserMetadataCheckJob_tryingToFetchUserMetaData;
	public static String UserMetadataCheckJob_unableToFetchUserMetaData;

	// UtilsE4
	public static String UtilsE4_noActiveWindow;

	// WorkspaceUtils
	public static String WorkspaceUtils_cannotFindSourceFile;
	/**
	 * Several groups declare their own javaNature key, such as WorkspaceUtils_javaNature here and
	 * Annotations_javaNature earlier. They are distinct fields, and each needs its own bundle
	 * entry even if the texts are identical.
	 */
	public static String WorkspaceUtils_errorGettingProjectDirectory;
	public static String WorkspaceUtils_errorGettingResourceProblemMarkers;
	public static String WorkspaceUtils_fileCompilationUnitNotFound;
	public static String WorkspaceUtils_javaNature;
	public static String WorkspaceUtils_resourceCompilationUnitNotFound;
	
	//IgnoringDialog
	public static String IgnoringDialog_message;
	/**
	 * A group can be added at the end without affecting existing fields. Its keys only need to be
	 * in the bundle before the class next loads.
	 */
	public static String IgnoringDialog_details;
	public static String IgnoringDialog_severity;
	public static String IgnoringDialog_IssueType;
	public static String IgnoringDialog_CWE_ID;
	public static String IgnoringDialog_Filepath;
	public static String IgnoringDialog_Line;

}
