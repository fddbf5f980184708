package co.obvanex.model.utils.multichannel.amazon;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.SerializationContext;

/**
 * SOAP fault for postDocument. Its only detail is one string, which writeDetails writes into the
 * fault detail.
 */
@SuppressWarnings("serial")
public class MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault extends
		AxisFault
{

	// Fields

	public String idooxJavaMappingOrgIdooxWaspSoapFaultException;

	// Properties

	/**
	 * Property accessor for 'idooxJavaMappingOrgIdooxWaspSoapFaultException'.
	 *
	 * @return Value for property 'idooxJavaMappingOrgIdooxWaspSoapFaultException'.
	 */
	public String getIdooxJavaMappingOrgIdooxWaspSoapFaultException()
	{
		return idooxJavaMappingOrgIdooxWaspSoapFaultException;
	}

	/**
	 * Constructor for MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault.
	 *
	 */
	public MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault()
	{
	}

	/**
	 * Constructor for MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault.
	 *
	 * @param target
	 */
	public MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault(Exception target)
	{
		super(target);
	}

	/**
	 * Constructor for MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault.
	 *
	 * @param message
	 * @param t
	 */
	public MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault(String message,
			Throwable t)
	{
		super(message, t);
	}

	/**
	 * Constructor for MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault.
	 *
	 * @param idooxJavaMappingOrgIdooxWaspSoapFaultException
	 */
	public MerchantInterface_postDocument_orgIdooxWaspSoapFaultException_Fault(
			String idooxJavaMappingOrgIdooxWaspSoapFaultException)
	{
		// Only this constructor sets the detail string. After the other constructors it stays
		// null, and writeDetails then serializes null.
		this.idooxJavaMappingOrgIdooxWaspSoapFaultException = idooxJavaMappingOrgIdooxWaspSoapFaultException;
	}

	/**
	 * Method writeDetails.
	 *
	 * @param qname
	 * @param context
	 *
	 * @throws IOException
	 */
	public void writeDetails(QName qname, SerializationContext context)
			throws IOException
	{
		// The detail is written under the element name Axis passes in. The null argument means no
		// extra XML attributes.
		context.serialize(qname, null, idooxJavaMappingOrgIdooxWaspSoapFaultException);
	}

}
