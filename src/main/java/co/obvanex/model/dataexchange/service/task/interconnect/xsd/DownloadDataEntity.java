package co.obvanex.model.dataexchange.service.task.interconnect.xsd;

/**
 * Client-side type of the Sync service's DownloadDataEntity, in the package wsdl2java gives the service's
 * entity schema; IRInterconnectWebserviceStub reads and writes it.
 */
public class DownloadDataEntity extends co.obvanex.model.dataexchange.service.task.interconnect.DownloadDataEntity {
}
