/*
 * Axis fault whose only added state is one string detail value, which writeDetails emits as the
 * fault's detail content.
 */
package co.obvanex.model.utils.multichannel.amazon;

public class MerchantInterface_postDocumentDownloadAck_orgIdooxWaspSoapFaultException_Fault extends org.apache.axis.AxisFault
{
    /**
     * Public and mutable; only the single-string constructor assigns it, and the other three
     * constructors leave it null.
     */
    public java.lang.String idooxJavaMappingOrgIdooxWaspSoapFaultException;

    /**
     * Return the element value
     * 
     * @return String
     */
    public java.lang.String getIdooxJavaMappingOrgIdooxWaspSoapFaultException ()
    {
        return idooxJavaMappingOrgIdooxWaspSoapFaultException;
    }

    public MerchantInterface_postDocumentDownloadAck_orgIdooxWaspSoapFaultException_Fault ()
    {
        super ();
    }

    public MerchantInterface_postDocumentDownloadAck_orgIdooxWaspSoapFaultException_Fault (java.lang.Exception target)
    {
        super (target);
    }

    public MerchantInterface_postDocumentDownloadAck_orgIdooxWaspSoapFaultException_Fault (final String message , final Throwable t)
    {
        super (message , t);
    }

    /**
     * No explicit super call, so AxisFault's no-argument constructor runs and sets no message or
     * cause.
     */
    public MerchantInterface_postDocumentDownloadAck_orgIdooxWaspSoapFaultException_Fault (final java.lang.String idooxJavaMappingOrgIdooxWaspSoapFaultException)
    {

        this.idooxJavaMappingOrgIdooxWaspSoapFaultException = idooxJavaMappingOrgIdooxWaspSoapFaultException;
    }

    /**
     * Serializes the current detail string under parentQName, with no attributes.
     */
    public void writeDetails (javax.xml.namespace.QName parentQName , final org.apache.axis.encoding.SerializationContext context) throws java.io.IOException
    {
        context.serialize (parentQName , null , idooxJavaMappingOrgIdooxWaspSoapFaultException);
    }
}
