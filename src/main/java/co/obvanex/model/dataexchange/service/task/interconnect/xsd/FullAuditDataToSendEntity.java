package co.obvanex.model.dataexchange.service.task.interconnect.xsd;

/**
 * Client-side type of the Sync service's FullAuditDataToSendEntity, in the package wsdl2java gives the service's
 * entity schema; IRInterconnectWebserviceStub reads and writes it.
 */
public class FullAuditDataToSendEntity extends co.obvanex.model.dataexchange.service.task.interconnect.FullAuditDataToSendEntity {
}
