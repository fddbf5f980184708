/*
 * Calls the remote interconnect service over SOAP. Each public method packs its arguments into a
 * request element through createRequest and addParameter. It then sends the request with send when
 * no result is read, or with sendReceive when one is, and unpacks the reply with the getElements
 * family of readers. Many operations come as a start call plus a poll call: the start call returns
 * nothing, and the matching get or is call reads the task's outcome through getTaskResult. Faults
 * arrive as AxisFault and are turned into the checked exceptions by matching the exception name in
 * the fault detail; an unmatched fault is rethrown as it is. All calls share one ServiceClient
 * whose action option is reset before each call, so calls on one stub must not overlap.
 */
package co.obvanex.model.dataexchange.service.interconnect;

import co.obvanex.model.dataexchange.service.task.interconnect.xsd.DownloadDataEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.xsd.FullAuditDataToReturnEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.xsd.FullAuditDataToSendEntity;
import co.obvanex.model.dataexchange.service.task.interconnect.xsd.FullAuditTaskLocalRecordCountCheckDataEntity;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;

/**
 * Client of the IRInterconnectWebservice, the Sync class deployed on Axis2, in the shape Axis2's
 * wsdl2java gives it: one method per Sync operation with the same arguments and result, each fault
 * the operation declares thrown as IRInterconnectWebservice&lt;Fault&gt;Exception, and
 * _getServiceClient() for the transport options. The calls are document/literal SOAP 1.1 messages
 * as Axis2's RPC message receiver reads and writes them: the operation element holds one element
 * per argument (an array repeats it), and the reply holds the result in "return" elements.
 */
public class IRInterconnectWebserviceStub extends Stub {

	/**
	 * Axis2 names a POJO service's schema after the package of the service class.
	 */
	private static final String SERVICE_NAMESPACE = "http://interconnect.service.dataexchange.model.obvanex.co";
	/**
	 * Children of a FullAuditDataToSendEntity are written in this namespace, while every other
	 * request element uses the service namespace; replies are read by local name only, so neither
	 * namespace is checked on the way back.
	 */
	private static final String ENTITY_NAMESPACE = "http://interconnect.task.service.dataexchange.model.obvanex.co/xsd";
	/**
	 * Marks a null value: addParameter writes it as xsi:nil="true" for a null argument, and
	 * getElements treats an element carrying it as null.
	 */
	private static final QName XSI_NIL = new QName("http://www.w3.org/2001/XMLSchema-instance", "nil");

	/**
	 * One factory builds every request element; the two namespace objects below come from it and
	 * are reused for each call.
	 */
	private final OMFactory factory = OMAbstractFactory.getOMFactory();
	/**
	 * The prefixes "ns" and "ax" only shape the serialized XML; elements are identified by
	 * namespace URI and local name, not by prefix.
	 */
	private final OMNamespace serviceNamespace = factory.createOMNamespace(SERVICE_NAMESPACE, "ns");
	private final OMNamespace entityNamespace = factory.createOMNamespace(ENTITY_NAMESPACE, "ax");

	/**
	 * Only the endpoint address and SOAP version are set here; the action is set per call by
	 * sendReceive and send.
	 */
	public IRInterconnectWebserviceStub(String targetEndpoint) throws AxisFault {
		_serviceClient = new ServiceClient();
		_serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
		_serviceClient.getOptions().setSoapVersionURI(SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI);
	}

	/**
	 * Calls sendReceive directly rather than getTaskResult, so only the block-list fault is
	 * mapped. The return text goes through Boolean.parseBoolean, which ignores case: "TRUE" gives
	 * true, and any other text, or a reply without a return value (null), gives false.
	 */
	public boolean getSyncParametersPrepare(String companyName, String tillName, int siteTillId, String dbHostUrl,
			int clientMaxRam, String clientFirebirdVersion) throws RemoteException,
			IRInterconnectWebserviceBlockListExceptionException {
		try {
			// Arguments go as name, value pairs in the order written; ints are sent as text, e.g.
			// siteTillId 7 becomes a siteTillId element holding "7".
			return Boolean.parseBoolean(getResultString(sendReceive("getSyncParametersPrepare", "companyName", companyName,
					"tillName", tillName, "siteTillId", siteTillId, "dbHostUrl", dbHostUrl, "clientMaxRam", clientMaxRam,
					"clientFirebirdVersion", clientFirebirdVersion)));
		} catch (AxisFault fault) {
			// throwBlockListFault throws only when the fault detail names a BlockListException;
			// otherwise it returns and the original AxisFault, itself a RemoteException, is
			// rethrown.
			throwBlockListFault(fault);
			throw fault;
		}
	}

	public String[] getSyncParameters(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		// The strings come from the reply's return elements in order; no return element, or a
		// single nil one, gives null rather than an empty array, and a nil element among several
		// gives a null item.
		return getStrings(getTaskResult("getSyncParameters", companyName, tillName, dbHostUrl), "return");
	}

	public void upload2(String companyName, String tillName, String dbServerUrl, String interconnectBuildNumber,
			String[] sqlToRunOnHost, String[] blobList, String charset, String clientFirebirdVersion)
			throws RemoteException, IRInterconnectWebserviceHostDatabaseNotExistExceptionException {
		try {
			// For sqlToRunOnHost and blobList each item becomes its own element under that name:
			// an empty array sends no element, a null array sends one nil element, and a null item
			// sends a nil element at its position.
			send("upload2", "companyName", companyName, "tillName", tillName, "dbServerUrl", dbServerUrl,
					"interconnectBuildNumber", interconnectBuildNumber, "sqlToRunOnHost", sqlToRunOnHost, "blobList", blobList,
					"charset", charset, "clientFirebirdVersion", clientFirebirdVersion);
		} catch (AxisFault fault) {
			// Only HostDatabaseNotExistException is mapped; any other fault surfaces as the
			// AxisFault.
			throwHostDatabaseFault(fault);
			throw fault;
		}
	}

	/**
	 * The last transaction log number uploaded to, -1 while the upload runs.
	 */
	public int isUploadCompleted2(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		// The return text is trimmed before parsing, so " 42 " gives 42; text that is not a whole
		// number throws NumberFormatException out of this method.
		return Integer.parseInt(getResultString(getTaskResult("isUploadCompleted2", companyName, tillName, dbHostUrl)).trim());
	}

	public void prepareDownloadContent2(String companyName, String tillName, int siteTillId, long motherboardId,
			int clientMaxRam, String dbServerUrl, String charset, boolean siteAndTillDownloadOnly,
			String clientFirebirdVersion) throws RemoteException, IRInterconnectWebserviceHostDatabaseNotExistExceptionException {
		try {
			// The long motherboardId and boolean siteAndTillDownloadOnly are sent through
			// toString, e.g. true as "true" and 1234567890123 as "1234567890123".
			send("prepareDownloadContent2", "companyName", companyName, "tillName", tillName, "siteTillId", siteTillId,
					"motherboardId", motherboardId, "clientMaxRam", clientMaxRam, "dbServerUrl", dbServerUrl, "charset", charset,
					"siteAndTillDownloadOnly", siteAndTillDownloadOnly, "clientFirebirdVersion", clientFirebirdVersion);
		} catch (AxisFault fault) {
			throwHostDatabaseFault(fault);
			throw fault;
		}
	}

	/**
	 * Null while the download task runs.
	 */
	public DownloadDataEntity getDownloadData2(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		// Takes the first return element; getReturn gives null when there is none or it is nil.
		OMElement result = getReturn(getTaskResult("getDownloadData2", companyName, tillName, dbHostUrl));
		if (result == null)
			return null;
		DownloadDataEntity entity = new DownloadDataEntity();
		// The three lists are children of that return element found by local name; each is null
		// when absent, independent of the others.
		entity.setSqls(getStrings(result, "sqls"));
		entity.setBlobs(getStrings(result, "blobs"));
		// getInts turns a nil id into 0, so a 0 in transactionLogIds may stand for a nil entry.
		entity.setTransactionLogIds(getInts(result, "transactionLogIds"));
		return entity;
	}

	public void updateHostTransactionLogActionedForDownload(String companyName, String tillName, int siteTillId,
			int[] transactionLogIds, String[] newTransactionLogToSaveOnHost, String dbServerUrl, String clientFirebirdVersion)
			throws RemoteException, IRInterconnectWebserviceHostDatabaseNotExistExceptionException {
		try {
			// transactionLogIds is unrolled like the string arrays: ids {5, 6} become two
			// transactionLogIds elements holding "5" and "6".
			send("updateHostTransactionLogActionedForDownload", "companyName", companyName, "tillName", tillName,
					"siteTillId", siteTillId, "transactionLogIds", transactionLogIds, "newTransactionLogToSaveOnHost",
					newTransactionLogToSaveOnHost, "dbServerUrl", dbServerUrl, "clientFirebirdVersion", clientFirebirdVersion);
		} catch (AxisFault fault) {
			throwHostDatabaseFault(fault);
			throw fault;
		}
	}

	public boolean isUpdateHostTransactionLogActionedForDownloadCompleted(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		// Boolean.parseBoolean gives false for a missing return value as well as for "false", so
		// this poll cannot tell the two apart.
		return Boolean.parseBoolean(getResultString(getTaskResult("isUpdateHostTransactionLogActionedForDownloadCompleted", companyName, tillName, dbHostUrl)));
	}

	public String[] getBlockListInstructions(String companyName, String tillName) throws RemoteException,
			IRInterconnectWebserviceBlockListExceptionException {
		try {
			// Like getSyncParametersPrepare, a direct call with only the block-list fault mapped;
			// the instructions are the return texts, or null when none came back.
			return getStrings(sendReceive("getBlockListInstructions", "companyName", companyName, "tillName", tillName), "return");
		} catch (AxisFault fault) {
			throwBlockListFault(fault);
			throw fault;
		}
	}

	public void getFullAuditParametersPrepare(String companyName, String tillName, int siteTillId, String dbHostUrl,
			String clientFirebirdVersion, boolean getHostTransactionLogData) throws RemoteException {
		// No fault is mapped for this start call or the other start calls declared with
		// RemoteException alone; a service fault reaches the caller as AxisFault.
		send("getFullAuditParametersPrepare", "companyName", companyName, "tillName", tillName, "siteTillId", siteTillId,
				"dbHostUrl", dbHostUrl, "clientFirebirdVersion", clientFirebirdVersion, "getHostTransactionLogData",
				getHostTransactionLogData);
	}

	public String[] getHostTransactionLogData(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		return getStrings(getTaskResult("getHostTransactionLogData", companyName, tillName, dbHostUrl), "return");
	}

	/**
	 * {uploaded up to, downloaded up to}; null while the task runs.
	 */
	public int[] getFullAuditParameters(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		// Two return elements "120" and "118" give {120, 118}; a nil one gives 0 at its position,
		// and no return element gives null.
		return getInts(getTaskResult("getFullAuditParameters", companyName, tillName, dbHostUrl), "return");
	}

	public void checkHostRecordCount(String companyName, String tillName, int siteTillId, String dbServerUrl,
			String tableName, String primaryKeyName, String[] recordIdsToCheck, int[] localRecordCount,
			String clientFirebirdVersion) throws RemoteException {
		// The two arrays go as separate runs of elements, all recordIdsToCheck first, then all
		// localRecordCount, so any pairing between them rests on item order alone.
		send("checkHostRecordCount", "companyName", companyName, "tillName", tillName, "siteTillId", siteTillId,
				"dbServerUrl", dbServerUrl, "tableName", tableName, "primaryKeyName", primaryKeyName, "recordIdsToCheck",
				recordIdsToCheck, "localRecordCount", localRecordCount, "clientFirebirdVersion", clientFirebirdVersion);
	}

	public String[] getHostRecordCountResult(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		return getStrings(getTaskResult("getHostRecordCountResult", companyName, tillName, dbHostUrl), "return");
	}

	public void checkForMissingRecordsOnHostAndLocal(String companyName, String tillName, int siteTillId,
			String dbServerUrl, FullAuditDataToSendEntity[] localRecordsData, String clientFirebirdVersion,
			String dateFromToRunAudit) throws RemoteException {
		// Each FullAuditDataToSendEntity becomes one localRecordsData element whose fields are
		// written as children in the entity namespace; a null entry becomes a nil localRecordsData
		// element.
		send("checkForMissingRecordsOnHostAndLocal", "companyName", companyName, "tillName", tillName, "siteTillId",
				siteTillId, "dbServerUrl", dbServerUrl, "localRecordsData", localRecordsData, "clientFirebirdVersion",
				clientFirebirdVersion, "dateFromToRunAudit", dateFromToRunAudit);
	}

	/**
	 * Null while the task runs.
	 */
	public FullAuditDataToReturnEntity[] getMissingRecordsResult(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		// Each return element is one entity; a lone nil return element makes the whole result
		// null, as getElements decides.
		ArrayList<OMElement> results = getElements(getTaskResult("getMissingRecordsResult", companyName, tillName, dbHostUrl), "return");
		if (results == null)
			return null;
		FullAuditDataToReturnEntity[] entities = new FullAuditDataToReturnEntity[results.size()];
		// A nil return among several leaves a null at its index: three returns with the middle one
		// nil give an array of three whose item 1 is null.
		for (int i = 0; i < entities.length; i++) {
			OMElement result = results.get(i);
			if (result == null)
				continue;
			entities[i] = new FullAuditDataToReturnEntity();
			// getFirst yields null for a missing or nil tableName, and getString passes that null
			// through.
			entities[i].setTableName(getString(getFirst(result, "tableName")));
			entities[i].setMissingOnHost(getStrings(result, "missingOnHost"));
			entities[i].setMissingOnLocal(getStrings(result, "missingOnLocal"));
		}
		return entities;
	}

	public void prepareForLocalRecordCheck(String companyName, String tillName, String tableName, String primaryKeyName,
			String whereClause, String dbServerUrl, String clientFirebirdVersion) throws RemoteException {
		// whereClause goes as plain text; a null clause is sent as a nil element, not omitted.
		send("prepareForLocalRecordCheck", "companyName", companyName, "tillName", tillName, "tableName", tableName,
				"primaryKeyName", primaryKeyName, "whereClause", whereClause, "dbServerUrl", dbServerUrl,
				"clientFirebirdVersion", clientFirebirdVersion);
	}

	/**
	 * Null while the task runs.
	 */
	public FullAuditTaskLocalRecordCountCheckDataEntity getHostRecordsForLocalRecordCheck2(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		OMElement result = getReturn(getTaskResult("getHostRecordsForLocalRecordCheck2", companyName, tillName, dbHostUrl));
		if (result == null)
			return null;
		FullAuditTaskLocalRecordCountCheckDataEntity entity = new FullAuditTaskLocalRecordCountCheckDataEntity();
		// count is read with getInts, so nil counts become 0, while recordIds keeps nil ids as
		// null.
		entity.setRecordIds(getStrings(result, "recordIds"));
		entity.setCount(getInts(result, "count"));
		return entity;
	}

	public void stampTransLogForLocalRecordCheck(String companyName, String tillName, int siteTillId,
			String[] newTransLog, String dbServerUrl, String clientFirebirdVersion) throws RemoteException {
		// newTransLog is unrolled into one element per string; an empty array sends no newTransLog
		// element at all.
		send("stampTransLogForLocalRecordCheck", "companyName", companyName, "tillName", tillName, "siteTillId",
				siteTillId, "newTransLog", newTransLog, "dbServerUrl", dbServerUrl, "clientFirebirdVersion",
				clientFirebirdVersion);
	}

	public boolean isStampTransLogForLocalRecordCheckComplete(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		// As with the other boolean polls, anything but a case-insensitive "true" return text,
		// including a missing one, reads as false.
		return Boolean.parseBoolean(getResultString(getTaskResult("isStampTransLogForLocalRecordCheckComplete", companyName, tillName, dbHostUrl)));
	}

	public void checkPrice(String companyName, String tillName, String[] recordIdsToCheck, String[] sumTotal,
			String dbServerUrl, String clientFirebirdVersion, boolean getHostPrice) throws RemoteException {
		// getHostPrice goes as the text "true" or "false"; both arrays are unrolled into repeated
		// elements.
		send("checkPrice", "companyName", companyName, "tillName", tillName, "recordIdsToCheck", recordIdsToCheck,
				"sumTotal", sumTotal, "dbServerUrl", dbServerUrl, "clientFirebirdVersion", clientFirebirdVersion,
				"getHostPrice", getHostPrice);
	}

	public String[] getPriceCheckResult(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		return getStrings(getTaskResult("getPriceCheckResult", companyName, tillName, dbHostUrl), "return");
	}

	public String[] getPrice(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		return getStrings(getTaskResult("getPrice", companyName, tillName, dbHostUrl), "return");
	}

	public void checkQty(String companyName, String tillName, int siteIdToCheck, int siteTillId,
			String[] recordIdsToCheck, String[] sumTotal, String dbServerUrl, String clientFirebirdVersion,
			boolean getHostQty) throws RemoteException {
		// siteIdToCheck and siteTillId go as two separate int elements, siteIdToCheck first;
		// getHostQty goes as "true" or "false".
		send("checkQty", "companyName", companyName, "tillName", tillName, "siteIdToCheck", siteIdToCheck, "siteTillId",
				siteTillId, "recordIdsToCheck", recordIdsToCheck, "sumTotal", sumTotal, "dbServerUrl", dbServerUrl,
				"clientFirebirdVersion", clientFirebirdVersion, "getHostQty", getHostQty);
	}

	public String[] getQtyCheckResult(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		return getStrings(getTaskResult("getQtyCheckResult", companyName, tillName, dbHostUrl), "return");
	}

	public String[] getQty(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		return getStrings(getTaskResult("getQty", companyName, tillName, dbHostUrl), "return");
	}

	public void checkSyncBackLog(String companyName, String tillName, int siteTillId, String dbHostUrl,
			String clientFirebirdVersion) throws RemoteException, IRInterconnectWebserviceBlockListExceptionException {
		try {
			// Only the block-list fault is mapped for this start call.
			send("checkSyncBackLog", "companyName", companyName, "tillName", tillName, "siteTillId", siteTillId,
					"dbHostUrl", dbHostUrl, "clientFirebirdVersion", clientFirebirdVersion);
		} catch (AxisFault fault) {
			throwBlockListFault(fault);
			throw fault;
		}
	}

	/**
	 * Null while the task runs.
	 */
	public Boolean isSyncBackLogBelowAllowedLimit(String companyName, String tillName, String dbHostUrl) throws RemoteException,
			IRInterconnectWebserviceInterconnectOutSyncExceptionException, IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		// getResultString keeps a missing or nil return as null, which is passed on as null
		// instead of false.
		String result = getResultString(getTaskResult("isSyncBackLogBelowAllowedLimit", companyName, tillName, dbHostUrl));
		// Boolean.valueOf(String) is true only for "true" in any case; any other text gives false.
		return result == null ? null : Boolean.valueOf(result);
	}

	/**
	 * Takes the daily audit lock; returns the tills running daily audit for the company.
	 */
	public String[] isAllowDailyAudit(String companyName, String tillName, String dbHostUrl) throws RemoteException {
		// A direct call with no fault mapping; the list of tills is null when the reply has no
		// return elements.
		return getStrings(sendReceive("isAllowDailyAudit", "companyName", companyName, "tillName", tillName, "dbHostUrl",
				dbHostUrl), "return");
	}

	public void releaseDailyAuditLock(String companyName, String tillName, String dbHostUrl) throws RemoteException {
		// No fault mapping; a fault reaches the caller as AxisFault.
		send("releaseDailyAuditLock", "companyName", companyName, "tillName", tillName, "dbHostUrl", dbHostUrl);
	}

	/**
	 * The operations that read a task's result, with the faults the task may have ended in.
	 */
	private OMElement getTaskResult(String operation, String companyName, String tillName, String dbHostUrl)
			throws RemoteException, IRInterconnectWebserviceInterconnectOutSyncExceptionException,
			IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		try {
			// Every poll call sends the same three arguments, company, till and host URL, under
			// the given operation name.
			return sendReceive(operation, "companyName", companyName, "tillName", tillName, "dbHostUrl", dbHostUrl);
		} catch (AxisFault fault) {
			// throwTaskFault throws the matching checked exception; when no known exception name
			// matches, it returns and the AxisFault is rethrown.
			throwTaskFault(fault);
			throw fault;
		}
	}

	/**
	 * An operation with a reply; names and values alternate in parameters.
	 */
	private OMElement sendReceive(String operation, Object... parameters) throws AxisFault {
		// Sets the SOAP action to "urn:" plus the operation, e.g. "urn:getPrice"; it lives on the
		// shared options, so it must be set again on each call before the request goes out.
		_serviceClient.getOptions().setAction("urn:" + operation);
		try {
			OMElement response = _serviceClient.sendReceive(createRequest(operation, parameters));
			// build() reads the whole reply into the tree before cleanupTransport releases the
			// connection; without it a later getText could try to read from a stream already
			// released.
			response.build();
			return response;
		} finally {
			// In finally so the transport is released whether the call returns or faults.
			_serviceClient.cleanupTransport();
		}
	}

	/**
	 * An operation without a reply; a fault the service raises still comes back.
	 */
	private void send(String operation, Object... parameters) throws AxisFault {
		_serviceClient.getOptions().setAction("urn:" + operation);
		try {
			// Nothing from a normal reply is kept; the void public methods learn of failure only
			// through the AxisFault this throws.
			_serviceClient.sendRobust(createRequest(operation, parameters));
		} finally {
			_serviceClient.cleanupTransport();
		}
	}

	private OMElement createRequest(String operation, Object[] parameters) {
		// The request root is named after the operation in the service namespace, e.g. a getPrice
		// element.
		OMElement request = factory.createOMElement(operation, serviceNamespace);
		// parameters must hold an even count with a String name at each even index: an odd count
		// throws ArrayIndexOutOfBoundsException and a non-String name ClassCastException. E.g.
		// ("a", 1, "b", null) gives an a element holding "1" and a nil b element.
		for (int i = 0; i < parameters.length; i += 2) {
			addParameter(request, (String) parameters[i], parameters[i + 1], serviceNamespace);
		}
		return request;
	}

	private void addParameter(OMElement parent, String name, Object value, OMNamespace namespace) {
		// Arrays of the three handled kinds are unrolled by recursion, each item becoming a
		// sibling element under the same name, so the array length is carried only by the number
		// of elements; other array types fall to toString below.
		if (value instanceof String[]) {
			for (String item : (String[]) value)
				addParameter(parent, name, item, namespace);
		} else if (value instanceof int[]) {
			for (int item : (int[]) value)
				addParameter(parent, name, item, namespace);
		} else if (value instanceof FullAuditDataToSendEntity[]) {
			for (FullAuditDataToSendEntity entity : (FullAuditDataToSendEntity[]) value)
				addParameter(parent, name, entity, namespace);
		} else {
			// Creates the element as a child of parent, so children are attached in the order the
			// calls are made.
			OMElement element = factory.createOMElement(name, namespace, parent);
			if (value == null) {
				// The xsi namespace is declared on the nil element itself, with prefix "xsi".
				element.addAttribute(XSI_NIL.getLocalPart(), "true", factory.createOMNamespace(XSI_NIL.getNamespaceURI(), "xsi"));
			} else if (value instanceof FullAuditDataToSendEntity) {
				// The entity becomes a container element whose four fields are written, in this
				// order, as children in the entity namespace; each field goes back through
				// addParameter, so a null field is nil and an array of a handled kind is unrolled.
				FullAuditDataToSendEntity entity = (FullAuditDataToSendEntity) value;
				addParameter(element, "primaryKeyName", entity.getPrimaryKeyName(), entityNamespace);
				addParameter(element, "recordIds", entity.getRecordIds(), entityNamespace);
				addParameter(element, "tableName", entity.getTableName(), entityNamespace);
				addParameter(element, "whereClause", entity.getWhereClause(), entityNamespace);
			} else {
				// Strings, Integer, Long and Boolean are sent as their toString text.
				element.setText(value.toString());
			}
		}
	}

	/**
	 * The child elements of that name in order, a nil one as null; null when there is none or only
	 * one nil, as the service writes a null array.
	 */
	private static ArrayList<OMElement> getElements(OMElement parent, String name) {
		ArrayList<OMElement> elements = new ArrayList<OMElement>();
		// Matches on local name only, so a child with that name in any namespace counts.
		Iterator<?> it = parent.getChildrenWithLocalName(name);
		while (it.hasNext()) {
			OMElement element = (OMElement) it.next();
			// xsi:nil may be "true" or "1", the two XML Schema spellings of true; any other value
			// keeps the element.
			String nil = element.getAttributeValue(XSI_NIL);
			elements.add("true".equals(nil) || "1".equals(nil) ? null : element);
		}
		// A single nil child is taken as a null array rather than a one-item array holding null,
		// so one nil return gives null, while a value followed by a nil gives [value, null].
		if (elements.size() == 0 || (elements.size() == 1 && elements.get(0) == null))
			return null;
		return elements;
	}

	private static OMElement getFirst(OMElement parent, String name) {
		ArrayList<OMElement> elements = getElements(parent, name);
		// The first element can still be null when it is nil but others follow it.
		return elements == null ? null : elements.get(0);
	}

	private static OMElement getReturn(OMElement response) {
		return getFirst(response, "return");
	}

	private static String getString(OMElement element) {
		// getText gives the element's text, "" for an empty element, which differs from the null
		// of a nil or absent one.
		return element == null ? null : element.getText();
	}

	private static String getResultString(OMElement response) {
		return getString(getReturn(response));
	}

	private static String[] getStrings(OMElement parent, String name) {
		ArrayList<OMElement> elements = getElements(parent, name);
		if (elements == null)
			return null;
		String[] values = new String[elements.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = elements.get(i) == null ? null : elements.get(i).getText();
		return values;
	}

	private static int[] getInts(OMElement parent, String name) {
		String[] values = getStrings(parent, name);
		if (values == null)
			return null;
		int[] ints = new int[values.length];
		for (int i = 0; i < ints.length; i++)
			ints[i] = values[i] == null ? 0 : Integer.parseInt(values[i].trim());
		return ints;
	}

	/**
	 * The name of the service exception a fault carries: Axis2 puts it in the fault detail as an
	 * element named after the exception class (prefixed with the service class name).
	 */
	private static String getFaultName(AxisFault fault) {
		OMElement detail = fault.getDetail();
		// A fault without detail, such as a transport failure, gives "", which matches none of the
		// names tested, so the caller rethrows the AxisFault unchanged.
		return detail == null ? "" : detail.getLocalName();
	}

	private static void throwBlockListFault(AxisFault fault) throws IRInterconnectWebserviceBlockListExceptionException {
		// Matching on the suffix lets the class-name prefix vary; the test is case-sensitive.
		if (getFaultName(fault).endsWith("BlockListException"))
			throw new IRInterconnectWebserviceBlockListExceptionException(fault.getMessage());
	}

	private static void throwHostDatabaseFault(AxisFault fault)
			throws IRInterconnectWebserviceHostDatabaseNotExistExceptionException {
		if (getFaultName(fault).endsWith("HostDatabaseNotExistException"))
			throw new IRInterconnectWebserviceHostDatabaseNotExistExceptionException(fault.getMessage());
	}

	private static void throwTaskFault(AxisFault fault) throws IRInterconnectWebserviceInterconnectOutSyncExceptionException,
			IRInterconnectWebserviceBlockListExceptionException,
			IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException,
			IRInterconnectWebserviceHostDatabaseNotExistExceptionException, IRInterconnectWebserviceSqlAnaylzerExceptionException,
			IRInterconnectWebserviceSQLErrorExceptionException, IRInterconnectWebserviceWsRestartedExceptionException,
			IRInterconnectWebserviceUnknownExceptionException {
		String name = getFaultName(fault);
		String message = fault.getMessage();
		// The block-list and host-database checks come first and throw on a match; each test below
		// throws at most one exception and ends the method.
		throwBlockListFault(fault);
		throwHostDatabaseFault(fault);
		// Suffix tests are order-sensitive: a fault name is caught by the first test it passes, so
		// a new name ending with an existing suffix would be taken for that exception unless
		// tested before it. No current suffix ends another, so their present order does not
		// matter.
		if (name.endsWith("InterconnectOutSyncException"))
			throw new IRInterconnectWebserviceInterconnectOutSyncExceptionException(message);
		if (name.endsWith("FailedDueToOutstandingDbSchemaChangeException"))
			throw new IRInterconnectWebserviceFailedDueToOutstandingDbSchemaChangeExceptionException(message);
		if (name.endsWith("SqlAnaylzerException"))
			throw new IRInterconnectWebserviceSqlAnaylzerExceptionException(message);
		if (name.endsWith("SQLErrorException"))
			throw new IRInterconnectWebserviceSQLErrorExceptionException(message);
		if (name.endsWith("WsRestartedException"))
			throw new IRInterconnectWebserviceWsRestartedExceptionException(message);
		// When no suffix matches, the method returns normally and getTaskResult rethrows the
		// original AxisFault.
		if (name.endsWith("UnknownException"))
			throw new IRInterconnectWebserviceUnknownExceptionException(message);
	}
}
