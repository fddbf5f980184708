package co.obvanex.model.dataexchange.service.task.interconnect.xsd;

/**
 * Client-side type of the Sync service's FullAuditDataToReturnEntity, in the package wsdl2java gives the service's
 * entity schema; IRInterconnectWebserviceStub reads and writes it.
 */
public class FullAuditDataToReturnEntity extends co.obvanex.model.dataexchange.service.task.interconnect.FullAuditDataToReturnEntity {
}
